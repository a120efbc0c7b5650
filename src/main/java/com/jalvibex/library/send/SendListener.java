package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

/**
 * Hears how the sending of reports goes: each step a report reaches, and each failure, after
 * which the report waits for a later send.
 */
public interface SendListener {
    void onStateChanged(GenerationInfo generationInfo);

    void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable error);
}
