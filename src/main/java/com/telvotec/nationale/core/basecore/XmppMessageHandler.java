/*
 * Keeps one shared XMPP connection, turns incoming message XML into Bundles, applies each message
 * type to the local database and account settings, and sends the results out as broadcasts and
 * system notifications. Incoming text goes through decryptAndParse or parseXml, which walk the
 * tags with one reused pull parser into a flat Bundle. processMessage then switches on that
 * bundle's "msgtype" value, writes state through LocalDatabase, and calls dispatchMessage.
 * dispatchMessage maps each type to broadcast actions and, where channel, thread and account
 * settings allow, to showKastNotification, showChatNotification or showPrivateChatNotification.
 * Outgoing messages go through the static sendMessage, and connectAndFlush opens the connection
 * and then resends rows held as pending. The connection, its connecting flag and the stanza
 * listener are static and shared by every instance, while the parser, the raw XML of the last
 * parse and the sound throttle time belong to each instance.
 */
package com.telvotec.nationale.core.basecore;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.telvotec.nationale.R;
import com.telvotec.nationale.activities.KastChatActivity;
import com.telvotec.nationale.activities.UnreadActivity;
import com.telvotec.nationale.core.AccountSettings;
import com.telvotec.nationale.core.AppVisibility;
import com.telvotec.nationale.core.LocalDatabase;
import com.telvotec.nationale.core.MessageHandlerProvider;
import com.telvotec.nationale.core.SettingsStore;
import com.telvotec.nationale.utils.CabinetZipDownloader;
import com.telvotec.nationale.utils.JsScriptDownloader;

import app.model.AppRole;
import base.common.app.network.request.ApiRequestTask;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Abstract with a protected constructor, so instances come from subclasses. The static fields make
 * one XMPP connection and one connecting flag serve every instance and the static sendMessage,
 * while the synchronized instance methods lock only the instance they run on. Per-instance state
 * (parser, last raw XML, sound throttle time, database) is therefore not shared between handlers.
 */
public abstract class XmppMessageHandler{
    /**
     * Created per instance in the constructor. processMessage, the notification builders,
     * sendPendingMessages and connectAndFlush do their reads and writes through it, while
     * handleReceipt and forwardPubSubItem each open their own LocalDatabase on the application
     * context instead.
     */
    public LocalDatabase database;
    /**
     * Static, so every instance and the static sendMessage share this one connection. connect
     * replaces it with a freshly built one on each new attempt. sendMessage reads it as it stands
     * and returns false when it is null or not connected, and registerStanzaListener attaches its
     * listener to whichever connection is current at the time of the call.
     */
    public static XMPPTCPConnection connection;
    /**
     * Field initializers run before the constructor body, so this captures the settings object
     * present when the handler is built, and NationaleApplication.instance must already be set or
     * construction throws NullPointerException. Credentials, the display name used in notification
     * titles and the validity checks in processMessage come from this reference, while
     * notifyEnabled, quietMode and acceptMessages are read fresh from
     * NationaleApplication.instance.accountSettings at each use.
     */
    public AccountSettings account= NationaleApplication.instance.accountSettings;
    /**
     * Static holder for the listener that registerStanzaListener installs. Each call to
     * registerStanzaListener creates a new StanzaHandler and replaces this reference with it.
     */
    static StanzaListener stanzaListener;
    /**
     * One pull parser reused by parseXml and parseXmlElement for every document. Both methods are
     * synchronized, so two threads on the same handler cannot reset its input in the middle of a
     * parse. It stays null if the constructor could not create it, and parseXml then reports every
     * document as an error.
     */
    private XmlPullParser xmlParser;
    /**
     * Time in epoch milliseconds of the last notification that passed the sound check. Sound plays
     * only when at least 3000 ms have passed since this time. Because it starts at construction
     * time, notifications in the first three seconds are silent: built at T, a notification at
     * T+1000 gives T+3000 <= T+1000, which is false. The ctt 5 branch in showChatNotification
     * ignores this window.
     */
    private long lastNotifyTime=System.currentTimeMillis();
    /**
     * Static flag set while connect builds and logs in a connection. connect is synchronized only
     * on its own instance, so this shared flag is what makes a second caller, even on another
     * instance, return false while an attempt is running. Both the success path and the failure
     * path clear it.
     */
    private static boolean connecting = false;
    /**
     * Raw text of the document most recently passed to parseXml on this instance. processMessage
     * stores it through queueAck for channel, kast and delete messages it cannot apply yet. For
     * the stored text to belong to the message being processed, parseXml must have run on that
     * same message on this instance just before processMessage.
     */
    private String currentXml="";

    /**
     * Creates the handler's database and its pull parser. A failure from XmlPullParserFactory is
     * swallowed, so construction still succeeds and xmlParser stays null; every later parseXml
     * call then fails and returns a bundle with isError set.
     */
    protected XmppMessageHandler(Context context)
    {
        database=new LocalDatabase(context);
        try {
            XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
            // The parser is created once here and reused for every document; parseXml resets its
            // input with setInput before each parse.
            xmlParser=factory.newPullParser();
        }catch(Exception err){}
    }
    /**
     * Adds a new ConnectionStateListener bound to this handler to the current static connection.
     * connect calls it after building each connection and before connect() runs, so state changes
     * during the connect and login steps already reach the listener. Each call adds a separate
     * listener object.
     */
    private synchronized void registerConnectionListener () {
        connection.addConnectionListener(new ConnectionStateListener(this));
    }

    /**
     * Builds, connects and logs in a fresh static connection and announces availability, returning
     * true when every step of a new attempt succeeds. It returns false without doing anything when
     * a connection is already up or another attempt is running, so false does not mean the server
     * is unreachable. On failure it broadcasts onXmppConnectionLost for a logged-in account and
     * returns whether the connection reports connected, which is true when connect() succeeded and
     * a later step such as login threw.
     */
    private synchronized boolean connect(){
        if (connection != null && connection.isConnected()) {
            return false;
        }else if (connecting) {
            return false;
        } else {
            // Set before any network work so that a concurrent caller, on this or another
            // instance, sees the attempt as running and returns false at the check above.
            connecting = true;
            try {
                XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                // Domain, port and credentials all come from the account settings captured in the
                // field initializer, so a change to those settings takes effect on the next
                // attempt only if that same settings object was changed.
                builder.setXmppDomain(account.xmppDomain);
                builder.setPort(account.xmppPort);
                builder.setUsernameAndPassword(account.username, account.password);
                // TLS follows the enable_tls string resource: exactly "0" switches transport
                // security off, and any other value makes it required, so with that setting the
                // connection fails rather than continuing in plain text when the server does not
                // offer TLS.
                if (NationaleApplication.instance.getResources().getString(R.string.enable_tls).equals("0")) {
                    builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                } else {
                    builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                }
                builder.setCompressionEnabled(false);
                // The host is set to the XMPP domain itself, so the socket is opened to that name
                // directly rather than to a host found by service lookup.
                builder.setHost(account.xmppDomain);
                // Every login binds the fixed resource name MessengerApp.
                builder.setResource("MessengerApp");
                connection = null;
                connection = new XMPPTCPConnection(builder.build());
                // Blocking requests on this connection, including login and the pubsub lookups in
                // forwardPubSubItem, wait up to 30000 ms (30 seconds) for a reply before throwing.
                connection.setReplyTimeout(30000);
			    // Stream management lets the server acknowledge stanzas and a dropped stream be
			    // resumed. sendMessage depends on it: it sends only when stream management is
			    // available and registers a per-stanza acknowledgement listener for each message.
			    connection.setUseStreamManagementResumption(true);
			    connection.setUseStreamManagement(true);
                // Attached before connect() so the listener observes the events of this attempt,
                // not just later ones.
                registerConnectionListener();
                // connect() opens the stream and login() authenticates; both block and throw on
                // failure, which lands in the catch below with the connecting flag reset.
                connection.connect();
                connection.login();
                // Registers PubSubEventProvider globally with ProviderManager for the event
                // element in the pubsub#event namespace, so incoming pubsub event notifications
                // are parsed by it. This runs after login on every successful attempt, and
                // registering again for the same element and namespace replaces the earlier
                // provider.
                ProviderManager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", new PubSubProviders.PubSubEventProvider());
                // An available presence with status "online" is sent last, after login and
                // provider registration, so the server sees the client as reachable only once it
                // can handle events.
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus("online");
                connection.sendStanza(presence);
                connecting = false;
                return true;
            } catch (Exception err) {
                err.getMessage();
                // The lost-connection broadcast goes out only for a logged-in account; a failed
                // attempt before login stays silent to listeners. broadcastIntent is called with
                // false here, unlike the true used for chat status and payment broadcasts in
                // dispatchMessage.
                if (account.isLoggedIn()) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("onXmppConnectionLost");
                    notifyIntent.putExtra("From","ErrorOnConnection");
                    NationaleApplication.instance.broadcastIntent(notifyIntent,false);
                }
                connecting = false;
                return connection != null && connection.isConnected();
            }
        }
    }

	/**
	 * Installs a StanzaHandler for stanzas accepted by an IncomingStanzaFilter on the current
	 * connection and keeps it in the static stanzaListener. addSyncStanzaListener makes Smack call
	 * it for one stanza after another in arrival order rather than concurrently. Any exception,
	 * including the NullPointerException when no connection exists yet, is swallowed, so the call
	 * takes effect only after a connection has been built.
	 */
	final synchronized void registerStanzaListener(){
		try{
			StanzaFilter stanzaFilter=new IncomingStanzaFilter(this);
			stanzaListener=new StanzaHandler(this);
			connection.addSyncStanzaListener(stanzaListener,stanzaFilter);
		}catch(Exception err){}
	}

    /**
     * Sends an AppRoleUpdateUserSelectedRole request only when the local role list holds exactly
     * one role, selecting that role for this device with switch set to 0. A null, empty or
     * multi-entry list sends nothing. The request runs through ApiRequestTask, and
     * RoleSwitchCallback is given this handler, the role id and the list to act on the reply. JSON
     * and task errors are swallowed.
     */
    final void switchUserRole(){
        ArrayList<AppRole> roleList=database.getRoleList();
        if(roleList!=null && roleList.size()==1){
            long roleId=roleList.get(0).roleId;
            try {
				// The payload nests the role id, switch flag and device id as MobParam beside the
				// command name; for role 7 it reads like
				// {"_mob_command":"AppRoleUpdateUserSelectedRole","MobParam":{"roleid":7,"switch":0,"deviceid":"…"}},
				// and the whole object is passed to ApiRequestTask as a string.
				JSONObject jsonData = new JSONObject();
				jsonData.put("roleid", roleId);
				jsonData.put("switch", 0);
				jsonData.put("deviceid", NationaleApplication.instance.accountSettings.deviceId);
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("_mob_command", "AppRoleUpdateUserSelectedRole");
				jsonParam.put("MobParam", jsonData);
				ApiRequestTask requestTask = new ApiRequestTask(NationaleApplication.instance, false, jsonParam.toString(), null, new RoleSwitchCallback(this, roleId, roleList));
				requestTask.execute();
			}catch(Exception err){}
        }
    }

    /**
     * Posts the chat notification with id 2 for a KAST_CHAT bundle, replacing any earlier
     * notification with that id, including one from showPrivateChatNotification. It reads ctt,
     * cmct, cmfn and serverchannelid from the bundle, plus ctid or cmdid. When the app is visible
     * the tap opens the matching chat thread and the text describes the message; otherwise the tap
     * opens the unread list. An error before notify, such as a missing cursor column, is swallowed
     * and nothing is posted.
     */
    public void showChatNotification(Bundle msgData) {
        // Two gates return before any work: the inapp_notif_required string resource being exactly
        // "0", or the account's notifyEnabled flag being false. dispatchMessage has already
        // checked notifyEnabled before calling, so the second check matters for other callers.
        if(NationaleApplication.instance.getResources().getString(R.string.inapp_notif_required).equals("0")){
            return;
        }
        if(!NationaleApplication.instance.accountSettings.notifyEnabled){
            return;
        }
        try {
            boolean appVisible=new AppVisibility(NationaleApplication.instance).isVisible();
            String threadId="";
            PendingIntent contentIntent=null;
            String msgText="";
            NotificationCompat.Builder mNotifyBuilder;
            // Only the visible-app branch looks up the thread and fills msgText; when the app is
            // not visible the content reads the sender name followed by a colon and nothing else.
            if(appVisible) {
                // A ctt of 5 keys the thread by cmdid and every other ctt by ctid, the same choice
                // dispatchMessage makes for KAST_CHAT, so both look at the same thread id.
                if(msgData.getInt("ctt")==5){
                    threadId=msgData.getString("cmdid");
                }else {
                    threadId = msgData.getString("ctid");
                }
                // If no thread row matches, contentIntent stays null and msgText stays empty, yet
                // the notification is still built and posted below, without a tap action.
                Cursor threadCur = database.getThreadById(threadId);
                if (threadCur.getCount() > 0) {
                    // These extras tell KastChatActivity which local thread to open, its kast and
                    // channel, and its type; the title and subtitle pair is chosen by ThreadType
                    // below.
                    Intent destIntent = new Intent(NationaleApplication.instance, KastChatActivity.class);
                    destIntent.putExtra("requestFrom", "Notification");
                    destIntent.putExtra("pthreadid", threadCur.getLong(threadCur.getColumnIndex("_id")));
                    destIntent.putExtra("kastid", threadCur.getLong(threadCur.getColumnIndex("KastID")));
                    destIntent.putExtra("channelid", threadCur.getLong(threadCur.getColumnIndex("ChannelID")));
                    destIntent.putExtra("threadtype", threadCur.getInt(threadCur.getColumnIndex("ThreadType")));
                    // ThreadType picks the header: 1 shows the creator name over the thread title,
                    // 2 the thread title over the channel name, 3 the creator name over the
                    // channel name, 4 the channel name over the channel handle, and any other type
                    // is handled as a one-to-one chat with the creator's number as subtitle.
                    if (threadCur.getInt(threadCur.getColumnIndex("ThreadType")) == 1 || threadCur.getInt(threadCur.getColumnIndex("ThreadType")) == 2) {
                        if (threadCur.getInt(threadCur.getColumnIndex("ThreadType")) == 1) {
                                destIntent.putExtra("title", threadCur.getString(threadCur.getColumnIndex("ThreadCreatorName")));
                                destIntent.putExtra("titlesub", threadCur.getString(threadCur.getColumnIndex("Title")));
                        } else {
                            destIntent.putExtra("title", threadCur.getString(threadCur.getColumnIndex("Title")));
                            destIntent.putExtra("titlesub", threadCur.getString(threadCur.getColumnIndex("ChannelName")));
                        }
                    } else {
                        if (threadCur.getInt(threadCur.getColumnIndex("ThreadType")) == 3 || threadCur.getInt(threadCur.getColumnIndex("ThreadType")) == 4) {
                            if (threadCur.getInt(threadCur.getColumnIndex("ThreadType")) == 3) {
                                destIntent.putExtra("title", threadCur.getString(threadCur.getColumnIndex("ThreadCreatorName")));
                                destIntent.putExtra("titlesub", threadCur.getString(threadCur.getColumnIndex("ChannelName")));
                            } else {
                                destIntent.putExtra("title", threadCur.getString(threadCur.getColumnIndex("ChannelName")));
                                destIntent.putExtra("titlesub", threadCur.getString(threadCur.getColumnIndex("ChannelHandle")));
                            }
                        } else {
                            destIntent.putExtra("title", threadCur.getString(threadCur.getColumnIndex("ThreadCreatorName")));
                            // One-to-one threads also carry the creator's DID under
                            // onetoonedestdid, and their subtitle is the creator's number, shown
                            // in full or masked depending on the status read below.
                            destIntent.putExtra("onetoonedestdid", threadCur.getString(threadCur.getColumnIndex("ThreadCreatorDID")));
                            String mobileNumber=threadCur.getString(threadCur.getColumnIndex("ThreadCreatorNo"));
                            // Status 2 shows the full number; otherwise the middle characters are masked
                            if(threadCur.getInt(threadCur.getColumnIndex("ChatThreadOneToOneStatus"))==2){
                                destIntent.putExtra("titlesub", mobileNumber);
                            }else {
                                // The first four and last two characters stay; between them every
                                // lowercase letter or digit becomes X, while other characters such
                                // as a plus sign or a space stay. For "12345678" the middle "56"
                                // becomes "XX", giving "1234XX78". A number shorter than six
                                // characters makes substring throw, and the catch at the end then
                                // drops the notification.
                                String maskStr=mobileNumber.substring(4, mobileNumber.length() - 2);
                                maskStr=maskStr.replaceAll("[[a-z][0-9]]", "X");
                                destIntent.putExtra("titlesub",mobileNumber.substring(0,4)+maskStr+mobileNumber.substring(mobileNumber.length() - 2, mobileNumber.length()));
                            }
                        }
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent
                    // for KastChatActivity and overwrites its extras, so the tap always opens the
                    // thread described by the latest call.
                    contentIntent = PendingIntent.getActivity(NationaleApplication.instance, 0, destIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // cmct selects the text: 0 shows the URL-decoded message body stored under
                    // cmc, 1 to 4 show a fixed phrase for the shared media kind, and any other
                    // value leaves the text empty so only the sender prefix shows.
                    int messageType=msgData.getInt("cmct");
                    switch (messageType){
                        case 0: {
                            msgText = msgData.getString("cmc");
                            break;
                        }
                        case 1:{
                            msgText="Shared a Image";
                            break;
                        }
                        case 2:{
                            msgText="Shared a Video";
                            break;
                        }
                        case 3:{
                            msgText="Shared an Audio";
                            break;
                        }
                        case 4:{
                            msgText="Shared a Document";
                            break;
                        }
                    }
                }
                threadCur.close();
            }else {
                // With the app not visible the tap opens UnreadActivity. Flags 0 returns any
                // existing matching PendingIntent unchanged instead of updating its extras.
                contentIntent = PendingIntent.getActivity(NationaleApplication.instance, 0, new Intent(NationaleApplication.instance, UnreadActivity.class), 0);
            }
            mNotifyBuilder = new NotificationCompat.Builder(NationaleApplication.instance);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);
            // The account display name is the title and the sender name from cmfn prefixes the
            // text; for cmfn "Desk" and cmct 1 the text is "Desk:Shared a Image".
            mNotifyBuilder.setContentTitle(account.displayName);
            mNotifyBuilder.setContentText(msgData.getString("cmfn")+":"+msgText);
            mNotifyBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle bigStyle=new NotificationCompat.BigTextStyle();
            // The expanded text puts the database's notification group first, followed by a comma
            // and the same "sender:text" line used for the content and ticker.
            bigStyle.bigText(database.getNotificationGroup()+","+msgData.getString("cmfn")+":"+msgText);
            mNotifyBuilder.setStyle(bigStyle);
            mNotifyBuilder.setTicker(msgData.getString("cmfn")+":"+msgText);
            // Sound plays when at least 3000 ms have passed since the last notification, quiet
            // mode is off and the channel's mute state is 0; ctt 5 skips all three checks and
            // always sounds. With the last notification at 10000 and now at 12000, 13000 <= 12000
            // is false and sound is skipped; lastNotifyTime still moves to 12000, so messages
            // arriving every two seconds stay silent.
            if ((lastNotifyTime + 3000 <= System.currentTimeMillis() && !NationaleApplication.instance.accountSettings.quietMode && database.getChannelMuteState(msgData.getLong("serverchannelid")) == 0) || msgData.getInt("ctt") == 5) {
                Uri path;
                if (msgData.getInt("ctt") == 5) {
                    // ctt 5 uses the app's private_chat raw sound, addressed by an
                    // android.resource URI built from the package name and resource id; all other
                    // chats use the system default notification sound.
                    path = Uri.parse("android.resource://" + NationaleApplication.instance.getPackageName() + "/" + R.raw.private_chat);
                } else {
                    path = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                mNotifyBuilder.setSound(path);
            }
            // Updated whether or not sound was set, so the 3000 ms window restarts with every
            // posted chat notification.
            lastNotifyTime = System.currentTimeMillis();
            mNotifyBuilder.setContentIntent(contentIntent);
            NotificationManager mNotificationManager = (NotificationManager) NationaleApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 2 is shared with showPrivateChatNotification, so a newer chat or request
            // notification replaces the older one; showKastNotification uses id 1, so a chat
            // notification and a kast notification can be shown side by side.
            mNotificationManager.notify(2, mNotifyBuilder.build());
        }catch(Exception err){}
    }

    /**
     * Walks every row of the pending-message cursor and resends it through sendMessage. A row that
     * sendMessage reports as handed off is marked sent in the database and its acknowledgement
     * recorded through markAckSent; a row that fails is not marked. An empty cursor skips the
     * loop. Any exception ends the walk and is swallowed. connectAndFlush calls this right after a
     * new connection is up.
     */
    public void sendPendingMessages(){
        try{
            Cursor messageCur=database.getPendingMessages();
            if(messageCur.getCount()>0){
                // Positioned on the first row before the do-while; the loop is entered only when
                // getCount is positive, so the first read never hits an empty cursor.
                messageCur.moveToFirst();
                do{
                    String destJID=messageCur.getString(messageCur.getColumnIndex("ToJID"));
                    String msgBody=messageCur.getString(messageCur.getColumnIndex("Content"));
                    long pendingId=messageCur.getLong(messageCur.getColumnIndex("_id"));
                    int ackType=messageCur.getInt(messageCur.getColumnIndex("AckType"));
                    String uniqueId=messageCur.getString(messageCur.getColumnIndex("UID"));
                    // ExtraInfo holds the server XML id, which is passed unchanged to sendMessage
                    // and, on success, to markAckSent together with the body, ack type and uid.
                    String serverXmlId=messageCur.getString(messageCur.getColumnIndex("ExtraInfo"));
                    // A true result means the stanza was handed to the connection, not that the
                    // server acknowledged it; acknowledgement comes later through the AckListener
                    // that sendMessage registers, which is given the SendResultCallback created
                    // here.
                    boolean sentStatus=sendMessage(destJID,msgBody,pendingId,ackType,uniqueId,serverXmlId,new SendResultCallback(this));
                    if(sentStatus){
                        database.markMessageSent(pendingId);
                        account.markAckSent(msgBody,ackType,uniqueId,serverXmlId);
                    }
                    messageCur.moveToNext();
                }while(!messageCur.isAfterLast());
                database.clearPendingMessages();
            }
            messageCur.close();
        }catch(Exception err){}
    }
    /**
     * Broadcasts KAST.CHAT.MSG_STAT with the thread id under ctid, the status code and the message
     * uid under cmuid, using plain sendBroadcast. It does nothing when the application instance is
     * not set.
     */
    private void broadcastMessageStatus(String threadId,String uid,int status){
        if(NationaleApplication.instance!=null){
            Intent notifyIntent=new Intent();
            notifyIntent.setAction("KAST.CHAT.MSG_STAT");
            notifyIntent.putExtra("ctid",threadId);
            notifyIntent.putExtra("status",status);
            notifyIntent.putExtra("cmuid",uid);
            NationaleApplication.instance.sendBroadcast(notifyIntent);
        }
    }

    /**
     * Posts the one-to-one chat request notification with id 2, shared with showChatNotification,
     * for a ONE_TO_ONE_CHAT_REQ_STATUS bundle. Unlike showChatNotification it always targets
     * KastChatActivity with thread type 5 and zero kast and channel ids, takes the partner's name
     * and number from cmfn and cmfp, and checks neither the inapp_notif_required resource nor app
     * visibility. Errors, including a short or null number, are swallowed and nothing is posted.
     */
    public void showPrivateChatNotification(Bundle msgData){
        try {
            Intent destIntent = new Intent(NationaleApplication.instance, KastChatActivity.class);
            // The local thread id is looked up with thread type 5 and the bundle's ctid, so
            // KastChatActivity opens the private thread that matches the request.
            destIntent.putExtra("pthreadid", database.getChatThreadId(5, msgData.getString("ctid")));
            destIntent.putExtra("kastid", 0);
            destIntent.putExtra("channelid", 0);
            destIntent.putExtra("threadtype", 5);
            destIntent.putExtra("title", msgData.getString("cmfn"));
            destIntent.putExtra("onetoonedestdid", msgData.getString("cmfp"));
            String mobileNumber=msgData.getString("cmfp");
            // Status 2 shows the full number; otherwise the middle characters are masked
            if(msgData.getInt("cmrtp")==2){
                destIntent.putExtra("titlesub", mobileNumber);
            }else {
                // Same masking as in showChatNotification: first four and last two characters
                // kept, lowercase letters and digits between them replaced, so "12345678" becomes
                // "1234XX78"; fewer than six characters makes substring throw and ends the method
                // through the catch.
                String maskStr=mobileNumber.substring(4, mobileNumber.length() - 2);
                maskStr=maskStr.replaceAll("[[a-z][0-9]]", "X");
                destIntent.putExtra("titlesub",mobileNumber.substring(0,4)+maskStr+mobileNumber.substring(mobileNumber.length() - 2, mobileNumber.length()));
            }
            // Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent used by
            // showChatNotification for KastChatActivity, so these extras replace whichever thread
            // that one pointed to.
            PendingIntent contentIntent = PendingIntent.getActivity(NationaleApplication.instance, 0, destIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String msgText = "";
            // cmrtp 0 and 1 both produce the request text, 2 the accepted text and 3 the
            // not-accepting text; any other value leaves the text empty, so the notification reads
            // only "name:".
            switch (msgData.getInt("cmrtp")) {
                case 0:
                case 1: {
                    msgText = "Request for private chat";
                    break;
                }
                case 2: {
                    msgText = "Private Chat Request Accepted";
                    break;
                }
                case 3: {
                    msgText = "Not Accepting Private Chat";
                    break;
                }
            }
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(NationaleApplication.instance);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);
            mNotifyBuilder.setContentTitle(account.displayName);
            mNotifyBuilder.setContentText(msgData.getString("cmfn") + ":" + msgText);
            mNotifyBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(database.getNotificationGroup() + "," + msgData.getString("cmfn") + ":" + msgText);
            mNotifyBuilder.setStyle(bigStyle);
            mNotifyBuilder.setTicker(msgData.getString("cmfn") + ":" + msgText);
            // Unlike showChatNotification this ignores the channel mute state: sound depends only
            // on the 3000 ms window and quiet mode, and always uses the private_chat raw sound.
            if (lastNotifyTime + 3000 <= System.currentTimeMillis() && !NationaleApplication.instance.accountSettings.quietMode) {
                Uri path = Uri.parse("android.resource://" + NationaleApplication.instance.getPackageName() + "/" + R.raw.private_chat);
                mNotifyBuilder.setSound(path);
            }
            // Restarted on every call, so a burst of requests within three seconds of each other
            // sounds at most once.
            lastNotifyTime = System.currentTimeMillis();
            mNotifyBuilder.setContentIntent(contentIntent);
            NotificationManager mNotificationManager = (NotificationManager) NationaleApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(2, mNotifyBuilder.build());
        }catch(Exception err){}
    }
    /**
     * Handles a delivery acknowledgement for a sent message: ack types 25 and 26 both set the
     * stored ack status of uniqueId to 1 and broadcast status 1, and any other ack type does
     * nothing. The broadcast's ctid is serverXmlId rather than the threadId argument. Each case
     * opens its own LocalDatabase on the application context instead of using the database field.
     */
    final void handleReceipt(String threadId, int ackType, String uniqueId, String serverXmlId){
        switch (ackType) {
            case 25: {
                LocalDatabase localDatabase = new LocalDatabase(NationaleApplication.instance);
                localDatabase.markAckStatus(uniqueId, 1);
                broadcastMessageStatus(serverXmlId, uniqueId, 1);
                break;
            }
            case 26: {
                LocalDatabase localDatabase = new LocalDatabase(NationaleApplication.instance);
                localDatabase.markAckStatus(uniqueId, 1);
                broadcastMessageStatus(serverXmlId, uniqueId, 1);
                break;
            }
        }
    }
	/**
	 * Sends msgBody as a chat-type stanza to destJID over the shared connection and returns
	 * whether it was handed off. It returns false without sending when the connection is null or
	 * not connected, when Android reports no connected active network, or when stream management
	 * is unavailable or the stream is disconnected and waiting for resumption. Being static it
	 * needs no handler instance, but it still relies on NationaleApplication.instance for the
	 * connectivity service.
	 */
	public static boolean sendMessage(String destJID,String msgBody,long pendingId,int ackType,String uniqueId,String serverXmlId,MessageSender.SendCallback callback){
		// Starts true so the sending path reports success unless the catch below clears it; every
		// other outcome returns false explicitly.
		boolean isSent=true;
		boolean networkStatus=false;
        ConnectivityManager cm = (ConnectivityManager) NationaleApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo, as when no network is active, leaves networkStatus false and the
        // method returns false below even if the XMPP connection still reports connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            networkStatus = true;
        }
        if(connection==null){
            return false;
        }
        if(!connection.isConnected() || networkStatus==false){
            return false;
        } else if ( connection.isSmAvailable() &&  !connection.isDisconnectedButSmResumptionPossible()){
            try {
                Message chatMessage=new Message();
				chatMessage.setBody(msgBody);
				chatMessage.setType(Message.Type.chat);
				// The acknowledgement listener is keyed by the new stanza's id and registered
				// before sending, so a server acknowledgement cannot arrive before a listener
				// exists for it. It carries the pending row id, callback, body, ack type, uid and
				// server XML id for use when the acknowledgement comes.
				connection.addStanzaIdAcknowledgedListener(chatMessage.getStanzaId(),new AckListener(pendingId, callback,msgBody,ackType,uniqueId,serverXmlId));
				// JidCreate throws for a malformed address; like a failure in send, that exception
				// makes the method return false.
				EntityBareJid destJid = JidCreate.entityBareFrom(destJID);
				// The chat2 ChatManager of the shared connection opens a chat with the bare JID
				// and sends the message stanza addressed to it.
				ChatManager.getInstanceFor(connection).chatWith(destJid).send(chatMessage);
            }catch(Exception err){
                isSent=false;
            }
        }else {
            return false;
        }
        return isSent;
    }
    /**
     * Opens a new connection and, only when this call built it, tells the database it is connected
     * and resends pending messages. connect returns false when a connection is already up, so
     * calling this on a live connection neither resends nor calls onConnected, and returns false.
     * connect is also synchronized on this instance, which Java allows to be re-entered here.
     */
    public synchronized boolean connectAndFlush() {
        boolean connect=connect();
        if(connect){
            database.onConnected();
            sendPendingMessages();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Turns a processed message bundle into app-wide broadcasts keyed by its msgtype, and for some
     * types chooses between posting a notification and a short vibration. It reads the bundle,
     * notification settings from the database and account, and the static currentChatId and
     * currentKastId. A type with no case does nothing. A bundle without msgtype makes the string
     * switch throw NullPointerException; processMessage, its caller, catches that.
     */
    public void dispatchMessage(Bundle incomingBundle) {
        Intent notifyIntent = null;
        if (NationaleApplication.instance != null) {
            switch (incomingBundle.getString("msgtype")) {
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "SURVEY":
                case "KAST_SYNC": {
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("NewMsg");
                        notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
                        // Only this kast group, and the WHITELABEL types in processMessage, add
                        // messagetype to NewMsg; the poll groups below send the channel id alone.
                        notifyIntent.putExtra("messagetype", incomingBundle.getString("msgtype"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    // A notification needs both the account's notifyEnabled flag and a channel
                    // notify mode of 1; showKastNotification then applies its own gates on the
                    // resource flag, the bundle's notify value and the channel type.
                    if (NationaleApplication.instance.accountSettings.notifyEnabled && database.getChannelNotifyMode(incomingBundle.getLong("serverchannelid")) == 1) {
                        showKastNotification(incomingBundle);
                    }
                    break;
                }
                case "POLL_NEW":
                case "POLL_APPROVAL":
                case "POLL_APPROVAL_RECEIPT":{
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("NewMsg");
                        notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    if (NationaleApplication.instance.accountSettings.notifyEnabled && database.getChannelNotifyMode(incomingBundle.getLong("serverchannelid")) == 1) {
                        showKastNotification(incomingBundle);
                    }
                    break;
                }
                case "POLL_RESULT":
                case "POLL_CLOSE":{
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("NewMsg");
                        notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    // LKPOLLRESULT goes out only while NationaleApplication.currentKastId is
                    // nonzero, carrying the server kast id under serverKastID with a capital K,
                    // unlike the serverkastid key used elsewhere.
                    if(NationaleApplication.currentKastId!=0){
                        Intent pollIntent=new Intent();
                        pollIntent.setAction("LKPOLLRESULT");
                        pollIntent.putExtra("serverKastID",incomingBundle.getLong("serverkastid"));
                        NationaleApplication.instance.sendBroadcast(pollIntent);
                    }
                    break;
                }
                case "CHANNEL_PROPERTYUPDATE": {
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("NewMsg");
                        notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "PREV_KAST_STATUS": {
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("PreviousKastStatus");
                        notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
                        notifyIntent.putExtra("haskast", incomingBundle.getInt("haskast"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                // processMessage sets isdelrecp to the positive count from countDeletedRecipients
                // before dispatching, so a count of exactly 1 produces the status-2 broadcast
                // below, while a count of 2 or more takes the new-message path.
                case "KAST_CHAT": {
                    if (NationaleApplication.instance != null) {
                        String threadId;
						if (incomingBundle.getInt("ctt") == 5) {
							threadId = incomingBundle.getString("cmdid");
						} else {
							threadId = incomingBundle.getString("ctid");
						}
						if (incomingBundle.getInt("isdelrecp") == 1) {
							notifyIntent = new Intent();
							notifyIntent.setAction("KAST.CHAT.MSG_STAT");
							notifyIntent.putExtra("ctid", threadId);
							notifyIntent.putExtra("status", 2);
							notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
							notifyIntent.putExtra("serverkastid", incomingBundle.getLong("serverkastid"));
							notifyIntent.putExtra("cmuid", incomingBundle.getString("cmuid"));
							// Sent through broadcastIntent with true rather than sendBroadcast, as
							// the DEVICE_REG_STATUS and PAYMENT_STATUS broadcasts are.
							NationaleApplication.instance.broadcastIntent(notifyIntent, true);
						} else {
							notifyIntent = new Intent();
							notifyIntent.setAction("KAST.CHAT.NEWMSG");
							notifyIntent.putExtra("ctid", threadId);
							notifyIntent.putExtra("serverchannelid", incomingBundle.getLong("serverchannelid"));
							notifyIntent.putExtra("serverkastid", incomingBundle.getLong("serverkastid"));
							notifyIntent.putExtra("cmuid", incomingBundle.getString("cmuid"));
							// reloadadapter is 0 here, while the ONE_TO_ONE_CHAT_REQ_STATUS
							// broadcast below sends 1 with the same action.
							notifyIntent.putExtra("reloadadapter", 0);
							NationaleApplication.instance.sendBroadcast(notifyIntent);
							// ctt decides which setting gates the alert: 1 and 2 use the kast
							// notify mode keyed by serverkastid, 3 and 4 the thread notify mode
							// keyed by serverchannelid, and 5 only the account flag. When the gate
							// passes, a 40 ms vibration replaces the notification if the thread is
							// the one in currentChatId or, for ctt 1 to 4, if the channel notify
							// mode is not 1. With the gate closed nothing happens.
							if (incomingBundle.getInt("ctt") == 1 || incomingBundle.getInt("ctt") == 2) {
								if (database.getKastNotifyMode(incomingBundle.getLong("serverkastid")) == 1 && NationaleApplication.instance.accountSettings.notifyEnabled) {
									if (!NationaleApplication.currentChatId.equals(threadId) && database.getChannelNotifyMode(incomingBundle.getLong("serverchannelid")) == 1) {
										showChatNotification(incomingBundle);
									} else {
										Vibrator vibrator = (Vibrator) NationaleApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
										vibrator.vibrate(40);
									}
								}
							} else {
								if (incomingBundle.getInt("ctt") == 3 || incomingBundle.getInt("ctt") == 4) {
									if (database.getThreadNotifyMode(incomingBundle.getLong("serverchannelid")) == 1 && NationaleApplication.instance.accountSettings.notifyEnabled) {
										if (!NationaleApplication.currentChatId.equals(threadId) && database.getChannelNotifyMode(incomingBundle.getLong("serverchannelid")) == 1) {
											showChatNotification(incomingBundle);
										} else {
											Vibrator vibrator = (Vibrator) NationaleApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
											vibrator.vibrate(40);
										}
									}
								} else {
									if (incomingBundle.getInt("ctt") == 5 && NationaleApplication.instance.accountSettings.notifyEnabled) {
										// For ctt 5 the channel notify mode is not consulted; only
										// whether this thread is the open one decides between
										// notification and vibration.
										if (!NationaleApplication.currentChatId.equals(threadId)) {
											showChatNotification(incomingBundle);
										} else {
											Vibrator vibrator = (Vibrator) NationaleApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
											vibrator.vibrate(40);
										}
									}
								}
							}
						}
					}
                    break;
                }
                // The broadcast carries zero channel and kast ids, the cmrtp request status and
                // reloadadapter 1. When this thread is the open one the phone vibrates for 40 ms
                // even if notifyEnabled is false; otherwise the private chat notification is
                // posted only when that flag is set.
                case "ONE_TO_ONE_CHAT_REQ_STATUS":{
                    notifyIntent=new Intent();
                    notifyIntent.setAction("KAST.CHAT.NEWMSG");
                    notifyIntent.putExtra("ctid",incomingBundle.getString("ctid"));
                    notifyIntent.putExtra("serverchannelid",0);
                    notifyIntent.putExtra("serverkastid",0);
                    notifyIntent.putExtra("cmrtp",incomingBundle.getInt("cmrtp"));
                    notifyIntent.putExtra("reloadadapter",1);
                    notifyIntent.putExtra("cmuid",incomingBundle.getString("cmuid"));
                    NationaleApplication.instance.sendBroadcast(notifyIntent);
                    if(!NationaleApplication.currentChatId.equals(incomingBundle.getString("ctid"))){
                        if(NationaleApplication.instance.accountSettings.notifyEnabled){
                            showPrivateChatNotification(incomingBundle);
                        }
                    }else{
                        Vibrator vibrator = (Vibrator) NationaleApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(40);
                    }
                    break;
                }
                // Status 4 on KAST.CHAT.MSG_STAT; ctid here is the local thread id that
                // processMessage resolved with getOneToOneThreadId and stored in the bundle before
                // dispatching, not the value parsed from the message.
                case "OTO_RECEIPT":{
                    notifyIntent=new Intent();
                    notifyIntent.setAction("KAST.CHAT.MSG_STAT");
                    notifyIntent.putExtra("ctid",incomingBundle.getString("ctid"));
                    notifyIntent.putExtra("status",4);
                    notifyIntent.putExtra("serverchannelid",0);
                    notifyIntent.putExtra("serverkastid",0);
                    notifyIntent.putExtra("cmuid",incomingBundle.getString("cmuid"));
                    NationaleApplication.instance.sendBroadcast(notifyIntent);
                    break;
                }
                // isdelrecp comes from countMemberDeletes in processMessage: 1 sends a status-1
                // update for the message uid, 2 sends a new-message refresh and a 20 ms vibration
                // when that thread is open and kast notifications are on, and any higher value
                // sends nothing.
                case "KAST_CHAT_MEMBER_UPDATE":{
                    if (NationaleApplication.instance != null) {
                        if (incomingBundle.getInt("isdelrecp") == 1) {
                            notifyIntent = new Intent();
                            notifyIntent.setAction("KAST.CHAT.MSG_STAT");
                            notifyIntent.putExtra("ctid", incomingBundle.getString("ctid"));
                            notifyIntent.putExtra("status", 1);
                            notifyIntent.putExtra("cmuid", incomingBundle.getString("cmuid"));
                            NationaleApplication.instance.sendBroadcast(notifyIntent);
                        } else {
                            if(incomingBundle.getInt("isdelrecp")==2) {
                                notifyIntent = new Intent();
                                notifyIntent.setAction("KAST.CHAT.NEWMSG");
                                notifyIntent.putExtra("ctid", incomingBundle.getString("ctid"));
                                notifyIntent.putExtra("reloadadapter", 0);
                                notifyIntent.putExtra("cmuid", incomingBundle.getString("cmuid"));
                                NationaleApplication.instance.sendBroadcast(notifyIntent);
                                if (database.getKastNotifyMode(incomingBundle.getLong("serverkastid")) == 1 && NationaleApplication.instance.accountSettings.notifyEnabled) {
                                    if (NationaleApplication.currentChatId.equals(incomingBundle.getString("ctid"))) {
                                        Vibrator vibrator = (Vibrator) NationaleApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                        vibrator.vibrate(20);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case "FORM_KAST_UPDATE":
                case "KAST_MESSAGE_UPDATE":{
                    if(NationaleApplication.instance != null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("NewMsg");
                        // Bundle.getLong returns 0 for an absent key with or without the explicit
                        // default, so a message without channel or kast ids still broadcasts,
                        // carrying zeros.
                        notifyIntent.putExtra("serverchannelid",incomingBundle.getLong("serverchannelid",0));
                        notifyIntent.putExtra("serverkastid",incomingBundle.getLong("serverkastid",0));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "DELETE_REQUEST":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("DELETE_REQUEST");
                        // putExtras copies every key of the incoming bundle into the intent, so
                        // receivers see the parsed fields under their parser keys, such as type
                        // and id.
                        notifyIntent.putExtras(incomingBundle);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "SUB_FILTER_MASTER":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("LK.SUB.FILTER.UPDATE");
                        // Only the channel id is forwarded, in a fresh bundle; the rest of the
                        // parsed filter data stays with updateSubFilter in processMessage.
                        Bundle filterBundle=new Bundle();
                        filterBundle.putLong("serverchannelid",incomingBundle.getLong("serverchannelid"));
                        notifyIntent.putExtras(filterBundle);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "DEVICE_REG_STATUS": {
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("LK.DEVICE.APPROVAL.UPDATE");
                        notifyIntent.putExtra("regstatus", incomingBundle.getInt("regstatus"));
                        // regstatus is read from the bundle that buildDeviceRegStatus returned in
                        // processMessage, not from the parsed message.
                        NationaleApplication.instance.broadcastIntent(notifyIntent, true);
                    }
                    break;
                }
                case "KAST_STATE_UPDATE":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("LK.KAST.CLASSIFICATION.UPDATE");
                        notifyIntent.putExtra("serverkastid",incomingBundle.getLong("serverkastid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "CABINET_FOLDER":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("CHANNEL.DATA.CABINET");
                        notifyIntent.putExtra("serverchannelid",incomingBundle.getLong("serverchannelid"));
                        notifyIntent.putExtra("parentid",incomingBundle.getLong("parentid"));
                        // subfolders and subkasts are passed as the raw strings the parser read;
                        // nothing here splits or decodes them.
                        notifyIntent.putExtra("subfolders",incomingBundle.getString("subfolders"));
                        notifyIntent.putExtra("subkasts",incomingBundle.getString("subkasts"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "KAST_SYNC_STATUS":
                case "FOLDER_SYNC_STATUS":
                case "FOLDER_DELETE":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        notifyIntent.putExtra("serverchannelid",incomingBundle.getLong("serverchannelid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "DEVICE_INFO":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("KAST.CHAT.DIV.INFO");
                        // The whole bundle goes as one nested Bundle extra named DATA, unlike
                        // putExtras above, which flattens each key into the intent.
                        notifyIntent.putExtra("DATA",incomingBundle);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                // Both types only signal LKAPP.UI.CHANGE with no extras; processMessage has
                // already saved the settings or re-sorted the channels before calling here.
                case "APP_SETTINGS":
                case "WHITELABEL_CHANNEL_SORT_ORDER":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("LKAPP.UI.CHANGE");
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "FORM_MASTER":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("LKAPP.PROFILE.FORM.CHANGE");
                        notifyIntent.putExtras(incomingBundle);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "CHANNEL_CATEGORY_UPDATE":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("CHANNEL_CATEGORY_UPDATE");
                        notifyIntent.putExtras(incomingBundle);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "INVITED_APP_ROLE": {
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("INVITED_APP_ROLE");
                        notifyIntent.putExtra("requestid", incomingBundle.getLong("requestid"));
                        notifyIntent.putExtra("roleid", incomingBundle.getLong("roleid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "SUB_LOCATION_HISTORY":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("LOCATION_HISTORY");
                        notifyIntent.putExtra("requestid",incomingBundle.getLong("requestid"));
                        notifyIntent.putExtra("trackid",incomingBundle.getString("trackid"));
                        notifyIntent.putExtra("status",incomingBundle.getInt("status"));
                        notifyIntent.putExtra("locationdata",incomingBundle.getString("locationdata"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "AVAILABLE_TRACKS":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("AVAILABLE_TRACKS");
                        notifyIntent.putExtra("requestid",incomingBundle.getLong("requestid"));
                        notifyIntent.putExtra("trackinfo",incomingBundle.getString("trackinfo"));
                        notifyIntent.putExtra("status",incomingBundle.getInt("status"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "MULTIPLE_DEVICE_BLOCK":{
                    // No broadcast is sent: blockDevice is called directly, after processMessage
                    // has already recorded the block in shared preferences. This case has no null
                    // check on the application instance.
                    NationaleApplication.instance.blockDevice();
                    break;
                }
                case "PAYMENT_STATUS":{
                    notifyIntent=new Intent();
                    notifyIntent.setAction("PAYMENT_STATUS");
                    notifyIntent.putExtra("txnid",incomingBundle.getString("txnid"));
                    notifyIntent.putExtra("status",incomingBundle.getInt("status"));
                    notifyIntent.putExtra("txmessage",incomingBundle.getString("txmessage"));
                    // Transaction id, status and message are forwarded through broadcastIntent
                    // with true, after processMessage has stored the status.
                    NationaleApplication.instance.broadcastIntent(notifyIntent,true);
                    break;
                }
                case "CABINET_ACCESS":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("CHANNEL.DATA.CABINET.SYNC");
                        // CABINET_ACCESS reads channelserverid, the key the parser writes for a
                        // cid tag, and forwards it under serverchannelid with the same action the
                        // cabinet sync types use.
                        notifyIntent.putExtra("serverchannelid",incomingBundle.getLong("channelserverid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "KAST_SOCIAL_INFO":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("KAST_SOCIAL_INFO");
                        // Like DEVICE_INFO, the whole bundle travels as one nested extra, here
                        // named socialbundle.
                        notifyIntent.putExtra("socialbundle",incomingBundle);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "DIR_ADV_PROPERTIES":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("DIR_ADV_PROP");
                        notifyIntent.putExtra("serverchannelid",incomingBundle.getLong("serverchannelid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "CHAT_DELETE":{
                    if(NationaleApplication.instance!=null){
                        notifyIntent=new Intent();
                        notifyIntent.setAction("CHAT_DELETE");
                        notifyIntent.putExtra("cmuid",incomingBundle.getString("cmuid"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Posts or replaces the kast notification with id 1 after three gates: the
     * inapp_notif_required resource not exactly "0", the bundle's notify value not 0 (an absent
     * value counts as 1), and a channel type other than 3. The expanded text lists the database's
     * unread title followed by one line per unread thread from buildUnreadSummary. Tapping opens
     * UnreadActivity. Errors after the gates are swallowed.
     */
    public void showKastNotification(Bundle msgData) {
        if(NationaleApplication.instance.getResources().getString(R.string.inapp_notif_required).equals("0")){
            return;
        }
        if(msgData.getInt("notify",1)==0){
            return;
        }
        if(database.getChannelType(msgData.getLong("serverchannelid"))==3){
            return;
        }
        String msgText="";
        // The listed types and the default branch build the same text, so the message type never
        // changes what the content line shows: "New Kast from" followed by the account display
        // name.
        switch(msgData.getString("msgtype")){
            case "USER_UNSUBSCRIBE":
            case "OWNER_UNSUBSCRIBE":
            case "KAST":
            case "PRE_SUBKAST":
            case "CHANNEL_SUBAPPROVAL":
            case "CHANNEL_SUBREJECT":
            case "CHANNEL_SUBAPPROVAL_WAITING":
            case "CHANNEL_NOOPERATION":
            case "KAST_APPROVAL":
            case "KAST_APPROVAL_RECEIPT":
            case "CHANNEL_SUB_REQUEST":
            case "DEVICE_REG_APPROVAL":
            case "SURVEY":
            case "KAST_SYNC":
            case "POLL_NEW":
            case "POLL_APPROVAL":
            case "POLL_APPROVAL_RECEIPT": {
                msgText = "New Kast from " + account.displayName;
                break;
            }
            default:
            {
                msgText = "New Kast from " + account.displayName;
                break;
            }

        }
        try {
            boolean appVisible=new AppVisibility(NationaleApplication.instance).isVisible();
            PendingIntent contentIntent=null;
            // A visible app gets a requestFrom extra and FLAG_UPDATE_CURRENT. Extras do not count
            // when PendingIntents are matched, so flags 0 in the other branch can return one
            // created earlier with that extra still in it.
            if(appVisible) {
                Intent destIntent = new Intent(NationaleApplication.instance, UnreadActivity.class);
                destIntent.putExtra("requestFrom", "Notification");
                contentIntent = PendingIntent.getActivity(NationaleApplication.instance, 0, destIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }else {
                contentIntent = PendingIntent.getActivity(NationaleApplication.instance, 0, new Intent(NationaleApplication.instance, UnreadActivity.class), 0);
            }
            NotificationCompat.Builder mNotifyBuilder;
            mNotifyBuilder = new NotificationCompat.Builder(NationaleApplication.instance);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);
            mNotifyBuilder.setContentTitle(account.displayName);
            mNotifyBuilder.setContentText(msgText);
            mNotifyBuilder.setAutoCancel(true);
            // getUnreadTitle feeds both the ticker and the first line of the expanded text, which
            // buildUnreadSummary's lines follow after a newline.
            String notifyTitle=database.getUnreadTitle();
            NotificationCompat.BigTextStyle bigStyle=new NotificationCompat.BigTextStyle();
            bigStyle.bigText(notifyTitle+"\n"+buildUnreadSummary());
            mNotifyBuilder.setStyle(bigStyle);
            mNotifyBuilder.setTicker(notifyTitle);
            // An isprechmsg value other than 0 skips both the sound and the window update, so such
            // messages never silence the next notification; an absent value counts as 0.
            if (msgData.getInt("isprechmsg", 0) == 0) {
                // Same sound gate as showChatNotification: 3000 ms since the last notification,
                // quiet mode off and channel mute state 0, here with no ctt bypass and always the
                // system default sound.
                if ((lastNotifyTime + 3000 <= System.currentTimeMillis() && !NationaleApplication.instance.accountSettings.quietMode && database.getChannelMuteState(msgData.getLong("serverchannelid")) == 0)) {
                    Uri path=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mNotifyBuilder.setSound(path);
                }
                lastNotifyTime = System.currentTimeMillis();
            }
            mNotifyBuilder.setContentIntent(contentIntent);
            NotificationManager mNotificationManager = (NotificationManager) NationaleApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is used only for kast notifications, so each new kast replaces the previous one
            // rather than stacking.
            mNotificationManager.notify(1, mNotifyBuilder.build());
        }catch(Exception err){}
    }

    /**
     * Fetches the leaf node nodeId through PubSubManager on the shared connection, serializes the
     * item at position index, wraps it in an EventItemWrapper and stores the resulting XML with
     * saveRawXml on a new LocalDatabase. An index of -1 stores nothing. An index past the end
     * makes get throw IndexOutOfBoundsException, which, like every other exception here, is
     * swallowed.
     */
    public void forwardPubSubItem(String nodeId,String itemId,int index){
        try {
            PubSubManager mgr = PubSubManager.getInstance(connection);
            LeafNode node = null;
            try {
                node = mgr.getNode(nodeId);
            } catch (SmackException.NoResponseException e) {
            } catch (XMPPException.XMPPErrorException e) {
            } catch (SmackException.NotConnectedException e) {
            }
            if (node.getItems().size() == 0) {
                return;
            } else {
                if(index!=-1) {
                    if (node.getItems().get(index)!=null) {
                        // The item and then the wrapper are each serialized with messaging.example
                        // as the enclosing namespace passed to toXML, and the wrapper is given
                        // this handler together with the item's XML text.
                        String itemXml = node.getItems().get(index).toXML("messaging.example").toString();
                        String eventXml = (new EventItemWrapper(this, itemXml)).toXML("messaging.example").toString();
                        LocalDatabase localDB = new LocalDatabase(NationaleApplication.instance);
                        localDB.saveRawXml(eventXml);
                    }
                }
            }
        }catch(Exception err){}
    }
    /**
     * Applies one parsed message to local state and then announces it; queueId identifies the
     * queued raw message in the database. Synchronized per instance, so one handler applies
     * messages one at a time. Bundles flagged isError or lacking msgtype are marked as errors and
     * dropped. While acceptMessages is 0, every type but DEVICE_BLOCK returns without a database
     * mark. Cases usually validate, write through LocalDatabase or account settings, then call
     * dispatchMessage; any exception, such as a JSON failure, ends the case silently.
     */
    public synchronized void processMessage(Bundle msgData, long queueId) {
        try {
            // A bundle that parseXml or decryptAndParse flagged as failed is marked as an error
            // against its queue id and not processed further.
            if (msgData.getBoolean("isError", false)) {
                database.markError(queueId);
                return;
            }
            // Checked before the msgtype string is used, because getString would return null for
            // an absent key and the equals call below would then throw.
            if (msgData.containsKey("msgtype") == false) {
                database.markError(queueId);
                return;
            }
            // Only device block messages are handled while messages are not accepted
            if (!msgData.getString("msgtype").equals("DEVICE_BLOCK") && NationaleApplication.instance.accountSettings.acceptMessages == 0) {
                return;
            }
            switch (msgData.getString("msgtype")) {
                case "USER_UNSUBSCRIBE":
                case "OWNER_UNSUBSCRIBE":
                case "KAST":
                case "PRE_SUBKAST":
                case "CHANNEL_SUBAPPROVAL":
                case "CHANNEL_SUBREJECT":
                case "CHANNEL_SUBAPPROVAL_WAITING":
                case "CHANNEL_NOOPERATION":
                case "KAST_APPROVAL":
                case "KAST_APPROVAL_RECEIPT":
                case "CHANNEL_SUB_REQUEST":
                case "DEVICE_REG_APPROVAL":
                case "KAST_SYNC":
                case "SURVEY": {
                    // Two checks must pass: the account accepts the message and the database
                    // validates it for this user id. A rejected message leads to no dispatch, UI
                    // refresh or state update in this case.
                    if (account.isValid(msgData)) {
                        if (database.isValidMessage(msgData, account.userId)) {
                            dispatchMessage(msgData);
                            // The UI refresh is requested only after dispatchMessage has sent its
                            // broadcasts and possibly posted a notification.
                            NationaleApplication.instance.refreshNeeded = 1;
                            NationaleApplication.instance.refreshUi();
                            // Every type in this group except KAST_SYNC records kast state 1 for
                            // its kast and channel; KAST_SYNC instead stamps the channel's sync
                            // time with the current time, and only for channels of type 6.
                            if (!msgData.getString("msgtype").equals("KAST_SYNC")) {
                                account.updateKastState(1, msgData.getLong("serverkastid"), msgData.getLong("serverchannelid"));
                            } else {
                                if (database.getChannelType(msgData.getLong("serverchannelid")) == 6) {
                                    database.setSyncTime(msgData.getLong("serverchannelid"), System.currentTimeMillis());
                                }
                            }
                            // Follow-up for membership changes: the unsubscribe types and
                            // CHANNEL_NOOPERATION call connectXmpp when sync is off, and
                            // CHANNEL_SUBAPPROVAL calls startMessaging when sync is on; other
                            // types in the group do nothing here.
                            switch (msgData.getString("msgtype")) {
                                case "USER_UNSUBSCRIBE":
                                case "OWNER_UNSUBSCRIBE":
                                case "CHANNEL_NOOPERATION": {
                                    if (!database.isSyncEnabled()) {
                                        NationaleApplication.instance.connectXmpp();
                                    }
                                    break;
                                }
                                case "CHANNEL_SUBAPPROVAL": {
                                    if (database.isSyncEnabled()) {
                                        NationaleApplication.instance.startMessaging();
                                    }
                                    break;
                                }
                            }
                            // A nonzero serverkastid gets status filter "3"; channel-level
                            // messages without a kast id are left alone.
                            if (msgData.getLong("serverkastid", 0) != 0) {
                                database.setStatusFilter(msgData.getLong("serverkastid", 0), "3");
                            }
                        }
                    }
                    break;
                }
                case "POLL_NEW":
                case "POLL_APPROVAL":
                case "POLL_APPROVAL_RECEIPT": {
                    // Poll messages skip the account check used for kasts and rely on
                    // isPollAllowed alone; once allowed they always record kast state 1 after the
                    // broadcast and refresh.
                    if (database.isPollAllowed(msgData, account.userId)) {
                        dispatchMessage(msgData);
                        NationaleApplication.instance.refreshNeeded = 1;
                        NationaleApplication.instance.refreshUi();
                        account.updateKastState(1, msgData.getLong("serverkastid"), msgData.getLong("serverchannelid"));
                    }
                    break;
                }
                case "POLL_RESULT":
                case "POLL_CLOSE": {
                    // Results and closes are dispatched only when updatePollResult returns true;
                    // unlike the types above they set refreshNeeded without calling refreshUi.
                    if (database.updatePollResult(msgData)) {
                        dispatchMessage(msgData);
                        NationaleApplication.instance.refreshNeeded = 1;
                    }
                    break;
                }
                case "SYS_FIELDCHANGE": {
                    database.updateFieldChange(msgData);
                    break;
                }
                case "CHANNEL_PROPERTYUPDATE": {
                    // Property updates for a channel the database already knows are applied and
                    // broadcast. For an unknown channel the raw XML from the last parse is queued
                    // through queueAck under code 1 with the message uid, and nothing is
                    // broadcast.
                    if (account.isChannelAllowed(msgData)) {
                        if (database.isChannelKnown(msgData.getLong("serverchannelid"))) {
                            database.updateChannelProperty(msgData);
                            dispatchMessage(msgData);
                            NationaleApplication.instance.refreshNeeded = 1;
                        } else {
                            database.queueAck(msgData.getLong("serverchannelid"), 1, currentXml, msgData.getString("uid"));
                        }
                    }
                    break;
                }
                case "CHANNEL_SUBCOUNTCHANGE": {
                    database.updateSubCount(msgData);
                    break;
                }
                // The previous-kast status is stored first and then broadcast as
                // PreviousKastStatus with the haskast flag; no validity check applies.
                case "PREV_KAST_STATUS": {
                    database.updatePrevKastStatus(msgData);
                    dispatchMessage(msgData);
                    break;
                }
                case "CHANNEL_AUTHORUPDATE": {
                    if (account.isChannelAllowed(msgData)) {
                        database.updateAuthor(msgData);
                    }
                    break;
                }
                case "APPROVAL_ACK": {
                    database.handleApprovalAck(msgData);
                    break;
                }
                case "CHANNEL_SUB_REQUEST_ACK": {
                    database.handleSubRequestAck(msgData);
                    break;
                }
                // Replies with an lkkast document of mtype 7 that echoes the received date as
                // dater and adds the server date as dates and the device id. For date "D1" the
                // body reads
                // <lkkast><mtype>7</mtype><dater>D1</dater><dates>…</dates><deviceid>…</deviceid></lkkast>.
                // The values are inserted as they are, and sendPacket sends the body with type 7
                // and tag PING_PONG.
                case "PING": {
                    String dateS = msgData.getString("date");
                    String replyMsg = "<lkkast>" +
                            "<mtype>" + 7 + "</mtype>" +
                            "<dater>" + dateS + "</dater>" +
                            "<dates>" + account.getServerDate() + "</dates>" +
                            "<deviceid>" + account.deviceId + "</deviceid>" +
                            "</lkkast>";
                    account.sendPacket(replyMsg, 7, "PING_PONG", true, "");
                    break;
                }
                // The version request carries its value in the date field; encodeVersion turns it
                // into the reply body sent with type 8 and tag APP_VER.
                case "VERSION": {
                    String versionStr = msgData.getString("date");
                    String deviceInfo = account.encodeVersion(versionStr);
                    account.sendPacket(deviceInfo, 8, "APP_VER", true, "");
                    break;
                }
                // Here, and in VERSION_UPGRADE_INFO and DEVICE_BLOCK below, the database is
                // written before reloadAccount runs.
                case "MIN_VERSION_SUPPORTED": {
                    database.saveMinVersion(msgData);
                    account.reloadAccount();
                    break;
                }
                case "KAST_STATISTICS": {
                    database.updateKastStatistics(msgData);
                    break;
                }
                case "CHANNEL_STATISTICS": {
                    database.updateChannelStatistics(msgData);
                    break;
                }
                // A type of 8 goes to lk.textsearchresult and any other type to
                // lk.specialsearchresult, with every parsed field copied as extras; nothing is
                // stored.
                case "CHANNEL_SEARCH_RESULT": {
                    Intent notifyIntent = null;
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        if (msgData.getInt("type") == 8) {
                            notifyIntent.setAction("lk.textsearchresult");
                        } else {
                            notifyIntent.setAction("lk.specialsearchresult");
                        }
                        notifyIntent.putExtras(msgData);
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "WHITELABEL_CHANNEL": {
                    Intent notifyIntent = null;
                    // The channel is saved, with status filter "1,5,6", only when both account
                    // checks pass, but the NewMsg broadcast with the message type goes out either
                    // way.
                    if (account.isChannelAllowed(msgData) && account.isWhitelabelAllowed(msgData)) {
                        database.saveWhitelabelChannel(msgData);
                        database.setStatusFilter(msgData.getLong("serverchannelid"), "1,5,6");
                    }
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("NewMsg");
                        notifyIntent.putExtra("serverchannelid", msgData.getLong("serverchannelid"));
                        notifyIntent.putExtra("messagetype", msgData.getString("msgtype"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                case "CHANNEL_CATEGORY_UPDATE": {
                    database.saveCategory(msgData);
                    dispatchMessage(msgData);
                    break;
                }
                case "ENABLE_CATEGORY_SEARCH": {
                    database.updateCategorySearch(msgData);
                    break;
                }
                // A known channel is removed and passed to dispatchMessage, which has no case for
                // this type; the NewMsg broadcast below is what goes out in both branches. For an
                // unknown channel the raw XML is queued under code 5.
                case "WHITELABEL_CHANNEL_DELETE": {
                    if (database.isChannelKnown(msgData.getLong("serverchannelid"))) {
                        database.removeChannel(msgData.getLong("serverchannelid"));
                        dispatchMessage(msgData);
                    } else {
                        database.queueAck(msgData.getLong("serverchannelid"), 5, currentXml, msgData.getString("uid"));
                    }
                    Intent notifyIntent = null;
                    if (NationaleApplication.instance != null) {
                        notifyIntent = new Intent();
                        notifyIntent.setAction("NewMsg");
                        notifyIntent.putExtra("serverchannelid", msgData.getLong("serverchannelid"));
                        notifyIntent.putExtra("messagetype", msgData.getString("msgtype"));
                        NationaleApplication.instance.sendBroadcast(notifyIntent);
                    }
                    break;
                }
                // countDeletedRecipients decides the path. A positive count is stored as
                // isdelrecp, which dispatchMessage reads to choose between a status update
                // (exactly 1) and a new message, and the chat delta is applied after the broadcast
                // and UI refresh. A count of 0 or less queues the raw XML under code 3 when the
                // message has a kast id and drops it otherwise.
                case "KAST_CHAT": {
                    int isDeleteRecp = database.countDeletedRecipients(msgData);
                    if (isDeleteRecp > 0) {
                        msgData.putInt("isdelrecp", isDeleteRecp);
                        dispatchMessage(msgData);
                        NationaleApplication.instance.refreshUi();
                        database.applyChatDelta(msgData);
                    } else {
                        if (msgData.getLong("serverkastid", 0) != 0) {
                            database.queueAck(msgData.getLong("serverkastid", 0), 3, currentXml, msgData.getString("uid"));
                        }
                    }
                    break;
                }
                case "ONE_TO_ONE_CHAT_REQ_STATUS": {
                    // The one-to-one request status is broadcast and the UI refreshed only when
                    // updateOneToOneStatus returns true.
                    if (database.updateOneToOneStatus(msgData)) {
                        dispatchMessage(msgData);
                        NationaleApplication.instance.refreshUi();
                    }
                    break;
                }
                // The receipt is resolved to a local thread id first; with an empty id it is
                // dropped, otherwise the id replaces ctid in the bundle so dispatchMessage
                // broadcasts the local thread.
                case "OTO_RECEIPT": {
                    String threadId = database.getOneToOneThreadId(msgData);
                    if (!threadId.isEmpty()) {
                        msgData.putString("ctid", threadId);
                        dispatchMessage(msgData);
                    }
                    break;
                }
                // Only a positive countMemberDeletes result is dispatched, stored as isdelrecp;
                // dispatchMessage acts on the values 1 and 2.
                case "KAST_CHAT_MEMBER_UPDATE": {
                    int isDelete = database.countMemberDeletes(msgData);
                    if (isDelete > 0) {
                        msgData.putInt("isdelrecp", isDelete);
                        dispatchMessage(msgData);
                        NationaleApplication.instance.refreshUi();
                    }
                    break;
                }
                case "KAST_CHAT_MEMBER_INITIAL_UPDATE": {

                    database.updateMemberInitial(msgData);
                    break;
                }
                case "KAST_CHAT_ACK": {
                    database.saveChatAck(msgData);
                    break;
                }
                case "KAST_CHAT_STATUS_UPDATE": {
                    database.saveChatStatus(msgData);
                    break;
                }
                case "KAST_CHAT_DEVICE_DETAILS": {
                    database.saveDeviceDetails(msgData);
                    break;
                }
                // The kast is saved and marked received before the broadcast. A notification
                // follows only under the same notifyEnabled and channel notify mode gate that
                // dispatchMessage applies to kasts, since dispatchMessage posts no notification
                // for this type.
                case "KAST_MESSAGE_UPDATE": {
                    database.saveKastMessage(msgData);
                    database.markKastReceived(msgData);
                    dispatchMessage(msgData);
                    if (NationaleApplication.instance.accountSettings.notifyEnabled && database.getChannelNotifyMode(msgData.getLong("serverchannelid")) == 1) {
                        showKastNotification(msgData);
                    }
                    break;
                }
                // With type 2 the id is checked with isChannelKnown, and when that fails the raw
                // XML is queued under code 6 instead of deleting; any other type deletes and
                // dispatches straight away.
                case "DELETE_REQUEST": {
                    if (msgData.getInt("type") == 2) {
                        if (database.isChannelKnown(msgData.getLong("id"))) {
                            database.deleteKast(msgData);
                            dispatchMessage(msgData);
                        } else {
                            database.queueAck(msgData.getLong("id"), 6, currentXml, msgData.getString("uid"));
                        }
                    } else {
                        database.deleteKast(msgData);
                        dispatchMessage(msgData);
                    }
                    break;
                }
                case "SUB_FILTER_MASTER": {
                    database.updateSubFilter(msgData);
                    dispatchMessage(msgData);
                    break;
                }
                case "SUB_FILTER_UPDATE": {
                    database.updateSubFilterItem(msgData);
                    break;
                }
                case "SUB_FILTER_SELECTION_STATUS": {
                    database.updateSubFilterSelection(msgData);
                    break;
                }
                case "KAST_CLS_MASTER": {
                    database.saveKastClsMaster(msgData);
                    break;
                }
                case "KAST_CLS_STATE_UPDATE": {
                    database.updateKastClsState(msgData);
                    break;
                }
                case "KAST_CLS_MASTER_UPDATE": {
                    database.updateKastClsMaster(msgData);
                    break;
                }
                case "DEVICE_REG_STATUS": {
                    // dispatchMessage receives the bundle that buildDeviceRegStatus returns, not
                    // the parsed one, and reads regstatus from it.
                    Bundle regStatusMessage = database.buildDeviceRegStatus(msgData);
                    dispatchMessage(regStatusMessage);
                    break;
                }
                case "KAST_STATE_UPDATE": {
                    // A fresh bundle holding only the type and the kast id is dispatched, and only
                    // when isKastStateChanged returns true.
                    if (database.isKastStateChanged(msgData)) {
                        Bundle stateUpdate = new Bundle();
                        stateUpdate.putString("msgtype", "KAST_STATE_UPDATE");
                        stateUpdate.putLong("serverkastid", msgData.getLong("serverkastid"));
                        dispatchMessage(stateUpdate);
                    }
                    break;
                }
                case "DEVICE_REG_APPROVAL_ACK": {
                    database.handleDeviceRegAck(msgData);
                    break;
                }
                case "FOLDER_SYNC": {
                    long folderId = msgData.getLong("folderid");
                    long parentId = msgData.getLong("parentid");
                    // deviceId is always 0 for folders saved from this message; after the save the
                    // channel's sync time is stamped with the current time.
                    int deviceId = 0;
                    long serverChannelId = msgData.getLong("serverchannelid");
                    String name = msgData.getString("foldername");
                    String updatedOn = msgData.getString("updatedon");
                    int hasChild = msgData.getInt("haschild");
                    String iconUrl = msgData.getString("iconurl");
                    int defaultState = msgData.getInt("defaultstate");
                    database.saveFolder(folderId, parentId, deviceId, serverChannelId, name, updatedOn, hasChild, iconUrl, defaultState);
                    database.setSyncTime(msgData.getLong("serverchannelid"), System.currentTimeMillis());
                    break;
                }
                case "SYNC_AVAILABLE": {
                    database.updateSyncAvailable(msgData);
                    break;
                }
                case "FOLDER_DELETE": {
                    database.removeFolder(msgData.getLong("serverchannelid"), msgData.getLong("folderid"));
                    dispatchMessage(msgData);
                    break;
                }
                case "FORM_MASTER": {
                    if (database.updateFormMaster(msgData)) {
                        dispatchMessage(msgData);
                    }
                    break;
                }
                case "DIR_ADV_PROPERTIES": {
                    database.updateDirAdvProps(msgData);
                    dispatchMessage(msgData);
                    break;
                }
                case "FORM_KAST_UPDATE": {
                    database.saveKastMessage(msgData);
                    dispatchMessage(msgData);
                    if (NationaleApplication.instance.accountSettings.notifyEnabled && database.getChannelNotifyMode(msgData.getLong("serverchannelid")) == 1) {
                        showKastNotification(msgData);
                    }
                    break;
                }
                case "JS_SCRIPT_UPDATE": {
                    // A new JsScriptDownloader is constructed only when shouldDownloadScript
                    // returns true for this url, version and script type; the object is not kept
                    // afterwards.
                    if (database.shouldDownloadScript(msgData.getString("url"), msgData.getString("version"), JsScriptDownloader.SCRIPT_TYPE)) {
                        new JsScriptDownloader(NationaleApplication.instance, msgData.getString("url"), msgData.getString("version"));
                    }
                    break;
                }
                case "DEVICE_INFO": {
                    dispatchMessage(msgData);
                    break;
                }
                case "BULK_CABINET_DIR_SYNC": {
                    // The zip downloader is constructed only when the cabinet sync state for this
                    // channel and request is 2; any other state ignores the message.
                    if (database.getCabinetSyncState(msgData.getLong("serverchannelid"), msgData.getLong("requestid")) == 2) {
                        new CabinetZipDownloader(NationaleApplication.instance, msgData.getLong("serverchannelid"), msgData.getLong("requestid"), msgData.getString("zipurl"));
                    }
                    break;
                }
                case "WHITELABEL_CHANNEL_SORT_ORDER": {
                    database.sortWhitelabelChannels(msgData);
                    dispatchMessage(msgData);
                    break;
                }

                case "APP_SETTINGS": {
                    SettingsStore settingsStore = new SettingsStore();
                    // The settings text must be a JSON object; a JSONException here skips both the
                    // save and the broadcast.
                    JSONObject settingsObject = new JSONObject(msgData.getString("settings"));
                    settingsStore.save(settingsObject);
                    dispatchMessage(msgData);
                    break;
                }
                case "APP_ROLES": {
                    // The mapping is parsed and saved before the categories are parsed, so
                    // malformed approlecat text leaves the new mapping saved, the categories
                    // unchanged and the main-thread post below skipped.
                    database.saveRoleFormMapping(new JSONArray(msgData.getString("approle_form_mapping")));
                    database.saveAppCategories(new JSONArray(msgData.getString("approlecat")));

                    // With no profile form id set, RoleUpdateRunnable is posted to the main
                    // looper, so it runs later on the main thread rather than inside this
                    // synchronized call.
                    if (NationaleApplication.instance.accountSettings.profileForm.id == 0) {
                        Handler mainHandler = new Handler(NationaleApplication.instance.getMainLooper());
                        mainHandler.post(new RoleUpdateRunnable(this));
                    }
                    break;
                }
                case "ADMIN_PROFILE_DATA_UPDATE": {
                    // The XML text is written straight into the cached profile form object and
                    // saved through it, without any LocalDatabase call.
                    NationaleApplication.instance.accountSettings.profileForm.xmlData = msgData.getString("xmldata");
                    NationaleApplication.instance.accountSettings.profileForm.save();
                    break;
                }
                case "APP_ROLE_FORM_UPDATE":{
                    database.saveAppRoleForm(msgData);
                    break;
                }
                case "DEVICE_PROFILE_CUSTOM_FIELD": {
                    database.saveProfileFields(new JSONArray(msgData.getString("fields")));
                    break;
                }
                case "PRIVACY_POLICY": {
                    database.savePrivacyPolicy(msgData.getString("url"));
                    // The URL is kept both in the database and in the static
                    // PrivacyPolicyHolder.url.
                    PrivacyPolicyHolder.url = msgData.getString("url");
                    break;
                }
                case "VERSION_UPGRADE_INFO": {
                    database.saveVersionUpgrade(msgData);
                    account.reloadAccount();
                    break;
                }
                case "DEVICE_BLOCK":{
                    database.saveDeviceBlock(msgData);
                    account.reloadAccount();
                    break;
                }
                case "INVITED_APP_ROLE":{
                    dispatchMessage(msgData);
                    break;
                }
                case "SUB_LOCATION_HISTORY":{
                    dispatchMessage(msgData);
                    break;
                }
                case "AVAILABLE_TRACKS":{
                    dispatchMessage(msgData);
                    break;
                }
                case "SYS_FIELD_UPDATE":{
                    // The field is updated first, then the profile and cache are cleared, and only
                    // then is the message broadcast.
                    database.updateSysField(msgData);
                    NationaleApplication.instance.accountSettings.clearProfile();
                    NationaleApplication.instance.accountSettings.resetCache();
                    dispatchMessage(msgData);
                    break;
                }
                case "MULTIPLE_DEVICE_BLOCK":{
                    // The block is recorded in shared preferences with commit, which writes
                    // synchronously, before dispatchMessage calls blockDevice; device_blocked is
                    // set true and block_info and devicestatus come from this message.
                    NationaleApplication.instance.accountSettings.clearProfile();
                    database.clearBlockState();
                    SharedPreferences.Editor editor = NationaleApplication.prefs.edit();
                    editor.putBoolean("device_blocked",true);
                    editor.putString("block_info",msgData.getString("info"));
                    editor.putInt("devicestatus",msgData.getInt("devicestatus"));
                    editor.commit();
                    dispatchMessage(msgData);
                    break;
                }
                case "PAYMENT_SETTINGS":{
                    database.savePaymentSettings(msgData);
                    break;
                }
                case "PAYMENT_STATUS":{
                    // The transaction is set to state 2 before the status is stored. When the app
                    // is not in the foreground and status is 1, showPaymentResult receives the
                    // order id of that transaction; the broadcast then goes out in either case.
                    database.updatePaymentTxn(msgData.getString("txnid"),2);
                    database.savePaymentStatus(msgData);
                    if(!NationaleApplication.instance.isForeground && msgData.getInt("status",0)==1) {
                        NationaleApplication.instance.showPaymentResult(database.getTxnOrderId(msgData.getString("txnid")));
                    }
                    dispatchMessage(msgData);
                    break;
                }
                case "ROLE_CHANGE":{
                    database.handleRoleChange(msgData);
                    break;
                }
                case "KAST_SOCIAL_INFO":{
                    // Social data is saved with the first argument 2 before the whole bundle is
                    // forwarded as socialbundle.
                    database.saveKastSocial(2,msgData);
                    dispatchMessage(msgData);
                    break;
                }
                case "CHAT_DELETE":{
                    String cmuid=msgData.getString("cmuid");
                    // The chat thread is cleared using the bundle and its cmuid before the
                    // CHAT_DELETE broadcast carries the same cmuid.
                    database.clearChatThread(msgData,cmuid);
                    dispatchMessage(msgData);
                    break;
                }
                case "ENC_SETTINGS":{
                    // keyid is 0 when its tag was empty or absent, since the parser stores 0 for
                    // empty text and Bundle.getLong returns 0 for a missing key, so such messages
                    // never store a key.
                    if(msgData.getLong("keyid")!=0 && database.isEncKeyNeeded(msgData)){
						database.saveEncKey(msgData.getLong("keyid"));
					}
                    break;
                }
                case "ACK_USERS":{
                    SettingsStore settingsStore=new SettingsStore();
                    // The JSON text is handed to SettingsStore as it is, without parsing here and
                    // without a broadcast.
                    settingsStore.saveAckUsers(msgData.getString("ackuserjson"));
                    break;
                }
            }
        }catch(Exception err){}
        database.markError(queueId);
    }
    /**
     * Builds one line per unread thread as the upper-cased channel name, ":- " and the title, each
     * line ending in a newline; for ChannelName "news" and Title "Hello" the line is "NEWS:-
     * Hello". No unread rows give an empty string. A missing column makes getColumnIndexOrThrow
     * throw IllegalArgumentException, and a null channel name throws on toUpperCase; neither is
     * caught here, so showKastNotification's catch handles them.
     */
    public String buildUnreadSummary(){
        Cursor unreadCur=database.getUnreadThreads();
        int count=unreadCur.getCount();
        String unreadTitle="";
        if(count>0) {
            unreadCur.moveToFirst();
            do{
                unreadTitle+=unreadCur.getString(unreadCur.getColumnIndexOrThrow("ChannelName")).toUpperCase()+":- "+unreadCur.getString(unreadCur.getColumnIndexOrThrow("Title"))+"\n";
                unreadCur.moveToNext();
            }while(!unreadCur.isAfterLast());
        }
        unreadCur.close();
        return unreadTitle;
    }

    /**
     * Flattens an XML document into a Bundle with the shared pull parser: every start tag goes to
     * parseXmlElement, which stores the text of known tags, and parsing stops at end of document
     * or at the first closing lkkast tag. The result carries isError and forXml, the raw input. An
     * exception, such as non-numeric text in a numeric tag, sets isError true but keeps the keys
     * already read. "<lkkast><msgtype>KAST</msgtype><channelid>42</channelid></lkkast>" yields
     * msgtype KAST, serverchannelid 42 and isError false.
     */
    public synchronized Bundle parseXml(String xmlText){
        Bundle retBundle=new Bundle();
        try {
            // Set first, so forXml in both the success and the error bundle holds this input, and
            // processMessage's queueAck calls see it as the last parsed document.
            currentXml=xmlText;
            // setInput resets the parser and discards any state left from the previous document.
            xmlParser.setInput(new StringReader(xmlText));
            boolean fetched=false;
            while(!fetched){
                // After parseXmlElement consumes a known tag, the parser sits on that tag's end
                // tag, so this call moves past it to the next event.
                int type=xmlParser.next();
                if(type==XmlPullParser.END_DOCUMENT){
                    fetched=true;
                    break;
                }
                switch(type){
                    case XmlPullParser.END_TAG:
                        String tName=xmlParser.getName();
                        if(tName.equals("lkkast") || tName==null){
                            fetched=true;
                        }
                        break;
                    // Unknown tags, including the lkkast root, also reach parseXmlElement, which
                    // leaves them unconsumed; the loop then descends into their children, so known
                    // tags are found at any depth.
                    case XmlPullParser.START_TAG:
                        retBundle=parseXmlElement(retBundle);
                        break;
                }
            }
            retBundle.putBoolean("isError",false);
            retBundle.putString("forXml",currentXml);
        }catch(Exception err){
            retBundle.putBoolean("isError",true);
            retBundle.putString("forXml",currentXml);
        }
        return retBundle;
    }

    /**
     * Called with the parser on a start tag. For a recognized tag it reads the element's text with
     * nextText, which leaves the parser on the matching end tag, and writes one key into the
     * bundle it returns, overwriting any earlier value under that key. Unrecognized tags are left
     * untouched. nextText throws when the element contains child elements, and numeric cases
     * without an empty-text branch throw NumberFormatException on empty or non-numeric text; both
     * propagate to parseXml.
     */
    protected synchronized Bundle parseXmlElement(Bundle bundle) throws UnsupportedEncodingException, org.xmlpull.v1.XmlPullParserException, java.io.IOException {
            // Maps each known tag to its bundle key and value type
            String tagName=xmlParser.getName();
                switch(tagName){
                    // msgtype is the value processMessage, dispatchMessage and
                    // showKastNotification switch on; it is stored exactly as received, so case
                    // and spacing must match their case labels.
                    case "msgtype":{
                        String msgType=xmlParser.nextText();
                        bundle.putString("msgtype",msgType);
                        break;
                    }
                    // Stored under a different key: channelids becomes serverchannelids, kept as
                    // one plain string without splitting.
                    case "channelids":{
                        String stringIds=xmlParser.nextText();
                        bundle.putString("serverchannelids",stringIds);
                        break;
                    }
                    case "channelsortorder":{
                        String channelSortOrder=xmlParser.nextText();
                        bundle.putString("channelsortorder",channelSortOrder);
                        break;
                    }
                    case "defaultsortable":{
                        String defaultSort=xmlParser.nextText();
                        bundle.putString("defaultsortable",defaultSort);
                        break;
                    }
                    // updatetype is stored under its own name; the separate update_type tag
                    // further down is stored under appupdatetype, so the two never overwrite each
                    // other.
                    case "updatetype":{
                        String updateType=xmlParser.nextText();
                        bundle.putInt("updatetype",Integer.parseInt(updateType));
                        break;
                    }
                    case "hasexpiry":{
                        String hasExpiry=xmlParser.nextText();
                        bundle.putInt("hasexpiry",Integer.parseInt(hasExpiry));
                        break;
                    }
                    case "expirydate":{
                        String expiryDate=xmlParser.nextText();
                        bundle.putString("expirydate",expiryDate);
                        break;
                    }
                    case "surveyid":{
                        String surveyId=xmlParser.nextText();
                        bundle.putLong("surveyid",Long.parseLong(surveyId));
                        break;
                    }
                    case "xmldata": {
                        String xmlData = xmlParser.nextText();
                        bundle.putString("xmldata", xmlData);
                        break;
                    }
                    case "settings":{
                        String appSettings=xmlParser.nextText();
                        bundle.putString("settings",appSettings);
                        break;
                    }
                    case "approle_form_mapping":{
                        String appRoleFormsMap=xmlParser.nextText();
                        bundle.putString("approle_form_mapping",appRoleFormsMap);
                        break;
                    }
                    case "approlecat":{
                        String appRoleCategory=xmlParser.nextText();
                        bundle.putString("approlecat",appRoleCategory);
                        break;
                    }
                    case "roleid":{
                        String roleId=xmlParser.nextText();
                        bundle.putLong("roleid",Long.parseLong(roleId));
                        break;
                    }
                    case "fields":{
                        String customFields=xmlParser.nextText();
                        bundle.putString("fields",customFields);
                        break;
                    }
                    case "editor_email":{
                        String emailField=xmlParser.nextText();
                        bundle.putString("editor_email",emailField);
                        break;
                    }
                    case "editor_countrycode":{
                        String countryField=xmlParser.nextText();
                        bundle.putString("editor_countrycode",countryField);
                        break;
                    }
                    case "editor_mobilenumber":{
                        String phoneField=xmlParser.nextText();
                        bundle.putString("editor_mobilenumber",phoneField);
                        break;
                    }
                    case "showsubscriberlisttype":{
                        String showType=xmlParser.nextText();
                        bundle.putInt("showsubscriberlisttype",Integer.parseInt(showType));
                        break;
                    }
                    case "reqsubscriberlocation":{
                        String locReq=xmlParser.nextText();
                        bundle.putInt("reqsubscriberlocation",Integer.parseInt(locReq));
                        break;
                    }
                    case "introformid":{
                        String introFormId=xmlParser.nextText();
                        bundle.putLong("introformid",Long.parseLong(introFormId));
                        break;
                    }
                    // cdb text is stored exactly as received; no decoding happens here.
                    case "cdb":{
                        String base64Data=xmlParser.nextText();
                        bundle.putString("cdb",base64Data);
                        break;
                    }
                    case "cmurl":{
                        String urlIcon=xmlParser.nextText();
                        bundle.putString("cmurl",urlIcon);
                        break;
                    }
                    case "cmbc":{
                        String backgroundColor=xmlParser.nextText();
                        bundle.putInt("cmbc",Integer.parseInt(backgroundColor));
                        break;
                    }
                    // cmgc and cms share one key: whichever of the two appears later in the
                    // document sets cms.
                    case "cmgc":
                    case "cms":{
                        String contentColor=xmlParser.nextText();
                        bundle.putInt("cms",Integer.parseInt(contentColor));
                        break;
                    }
                    // exp_date and verexpdate both write verexpdate, and android_min and
                    // minversion both write minversion, so when both tags of a pair are present
                    // the later one in the document wins.
                    case "exp_date":{
                        String expDate=xmlParser.nextText();
                        bundle.putString("verexpdate",expDate);
                        break;
                    }
                    case "android_min":{
                        String androidMin=xmlParser.nextText();
                        bundle.putInt("minversion",Integer.parseInt(androidMin));
                        break;
                    }
                    // android_current is stored as currentversion and update_type as
                    // appupdatetype, both as integers with no empty-text default.
                    case "android_current":{
                        String androidCurrent=xmlParser.nextText();
                        bundle.putInt("currentversion",Integer.parseInt(androidCurrent));
                        break;
                    }
                    case "update_type":{
                        String updateType=xmlParser.nextText();
                        bundle.putInt("appupdatetype",Integer.parseInt(updateType));
                        break;
                    }
                    case "info":{
                        String blockInfo=xmlParser.nextText();
                        bundle.putString("info",blockInfo);
                        break;
                    }
                    // cat_sortorder is stored as categoryweight, with empty text taken as 0 rather
                    // than failing the parse; text "5" gives a weight of 5.
                    case "cat_sortorder":{
                        String catSort=xmlParser.nextText();
                        if(catSort.equals("")){
                            bundle.putInt("categoryweight",0);
                        }else{
                            bundle.putInt("categoryweight",Integer.parseInt(catSort));
                        }
                        break;
                    }
                    // auto_link is stored as autolink with the same empty-to-0 rule, while
                    // link_channel below stays a string under linkchannelid.
                    case "auto_link":{
                        String autoLink=xmlParser.nextText();
                        if(autoLink.equals("")){
                            bundle.putInt("autolink",0);
                        }else{
                            bundle.putInt("autolink",Integer.parseInt(autoLink));
                        }
                        break;
                    }
                    case "link_channel":{
                        String linkId=xmlParser.nextText();
                        bundle.putString("linkchannelid",linkId);
                        break;
                    }
                    // channelid and kastid become serverchannelid and serverkastid, the keys used
                    // for database lookups and broadcasts; text beyond the long range throws and
                    // marks the whole parse as an error.
                    case "channelid":{
                        String serverchannelid=xmlParser.nextText();
                        bundle.putLong("serverchannelid",Long.parseLong(serverchannelid));
                        break;
                    }
                    case "kastid":{
                        String serverkastid=xmlParser.nextText();
                        bundle.putLong("serverkastid",Long.parseLong(serverkastid));
                        break;
                    }
                    case "title":{
                        String title=xmlParser.nextText();
                        bundle.putString("title",title);
                        break;
                    }
                    case "description":{
                        String description=xmlParser.nextText();
                        bundle.putString("description",description);
                        break;
                    }
                    // urlcontent and urltype map empty text to 0, so an empty element is stored as
                    // 0 instead of failing the parse.
                    case "urlcontent":{
                        String urlContent=xmlParser.nextText();
                        if(urlContent.equals("")){
                            bundle.putInt("urlcontent",0);
                        }else{
                            bundle.putInt("urlcontent",Integer.parseInt(urlContent));
                        }
                        break;
                    }
                    case "urltype":{
                        String urlType=xmlParser.nextText();
                        if(urlType.equals("")){
                            bundle.putInt("urltype",0);
                        }else{
                            bundle.putInt("urltype",Integer.parseInt(urlType));
                        }
                        break;
                    }
                    case "url":{
                        String url=xmlParser.nextText();
                        bundle.putString("url",url);
                        break;
                    }
                    case "createdon":{
                        String createdon=xmlParser.nextText();
                        bundle.putString("createdon",createdon);
                        break;
                    }
                    case "question":{
                        String question=xmlParser.nextText();
                        bundle.putString("question",question);
                        break;
                    }
                    case "source":{
                        String source=xmlParser.nextText();
                        bundle.putString("source",source);
                        break;
                    }
                    case "sourceurl":{
                        String sourceurl=xmlParser.nextText();
                        bundle.putString("sourceurl",sourceurl);
                        break;
                    }
                    case "optionnos":{
                        String options=xmlParser.nextText();
                        bundle.putInt("optionnos",Integer.parseInt(options));
                        break;
                    }
                    // isprechmsg is what showKastNotification reads to skip the sound and the
                    // throttle update.
                    case "isprechmsg":{
                        String isprechmsg=xmlParser.nextText();
                        bundle.putInt("isprechmsg",Integer.parseInt(isprechmsg));
                        break;
                    }
                    case "option1":{
                        String option1=xmlParser.nextText();
                        bundle.putString("option1",option1);
                        break;
                    }
                    case "option2":{
                        String option2=xmlParser.nextText();
                        bundle.putString("option2",option2);
                        break;
                    }
                    case "option3":{
                        String option3=xmlParser.nextText();
                        bundle.putString("option3",option3);
                        break;
                    }
                    case "option4":{
                        String option4=xmlParser.nextText();
                        bundle.putString("option4",option4);
                        break;
                    }
                    case "option5":{
                        String option5=xmlParser.nextText();
                        bundle.putString("option5",option5);
                        break;
                    }
                    // optionid1 to optionid5 are stored as optionserverid1 to optionserverid5,
                    // while the optioncount tags below keep their own names; all ten are parsed as
                    // longs.
                    case "optionid1":{
                        bundle.putLong("optionserverid1",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optionid2":{
                        bundle.putLong("optionserverid2",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optionid3":{
                        bundle.putLong("optionserverid3",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optionid4":{
                        bundle.putLong("optionserverid4",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optionid5":{
                        bundle.putLong("optionserverid5",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optioncount1":{
                        bundle.putLong("optioncount1",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optioncount2":{
                        bundle.putLong("optioncount2",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optioncount3":{
                        bundle.putLong("optioncount3",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optioncount4":{
                        bundle.putLong("optioncount4",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "optioncount5":{
                        bundle.putLong("optioncount5",Long.parseLong(xmlParser.nextText()));
                        break;
                    }
                    case "endson":{
                        String endson=xmlParser.nextText();
                        bundle.putString("endson",endson);
                        break;
                    }
                    case "ason":{
                        String ason=xmlParser.nextText();
                        bundle.putString("ason",ason);
                        break;
                    }
                    case "fieldname":{
                        String fieldname=xmlParser.nextText();
                        bundle.putString("fieldname",fieldname);
                        break;
                    }
                    case "fieldvalue":{
                        String fieldvalue=xmlParser.nextText();
                        bundle.putString("fieldvalue",fieldvalue);
                        break;
                    }
                    case "iconurl":{
                        String iconurl=xmlParser.nextText();
                        bundle.putString("iconurl",iconurl);
                        break;
                    }
                    case "subcount":{
                        String subcount=xmlParser.nextText();
                        bundle.putLong("subcount",Long.parseLong(subcount));
                        break;
                    }
                    case "mode":{
                        String mode=xmlParser.nextText();
                        bundle.putInt("mode",Integer.parseInt(mode));
                        break;
                    }
                    case "authtype":{
                        String authtype=xmlParser.nextText();
                        bundle.putInt("authtype",Integer.parseInt(authtype));
                        break;
                    }
                    case "showcount":{
                        String showcount=xmlParser.nextText();
                        bundle.putInt("showcount",Integer.parseInt(showcount));
                        break;
                    }
                    case "isanonymous":{
                        String isanonymous=xmlParser.nextText();
                        bundle.putInt("isanonymous",Integer.parseInt(isanonymous));
                        break;
                    }
                    case "resulttype":{
                        String resulttype=xmlParser.nextText();
                        bundle.putInt("resulttype",Integer.parseInt(resulttype));
                        break;
                    }
                    case "lat":{
                        String lat=xmlParser.nextText();
                        bundle.putString("lat",lat);
                        break;
                    }
                    case "long":{
                        String _long=xmlParser.nextText();
                        bundle.putString("long",_long);
                        break;
                    }
                    case "callbacknumber":{
                        String callbacknumber=xmlParser.nextText();
                        bundle.putString("callbacknumber",callbacknumber);
                        break;
                    }
                    case "pollnode":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("pollnode",buffer);
                        break;
                    }
                    case "pollnodehost":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("pollnodehost",buffer);
                        break;
                    }
                    case "isparticipated":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("isparticipated",Integer.parseInt(buffer));
                        break;
                    }
                    case "category":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("category",buffer);
                        break;
                    }
                    case "ispassword":{
                    String buffer=xmlParser.nextText();
                        bundle.putInt("ispassword",Integer.parseInt(buffer));
                        break;
                    }
                    // date serves two message types: PING echoes it back as dater, and VERSION
                    // passes it to encodeVersion as the version string.
                    case "date":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("date",buffer);
                        break;
                    }
                    case "verexpdate":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("verexpdate",buffer);
                        break;
                    }
                    case "minversion":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("minversion",Integer.parseInt(buffer));
                        break;
                    }
                    // Empty mediasize text is stored as 0; any other text must parse as an int.
                    case "mediasize":{
                        String buffer=xmlParser.nextText();
                        if(buffer.isEmpty()){
                            bundle.putInt("mediasize",0);
                        }else {
                            bundle.putInt("mediasize", Integer.parseInt(buffer));
                        }
                        break;
                    }
                    case "kastedby":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("kastedby",buffer);
                        break;
                    }
                    case "subkasttype":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("subkasttype",Integer.parseInt(buffer));
                        break;
                    }
                    // status has no empty default; PAYMENT_STATUS, SUB_LOCATION_HISTORY and
                    // AVAILABLE_TRACKS read it.
                    case "status": {
                        String buffer=xmlParser.nextText();
                        bundle.putInt("status",Integer.parseInt(buffer));
                        break;
                    }
                    case "actionby":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("actionby",buffer);
                        break;
                    }
                    case "reason":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("reason",buffer);
                        break;
                    }
                    case "sent":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("sent",Long.parseLong(buffer));
                        break;
                    }
                    // The value is stored under the key spelled deliverd; a tag spelled any other
                    // way falls through unrecognized.
                    case "deliverd":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("deliverd",Long.parseLong(buffer));
                        break;
                    }
                    case "read":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("read",Long.parseLong(buffer));
                        break;
                    }
                    case "callback":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("callback",Long.parseLong(buffer));
                        break;
                    }
                    case "urlack":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("urlack",Long.parseLong(buffer));
                        break;
                    }
                    case "location":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("location",Long.parseLong(buffer));
                        break;
                    }
                    case "mediaplayed":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("mediaplayed",Long.parseLong(buffer));
                        break;
                    }
                    case "scheduledtime":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("scheduledtime",buffer);
                        break;
                    }
                    case "requestid":{
                        String buffer=xmlParser.nextText();
                        bundle.putLong("requestid",Long.parseLong(buffer));
                        break;
                    }
                    case "haskast":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("haskast",Integer.parseInt(buffer));
                        break;
                    }
                    case "isshareable":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("isshareable",Integer.parseInt(buffer));
                        break;
                    }
                    case "ocn":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("ocn",buffer);
                        break;
                    }
                    case "ch":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("ch",buffer);
                        break;
                    }
                    case "cnm":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("cnm",buffer);
                        break;
                    }
                    case "ipass":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("ipass",Integer.parseInt(buffer));
                        break;
                    }
                    case "mvr":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("mvr",Integer.parseInt(buffer));
                        break;
                    }
                    case "sar":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("sar",Integer.parseInt(buffer));
                        break;
                    }
                    case "issub":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("issub",Integer.parseInt(buffer));
                        break;
                    }
                    case "authtyp":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("authtyp",Integer.parseInt(buffer));
                        break;
                    }
                    case "pwd":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("pwd",buffer);
                        break;
                    }
                    case "caticon":{
                        String buffer=xmlParser.nextText();
                        bundle.putString("caticon",buffer);
                        break;
                    }
                    case "islocr":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("islocr",Integer.parseInt(buffer));
                        break;
                    }
                    case "intro":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("intro",Integer.parseInt(buffer));
                        break;
                    }
                    // intro_details is URL-decoded as UTF-8, so "+" becomes a space and %xx
                    // escapes become characters: "Hi+there%21" becomes "Hi there!". A malformed
                    // escape throws IllegalArgumentException and fails the whole parse.
                    case "intro_details":{
                        String buffer=xmlParser.nextText();
                        String utf8Data = URLDecoder.decode(buffer, "UTF-8");
                        bundle.putString("intro_details",utf8Data);
                        break;
                    }
                    case "loadmorekast":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("loadmorekast",Integer.parseInt(buffer));
                        break;
                    }
                    case "mandtype":{
                        String buffer=xmlParser.nextText();
                        bundle.putInt("mandtype",Integer.parseInt(buffer));
                        break;
                    }
                    case "rate":{
                        String str=xmlParser.nextText();
                        bundle.putInt("rate",Integer.parseInt(str));
                        break;
                    }
                    case "geopref":{
                        String str=xmlParser.nextText();
                        bundle.putInt("geopref",Integer.parseInt(str));
                        break;
                    }
                    case "catid":{
                        String str=xmlParser.nextText();
                        bundle.putInt("catid",Integer.parseInt(str));
                        break;
                    }
                    case "icontext":{
                        String str=xmlParser.nextText();
                        bundle.putString("icontext",str);
                        break;
                    }
                    case "iconcolor":{
                        String str=xmlParser.nextText();
                        bundle.putString("iconcolor",str);
                        break;
                    }
                    case "isurlicon":{
                        String str=xmlParser.nextText();
                        bundle.putInt("isurlicon",Integer.parseInt(str));
                        break;
                    }
                    case "uniquemsgid":{
                        String str=xmlParser.nextText();
                        bundle.putInt("uniquemsgid",Integer.parseInt(str));
                        break;
                    }
                    case "kastchattype":{
                        String str=xmlParser.nextText();
                        bundle.putInt("kastchattype",Integer.parseInt(str));
                        break;
                    }
                    case "ctid":{
                        String str=xmlParser.nextText();
                        bundle.putString("ctid",str);
                        break;
                    }
                    // ctt drives thread selection and alert gating in dispatchMessage and
                    // showChatNotification; it has no empty default, so an empty element fails the
                    // parse.
                    case "ctt":{
                        String str=xmlParser.nextText();
                        bundle.putInt("ctt",Integer.parseInt(str));
                        break;
                    }
                    // cmct selects the notification text in showChatNotification, with 0 meaning
                    // the decoded cmc body is shown.
                    case "cmct":{
                        String str=xmlParser.nextText();
                        bundle.putInt("cmct",Integer.parseInt(str));
                        break;
                    }
                    // cmc, cmrf, cmrt and cmrtt are URL-decoded like intro_details; cmc is the
                    // body showChatNotification shows when cmct is 0.
                    case "cmc":  {
                        String str= xmlParser.nextText();
                        String decodedString=URLDecoder.decode(str, "UTF-8");
                        bundle.putString("cmc",decodedString);
                        break;
                    }
                    case "cmrf": {
                        String str= xmlParser.nextText();
                        String decodedString=URLDecoder.decode(str, "UTF-8");
                        bundle.putString("cmrf",decodedString);
                        break;
                    }
                    case "cmrt": {
                        String str= xmlParser.nextText();
                        String decodedString=URLDecoder.decode(str, "UTF-8");
                        bundle.putString("cmrt",decodedString);
                        break;
                    }
                    case "cmrtt": {
                        String str= xmlParser.nextText();
                        String decodedString=URLDecoder.decode(str, "UTF-8");
                        bundle.putString("cmrtt",decodedString);
                        break;
                    }
                    case "cmrid": {
                        String str= xmlParser.nextText();
                        bundle.putString("cmrid",str);
                        break;
                    }
                    // cmfn and cmfp are stored raw; the notifications use cmfn as the sender
                    // prefix and cmfp as the number to show or mask.
                    case "cmfn": {
                        String str= xmlParser.nextText();
                        bundle.putString("cmfn",str);
                        break;
                    }
                    case "cmfp": {
                        String str= xmlParser.nextText();
                        bundle.putString("cmfp",str);
                        break;
                    }
                    case "cmfu":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("cmfu",str);
                        break;
                    }
                    case "cmdt":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("cmdt",str);
                        break;
                    }
                    case "cutp":
                    {
                        String str= xmlParser.nextText();
                        bundle.putInt("cutp",Integer.parseInt(str));
                        break;
                    }
                    // cmuid is the message uid carried by the chat status, new-message and delete
                    // broadcasts.
                    case "cmuid":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("cmuid",str);
                        break;
                    }
                    case "cmst":
                    {
                        String str= xmlParser.nextText();
                        bundle.putInt("cmst",Integer.parseInt(str));
                        break;
                    }
                    case "cmtdid":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("cmtdid",str);
                        break;
                    }
                    // cmdid is the thread id used instead of ctid when ctt is 5.
                    case "cmdid":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("cmdid",str);
                        break;
                    }
                    case "channeltype":
                    {
                        String str= xmlParser.nextText();
                        bundle.putInt("channeltype",Integer.parseInt(str));
                        break;
                    }
                    case "srvcode":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("srvcode",str);
                        break;
                    }
                    case "cmrto":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("cmrto",str);
                        break;
                    }
                    // cmrtp is read by showPrivateChatNotification both to choose the text and to
                    // decide whether the number is shown in full.
                    case "cmrtp":
                    {
                        String str= xmlParser.nextText();
                        bundle.putInt("cmrtp",Integer.parseInt(str));
                        break;
                    }
                    case "sortorder":
                    {
                        String str= xmlParser.nextText();
                        bundle.putInt("sortorder",Integer.parseInt(str));
                        break;
                    }
                    case "deviceid":
                    {
                        String str= xmlParser.nextText();
                        bundle.putString("deviceid",str);
                        break;
                    }
                    case "kastto": {
                        String str = xmlParser.nextText();
                        bundle.putLong("kastto", Long.parseLong(str));
                        break;
                    }
                    // notify is read by showKastNotification, where 0 suppresses the notification
                    // and an absent tag counts as 1.
                    case "notify":{
                        String str = xmlParser.nextText();
                        bundle.putInt("notify", Integer.parseInt(str));
                        break;
                    }
                    case "expdate":{
                        String str = xmlParser.nextText();
                        bundle.putString("expdate",str);
                        break;
                    }
                    case "candelete":{
                        String str = xmlParser.nextText();
                        bundle.putInt("candelete",Integer.parseInt(str));
                        break;
                    }
                    case "clsid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("clsid",Long.parseLong(str));
                        break;
                    }
                    case "stateid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("stateid",Long.parseLong(str));
                        break;
                    }
                    case "statename":{
                        String str = xmlParser.nextText();
                        bundle.putString("statename",str);
                        break;
                    }
                    case "classification":{
                        String str = xmlParser.nextText();
                        bundle.putString("classification",str);
                        break;
                    }
                    case "state":{
                        String str = xmlParser.nextText();
                        bundle.putString("state",str);
                        break;
                    }
                    case "clsstate":{
                        String str = xmlParser.nextText();
                        bundle.putLong("clsstate",Long.parseLong(str));
                        break;
                    }
                    case "createnew":{
                        String str = xmlParser.nextText();
                        bundle.putInt("createnew",Integer.parseInt(str));
                        break;
                    }
                    // type is compared with 2 in the DELETE_REQUEST case and with 8 in the
                    // CHANNEL_SEARCH_RESULT case of processMessage.
                    case "type":{
                        String str = xmlParser.nextText();
                        bundle.putInt("type",Integer.parseInt(str));
                        break;
                    }
                    case "id":{
                        String str = xmlParser.nextText();
                        bundle.putLong("id",Long.parseLong(str));
                        break;
                    }
                    case "kastdeltype":{
                        String str = xmlParser.nextText();
                        bundle.putInt("kastdeltype",Integer.parseInt(str));
                        break;
                    }
                    case "filters":{
                        String str = xmlParser.nextText();
                        bundle.putString("filters",str);
                        break;
                    }
                    case "filterid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("filterid",Long.parseLong(str));
                        break;
                    }
                    case "filtername":{
                        String str = xmlParser.nextText();
                        bundle.putString("filtername",str);
                        break;
                    }
                    case "selectionstatus":{
                        String str = xmlParser.nextText();
                        bundle.putInt("selectionstatus",Integer.parseInt(str));
                        break;
                    }
                    case "hasgroups":{
                        String str = xmlParser.nextText();
                        bundle.putInt("hasgroups",Integer.parseInt(str));
                        break;
                    }
                    case "groupalias":{
                        String str = xmlParser.nextText();
                        bundle.putString("groupalias",str);
                        break;
                    }
                    case "regstatus":{
                        String str = xmlParser.nextText();
                        bundle.putInt("regstatus",Integer.parseInt(str));
                        break;
                    }
                    case "statusmsg":{
                        String str = xmlParser.nextText();
                        bundle.putString("statusmsg",str);
                        break;
                    }
                    case "actedby":{
                        String str = xmlParser.nextText();
                        bundle.putString("actedby",str);
                        break;
                    }
                    case "parentid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("parentid",Long.parseLong(str));
                        break;
                    }
                    case "foldername":{
                        String str = xmlParser.nextText();
                        bundle.putString("foldername",str);
                        break;
                    }
                    case "folders":{
                        String str = xmlParser.nextText();
                        bundle.putString("folders",str);
                        break;
                    }
                    case "folderid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("folderid",Long.parseLong(str));
                        break;
                    }
                    case "folderurl":{
                        String str = xmlParser.nextText();
                        bundle.putString("folderurl",str);
                        break;
                    }
                    case "kasts":{
                        String str = xmlParser.nextText();
                        bundle.putString("kasts",str);
                        break;
                    }
                    case "updatedon":{
                        String str = xmlParser.nextText();
                        bundle.putString("updatedon",str);
                        break;
                    }
                    case "subfolders":{
                        String str = xmlParser.nextText();
                        bundle.putString("subfolders",str);
                        break;
                    }
                    case "subkasts":{
                        String str = xmlParser.nextText();
                        bundle.putString("subkasts",str);
                        break;
                    }
                    // Empty formid text is stored as 0L rather than failing the parse.
                    case "formid":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putLong("formid",0);
                        }else {
                            bundle.putLong("formid", Long.parseLong(str));
                        }
                        break;
                    }
                    case "totalfolders":{
                        String str = xmlParser.nextText();
                        bundle.putInt("totalfolders",Integer.parseInt(str));
                        break;
                    }
                    case "totalkasts":{
                        String str = xmlParser.nextText();
                        bundle.putInt("totalkasts",Integer.parseInt(str));
                        break;
                    }
                    case "haschild":{
                        String str = xmlParser.nextText();
                        bundle.putInt("haschild",Integer.parseInt(str));
                        break;
                    }
                    case "lastfolderid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("lastfolderid",Long.parseLong(str));
                        break;
                    }
                    case "lastkastid":{
                        String str = xmlParser.nextText();
                        bundle.putLong("lastkastid",Long.parseLong(str));
                        break;
                    }
                    case "pending":{
                        String str = xmlParser.nextText();
                        bundle.putInt("pending",Integer.parseInt(str));
                        break;
                    }
                    case "formname":{
                        String str = xmlParser.nextText();
                        bundle.putString("formname",str);
                        break;
                    }
                    case "formhtml":{
                        String str = xmlParser.nextText();
                        bundle.putString("formhtml",str);
                        break;
                    }
                    case "viewhtml":{
                        String str = xmlParser.nextText();
                        bundle.putString("viewhtml",str);
                        break;
                    }
                    case "formfieldsxml":{
                        String str = xmlParser.nextText();
                        bundle.putString("formfieldsxml",str);
                        break;
                    }
                    case "formthumbnail":{
                        String str = xmlParser.nextText();
                        bundle.putString("formthumbnail",str);
                        break;
                    }
                    case "editor":{
                        String str = xmlParser.nextText();
                        bundle.putString("editor",str);
                        break;
                    }
                    case "editortype":{
                        String str = xmlParser.nextText();
                        bundle.putInt("editortype",Integer.parseInt(str));
                        break;
                    }
                    case "formmode":{
                        String str = xmlParser.nextText();
                        bundle.putInt("formmode",Integer.parseInt(str));
                        break;
                    }
                    case "summaryfields":{
                        String str = xmlParser.nextText();
                        bundle.putString("summaryfields",str);
                        break;
                    }
                    case "sortablefields":{
                        String str = xmlParser.nextText();
                        bundle.putString("sortablefields",str);
                        break;
                    }
                    case "sortablealias":{
                        String str = xmlParser.nextText();
                        bundle.putString("sortablealias",str);
                        break;
                    }
                    case "version":{
                        String str = xmlParser.nextText();
                        bundle.putString("version",str);
                        break;
                    }
                    case "chatmobilenumber":{
                        String str = xmlParser.nextText();
                        bundle.putString("chatmobilenumber",str);
                        break;
                    }
                    case "formids":{
                        String str = xmlParser.nextText();
                        bundle.putString("formids",str);
                        break;
                    }
                    case "isavailable":{
                        String str = xmlParser.nextText();
                        bundle.putInt("isavailable",Integer.parseInt(str));
                        break;
                    }
                    case "dirtype":{
                        String str = xmlParser.nextText();
                        bundle.putInt("dirtype",Integer.parseInt(str));
                        break;
                    }
                    case "statustxt":{
                        String str = xmlParser.nextText();
                        bundle.putString("statustxt",str);
                        break;
                    }
                    case "initiatesync":{
                        String str = xmlParser.nextText();
                        bundle.putInt("initiatesync",Integer.parseInt(str));
                        break;
                    }
                    case "zipurl":{
                        String str = xmlParser.nextText();
                        bundle.putString("zipurl",str);
                        break;
                    }
                    case "edsd":{
                        String str = xmlParser.nextText();
                        bundle.putString("edsd",str);
                        break;
                    }
                    case "fhim":{
                        String str = xmlParser.nextText();
                        bundle.putString("fhim",str);
                        break;
                    }
                    case "kc":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("kc", 0);
                        }else {
                            bundle.putInt("kc", Integer.parseInt(str));
                        }
                        break;
                    }
                    // sum is stored under kastsummary.
                    case "sum":{
                        String str = xmlParser.nextText();
                        bundle.putString("kastsummary",str);
                        break;
                    }
                    case "pc":{
                        String str = xmlParser.nextText();
                        bundle.putString("pc",str);
                        break;
                    }
                    case "pa":{
                        String str = xmlParser.nextText();
                        bundle.putString("pa",str);
                        break;
                    }
                    case "pd":{
                        String str = xmlParser.nextText();
                        bundle.putString("pd",str);
                        break;
                    }
                    case "pt":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("pt", 0);
                        }else {
                            bundle.putInt("pt", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "ptype":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putInt("ptype",0);
                        }else{
                            bundle.putInt("ptype",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "txmessage":{
                        String str = xmlParser.nextText();
                        bundle.putString("txmessage",str);
                        break;
                    }
                    case "acl":{
                        String str = xmlParser.nextText();
                        bundle.putString("acl",str);
                        break;
                    }
                    // Empty uid text is stored as the string "0", so queueAck calls in
                    // processMessage receive "0" for such messages.
                    case "uid":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putString("uid","0");
                        }else {
                            bundle.putString("uid",str);
                        }
                        break;
                    }
                    // From here many integer tags map empty text to 0 instead of failing; tags
                    // without that branch, such as ctt or status, still fail the whole parse on
                    // empty text.
                    case "action":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("action", 0);
                        }else {
                            bundle.putInt("action",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "pctype":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putInt("pctype",0);
                        }else{
                            bundle.putInt("pctype",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "purl":{
                        String str = xmlParser.nextText();
                        bundle.putString("purl",str);
                        break;
                    }
                    case "durl":{
                        String str = xmlParser.nextText();
                        bundle.putString("durl",str);
                        break;
                    }
                    case "trm":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("trm", 0);
                        }else {
                            bundle.putInt("trm", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "htmlzip":{
                        String str = xmlParser.nextText();
                        bundle.putString("htmlzip",str);
                        break;
                    }
                    case "htmlviewzip":{
                        String str = xmlParser.nextText();
                        bundle.putString("htmlviewzip",str);
                        break;
                    }
                    case "gcc":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("gcc", 0);
                        }else {
                            bundle.putInt("gcc", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "chdt":{
                        String str = xmlParser.nextText();
                        bundle.putString("chdt",str);
                        break;
                    }
                    case "cdt":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("cdt", 0);
                        }else {
                            bundle.putInt("cdt", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "ipk":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putInt("ipk",0);
                        }else{
                            bundle.putInt("ipk",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "isk":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("isk", 0);
                        }else {
                            bundle.putInt("isk", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "ice":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putInt("ice",0);
                        }else{
                            bundle.putInt("ice",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "civt":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putInt("civt",0);
                        }else{
                            bundle.putInt("civt",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "peoplerated":{
                        String str = xmlParser.nextText();
                        if(str.equals("")){
                            bundle.putInt("peoplerated",0);
                        }else{
                            bundle.putInt("peoplerated",Integer.parseInt(str));
                        }
                        break;
                    }
                    case "rating":{
                        String str = xmlParser.nextText();
                        bundle.putString("rating",str);
                        break;
                    }
                    case "average":{
                        String str = xmlParser.nextText();
                        bundle.putString("average",str);
                        break;
                    }
                    case "like":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("like", 0);
                        }else {
                            bundle.putInt("like", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "dislike":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("dislike", 0);
                        }else {
                            bundle.putInt("dislike", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "st":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("socialtype", 0);
                        }else {
                            bundle.putInt("socialtype", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "aclzip":{
                        String str = xmlParser.nextText();
                        bundle.putString("aclzip",str);
                        break;
                    }
                    case "filterfields":{
                        String str = xmlParser.nextText();
                        bundle.putString("filterfields",str);
                        break;
                    }
                    case "disw":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("disw", 0);
                        }else {
                            bundle.putInt("disw", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "scc":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("scc", 0);
                        }else {
                            bundle.putInt("scc", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "srtbot":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("srtbot", 0);
                        }else {
                            bundle.putInt("srtbot", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "edst":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("edst", 0);
                        }else {
                            bundle.putInt("edst", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "oacc":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("oacc", 0);
                        }else {
                            bundle.putInt("oacc", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "defaultstate":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("defaultstate", 0);
                        }else {
                            bundle.putInt("defaultstate", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "ishidemedia":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("ishidemedia", 0);
                        }else {
                            bundle.putInt("ishidemedia", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "isopenfk":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("isopenfk", 0);
                        }else {
                            bundle.putInt("isopenfk", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "sortby":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("sortby", 0);
                        }else {
                            bundle.putInt("sortby", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "commentscount":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("commentscount", 0);
                        }else {
                            bundle.putInt("commentscount", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "surveyctag":{
                        String str = xmlParser.nextText();
                        bundle.putString("surveyctag",str);
                        break;
                    }
                    case "isfulltextsearch":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("isfulltextsearch", 0);
                        }else {
                            bundle.putInt("isfulltextsearch", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "isinvited":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("isinvited", 0);
                        }else {
                            bundle.putInt("isinvited", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "supportedlangs":{
                        String str = xmlParser.nextText();
                        bundle.putString("supportedlangs",str);
                        break;
                    }
                    case "supportedccodes":{
                        String str = xmlParser.nextText();
                        bundle.putString("supportedccodes",str);
                        break;
                    }
                    case "botname":{
                        String str = xmlParser.nextText();
                        bundle.putString("botname",str);
                        break;
                    }
                    case "botaname":{
                        String str = xmlParser.nextText();
                        bundle.putString("botaname",str);
                        break;
                    }
                    case "botcid":{
                        String str = xmlParser.nextText();
                        bundle.putString("botcid",str);
                        break;
                    }
                    case "botrgn":{
                        String str = xmlParser.nextText();
                        bundle.putString("botrgn",str);
                        break;
                    }
                    case "botvenabled":{
                        String str = xmlParser.nextText();
                        bundle.putString("botvenabled",str);
                        break;
                    }
                    case "cmlat":{
                        String str = xmlParser.nextText();
                        bundle.putString("cmlat",str);
                        break;
                    }
                    case "cmlog":{
                        String str = xmlParser.nextText();
                        bundle.putString("cmlog",str);
                        break;
                    }
                    case "ackuserjson":{
                        String str = xmlParser.nextText();
                        bundle.putString("ackuserjson",str);
                        break;
                    }
                    // Empty keyid text is stored as 0L, which ENC_SETTINGS in processMessage
                    // treats as having no key to store.
                    case "keyid":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putLong("keyid", 0L);
                        }else {
                            bundle.putLong("keyid", Long.parseLong(str));
                        }
                        break;
                    }
                    case "method":{
                        String str = xmlParser.nextText();
                        bundle.putString("method",str);
                        break;
                    }
                    case "enckey":{
                        String str = xmlParser.nextText();
                        bundle.putString("enckey",str);
                        break;
                    }
                    case "enc":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("enc", 0);
                        }else {
                            bundle.putInt("enc", Integer.parseInt(str));
                        }
                        break;
                    }
                    // isenc is the flag decryptAndParse checks; only the value 1 triggers
                    // decryption of the msg text, and empty text is stored as 0.
                    case "isenc":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("isenc", 0);
                        }else {
                            bundle.putInt("isenc", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "msg":{
                        String str = xmlParser.nextText();
                        bundle.putString("msg",str);
                        break;
                    }
                    // cid is stored under channelserverid, the key the CABINET_ACCESS case in
                    // dispatchMessage reads.
                    case "cid":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putLong("channelserverid", 0L);
                        }else {
                            bundle.putLong("channelserverid", Long.parseLong(str));
                        }
                        break;
                    }
                    case "devicestatus":{
                        String str = xmlParser.nextText();
                        if(str.equals("")) {
                            bundle.putInt("devicestatus", 0);
                        }else {
                            bundle.putInt("devicestatus", Integer.parseInt(str));
                        }
                        break;
                    }
                    case "txnid":{
                        String txnId = xmlParser.nextText();
                        bundle.putString("txnid",txnId);
                        break;
                    }
                    case "gtxnid":{
                        String gtxnId = xmlParser.nextText();
                        bundle.putString("gtxnid",gtxnId);
                        break;
                    }
                    case "payurl":{
                        String payUrl = xmlParser.nextText();
                        bundle.putString("payurl",payUrl);
                        break;
                    }
                    // surl and furl are stored as paysurl and payfurl.
                    case "surl":{
                        String sUrl = xmlParser.nextText();
                        bundle.putString("paysurl",sUrl);
                        break;
                    }
                    case "furl":{
                        String fUrl = xmlParser.nextText();
                        bundle.putString("payfurl",fUrl);
                        break;
                    }
                    case "enforceprofile":{
                        String profForce = xmlParser.nextText();
                        if(profForce.equals("")){
                            bundle.putInt("enforceprofile",0);
                        }else{
                            bundle.putInt("enforceprofile",Integer.parseInt(profForce));
                        }
                        break;
                    }
                    case "updtdon":{
                        String updateTime = xmlParser.nextText();
                        bundle.putString("updtdon",updateTime);
                        break;
                    }
                    case "trackinfo":{
                        String trackInfo = xmlParser.nextText();
                        bundle.putString("trackinfo",trackInfo);
                        break;
                    }
                    // link_type and link_id become linktype and linkid, with empty text stored as
                    // 0.
                    case "link_type":{
                        String linkType = xmlParser.nextText();
                        if(linkType.equals("")){
                            bundle.putInt("linktype",0);
                        }else{
                            bundle.putInt("linktype",Integer.parseInt(linkType));
                        }
                        break;
                    }
                    case "link_id":{
                        String linkId = xmlParser.nextText();
                        if(linkId.equals("")){
                            bundle.putLong("linkid",0L);
                        }else{
                            bundle.putLong("linkid",Long.parseLong(linkId));
                        }
                        break;
                    }
                    case "devicekey":{
                        String deviceKey = xmlParser.nextText();
                        bundle.putString("devicekey",deviceKey);
                        break;
                    }
                    case "xusername":{
                        String xUname = xmlParser.nextText();
                        bundle.putString("xusername",xUname);
                        break;
                    }
                    case "xpassword":{
                        String xPass = xmlParser.nextText();
                        bundle.putString("xpassword",xPass);
                        break;
                    }
                    case "xserver":{
                        String xServer = xmlParser.nextText();
                        bundle.putString("xserver",xServer);
                        break;
                    }
                    case "xserverdomain":{
                        String xDomain = xmlParser.nextText();
                        bundle.putString("xserverdomain",xDomain);
                        break;
                    }
                    // xserverport is kept as text, unlike most numeric-looking tags, so no parse
                    // error can come from its value.
                    case "xserverport":{
                        String xPort = xmlParser.nextText();
                        bundle.putString("xserverport",xPort);
                        break;
                    }
                    case "xsslrequired":{
                        String xSSL = xmlParser.nextText();
                        bundle.putString("xsslrequired",xSSL);
                        break;
                    }
                    case "devicearn":{
                        String devArn = xmlParser.nextText();
                        bundle.putString("devicearn",devArn);
                        break;
                    }
                    case "channelhandle":{
                        String cHandle = xmlParser.nextText();
                        bundle.putString("channelhandle",cHandle);
                        break;
                    }
                    case "channelname":{
                        String cName = xmlParser.nextText();
                        bundle.putString("channelname",cName);
                        break;
                    }
                    case "channeldescription":{
                        String cDesc= xmlParser.nextText();
                        bundle.putString("channeldescription",cDesc);
                        break;
                    }
                    case "channellogo":{
                        String clogo = xmlParser.nextText();
                        bundle.putString("channellogo",clogo);
                        break;
                    }
                    case "webuserid":{
                        String webUserId = xmlParser.nextText();
                        bundle.putString("webuserid",webUserId);
                        break;
                    }
                    case "webpwd":{
                        String webPwd = xmlParser.nextText();
                        bundle.putString("webpwd",webPwd);
                        break;
                    }
                    case "urlsearch":{
                        String urlSearch = xmlParser.nextText();
                        bundle.putString("urlsearch",urlSearch);
                        break;
                    }
                    case "urladdmobilenumber":{
                        String urlAddNumber = xmlParser.nextText();
                        bundle.putString("urladdmobilenumber",urlAddNumber);
                        break;
                    }
                    case "urlmobileverification":{
                        String urlMobileVerification = xmlParser.nextText();
                        bundle.putString("urlmobileverification",urlMobileVerification);
                        break;
                    }
                    case "urllocationupdate":{
                        String urlLocUpdate= xmlParser.nextText();
                        bundle.putString("urllocationupdate",urlLocUpdate);
                        break;
                    }
                    case "urlspecialchannel":{
                        String urlSpecialChannel= xmlParser.nextText();
                        bundle.putString("urlspecialchannel",urlSpecialChannel);
                        break;
                    }
                    case "urlchannelcategorydetails":{
                        String urlCategoryDetails = xmlParser.nextText();
                        bundle.putString("urlchannelcategorydetails",urlCategoryDetails);
                        break;
                    }
                    case "urlverifymobile":{
                        String urlVerifyMobile= xmlParser.nextText();
                        bundle.putString("urlverifymobile",urlVerifyMobile);
                        break;
                    }
                    case "urlkastmessage":{
                        String urlKastMessage= xmlParser.nextText();
                        bundle.putString("urlkastmessage",urlKastMessage);
                        break;
                    }
                    case "urlkastpoll":{
                        String urlKastPoll= xmlParser.nextText();
                        bundle.putString("urlkastpoll",urlKastPoll);
                        break;
                    }
                    case "urlappupgrade":{
                        String urlAppUpgrade= xmlParser.nextText();
                        bundle.putString("urlappupgrade",urlAppUpgrade);
                        break;
                    }
                    case "urlchatmedia":{
                        String urlChatMedia = xmlParser.nextText();
                        bundle.putString("urlchatmedia",urlChatMedia);
                        break;
                    }
                    case "urlprofilephoto": {
                        String urlProfilePhoto = xmlParser.nextText();
                        bundle.putString("urlprofilephoto", urlProfilePhoto);
                        break;
                    }
                    case "deliveryack": {
                        String ackUrl = xmlParser.nextText();
                        bundle.putString("deliveryack", ackUrl);
                        break;
                    }
                    case "readack": {
                        String ackUrl = xmlParser.nextText();
                        bundle.putString("readack", ackUrl);
                        break;
                    }
                    case "callbackack": {
                        String ackUrl = xmlParser.nextText();
                        bundle.putString("callbackack", ackUrl);
                        break;
                    }
                    case "notifack": {
                        String ackUrl = xmlParser.nextText();
                        bundle.putString("notifack", ackUrl);
                        break;
                    }
                    case "locationack": {
                        String ackUrl = xmlParser.nextText();
                        bundle.putString("locationack", ackUrl);
                        break;
                    }
                    case "systemack": {
                        String ackUrl = xmlParser.nextText();
                        bundle.putString("systemack", ackUrl);
                        break;
                    }
                    // Integer.valueOf fails on empty text just as parseInt does, and its result is
                    // unboxed into putInt.
                    case "ismobilenumberneedtobeverified": {
                        String mobileVerify = xmlParser.nextText();
                        bundle.putInt("ismobilenumberneedtobeverified", Integer.valueOf(mobileVerify));
                        break;
                    }
                    case "isemailneedtobeverified": {
                        String emailVerify = xmlParser.nextText();
                        bundle.putInt("isemailneedtobeverified", Integer.valueOf(emailVerify));
                        break;
                    }
                    case "islocationneedtobeverified": {
                        String locationVerify = xmlParser.nextText();
                        bundle.putInt("islocationneedtobeverified", Integer.valueOf(locationVerify));
                        break;
                    }
                    case "approles": {
                        String approles = xmlParser.nextText();
                        bundle.putString("approles", approles);
                        break;
                    }
                    case "urladdemail": {
                        String urladdemail = xmlParser.nextText();
                        bundle.putString("urladdemail", urladdemail);
                        break;
                    }
                    case "urlemailverification": {
                        String urlemailverification = xmlParser.nextText();
                        bundle.putString("urlemailverification", urlemailverification);
                        break;
                    }
                    case "urlapproleupdate": {
                        String urlapproleupdate = xmlParser.nextText();
                        bundle.putString("urlapproleupdate", urlapproleupdate);
                        break;
                    }
                    case "urlchannelsubscribers": {
                        String urlchannelsubscribers = xmlParser.nextText();
                        bundle.putString("urlchannelsubscribers", urlchannelsubscribers);
                        break;
                    }
                    case "appsettings": {
                        String appsettings = xmlParser.nextText();
                        bundle.putString("appsettings", appsettings);
                        break;
                    }
                    case "profilecustomfields": {
                        String profilecustomfields = xmlParser.nextText();
                        bundle.putString("profilecustomfields", profilecustomfields);
                        break;
                    }
                    // showloc is stored under showlocation.
                    case "showloc": {
                        String strShowloc = xmlParser.nextText();
                        bundle.putInt("showlocation", Integer.valueOf(strShowloc));
                        break;
                    }
                    // track_id is stored as trackid, the key SUB_LOCATION_HISTORY forwards in its
                    // broadcast.
                    case "track_id": {
                        String track_id = xmlParser.nextText();
                        bundle.putString("trackid", track_id);
                        break;
                    }
                    case "locationdata": {
                        String locationdata = xmlParser.nextText();
                        bundle.putString("locationdata", locationdata);
                        break;
                    }
                    case "isemailreq": {
                        String isemailreq = xmlParser.nextText();
                        bundle.putInt("isemailreq", Integer.valueOf(isemailreq));
                        break;
                    }
                    case "geoselectiontype": {
                        String location_type = xmlParser.nextText();
                        bundle.putInt("geoselectiontype", Integer.valueOf(location_type));
                        break;
                    }
                    // android_download is stored under appupgradeurl.
                    case "android_download": {
                        String apk_url = xmlParser.nextText();
                        bundle.putString("appupgradeurl", apk_url);
                        break;
                    }
                    case "receive":{
                        String chat_receive = xmlParser.nextText();
                        bundle.putInt("receive",Integer.parseInt(chat_receive));
                        break;
                    }
                    case "send":{
                        String chat_send = xmlParser.nextText();
                        bundle.putInt("send",Integer.parseInt(chat_send));
                        break;
                    }
                    case "webservice":{
                        String chat_web = xmlParser.nextText();
                        bundle.putInt("webservice",Integer.parseInt(chat_web));
                        break;
                    }
                }
                // The bundle object that came in is returned, with at most one key added or
                // replaced.
                return bundle;
    }

    /**
     * Parses xmlDoc through the handler MessageHandlerProvider supplies and, when the result has
     * isenc equal to 1, decrypts its msg text with PayloadDecryptor using queueId and parses the
     * decrypted text as a new document. It returns the plain parse for unencrypted input, the
     * inner parse for encrypted input, and null when decryption yields null or throws; callers
     * must check for null. Keys of the outer envelope do not carry over into the decrypted bundle.
     */
    public Bundle decryptAndParse(String xmlDoc,long queueId){
        Bundle parsedBundle = MessageHandlerProvider.getMessageHandler(NationaleApplication.instance).parseXml(xmlDoc);
        if (parsedBundle.containsKey("isenc") && parsedBundle.getInt("isenc") == 1) {
            try {
                String msgHex = parsedBundle.getString("msg");
                PayloadDecryptor payloadDecryptor = new PayloadDecryptor();
                String decryptedPayload = payloadDecryptor.decrypt(msgHex, queueId);
                if (decryptedPayload != null) {
                    // The decrypted text is parsed as a separate document into a new bundle, whose
                    // isError and forXml describe the decrypted text rather than the envelope.
                    return MessageHandlerProvider.getMessageHandler(NationaleApplication.instance).parseXml(decryptedPayload);
                }
            } catch (Exception e) {
            }
            return null;
        } else {
            return parsedBundle;
        }
    }
}
