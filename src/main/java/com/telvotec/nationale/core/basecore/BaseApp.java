/*
 * Application base class whose static context is set in NationaleApplication.onCreate.
 */
package com.telvotec.nationale.core.basecore;

import android.app.Application;
import android.content.Context;

public class BaseApp extends Application {
    public static Context context;
}
