/*
 * Event object holding a notification's title, message and data strings as public fields set by
 * the constructor.
 */
package com.test.user.events;

public class EventNotification {
    public String  NotificationTittle;
    public String  NotificationMessage;
    public  String  NotificationDATA;
    public EventNotification(String NotificationTittle, String NotificationMessage, String  NotificationDATA){
        this.NotificationTittle=NotificationTittle;
        this.NotificationMessage=NotificationMessage;
        this.NotificationDATA=NotificationDATA;
    }
}
