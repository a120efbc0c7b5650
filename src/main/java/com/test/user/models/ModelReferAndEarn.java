package com.test.user.models;

/**
 * Reply of REFER_AND_EARN (/api/user/refer): the user's referral code and the offer's text.
 */
public class ModelReferAndEarn {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String referral_code;
        private String refer_text;

        public String getReferral_code() {
            return referral_code;
        }

        public String getRefer_text() {
            return refer_text;
        }
    }
}
