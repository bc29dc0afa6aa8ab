// Stand-in for Google's account sheet (Play services' sign-in, which can't be had here): a Credential
// Manager provider, registered in the app's manifest, that signs in the device's Google account with an
// ID token that stubs/server checks.
package com.valsarel.stubs.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.Executor;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

public final class GoogleAccountSheet implements CredentialProvider {
    /** Shared with stubs/server's Auth, which accepts the tokens signed with it and no others. */
    private static final byte[] KEY = "stand-in Google ID token key (local only)".getBytes(StandardCharsets.UTF_8);

    public GoogleAccountSheet(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    /** Picks the device's first Google account (the sheet with one account on it) for a Google ID option. */
    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetGoogleIdOption option = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            if (o instanceof GetGoogleIdOption) option = (GetGoogleIdOption) o;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (option == null || accounts.length == 0) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this phone")));
            return;
        }
        String email = accounts[0].name;
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email).setIdToken(idToken(email, option.getServerClientId())).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /** A JWT for [email], valid for an hour, signed with {@link #KEY}. */
    private static String idToken(String email, String audience) {
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"https://accounts.google.com\",\"aud\":" + JSONObject.quote(audience) + ",\"sub\":" + JSONObject.quote(email)
                + ",\"email\":" + JSONObject.quote(email) + ",\"email_verified\":true,\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        String body = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + encode(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return body + "." + encode(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("The Google sheet only signs in")));
    }

    /** Nothing is remembered between sign-ins, so there is nothing to forget. */
    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** The service whose manifest entry names this provider to the Credential Manager. */
    public static final class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
