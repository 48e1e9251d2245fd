/*
 * Stand-in for Helpshift's Core: keeps the provider, the install credentials and configuration,
 * and the logged-in user. Install rejects empty credentials.
 */
package com.helpshift;

import android.app.Application;
import android.text.TextUtils;

import com.helpshift.exceptions.InstallException;

public final class Core {
    private static All provider;
    private static Application application;
    private static String apiKey;
    private static String domainName;
    private static String appId;
    private static InstallConfig installConfig;
    private static HelpshiftUser user;

    private Core() {
    }

    public static void init(All provider) {
        Core.provider = provider;
    }

    public static void install(Application application, String apiKey, String domainName,
                               String appId, InstallConfig installConfig) throws InstallException {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domainName) || TextUtils.isEmpty(appId)) {
            throw new InstallException("Install arguments must not be empty: apiKey, domainName, appId");
        }
        Core.application = application;
        Core.apiKey = apiKey;
        Core.domainName = domainName;
        Core.appId = appId;
        Core.installConfig = installConfig;
    }

    public static void login(HelpshiftUser user) {
        Core.user = user;
    }
}
