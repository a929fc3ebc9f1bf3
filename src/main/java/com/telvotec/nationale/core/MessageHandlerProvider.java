/*
 * Lazily builds one XmppMessageHandler per application context under the class lock, and holds the
 * inbox that NationaleApplication creates; both are reached statically.
 */
package com.telvotec.nationale.core;

import android.content.Context;

import com.telvotec.nationale.core.basecore.XmppMessageHandler;

import app.dispatch.MessageHandler;

/**
 * One shared message handler for the application, and the inbox that feeds it.
 */
public class MessageHandlerProvider {
    public static MessageHandler inbox;
    private static XmppMessageHandler messageHandler;
    private static Context owner;

    public static synchronized XmppMessageHandler getMessageHandler(Context context) {
        Context appContext = context.getApplicationContext();
        // A handler made for another application context is replaced, so owner and messageHandler
        // change together.
        if (messageHandler == null || owner != appContext) {
            owner = appContext;
            messageHandler = new XmppMessageHandler(appContext) {};
        }
        return messageHandler;
    }
}
