package com.test.user.models;

/**
 * Reply of AUTO_CANCEL (/api/user/booking/autocancel): the booking's status after the search
 * timed out.
 */
public class ModelAutoCancel {

    private String message;
    private DataBean data;

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int booking_status;
        private String booking_id;

        public int getBooking_status() {
            return booking_status;
        }

        public String getBooking_id() {
            return booking_id;
        }
    }
}
