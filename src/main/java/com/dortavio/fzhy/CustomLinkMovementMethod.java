/*
 * Lazily creates and then reuses one shared instance of this LinkMovementMethod subclass, which
 * adds no behavior of its own.
 */
package com.dortavio.fzhy;

import android.text.method.LinkMovementMethod;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    private static CustomLinkMovementMethod sInstance;

    public static CustomLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new CustomLinkMovementMethod();
        }
        return sInstance;
    }
}
