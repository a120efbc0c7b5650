package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * The SDK's side of a Unity host, which pushes the frames of its OpenGL surface. The host sets
 * the size of the frames it renders before it pushes any.
 */
public final class JalvibexUnityAdapter {

    private static volatile int frameWidth;
    private static volatile int frameHeight;

    private JalvibexUnityAdapter() {
    }

    public static void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public static int getFrameWidth() {
        return frameWidth;
    }

    public static int getFrameHeight() {
        return frameHeight;
    }

    /**
     * The attachments a Unity host gives a report; none runs here, so there are none to wait for.
     */
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String attachmentsDirectory) {
        return null;
    }
}
