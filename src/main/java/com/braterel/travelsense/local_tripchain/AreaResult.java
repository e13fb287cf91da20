package com.braterel.travelsense.local_tripchain;

/**
 * Result of an area lookup: the area id and its criteria
 */
public class AreaResult {
    /**
     * -1 in both fields means no area was found.
     */
    private int id;
    private int criteria;

    public AreaResult(int id, int criteria) {
        this.id = id;
        this.criteria = criteria;
    }

    public int getId() {
        return this.id;
    }

    public int getCriteria() {
        return this.criteria;
    }
}
