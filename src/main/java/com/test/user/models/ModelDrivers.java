package com.test.user.models;

/**
 * Reply of DRIVERS (/api/user/driver): the drivers near the pickup, handed to MapUtils.setMarker.
 */
public class ModelDrivers {
}
