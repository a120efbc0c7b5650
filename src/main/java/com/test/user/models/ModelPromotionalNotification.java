/*
 * Holds the list of promotions, each only a title and a message, with no id or time to order or
 * deduplicate them.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of PROMOTIONAL_NOTIFICATION (/api/user/promotion/notification): the promotions.
 */
public class ModelPromotionalNotification {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String title;
        private String message;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
