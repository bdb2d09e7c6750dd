/*
 * Keeps three lists of Rate, for mobile, landline and SMS rates, each in ascending order of its
 * rpi value. The constructor starts all three as empty lists, and every setter sorts the list it
 * receives before storing it. Getters therefore return sorted lists unless the caller alters them
 * later. A null list is stored as null without sorting.
 */
package com.draronia.android.models;

import com.draronia.android.database.models.Rate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class for countries/rates
 */
public class RatesHelper {

    private boolean isChanged = false;
    private List<Rate> mobileLines;
    private List<Rate> landLines;
    private List<Rate> smsLines;

    public RatesHelper() {
        this.mobileLines = new ArrayList<>();
        this.landLines = new ArrayList<>();
        this.smsLines = new ArrayList<>();
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setIsChanged(final boolean isChanged) {
        this.isChanged = isChanged;
    }

    public List<Rate> getMobileLines() {
        return mobileLines;
    }

    public void setMobileLines(List<Rate> mobileLines) {
        if (mobileLines != null) {
            // Collections.sort reorders the caller's own list in place. The sort is stable, so
            // rates with equal rpi keep their incoming order.
            Collections.sort(mobileLines, new RatesComparator());
        }

        this.mobileLines = mobileLines;
    }

    public List<Rate> getLandLines() {
        return landLines;
    }

    public void setLandLines(List<Rate> landLines) {
        if (landLines != null) {
            Collections.sort(landLines, new RatesComparator());
        }
        this.landLines = landLines;
    }

    public List<Rate> getSmsLines() {
        return smsLines;
    }

    public void setSmsLines(List<Rate> smsLines) {
        if (smsLines != null) {
            Collections.sort(smsLines, new RatesComparator());
        }

        this.smsLines = smsLines;
    }

    public class RatesComparator implements Comparator<Rate> {

        @Override
        public int compare(Rate rate1, Rate rate2) {
            // Compares numerically, not as text: "9" sorts before "10", whereas as strings "10"
            // would come first. An rpi that is not a valid number makes parseFloat throw, which
            // aborts the whole sort.
            float rpi1 = Float.parseFloat(rate1.getRpi());
            float rpi2 = Float.parseFloat(rate2.getRpi());

            if (rpi1 > rpi2) {
                return 1;
            } else if (rpi1 < rpi2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public String toString() {
        return "RatesHelper{" +
                "isChanged=" + isChanged +
                ", mobileLines=" + mobileLines +
                ", landLines=" + landLines +
                ", smsLines=" + smsLines +
                '}';
    }
}
