/*
 * Holds one ranked beacon reading as seven values that are set once in the constructor and then
 * only read through getters. All fields are boxed types, so any of them may be null.
 */
package com.braterel.travelsense.util;

public class BeaconRow {

    /**
     * The initial 0 values here and on confidence are always replaced by the constructor
     * arguments, even null ones.
     */
    private Long lastUpdated = 0L;
    private Integer rank;
    private String identifier;
    private Integer major;
    private Integer minor;
    private Integer confidence = 0;
    private Long lastDetectedAt;

    public BeaconRow(Long timestamp,
            Integer rank,
            String identifier,
            Integer major,
            Integer minor,
            Integer confidence,
            Long lastDetectedAt
    ) {
        this.lastUpdated = timestamp;
        this.rank = rank;
        this.identifier = identifier;
        this.major = major;
        this.minor = minor;
        this.confidence = confidence;
        this.lastDetectedAt = lastDetectedAt;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public Integer getRank() {
        return rank;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getConfidence() {
        return confidence;
    }

    public Long getLastDetectedAt() {
        return lastDetectedAt;
    }
}
