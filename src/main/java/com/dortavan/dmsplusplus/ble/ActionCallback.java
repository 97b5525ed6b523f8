/*
 * Receives a command's outcome: the sent frame, or an error code and text.
 */
package com.dortavan.dmsplusplus.ble;

public interface ActionCallback {
    void onSuccess(Object data);

    void onFail(int errorCode, String msg);
}
