/*
 * Holds the active-rides list. Each DataBean carries one ride's booking id, texts, colour strings,
 * driver details and three visibility flags. The amount and the driver rating stay text, so
 * nothing here converts or checks them. An empty or null list simply means no entries to show.
 */
package com.test.user.models;

import java.util.List;

/**
 * The active rides list of the trip history; DataBean is one ride (HolderActiveRide).
 */
public class ModelFragmentActiveRideds {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        /**
         * booking_id is the only identifier for each ride. Nothing here checks that it is non-null
         * or unique across the list.
         */
        private String booking_id;
        private String highlighted_text;
        private String small_text;
        private String value_text;
        /**
         * value_color and status_color are colour text kept unparsed. They pair with value_text
         * and status_text, and a caller must convert them before applying them.
         */
        private String value_color;
        private String pick_text;
        private String drop_location;
        private String status_text;
        private String status_color;
        private String driver_image;
        private String driver_name;
        private String driver_rating;
        /**
         * These three flags are primitives, so a reply that omits one reads it as false, not as
         * unknown. A missing driver block flag therefore reads the same as an explicit false.
         */
        private boolean driver_block_visibility;
        private boolean drop_visibility;
        private boolean pick_visibility;

        public String getBooking_id() {
            return booking_id;
        }

        public String getHighlighted_text() {
            return highlighted_text;
        }

        public String getSmall_text() {
            return small_text;
        }

        public String getValue_text() {
            return value_text;
        }

        public String getValue_color() {
            return value_color;
        }

        public String getPick_text() {
            return pick_text;
        }

        public String getDrop_location() {
            return drop_location;
        }

        public String getStatus_text() {
            return status_text;
        }

        public String getStatus_color() {
            return status_color;
        }

        public String getDriver_image() {
            return driver_image;
        }

        public String getDriver_name() {
            return driver_name;
        }

        public String getDriver_rating() {
            return driver_rating;
        }

        public boolean isDriver_block_visibility() {
            return driver_block_visibility;
        }

        public boolean isDrop_visibility() {
            return drop_visibility;
        }

        public boolean isPick_visibility() {
            return pick_visibility;
        }
    }
}
