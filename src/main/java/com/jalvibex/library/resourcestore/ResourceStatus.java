package com.jalvibex.library.resourcestore;

/**
 * What is known of the last recorded frame: whether there is one, the rotation it was taken at,
 * and whether it is a still frame rather than one of the video.
 */
public class ResourceStatus {
    private volatile boolean hasLastFrame;
    private volatile int lastRotation;
    private volatile boolean singleFrame;

    public void setHasLastFrame(boolean hasLastFrame) {
        this.hasLastFrame = hasLastFrame;
    }

    public int getLastRotation() {
        return lastRotation;
    }

    public void setLastRotation(int lastRotation) {
        this.lastRotation = lastRotation;
    }

    public boolean isSingleFrame() {
        return singleFrame;
    }

    public void setSingleFrame(boolean singleFrame) {
        this.singleFrame = singleFrame;
    }
}
