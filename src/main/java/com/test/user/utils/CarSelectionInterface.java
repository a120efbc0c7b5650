/*
 * Callback that passes a chosen car's id and type as strings.
 */
package com.test.user.utils;

public interface CarSelectionInterface {
    public void onCarClick(String carID, String carType);
}
