package com.seltavo.backgroundbeacon.beacon;

import java.util.UUID;

/**
 * A beacon's identity: proximity UUID, major and minor.
 */
public interface IBeacon {
    /**
     * Major and minor are boxed Integers, so an implementation may return null and callers must
     * check before unboxing.
     */
    UUID getUUID();

    Integer getMajor();

    Integer getMinor();
}
