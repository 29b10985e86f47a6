/*
 * An immutable first index and length; the exclusive upper bound is derived from them on each
 * call.
 */
package com.brivitra.patientengagement.core.model;

/**
 * A range of list indices, given by its first index and its length.
 */
public class PEIndexRange {

    private final int _lowerBound;
    private final int _length;

    /**
     * Constructor
     *
     * @param lowerBound The first index of the range.
     * @param length     The number of indices in the range.
     */
    public PEIndexRange(int lowerBound, int length) {
        // Both values are stored as given, with no check that either is non-negative.
        _lowerBound = lowerBound;
        _length = length;
    }

    /**
     * @return The first index of the range.
     */
    public int getLowerBound() {
        return _lowerBound;
    }

    /**
     * @return The number of indices in the range.
     */
    public int getLength() {
        return _length;
    }

    /**
     * @return The index just past the range.
     */
    public int getUpperBoundExclusive() {
        // For lower bound 3 and length 4 this gives 7, so the range covers 3 to 6.
        return _lowerBound + _length;
    }
}
