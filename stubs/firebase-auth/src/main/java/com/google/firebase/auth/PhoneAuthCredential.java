// Stand-in for Firebase Auth's PhoneAuthCredential (firebase-auth is not served here): nothing accepts it.
package com.google.firebase.auth;

public final class PhoneAuthCredential {
    PhoneAuthCredential() {
    }
}
