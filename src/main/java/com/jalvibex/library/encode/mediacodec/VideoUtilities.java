package com.jalvibex.library.encode.mediacodec;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Pixel work on frame buffers: turning frames that a host pushes into the recorder's layout, and
 * masking rects of a frame.
 */
public final class VideoUtilities {

    /**
     * Unsafe.getByte(long), bound to the Unsafe: reads a byte of native memory.
     */
    private static MethodHandle getByte;

    private VideoUtilities() {
    }

    /**
     * Copies a frame of 3-byte RGB pixels, rows bottom up as OpenGL reads them, from native memory
     * into {@code dst} as 4-byte opaque RGBA pixels, top row first, in rows of the buffer's
     * square side (the longer of width and height).
     */
    public static void rotateFrame3To4BytesPixel(long srcAddress, int width, int height, ByteBuffer dst) {
        int rowStride = Math.max(width, height) * 4;

        for (int y = 0; y < height; y++) {
            long row = srcAddress + (long) (height - 1 - y) * width * 3;

            for (int x = 0; x < width; x++) {
                int at = y * rowStride + x * 4;
                dst.put(at, readByte(row + x * 3L));
                dst.put(at + 1, readByte(row + x * 3L + 1));
                dst.put(at + 2, readByte(row + x * 3L + 2));
                dst.put(at + 3, (byte) 0xFF);
            }
        }
    }

    /**
     * Paints each rect of the frame black. The rects come as left, right, top, bottom, in frame
     * pixels; parts outside the frame are left. Returns the frame, or null when a rect's edges are
     * reversed.
     */
    public static ByteBuffer maskRects(ByteBuffer frame, int capacity, IntBuffer rects, int rectCount, int rowStride, int pixelStride) {
        int rows = capacity / rowStride;
        int columns = rowStride / pixelStride;

        for (int i = 0; i < rectCount; i++) {
            int left = rects.get(i * 4);
            int right = rects.get(i * 4 + 1);
            int top = rects.get(i * 4 + 2);
            int bottom = rects.get(i * 4 + 3);

            if (right < left || bottom < top) {
                return null;
            }

            for (int y = Math.max(0, top); y < Math.min(rows, bottom); y++) {
                for (int x = Math.max(0, left); x < Math.min(columns, right); x++) {
                    int at = y * rowStride + x * pixelStride;

                    for (int b = 0; b < pixelStride; b++) {
                        // RGBA black is opaque; RGB 565 black is all zero.
                        frame.put(at + b, b == 3 ? (byte) 0xFF : 0);
                    }
                }
            }
        }

        return frame;
    }

    private static byte readByte(long address) {
        try {
            if (getByte == null) {
                Class<?> type = Class.forName("sun.misc.Unsafe");
                Field field = type.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                getByte = MethodHandles.lookup().unreflect(type.getMethod("getByte", long.class)).bindTo(field.get(null));
            }

            return (byte) getByte.invokeExact(address);
        } catch (Throwable e) {
            throw new IllegalStateException("Native memory cannot be read", e);
        }
    }
}
