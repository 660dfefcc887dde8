package com.jalrovik.rfid;

/**
 * An (index, value) pair of a reader's power or sensitivity table, ordered by value.
 */
public class IndexValue implements Comparable<IndexValue> {

    private int index;

    private int value;

    public IndexValue(int index, int value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int compareTo(IndexValue other) {
        // Orders by value alone, so pairs with equal values and different indexes compare as 0.
        // equals is not overridden.
        return Integer.compare(value, other.value);
    }
}
