/*
 * Runs the handler's switchUserRole, so the switch can be scheduled as a Runnable.
 */
package com.telvotec.nationale.core.basecore;

class RoleUpdateRunnable implements Runnable {
    private final XmppMessageHandler handler;

    RoleUpdateRunnable(XmppMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.switchUserRole();
    }
}
