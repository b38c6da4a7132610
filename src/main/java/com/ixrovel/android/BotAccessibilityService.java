/*
 * Abstract accessibility-service base whose only addition to the platform class is a zero
 * DEFAULT_FLAG constant.
 */
package com.ixrovel.android;

import android.accessibilityservice.AccessibilityService;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BotAccessibilityService extends AccessibilityService {

    public static final int DEFAULT_FLAG = 0;

    static {
        new AtomicBoolean(false);
    }
}
