package com.test.user.models;

import java.util.List;

/**
 * Reply of CANCEL_REASION (/api/user/cancelReasons): the cancel charges and the reasons to pick.
 */
public class ModelCancelReason {

    private String cancel_charges;
    private List<DataBean> data;

    public String getCancel_charges() {
        return cancel_charges;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        private String reason;

        public String getId() {
            return id;
        }

        public String getReason() {
            return reason;
        }
    }
}
