// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: the platform handed to
// Python.start; here it only holds the context.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    public final Context context;

    public AndroidPlatform(Context context) {
        if (context == null) throw new NullPointerException("context");
        this.context = context;
    }
}
