// Stand-in for Firebase Auth's AuthResult (firebase-auth is not served here); no sign-in ever yields one.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
