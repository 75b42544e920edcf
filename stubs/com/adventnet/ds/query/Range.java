// Stand-in for the platform's row range: start index (the first row is 1; 0 stands for it too) and number of rows of a
// select query.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }
}
