/*
 * Holds the edit-profile reply as a message plus one nested DataBean with the user's id, name,
 * email, phone and profile image, all read through getters only.
 */
package com.test.user.models;

/**
 * Reply of EDIT_PROFILE (/api/user/edit-profile): the user's details after the change.
 */
public class ModelEditProfile {

    private String message;
    private DataBean data;

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * There is no constructor or setter, so each field stays null unless filled by reflection, and
     * a reply that lacks a key gives null from its getter.
     */
    public static class DataBean {

        private String id;
        private String userName;
        private String email;
        private String userPhone;
        private String userProfileImage;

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
    }
}
