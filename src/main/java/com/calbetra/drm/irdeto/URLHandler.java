/*
 * Callback for a URL request that receives either a status with a response stream or a thrown
 * error.
 */
package com.calbetra.drm.irdeto;

import java.io.InputStream;

public interface URLHandler {
    void onComplete(int status, InputStream inputStream, Object[] objects);

    void onException(Throwable throwable);
}
