// A stand-in for Huawei Mobile Services' ResolvableApiException: a failure the user can resolve;
// startResolutionForResult opens the screen that resolves it (here an Intent the stand-in that
// failed supplies, e.g. the location settings), and the activity gets the outcome under
// requestCode.
package com.huawei.hms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

import com.huawei.hms.support.api.client.Status;

public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(Status status, Intent resolution) {
        super(status);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
