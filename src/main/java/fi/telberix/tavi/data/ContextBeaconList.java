package fi.telberix.tavi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most general beacon for each overlapping identifier, major and minor combination when
 * adding.
 */
public class ContextBeaconList
{
    private List<ContextBeacon> beacons;

    public ContextBeaconList() {
        beacons = new ArrayList<>();
    }

    public boolean isEmpty() {
        return beacons.isEmpty();
    }

    public int size() {
        return this.beacons.size();
    }

    public ContextBeacon get(int index) {
        return beacons.get(index);
    }


    /**
     * Deduplicates against the list. The scan stops at the first entry that decides the case, so
     * only one overlapping entry is merged.
     */
    public void add(ContextBeacon beacon) {
        if(!isEmpty()) {
            // size is captured before any removal. After remove(i) the scan stops right away, so
            // no index past the end is read.
            int size = beacons.size();
            Integer major = beacon.getMajor();
            Integer minor = beacon.getMinor();
            String identifier = beacon.getIdentifier();
            boolean add = true, processed = false;
            int i = 0;
            do {
                ContextBeacon b = beacons.get(i);
                // beacon identifiers must match first
                if(identifier.equals(b.getIdentifier())) {
                    // we have a match in the major if the beacon
                    // to be added doesn't have a major or if the beacon
                    // in the list doesn't have a major
                    if (major != null && major.equals(b.getMajor())) {
                        // Same identifier and major. A null minor on the new beacon is more
                        // general, so it replaces b. Equal minors or b having no minor mean the
                        // new beacon is redundant.
                        if (b.getMinor() != null) {
                            if (minor == null) {
                                // minor defined in the beacon in the list but not
                                // in the new beacon: remove b from the list and add
                                // the new beacon.
                                beacons.remove(i);
                                processed = true;
                            }
                            else if (minor.equals(b.getMinor())) {
                                // both major and minor matches: the new beacon must be
                                // discarded
                                processed = true;
                                add = false;
                            }
                        } else {
                            // major matches, b's minor is not defined
                            // the new beacon must be discarded
                            processed = true;
                            add = false;
                        }
                    }
                    // Same identifier and minor, with the majors not both set and equal. Whichever
                    // beacon lacks a major is the more general and is the one kept.
                    if(!processed && minor != null && minor.equals(b.getMinor())) {
                        // minors match and either this or b does not have a major
                        if(b.getMajor() == null) {
                            // "this" is more general: the new beacon must be discarded
                            processed = true;
                            add = false;
                        }
                        else if (major == null) {
                            // b more general: discard b and use the new beacon
                            beacons.remove(i);
                            processed = true;
                        }
                    }
                    // A beacon with neither major nor minor is the most general of its identifier.
                    if (!processed && b.getMajor() == null && b.getMinor() == null) {
                        processed = true;
                        add = false;
                    } else if (!processed && major == null && minor == null) {
                        beacons.remove(i);
                        processed = true;
                    }
                }
            }
            while(!processed && ++i < size);
            // Beacons that only share an identifier, or differ in major or minor, are appended.
            if(add) {
                beacons.add(beacon);
            }
        }
        else {
            beacons.add(beacon);
        }
    }

    /**
     * Adds a list of beacons to this ContextBeaconList.
     */
    public void addList(ContextBeaconList beaconList) {
        if(beaconList != null) {
            int size = beaconList.size();
            if(size > 0) {
                for(int i=0; i<size; i++) {
                    add(beaconList.get(i));
                }
            }
        }
    }

    /**
     * This returns the live internal list, so changes to it skip the rules in add.
     */
    public List<ContextBeacon> getBeacons() {
        return this.beacons;
    }
}
