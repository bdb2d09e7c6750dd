/*
 * Wraps a list of BundleRecommended items in one object. The constructor and setter keep the given
 * reference as is, so the list may be null and later changes to it show through the getter.
 */
package com.draronia.android.models;

import java.util.List;

public class BundleRecommendedList {
    public List<BundleRecommended> bundleRecommendedList;

    public BundleRecommendedList(List<BundleRecommended> bundleRecommendedList) {
        this.bundleRecommendedList = bundleRecommendedList;
    }

    public List<BundleRecommended> getBundleRecommendedList() {
        return bundleRecommendedList;
    }

    public void setBundleRecommendedList(List<BundleRecommended> bundleRecommendedList) {
        this.bundleRecommendedList = bundleRecommendedList;
    }
}
