// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here): no sign-in service to reach.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public final class FirebaseAuth {
    static final String UNAVAILABLE = "Phone sign-in is not available in this build";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Tasks.forException(new FirebaseException(UNAVAILABLE));
    }

    /** Nobody is ever signed in here. */
    public void signOut() {
    }
}
