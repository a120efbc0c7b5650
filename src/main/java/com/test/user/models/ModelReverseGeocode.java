package com.test.user.models;

/**
 * Reply of REVERSE_GEOCODE (/api/user/location): the address and city of a map position.
 */
public class ModelReverseGeocode {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String address;
        private String city;

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }
    }
}
