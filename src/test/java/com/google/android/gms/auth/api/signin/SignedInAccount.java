package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Test code only: signs a Google account in to the app on the stand-in (none for a null id). */
public final class SignedInAccount {
    private SignedInAccount() {
    }

    public static void set(String id, String givenName, String familyName) {
        GoogleSignIn.account = id == null ? null : new GoogleSignInAccount(id, "token-" + id,
                givenName + " " + familyName, givenName, familyName, Uri.parse("https://photo/" + id), null);
    }
}
