/*
 * Holds the active-bookings reply as read-only fields: a message, a bookable flag and a list of
 * bookings, each with an id and a status string.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of ACTIVE_RIDE (/api/user/booking/active): the rider's bookings still running.
 */
public class ModelActiveRide {

    private String message;
    private boolean bookable;
    private List<DataBean> data;

    public String getMessage() {
        return message;
    }

    /**
     * If the reply never sets this field, it reads as false, the default for a boolean field.
     */
    public boolean isBookable() {
        return bookable;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        private String booking_status;

        public String getId() {
            return id;
        }

        public String getBooking_status() {
            return booking_status;
        }
    }
}
