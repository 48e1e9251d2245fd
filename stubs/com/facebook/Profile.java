/*
 * Stand-in for the Facebook SDK's Profile: the signed-in user's profile. There is none until a
 * login succeeds; each change is told to the profile trackers.
 */
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile current;
    private final String id;
    private final String firstName;
    private final String lastName;
    private final Uri pictureUri;

    public Profile(String id, String firstName, String lastName, Uri pictureUri) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.pictureUri = pictureUri;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            ProfileTracker.profileChanged(old, profile);
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** The profile's own picture when it has one, else the Graph API picture of that size. */
    public Uri getProfilePictureUri(int width, int height) {
        if (pictureUri != null) {
            return pictureUri;
        }
        return Uri.parse("https://graph.facebook.com/" + id + "/picture").buildUpon()
            .appendQueryParameter("width", String.valueOf(width))
            .appendQueryParameter("height", String.valueOf(height))
            .build();
    }
}
