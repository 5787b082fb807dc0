// Compile-only stand-in for Huawei ResolvableApiException; the build uses Google Play services.
package com.huawei.hms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    /**
     * Always 0 in this stub, unlike HMS's status code.
     */
    public int getStatusCode() {
        return 0;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new UnsupportedOperationException("Huawei Mobile Services are not part of this build");
    }
}
