package com.jalvibex.library.capture;

/**
 * What a frame is taken for: the video, or a single still frame.
 */
public enum CaptureType {
    Video,
    SingleFrame
}
