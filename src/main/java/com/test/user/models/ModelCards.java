/*
 * Holds the saved-card list; each card carries an integer id, the card number text, and the expiry
 * month and year as strings.
 */
package com.test.user.models;

import java.util.List;

/**
 * Reply of VIEW_CARDS (/api/user/cards): the user's saved cards.
 */
public class ModelCards {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        /**
         * This id is an integer, unlike most ids in these models, which are strings.
         */
        private int id;
        private String card_number;
        private String exp_month;
        private String exp_year;

        public int getId() {
            return id;
        }

        public String getCard_number() {
            return card_number;
        }

        public String getExp_month() {
            return exp_month;
        }

        public String getExp_year() {
            return exp_year;
        }
    }
}
