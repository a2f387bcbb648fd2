// Replaces the data-access framework's Range: start row (1-based; 0 read as 1) and number of rows
// (0 or less = no limit).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    @Override
    public String toString() {
        return "Range(" + startIndex + "," + numberOfObjects + ")";
    }
}
