/*
 * Holds the signed-in user's reply as a read-only tree: an outer object with one data member whose
 * six string fields have getters and no setters, so nothing in the class assigns them and their
 * values come only from parsing.
 */
package com.test.user.models;

/**
 * Reply of USER_DETAILS (/api/user/details): the signed-in user.
 */
public class ModelUserDetails {

    /**
     * Stays null when the parsed reply has no data object, so getData() can return null.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String id;
        private String userName;
        private String email;
        private String userPhone;
        private String userProfileImage;
        private String userSignupType;

        public String getId() {
            return id;
        }

        public String getUserName() {
            return userName;
        }

        public String getEmail() {
            return email;
        }

        public String getUserPhone() {
            return userPhone;
        }

        public String getUserProfileImage() {
            return userProfileImage;
        }

        public String getUserSignupType() {
            return userSignupType;
        }
    }
}
