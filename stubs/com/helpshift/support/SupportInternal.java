/*
 * Stand-in for Helpshift's SupportInternal: the contact-us values.
 */
package com.helpshift.support;

public final class SupportInternal {
    private SupportInternal() {
    }

    public static class EnableContactUs {
        public static final Integer ALWAYS = 0;
        public static final Integer NEVER = 1;
        public static final Integer AFTER_VIEWING_FAQS = 2;
        public static final Integer AFTER_MARKING_ANSWER_UNHELPFUL = 3;
    }
}
