/*
 * Wraps the Helpshift Android SDK for a host that calls in from native code. The constructor takes
 * the current activity from the context provider and initializes Core. setup installs the SDK with
 * notification icons read from manifest meta-data, then registers a delegate that forwards support
 * events to an optional external HelpShiftDelegate. Setters build up user metadata, tags, a
 * contact-us policy and a search flag. Each show method copies that state into a fresh ApiConfig
 * on the calling thread, then opens the Helpshift screen on the UI thread. Query methods that take
 * a pointer run on the rendering thread and answer through native callbacks that receive the same
 * pointer.
 */
package com.ellelin.mobile.helpshift;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.InstallConfig;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.android.Log;
import com.ellelin.mobile.sucre.Strings;
import com.ellelin.mobile.utils.RenderingThreadRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpShiftSDK  {

    private static final Log log = AndroidLog.forClass(HelpShiftSDK.class);
    /**
     * Manifest meta-data keys whose integer values are drawable resource ids, read by config() for
     * the notification icons.
     */
    private static final String smallIconKey = "com.ellelin.mobile.android.ICON_RESOURCE_ID_SMALL";
    private static final String largeIconKey = "com.ellelin.mobile.android.ICON_RESOURCE_ID_LARGE";

    /**
     * User properties sent as custom metadata with every show call. A later add with the same key
     * replaces the earlier value. Only clearProperties empties this map.
     */
    private final Map<String, Object> metadata = new HashMap<String, Object>();
    /**
     * Tags accumulate across setTags calls and duplicates are kept. clearProperties does not touch
     * this list.
     */
    private final List<String> userTags = new ArrayList<String>();
    public boolean showSearchOnNewConversation = false;

    /**
     * Stays null until setDelegate is called. Every forwarding method checks for null, so events
     * that arrive before registration are dropped.
     */
    private HelpShiftDelegate externalDelegate = null;
    private final Support.Delegate delegate = new Support.Delegate() {
        @Override
        public void userRepliedToConversation(final String newMessage) {
            if (externalDelegate != null) {
                externalDelegate.userRepliedToConversation(newMessage);
            }
        }

        @Override
        public void didReceiveNotification(final int count) {
            if (externalDelegate != null) {
                externalDelegate.didReceiveNotification(count);
            }
        }

        @Override
        public void userCompletedCustomerSatisfactionSurvey(final int rating, final String feedback) {
            if (externalDelegate != null) {
                externalDelegate.userCompletedCustomerSatisfactionSurvey(rating, feedback);
            }
        }

        // Attachment display events are neither forwarded nor handled.
        @Override
        public void displayAttachmentFile(final File imageFile) {
        }

        @Override
        public void authenticationFailed(final HelpshiftUser helpshiftUser, final AuthenticationFailureReason authenticationFailureReason) {
            // Authentication failures are only logged and are not passed to the external delegate.
            log.error("Install", "Invalid credentials: {}", authenticationFailureReason.toString());
        }

        @Override
        public void sessionBegan() {
            if (externalDelegate != null) {
                externalDelegate.sessionBegan();
            }
        }

        @Override
        public void sessionEnded() {
            if (externalDelegate != null) {
                externalDelegate.sessionEnded();
            }
        }

        @Override
        public void newConversationStarted(final String newConversationMessage) {
            if (externalDelegate != null) {
                externalDelegate.newConversationStarted(newConversationMessage);
            }
        }

        @Override
        public void conversationEnded() {
            if (externalDelegate != null) {
                externalDelegate.conversationEnded();
            }
        }
    };
    /**
     * Null means getApiConfig sets no enable-contact-us value on the ApiConfig.
     */
    private ContactUsPolicy contactUsPolicy = null;
    private Activity activity;

    public HelpShiftSDK() {
        // The cast throws ClassCastException if the provided context is not a BaseActivity.
        // Core.init registers All before any Core.install in setup.
        activity = (BaseActivity) (AndroidModules.ContextProvider.getContext());
        Core.init(All.getInstance());
    }

    private InstallConfig config() {
        InstallConfig.Builder builder = new InstallConfig.Builder();

        // If the package lookup fails, the builder gets no icons. Bundle.getInt returns 0 for a
        // key that is absent.
        try {
            final PackageManager packageManager = activity.getPackageManager();
            final ApplicationInfo ai = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = ai.metaData;
            builder.setLargeNotificationIcon(metaData.getInt(largeIconKey));
            builder.setNotificationIcon(metaData.getInt(smallIconKey));
        } catch (PackageManager.NameNotFoundException e) {
        }

        return builder.build();
    }

    private ApiConfig getApiConfig() {
        // A new config is built on every call, so each screen gets the metadata, tags and flags as
        // they were when it was requested. Later changes do not affect a screen that is already
        // shown.
        logUserMeta();
        log.info("showSearchOnNewConversation:{}", showSearchOnNewConversation ? "ON" : "OFF");
        final ApiConfig.Builder builder = new ApiConfig.Builder()
                .setCustomMetadata(new Metadata(metadata, userTags.toArray(new String[0])))
                .setShowSearchOnNewConversation(showSearchOnNewConversation);
        // The contact-us setting is applied only after setEnableContactUs has accepted a valid
        // mode.
        return contactUsPolicy != null ? builder.setEnableContactUs(contactUsPolicy.value).build() : builder.build();
    }

    private void logUserMeta() {
        // Joins entries as key=value separated by commas. For example, {a=1, b=true} gives "a=1,
        // b=true", in HashMap iteration order rather than insertion order.
        StringBuilder m = new StringBuilder();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            if (m.length() > 0) {
                m.append(", ");
            }
            m.append(entry.getKey());
            m.append("=");
            m.append(entry.getValue());
        }
        log.info("meta", "User meta: {}, tags: [{}]", m.toString(), Strings.join(", ", userTags));
    }

    public void addUserBooleanProperty(final String key, final boolean value) {
        metadata.put(key, value);
    }

    public void addUserDateProperty(final String key, final String value) {
        metadata.put(key, value);
    }

    public void addUserIntProperty(final String key, final int value) {
        metadata.put(key, value);
    }

    public void addUserStringProperty(final String key, final String value) {
        metadata.put(key, value);
    }

    /**
     * The pointer is opaque to Java and is handed back unchanged to the native callback. The query
     * itself runs on the rendering thread.
     */
    public void checkIfConversationActive(final long pointer) {
        new RenderingThreadRunner().run(new Runnable() {
            public void run() {
                if_conversation_active_callback(pointer, Support.isConversationActive());
            }
        });
    }

    /**
     * Clears only the key/value properties. Tags, contact-us policy and the search flag are kept.
     */
    public void clearProperties() {
        metadata.clear();
    }

    public int getNotificationCount() {
        return Support.getNotificationCount();
    }

    public boolean hasActiveConversation() {
        return Support.isConversationActive();
    }

    protected native void if_conversation_active_callback(long pointer, boolean isActive);

    /**
     * Same pattern as checkIfConversationActive: the count is read on the rendering thread and
     * returned with the caller's pointer.
     */
    public void requestUnreadMessagesCount(final long pointer) {
        new RenderingThreadRunner().run(new Runnable() {
            public void run() {
                unread_messages_count_callback(pointer, Support.getNotificationCount());
            }
        });
    }

    protected native void unread_messages_count_callback(long pointer, int count);

    public void setDelegate(final HelpShiftDelegate helpShiftDelegate) {
        externalDelegate = helpShiftDelegate;
    }

    /**
     * mode is a ContactUsPolicy ordinal: 0 always, 1 afterViewingFAQs, 2
     * afterMarkingAnswerUnhelpful, 3 never. Out-of-range values such as -1 or 4 are ignored and
     * the previous policy stays.
     */
    public void setEnableContactUs(int mode) {
        if (mode >= 0 && mode < ContactUsPolicy.values().length) {
            contactUsPolicy = ContactUsPolicy.values()[mode];
        }
    }

    public void setShowSearchOnNewConversation(boolean isShow){
        this.showSearchOnNewConversation = isShow;
    }

    /**
     * Appends to the existing tags. Calling twice with {"a"} leaves ["a", "a"].
     */
    public void setTags(final String[] tags) {
        userTags.addAll(Arrays.asList(tags));
    }

    /**
     * userId and email go into the builder's constructor, and displayName is set as the user's
     * name.
     */
    public void setUserIdentifier(String userId, String displayName, String email) {
        Core.login(new HelpshiftUser.Builder(userId, email)
                .setName(displayName)
                .build());
    }

    /**
     * On InstallException the error is logged and swallowed, and the support delegate is not
     * registered.
     */
    public void setup(final String domainName, final String appId, final String apiKey) {
        try {
            Core.install(activity.getApplication(), apiKey, domainName, appId, config());
            Support.setDelegate(delegate);
        } catch (InstallException e) {
            log.error("Install", "Invalid credentials: {}", e.getMessage());
        }
    }

    /**
     * The config is built on the caller's thread before posting, so the UI runnable uses that
     * snapshot.
     */
    public void showFAQ() {
        final ApiConfig config = getApiConfig();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Support.showFAQs(activity, config);
            }
        });
    }

    /**
     * Same flow as showFAQ, limited to the FAQ section identified by sectionId.
     */
    public void showFAQSection(final String sectionId) {
        final ApiConfig config = getApiConfig();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Support.showFAQSection(activity, sectionId, config);
            }
        });
    }

    /**
     * Same flow as showFAQ, opening the single FAQ identified by faqId.
     */
    public void showSingleFAQ(final String faqId) {
        final ApiConfig config = getApiConfig();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Support.showSingleFAQ(activity, faqId, config);
            }
        });
    }

    /**
     * Same flow as showFAQ but opens the conversation screen.
     */
    public void showSupportActivity() {
        final ApiConfig config = getApiConfig();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Support.showConversation(activity, config);
            }
        });
    }

}
