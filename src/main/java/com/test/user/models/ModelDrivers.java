package com.test.user.models;

import java.util.List;

/**
 * Reply of DRIVERS (/api/user/driver): the drivers near the pickup, handed to MapUtils.setMarker.
 */
public class ModelDrivers {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        private String latitude;
        private String longitude;

        public String getId() {
            return id;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }
    }
}
