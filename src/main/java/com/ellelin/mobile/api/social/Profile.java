package com.ellelin.mobile.api.social;

/**
 * Reads name and id fields from a copy of the helper's user info. Every getter returns an empty
 * string while signed out; when signed in, a key that was never filled gives null instead.
 */
public final class Profile {
    private final GooglePlayServicesHelper mHelper;

    public Profile(final GooglePlayServicesHelper helper) {
        mHelper = helper;
    }

    public String getFirstName() {
        if (mHelper.isSignedIn()) {
            return mHelper.getUserInfo().get("given_name");
        }
        return "";
    }

    public String getId() {
        if (mHelper.isSignedIn()) {
            return mHelper.getUserInfo().get("id");
        }
        return "";
    }

    public String getLastName() {
        if (mHelper.isSignedIn()) {
            return mHelper.getUserInfo().get("family_name");
        }
        return "";
    }

    public String getProfileNickname() {
        if (mHelper.isSignedIn()) {
            return mHelper.getUserInfo().get("player_display_name");
        }
        return "";
    }
}
