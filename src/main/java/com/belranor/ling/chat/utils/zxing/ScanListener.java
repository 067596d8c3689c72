/*
 * Callback that receives either a scan error or a decoded zxing Result with a Bundle of extras.
 */
package com.belranor.ling.chat.utils.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

public interface ScanListener {
    public void scanError(Exception e);

    public void scanResult(Result rawResult, Bundle bundle);
}
