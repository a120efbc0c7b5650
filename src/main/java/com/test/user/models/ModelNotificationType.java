package com.test.user.models;

/**
 * The data of a push notification; type 4 makes FareActivity load the receipt again.
 */
public class ModelNotificationType {

    private int type;

    public int getType() {
        return type;
    }
}
