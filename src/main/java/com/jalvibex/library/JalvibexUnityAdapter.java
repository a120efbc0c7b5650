package com.jalvibex.library;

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
}
