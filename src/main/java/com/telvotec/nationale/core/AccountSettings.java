/*
 * Loads the account's fields from NationaleApplication.prefs in reloadAccount, taking server
 * defaults from string and integer resources, and reads the device block status from
 * LocalDatabase. The same object builds lkkast XML packets for Kast state and app version and
 * sends them through XmppMessageHandler, leaving unsent ones in the database outbox. isValid,
 * isChannelAllowed and isWhitelabelAllowed only read a parsed message Bundle and keep no state.
 */
package com.telvotec.nationale.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvotec.nationale.R;
import com.telvotec.nationale.core.basecore.NationaleApplication;
import com.telvotec.nationale.core.basecore.SendResultCallback;
import com.telvotec.nationale.core.basecore.XmppMessageHandler;

import app.model.Expiry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The logged-in account's settings, kept in the app's preferences. Defaults come from resources.
 */
public class AccountSettings {
    public String username;
    public String password;
    public String xmppDomain;
    public int xmppPort;
    public String serverJid;
    public String apiUrl;
    public String displayName;
    public long userId;
    public String deviceId;
    public boolean notifyEnabled;
    public boolean quietMode;
    public int acceptMessages;
    public ProfileForm profileForm = new ProfileForm();
    private final Context context;

    /**
     * Not static, so each ProfileForm belongs to one settings object. save writes its id and XML
     * back to the same preference keys that reloadAccount reads.
     */
    public class ProfileForm {
        public long id;
        public String xmlData;

        public void save() {
            // commit writes synchronously, so a reloadAccount right afterwards sees the new
            // values.
            NationaleApplication.prefs.edit().putLong("profileformid", id).putString("profileformxml", xmlData).commit();
        }
    }

    public AccountSettings(Context context) {
        this.context = context;
        reloadAccount();
    }

    public void reloadAccount() {
        SharedPreferences prefs = NationaleApplication.prefs;
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        xmppDomain = prefs.getString("xmppdomain", context.getString(R.string.xmpp_domain));
        xmppPort = prefs.getInt("xmppport", context.getResources().getInteger(R.integer.xmpp_port));
        serverJid = prefs.getString("serverjid", context.getString(R.string.server_jid));
        apiUrl = prefs.getString("apiurl", context.getString(R.string.api_url));
        displayName = prefs.getString("displayname", "");
        userId = prefs.getLong("userid", 0);
        deviceId = prefs.getString("deviceid", "");
        notifyEnabled = prefs.getBoolean("notify", true);
        quietMode = prefs.getBoolean("quietmode", false);
        LocalDatabase database = new LocalDatabase(context);
        String deviceStatus = database.getSetting("devicestatus");
        database.close();
        // The database's devicestatus setting wins over the stored preference. With no setting,
        // the acceptmessages preference is used (default 1). A setting of "0" gives 1, and any
        // other value, for example "1", gives 0.
        acceptMessages = deviceStatus == null ? prefs.getInt("acceptmessages", 1) : (deviceStatus.equals("0") ? 1 : 0);
        profileForm.id = prefs.getLong("profileformid", 0);
        profileForm.xmlData = prefs.getString("profileformxml", "");
    }

    public boolean isLoggedIn() {
        // reloadAccount defaults both fields to empty strings, so neither is null here.
        return !username.isEmpty() && !password.isEmpty();
    }

    /**
     * A message whose expiry date has passed is not valid.
     */
    public boolean isValid(Bundle msgData) {
        // Only hasexpiry and expirydate come from the message; the other arguments are zeros and
        // false. The Expiry's expired field decides the result.
        Expiry expiry = new Expiry(0, 0, 0, 0, msgData.getInt("hasexpiry", 0) == 1, msgData.getString("expirydate"), false);
        return !expiry.expired;
    }

    /**
     * Channel messages are applied only when they name a channel.
     */
    public boolean isChannelAllowed(Bundle msgData) {
        return msgData.getLong("serverchannelid", 0) != 0;
    }

    /**
     * A whitelabel channel addressed to another device is not for this one.
     */
    public boolean isWhitelabelAllowed(Bundle msgData) {
        String targetDevice = msgData.getString("deviceid", "");
        // An empty or absent deviceid means any device. Otherwise it must equal this device's id
        // exactly.
        return targetDevice.isEmpty() || targetDevice.equals(deviceId);
    }

    /**
     * Tells the server the state the Kast has reached on this device.
     */
    public void updateKastState(int state, long kastId, long channelId) {
        String stateMsg = "<lkkast>" +
                "<mtype>" + 9 + "</mtype>" +
                "<kastid>" + kastId + "</kastid>" +
                "<channelid>" + channelId + "</channelid>" +
                "<state>" + state + "</state>" +
                "<dates>" + getServerDate() + "</dates>" +
                "<deviceid>" + deviceId + "</deviceid>" +
                "</lkkast>";
        // Uses ack type 9, the same number as the packet's mtype, and sets keepUnsent. A failed
        // send is therefore queued, with the Kast id as its extra info.
        sendPacket(stateMsg, 9, "KAST_STATE", true, String.valueOf(kastId));
    }

    /**
     * Sends the XML to the server now, else keeps it in the outbox when keepUnsent is set.
     */
    public boolean sendPacket(String xml, int ackType, String name, boolean keepUnsent, String extraInfo) {
        XmppMessageHandler handler = MessageHandlerProvider.getMessageHandler(context);
        boolean sent = XmppMessageHandler.sendMessage(serverJid, xml, 0, ackType, name, extraInfo, new SendResultCallback(handler));
        // The packet goes to the outbox only when the send failed and the caller asked for it. The
        // return value still reports the failure.
        if (!sent && keepUnsent) {
            handler.database.savePendingMessage(serverJid, xml, ackType, name, extraInfo);
        }
        return sent;
    }

    public String encodeVersion(String date) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception err) {}
        // versionName stays empty when the package lookup throws, and the packet is still built.
        return "<lkkast>" +
                "<mtype>" + 8 + "</mtype>" +
                "<dater>" + date + "</dater>" +
                "<dates>" + getServerDate() + "</dates>" +
                "<version>" + versionName + "</version>" +
                "<deviceid>" + deviceId + "</deviceid>" +
                "</lkkast>";
    }

    public String getServerDate() {
        // Formats the current time in UTC as yyyy-MM-dd HH:mm:ss, so the server gets the same
        // clock whatever the device's time zone.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return serverFormat.format(new Date());
    }

    public void markAckSent(String body, int ackType, String uid, String serverXmlId) {
        // Keeps only the last uid for each ack type, under a key such as lastack_9 for ackType 9.
        NationaleApplication.prefs.edit().putString("lastack_" + ackType, uid).commit();
    }

    public void clearProfile() {
        profileForm.id = 0;
        profileForm.xmlData = "";
        profileForm.save();
    }

    public void resetCache() {
        NationaleApplication.prefs.edit().remove("ackusers").commit();
    }
}
