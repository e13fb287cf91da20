/*
 * Storage contract for temporary device records, stored by type, address and timestamp. It offers
 * positional reads, a send counter that can be incremented or set, and deletion by age and send
 * count.
 */
package com.braterel.travelsense.data;

public interface TempDeviceDAO {

    Long persistTempDevice(int deviceType, String deviceAddress, long timestamp);

    int getTempDeviceCount();
    String getTempDevice(int position);
    void incrementSendCount();
    void setSendCount(int count);

    boolean deleteOlderThan(long deleteOlderThan, int sendCount);
}
