/*
 * Pairs a frame's pixel buffer with its row and pixel strides; the second constructor takes both
 * strides from a FrameInfo, so code holding a layout passes it whole.
 */
package com.jalvibex.library.capture.model;

import java.nio.ByteBuffer;

/**
 * A frame's pixels with their layout.
 */
public class FrameBufferInfo {
    public final ByteBuffer buffer;
    public final int rowStride;
    public final int pixelStride;

    public FrameBufferInfo(ByteBuffer buffer, int rowStride, int pixelStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public FrameBufferInfo(ByteBuffer buffer, FrameInfo frameInfo) {
        this(buffer, frameInfo.getRowStride(), frameInfo.getPixelStride());
    }
}
