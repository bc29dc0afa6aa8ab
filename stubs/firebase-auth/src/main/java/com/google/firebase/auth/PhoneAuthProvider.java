// Stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth is not served here): it cannot send an SMS.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public final class PhoneAuthProvider {
    private PhoneAuthProvider() {
    }

    /** Fails at once, so the app shows its own message and offers its other sign-in paths. */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        options.callbacks.onVerificationFailed(new FirebaseException(FirebaseAuth.UNAVAILABLE));
    }

    /** A credential that {@link FirebaseAuth#signInWithCredential} turns down. */
    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential();
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static final class ForceResendingToken {
        private ForceResendingToken() {
        }
    }
}
