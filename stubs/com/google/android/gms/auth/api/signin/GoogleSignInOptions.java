/*
 * Stand-in for Google sign-in's GoogleSignInOptions: the scopes and server client id an app asks
 * for, built as the real builder builds them.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().requestScopes(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    final Set<Scope> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<Scope> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new HashSet<>();
        private String serverClientId;

        /**
         * Private here, so options start only from DEFAULT_GAMES_SIGN_IN or a copy; the library's
         * no-argument Builder is public.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            // Unchecked here; the library rejects an empty id.
            this.serverClientId = serverClientId;
            return requestId();
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        public Builder requestId() {
            scopes.add(new Scope("openid"));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(scopes), serverClientId);
        }
    }
}
