package com.jalvibex.library.capture.model;

/**
 * The layout of a frame's pixels in its buffer: bytes per row and bytes per pixel.
 */
public class FrameInfo {
    private final int rowStride;
    private final int pixelStride;

    public FrameInfo(int rowStride, int pixelStride) {
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public int getRowStride() {
        return rowStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
