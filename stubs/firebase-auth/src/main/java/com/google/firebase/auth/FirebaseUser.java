// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served here); no sign-in ever yields one.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public interface FirebaseUser {
    Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
