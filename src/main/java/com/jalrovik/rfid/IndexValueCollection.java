/*
 * Turns an LLRP transmit power or receive sensitivity table into index/value pairs and derives the
 * smallest and largest value with their indexes and the single spacing between neighbouring
 * values. The constructor runs fillDefaults, prepareIdxList and prepareValues in that order, since
 * each reads the fields the previous one set. Entries of other types, or with a missing index or
 * value, are skipped.
 */
package com.jalrovik.rfid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.llrp.ltk.generated.parameters.ReceiveSensitivityTableEntry;
import org.llrp.ltk.generated.parameters.TransmitPowerLevelTableEntry;

public class IndexValueCollection {

    private int indexForMinValue;
    /**
     * Starts at Integer.MAX_VALUE, and maxValue at Integer.MIN_VALUE, and both keep those values
     * when no entry survives.
     */
    private int minValue;
    private int indexForMaxValue;
    private int maxValue;
    /**
     * 0 when no entries survive, Integer.MAX_VALUE - 1 for a single entry, Integer.MAX_VALUE when
     * the gaps differ; getStep turns the two sentinels into exceptions.
     */
    private int step;

    private List<?> table;
    private List<IndexValue> idxList;

    public IndexValueCollection(List<?> table) {
        this.table = table;
        fillDefaults();
        prepareIdxList();
        prepareValues();
    }

    private void fillDefaults() {
        indexForMinValue = 0;
        minValue = Integer.MAX_VALUE;
        indexForMaxValue = 0;
        maxValue = Integer.MIN_VALUE;
        step = 0;
        idxList = null;
    }

    private void prepareIdxList() {

        // A null table leaves idxList null, which getValueForIndex answers with 0.
        if (table == null) return;

        idxList = new ArrayList<>(table.size());
        IndexValue idx = null;

        for (Object obj : table) {
            idx = null;

            if (obj instanceof TransmitPowerLevelTableEntry) {
                if (((TransmitPowerLevelTableEntry) obj).getIndex() != null &&
                        ((TransmitPowerLevelTableEntry) obj).getTransmitPowerValue() != null) {
                    idx = new IndexValue(((TransmitPowerLevelTableEntry) obj).getIndex().intValue(),
                            ((TransmitPowerLevelTableEntry) obj).getTransmitPowerValue().intValue());
                }
            } else if (obj instanceof ReceiveSensitivityTableEntry) {
                if (((ReceiveSensitivityTableEntry) obj).getIndex() != null &&
                        ((ReceiveSensitivityTableEntry) obj).getReceiveSensitivityValue() != null) {
                    idx = new IndexValue(((ReceiveSensitivityTableEntry) obj).getIndex().intValue(),
                            -80 + ((ReceiveSensitivityTableEntry) obj).getReceiveSensitivityValue().intValue());
                    if (idx.getValue() == -80) idx = null;
                }
            }

            if (idx != null) idxList.add(idx);
        }
    }

    private void prepareValues() {
        if (idxList == null || idxList.isEmpty()) return;

        int[] steps = new int[idxList.size()];
        for (int i = 0; i < steps.length; i++) steps[i] = Integer.MAX_VALUE;
        int prevValue = Integer.MAX_VALUE;

        // Order comes from IndexValue's natural ordering, and the steps below are the differences
        // between neighbours in that order.
        Collections.sort(idxList);

        List<Integer> distinctSteps = new ArrayList<>();
        int stepPrevious = 0;
        for (IndexValue idx : idxList) {
            if (minValue > idx.getValue()) {
                minValue = idx.getValue();
                indexForMinValue = idx.getIndex();
            }
            if (maxValue < idx.getValue()) {
                maxValue = idx.getValue();
                indexForMaxValue = idx.getIndex();
            }

            // Example: values 10, 20, 30 give the single step 10; values 10, 20, 25 give steps 10
            // and 5, so step becomes Integer.MAX_VALUE.
            if (prevValue != Integer.MAX_VALUE) {
                stepPrevious = idx.getValue() - prevValue;
                if (!distinctSteps.contains(stepPrevious)) {
                    distinctSteps.add(stepPrevious);
                }
            }
            prevValue = idx.getValue();
        }
        if (distinctSteps.size() == 1) {
            step = distinctSteps.get(0);
        } else if (distinctSteps.isEmpty()) {
            step = Integer.MAX_VALUE - 1;
        } else {
            step = Integer.MAX_VALUE;
        }
    }

    public int getIndexForMinValue() {
        return indexForMinValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getIndexForMaxValue() {
        return indexForMaxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getStep() throws Exception {
        if (step == Integer.MAX_VALUE - 1) {
            throw new Exception("Step cannot be determined!");
        } else if (step == Integer.MAX_VALUE) {
            throw new Exception("Multiple steps found!");
        }
        return step;
    }

    /**
     * Returns the value of the first pair with a matching index and 0 when none matches, so a
     * stored value of 0 and a missing index look alike.
     */
    public int getValueForIndex(int index) {
        if (idxList == null) return 0;

        for (IndexValue idx : idxList) {
            if (idx.getIndex() == index) return idx.getValue();
        }
        return 0;
    }

}
