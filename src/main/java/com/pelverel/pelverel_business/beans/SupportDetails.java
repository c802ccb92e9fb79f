/*
 * Mirrors the support JSON: one Business object holds a general phone and email plus a list of
 * cities, each with its own arrays of phones and emails. Gson leaves any field null when its key
 * is missing, so callers must check the list and arrays before walking them.
 */
package com.pelverel.pelverel_business.beans;

import java.util.List;

/**
 * Beans for the "support" object of the settings reply, filled by Gson.
 */
public class SupportDetails {

    public static class SupportData {

        private Business business;

        public Business getBusiness() {
            return business;
        }
    }

    /**
     * The global contact, then one entry per city.
     */
    public static class Business {

        private String phone;
        private String email;
        private List<City> cities;

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public List<City> getCities() {
            return cities;
        }
    }

    public static class City {

        private String name;
        /**
         * A JSON array, so one city can list several numbers; null when the key is absent.
         */
        private String[] phone;
        private String[] email;

        public String getName() {
            return name;
        }

        public String[] getPhone() {
            return phone;
        }

        public String[] getEmail() {
            return email;
        }
    }
}
