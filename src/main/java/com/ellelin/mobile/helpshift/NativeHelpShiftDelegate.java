/*
 * Implements HelpShiftDelegate by relaying each support event to native code, tagged with the
 * pointer given at construction. Every callback wraps its native call in a Runnable handed to a
 * new RenderingThreadRunner, so the native handlers run on the rendering thread. Equality and hash
 * code depend only on the pointer, so two wrappers around the same native object compare equal.
 */
package com.ellelin.mobile.helpshift;

import com.ellelin.mobile.utils.RenderingThreadRunner;

public class NativeHelpShiftDelegate implements HelpShiftDelegate
{
    /**
     * Opaque handle to the native receiver. It is never interpreted in Java and is passed as the
     * first argument to every native method.
     */
    private final long ptr;

    /**
     * Package-private, so instances are created only from within this package.
     */
    NativeHelpShiftDelegate(long nativePointer) {
        ptr = nativePointer;
    }

    /**
     * Each call creates a new runner, and the runner decides when and where the Runnable executes.
     */
    private void perfornOnRenderThread(Runnable runnable) {
        new RenderingThreadRunner().run(runnable);
    }

    @Override
    public void conversationEnded() {
        // The native call is deferred, so it may run after this method has returned.
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativeconversationEnded(ptr);
            }
        });
    }

    protected native void NativeconversationEnded(long ptr);

    @Override
    public void didReceiveNotification(final int newMessagesCount) {
        // The count is captured as a final local so the Runnable can deliver it later on the
        // rendering thread.
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativedidReceiveNotificationCount(ptr, newMessagesCount);
            }
        });
    }

    protected native void NativedidReceiveNotificationCount(long ptr, int newMessagesCount);


    /**
     * Any object that is not a NativeHelpShiftDelegate, including null, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NativeHelpShiftDelegate)) {
            return false;
        }
        NativeHelpShiftDelegate other = (NativeHelpShiftDelegate)obj;
        return ptr == other.ptr;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit pointer into an int by XOR-ing its high and low 32-bit halves. For
        // example, 0x100000002 gives 1 ^ 2 = 3.
        return (int) (ptr ^ (ptr >>> 32));
    }

    @Override
    public void newConversationStarted(final String newConversationMessage) {
        // The message string is captured and passed to native code unchanged, including null.
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativenewConversationStarted(ptr, newConversationMessage);
            }
        });
    }

    protected native void NativenewConversationStarted(long ptr, String newConversationMessage);

    @Override
    public void sessionBegan() {
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativesessionBegan(ptr);
            }
        });
    }

    protected native void NativesessionBegan(long ptr);

    @Override
    public void sessionEnded() {
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativesessionEnded(ptr);
            }
        });
    }

    protected native void NativesessionEnded(long ptr);

    @Override
    public void userCompletedCustomerSatisfactionSurvey(final int rating, final String feedback) {
        // Rating and feedback are captured together and delivered in one native call.
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativeuserCompletedCustomerSatisfactionSurvey(ptr, rating, feedback);
            }
        });
    }

    protected native void NativeuserCompletedCustomerSatisfactionSurvey(long ptr, int rating, String feedback);

    @Override
    public void userRepliedToConversation(final String newMessage) {
        // Like the other callbacks, this only schedules the native call and does not wait for it.
        perfornOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativeuserRepliedToConversation(ptr, newMessage);
            }
        });
    }

    protected native void NativeuserRepliedToConversation(long ptr, String newMessage);
}
