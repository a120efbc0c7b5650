package com.jalvibex.library.capture;

import com.jalvibex.library.capture.model.CaptureState;
import com.jalvibex.library.capture.model.FrameInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes the frames that a capture engine produces. A dummy frame brings no new pixels: the
 * engine had nothing to show at that time.
 */
public interface EncoderCallback {

    void onFrame(ByteBuffer buffer, FrameInfo frameInfo, CaptureState state, long sysTimestamp, boolean isDummy) throws IOException;
}
