package com.test.user.models;

/**
 * Reply of REGISTER (/api/user/signup) and SOCIAL_REGISTER: the new session's access token.
 */
public class ModelSignupLogin {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
