/*
 * Maps each contact-us mode to the Helpshift EnableContactUs constant. Declaration order matters
 * because HelpShiftSDK.setEnableContactUs picks a constant by its ordinal index.
 */
package com.ellelin.mobile.helpshift;

import com.helpshift.support.SupportInternal;

public enum ContactUsPolicy {
    always (SupportInternal.EnableContactUs.ALWAYS),
    afterViewingFAQs(SupportInternal.EnableContactUs.AFTER_VIEWING_FAQS),
    afterMarkingAnswerUnhelpful(SupportInternal.EnableContactUs.AFTER_MARKING_ANSWER_UNHELPFUL),
    never(SupportInternal.EnableContactUs.NEVER);

    public final int value;

    ContactUsPolicy(int value) {
        this.value = value;
    }
}
