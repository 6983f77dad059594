package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

/** The feature lists of the UMS version response: system-wide and domain features. */
public class FeatureBean {

    private ArrayList<Feature> system;
    private ArrayList<Feature> domain;

    public ArrayList<Feature> getSystem() {
        return system;
    }

    public ArrayList<Feature> getDomain() {
        return domain;
    }

    public static class Feature {

        private String name;
        private boolean enabled;
        private boolean available;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
