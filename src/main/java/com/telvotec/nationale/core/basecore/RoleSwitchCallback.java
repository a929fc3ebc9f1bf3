/*
 * Parses the API reply to a role switch. It acts only on status 1 with a roleid equal to the
 * requested roleId that also appears in roleList, and then writes that id into the stored
 * profile's appRoleId. A failure, bad JSON or a mismatch leaves the profile unchanged.
 */
package com.telvotec.nationale.core.basecore;

import android.database.Cursor;

import app.model.AppRole;
import app.model.UserProfile;
import base.common.app.network.request.ApiRequestTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps the role that the API confirms as the user's selected role, when it is one of the roles
 * the switch was asked for.
 */
class RoleSwitchCallback implements ApiRequestTask.Callback {
    private final XmppMessageHandler handler;
    private final long roleId;
    private final ArrayList<AppRole> roleList;

    RoleSwitchCallback(XmppMessageHandler handler, long roleId, ArrayList<AppRole> roleList) {
        this.handler = handler;
        this.roleId = roleId;
        this.roleList = roleList;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject result = new JSONObject(response);
            long confirmedId = result.optLong("roleid", 0);
            // Example: asked for 12, the reply {"status":1,"roleid":12} passes; a roleid of 9, or
            // a missing roleid read as 0, returns.
            if (result.optInt("status") != 1 || confirmedId != roleId) {
                return;
            }
            for (AppRole role : roleList) {
                if (role.roleId == confirmedId) {
                    UserProfile profile = new UserProfile();
                    Cursor profileCur = handler.database.getUserProfile();
                    profile.loadFromCursor(profileCur);
                    profileCur.close();
                    profile.appRoleId = confirmedId;
                    profile.save();
                    return;
                }
            }
        } catch (Exception err) {}
    }

    @Override
    public void onFailure(String error) {}
}
