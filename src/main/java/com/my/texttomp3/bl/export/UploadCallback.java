/*
 * Receives upload progress as a fraction, then the result with its object URL.
 */
package com.my.texttomp3.bl.export;

public interface UploadCallback
{
    void onProgress(float progress);

    void onResult(boolean success, String errorMessage, String url);
}
