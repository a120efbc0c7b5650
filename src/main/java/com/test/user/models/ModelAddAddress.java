package com.test.user.models;

/**
 * Reply of ADD_FAVOURITE_LOCATION (/api/user/favourite/location); MainActivity reads none of it.
 */
public class ModelAddAddress {
}
