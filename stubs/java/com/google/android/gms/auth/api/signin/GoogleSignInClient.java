// A stand-in for Google Sign-In's GoogleSignInClient: getSignInIntent is an Intent with the action
// GoogleSignIn.ACTION_SIGN_IN (no built-in account: whatever answers it puts the account in the
// result's extras, see GoogleSignIn); signOut has no session to end and succeeds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("requestId", options.requestId)
                .putExtra("requestEmail", options.requestEmail)
                .putExtra("requestProfile", options.requestProfile);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
