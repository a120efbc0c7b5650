/*
 * Holds the confirm message and the created booking's id and booking type, both as strings behind
 * getters.
 */
package com.test.user.models;

/**
 * Reply of CONFIRM_BOOKING (/api/user/confirm): the booking made from a checkout.
 */
public class ModelConfirm {

    private String message;
    private DataBean data;

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        /**
         * This is kept as a string; nothing here maps it to a fixed set of values.
         */
        private String booking_type;

        public String getId() {
            return id;
        }

        public String getBooking_type() {
            return booking_type;
        }
    }
}
