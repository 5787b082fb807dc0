// A stand-in for Google Sign-In's GoogleSignInOptions: which account fields the sign-in asks for.
package com.google.android.gms.auth.api.signin;

/**
 * Unlike the real GoogleSignInOptions, this stub holds only the id, email and profile flags, so ID
 * tokens, server auth codes and scopes cannot be requested.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false, true);

    final boolean requestId;
    final boolean requestEmail;
    final boolean requestProfile;

    private GoogleSignInOptions(boolean requestId, boolean requestEmail, boolean requestProfile) {
        this.requestId = requestId;
        this.requestEmail = requestEmail;
        this.requestProfile = requestProfile;
    }

    public static final class Builder {
        private boolean requestId;
        private boolean requestEmail;
        private boolean requestProfile;

        public Builder(GoogleSignInOptions options) {
            requestId = options.requestId;
            requestEmail = options.requestEmail;
            requestProfile = options.requestProfile;
        }

        public Builder requestId() {
            requestId = true;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestProfile() {
            requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestId, requestEmail, requestProfile);
        }
    }
}
