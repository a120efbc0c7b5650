/*
 * Event object that carries a single Location in a public field.
 */
package com.test.user.events;

import android.location.Location;

public class EventLocatoin {
    public  Location location;
    public  EventLocatoin(Location location){
        this.location=location;
    }
}
