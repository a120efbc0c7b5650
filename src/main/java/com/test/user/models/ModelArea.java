/*
 * Holds the list of service areas, each with an integer id and a name, behind getters only.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of AREA (/api/user/areas): the service areas.
 */
public class ModelArea {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int id;
        private String areaName;

        public int getId() {
            return id;
        }

        public String getAreaName() {
            return areaName;
        }
    }
}
