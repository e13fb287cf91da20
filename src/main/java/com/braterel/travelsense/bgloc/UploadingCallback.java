/*
 * Single-method callback that receives an int upload status code.
 */
package com.braterel.travelsense.bgloc;

public interface UploadingCallback {
    void uploadListener(int status);
}
