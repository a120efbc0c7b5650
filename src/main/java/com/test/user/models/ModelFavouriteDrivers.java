/*
 * Models the favourite-drivers reply as a list in which each entry wraps one driver bean with id,
 * name, phone, image and rating. Because of this wrapping level, a caller reads
 * data.get(i).getDriver() before any field, and a null driver breaks that chain.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of VIEW_FAVOURITE_DRIVER (/api/user/favourite/drivers): the rider's favourite drivers.
 */
public class ModelFavouriteDrivers {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private DriverBean driver;

        public DriverBean getDriver() {
            return driver;
        }

        public static class DriverBean {

            private String id;
            private String fullName;
            private String phoneNumber;
            private String profile_image;
            /**
             * rating is a String, so numeric use needs parsing, which fails on null or non-numeric
             * text.
             */
            private String rating;

            public String getId() {
                return id;
            }

            public String getFullName() {
                return fullName;
            }

            public String getPhoneNumber() {
                return phoneNumber;
            }

            public String getProfile_image() {
                return profile_image;
            }

            public String getRating() {
                return rating;
            }
        }
    }
}
