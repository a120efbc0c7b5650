/*
 * Event object carrying one boolean status in a public field.
 */
package com.test.user.events;

public class InternetEvent {
    public boolean status;
    public InternetEvent(boolean status){
        this.status=status;
    }
}
