/*
 * Holds one page of past rides together with the URL for the following page, both taken from the
 * same reply. Each DataBean keeps one ride's booking id, texts, pickup and drop, amount with its
 * colour, status, an image link and three visibility flags.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of TRIP_HISTORY_PAST (/api/user/booking/history): one page of past rides and the
 * next page's URL ("" on the last page).
 */
public class ModelFragmentPastRides {

    private List<DataBean> data;
    /**
     * The getter returns null when the key is missing, so check for null before testing for the
     * empty last-page value, or isEmpty() would throw.
     */
    private String next_page_url;

    public List<DataBean> getData() {
        return data;
    }

    public String getNext_page_url() {
        return next_page_url;
    }

    public static class DataBean {

        private String booking_id;
        private String highlighted_text;
        private String highlighted_small_text;
        private String pick_text;
        private String drop_location;
        private String value_text;
        private String value_text_color;
        private String status_text;
        private String circular_image;
        /**
         * map_image_visibility and the two location flags default to false when absent.
         * circular_image is a link string that can be null independently of map_image_visibility.
         */
        private boolean map_image_visibility;
        private boolean drop_visibility;
        private boolean pick_visibility;

        public String getBooking_id() {
            return booking_id;
        }

        public String getHighlighted_text() {
            return highlighted_text;
        }

        public String getHighlighted_small_text() {
            return highlighted_small_text;
        }

        public String getPick_text() {
            return pick_text;
        }

        public String getDrop_location() {
            return drop_location;
        }

        public String getValue_text() {
            return value_text;
        }

        public String getValue_text_color() {
            return value_text_color;
        }

        public String getStatus_text() {
            return status_text;
        }

        public String getCircular_image() {
            return circular_image;
        }

        public boolean isMap_image_visibility() {
            return map_image_visibility;
        }

        public boolean isDrop_visibility() {
            return drop_visibility;
        }

        public boolean isPick_visibility() {
            return pick_visibility;
        }
    }
}
