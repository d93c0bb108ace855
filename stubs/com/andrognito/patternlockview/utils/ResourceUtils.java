/*
 * Stand-in for PatternLockView's resource helper (com.andrognito.patternlockview), which no
 * package registry here serves.
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtils {
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
