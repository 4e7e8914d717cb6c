package io.dcloud.application;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the uni-app runtime's application (the host program, not served by any registry):
 * the manifest starts it, and self() hands the running app to the plug-ins.
 */
public class DCLoudApplicationImpl extends Application {
    private static DCLoudApplicationImpl self;

    public static DCLoudApplicationImpl self() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }

    public Context getContext() {
        return this;
    }
}
