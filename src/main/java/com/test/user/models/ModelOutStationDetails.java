/*
 * Holds the outstation reply as two lists, single and round. Each entry describes one vehicle
 * choice with its ids, name, base fare, description and image. SingleBean and RoundBean share
 * every field except package_id, which only SingleBean has. All ids and the fare are Strings, so
 * nothing here converts or validates them.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of OUTSTAION_RIDE_DETAILS (/api/user/outstation-details): the one-way and round-trip
 * packages shown by CheckOutOutStation.
 */
public class ModelOutStationDetails {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * Either list can be null or empty on its own, so a caller showing both must check each
         * one separately.
         */
        private List<SingleBean> single;
        private List<RoundBean> round;

        public List<SingleBean> getSingle() {
            return single;
        }

        public List<RoundBean> getRound() {
            return round;
        }

        public static class SingleBean {

            /**
             * The service, vehicle type, area and package ids are kept as text exactly as
             * received; a caller needing numbers must parse them.
             */
            private String service_type_id;
            private String vehicle_type_id;
            private String country_area_id;
            private String package_id;
            private String vechile_name;
            /**
             * base_fare is a String. Arithmetic on it needs parsing, which fails on null or on
             * text that is not a plain number, such as a value with a currency sign.
             */
            private String base_fare;
            private String vechile_description;
            private String vechile_image;

            public String getService_type_id() {
                return service_type_id;
            }

            public String getVehicle_type_id() {
                return vehicle_type_id;
            }

            public String getCountry_area_id() {
                return country_area_id;
            }

            public String getPackage_id() {
                return package_id;
            }

            public String getVechile_name() {
                return vechile_name;
            }

            public String getBase_fare() {
                return base_fare;
            }

            public String getVechile_description() {
                return vechile_description;
            }

            public String getVechile_image() {
                return vechile_image;
            }
        }

        /**
         * RoundBean has no package_id. Code that treats a round entry like a one-way entry has no
         * package id to read from it.
         */
        public static class RoundBean {

            private String service_type_id;
            private String vehicle_type_id;
            private String country_area_id;
            private String vechile_name;
            private String base_fare;
            private String vechile_description;
            private String vechile_image;

            public String getService_type_id() {
                return service_type_id;
            }

            public String getVehicle_type_id() {
                return vehicle_type_id;
            }

            public String getCountry_area_id() {
                return country_area_id;
            }

            public String getVechile_name() {
                return vechile_name;
            }

            public String getBase_fare() {
                return base_fare;
            }

            public String getVechile_description() {
                return vechile_description;
            }

            public String getVechile_image() {
                return vechile_image;
            }
        }
    }
}
