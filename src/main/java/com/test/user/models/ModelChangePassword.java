/*
 * Carries only the server's message text for a password change.
 */
package com.test.user.models;

/**
 * Reply of CHANGE_PASSWORD (/api/user/change-password).
 */
public class ModelChangePassword {

    private String message;

    public String getMessage() {
        return message;
    }
}
