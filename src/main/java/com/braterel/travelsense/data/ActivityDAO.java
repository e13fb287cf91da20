/*
 * Storage contract for activity records. It covers inserting, with or without a limit argument,
 * and reading all, valid or sync-pending rows or an id range. It also covers counting, deleting by
 * id, all at once or by age, and moving rows between valid, sending and sent states around a sync.
 */
package com.braterel.travelsense.data;

import com.braterel.travelsense.util.ActivityData;

import java.util.Collection;
import java.util.List;

public interface ActivityDAO {

    public Long persistActivity(ActivityData activity);
    public Long persistActivityWithLimit(ActivityData activity, Integer limit);

    public Collection<ActivityData> getAllActivities();
    public Collection<ActivityData> getValidActivities();
    public Collection<ActivityData> getActivitiesForSync();

    public List<ActivityData> getActivitySegment(long fromId, long toId);

    public int activitiesCount();

    public void deleteActivity(Long id);
    public boolean deleteAllActivities();
    public boolean deleteOlderThan(long timestamp);

    public Boolean markActivitiesSent();
    public Boolean deleteSendingAndSentActivities();
    public Boolean restoreSendingActivitiesToValid();
}
