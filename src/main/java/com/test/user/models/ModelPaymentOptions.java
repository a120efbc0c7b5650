/*
 * Lists the payment options. Each entry has an int id, a card_id string, an icon and a name.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of VIEW_PAYMENT_OPTIONS (/api/user/payment-option): one entry per payment option.
 */
public class ModelPaymentOptions {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        /**
         * id is a primitive int, so a missing id reads as 0, while a missing card_id reads as
         * null.
         */
        private int id;
        private String card_id;
        private String icon;
        private String name;

        public int getId() {
            return id;
        }

        public String getCard_id() {
            return card_id;
        }

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }
}
