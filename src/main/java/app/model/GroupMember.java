/*
 * Turns member JSON into display-ready objects. parseList builds one per array element through the
 * JSON constructor, which fills defaults, replaces the literal text "null", reformats the
 * subscription date and assigns a random palette colour. maskedNumber then hides most of the
 * combined phone number for display. The colour and date steps rely on the static BaseApp.context
 * and the device time zone.
 */
package app.model;

import android.content.res.TypedArray;
import android.graphics.Color;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.telvotec.nationale.core.basecore.BaseApp;

public class GroupMember {

    public String fullName = "";
    public String phoneCode = "";
    public String mobileNumber = "";
    public String deviceId = "";
    public int deviceCount = 0;
    public String profileUrl = "";
    public String latitude = "";
    public String longitude = "";
    public int onlineStatus = 0;
    public int isAdmin = 0;
    public String subscribedOn;
    public int color;

    /**
     * Keeps array order, passing each element through optJSONObject and then the constructor.
     */
    public static ArrayList<GroupMember> parseList(JSONArray jsonArray) {
        ArrayList<GroupMember> groupMembers = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            groupMembers.add(new GroupMember(jsonArray.optJSONObject(i)));
        }
        return groupMembers;
    }


    public GroupMember(JSONObject memObj) {
        this.fullName = memObj.optString("fullname", "");
        // Always prefixed with "+", so a missing countrycode still gives "+".
        this.phoneCode = "+" + memObj.optString("countrycode", "");
        this.mobileNumber = memObj.optString("mobilenumber", "");
        this.deviceCount = memObj.optInt("device_count", 0);
        this.deviceId = memObj.optString("deviceid", "");
        this.profileUrl = memObj.optString("profile_url", "");
        // A literal "null" string is mapped to empty, so later checks see no URL.
        if(this.profileUrl.equalsIgnoreCase("null")){
            this.profileUrl = "";
        }
        // Coordinates fall back to "0" both when the key is missing and when it holds the text
        // "null".
        this.latitude = memObj.optString("latitude", "0");

        if(this.latitude.equalsIgnoreCase("null")){
            this.latitude = "0";
        }
        this.longitude = memObj.optString("longitude", "0");

        if(this.longitude.equalsIgnoreCase("null")){
            this.longitude = "0";
        }

        // optInt gives 0 when the key is missing or not numeric, as for isadmin below.
        this.onlineStatus = memObj.optInt("online_status");

        // A missing key gives "", which fails to parse and is returned unchanged, so subscribedOn
        // becomes "".
        this.subscribedOn = formatDate(memObj.optString("subscribed_on"));

        this.isAdmin = memObj.optInt("isadmin");

        // Picked anew on each parse, so the same member can get a different colour every time.
        this.color = pickRandomColor();
    }
    /**
     * Leaves every field at its default, with color 0 and subscribedOn null.
     */
    public GroupMember() {}

    /**
     * Keeps the first four and last two characters and turns each digit or lowercase letter
     * between them into X, so "+91" plus "9876543210" gives "+919XXXXXXX10". Combined strings
     * shorter than six characters return "", and exactly six come back unchanged.
     */
    public String maskedNumber(){
        String mobileNumber = this.phoneCode+this.mobileNumber;
        if(mobileNumber==null ||mobileNumber.length()<6){
            return "";
        }
        String masked = mobileNumber.substring(4,mobileNumber.length()-2).replaceAll("[[a-z][0-9]]","X");
        masked = mobileNumber.substring(0,4)+masked+mobileNumber.substring(mobileNumber.length()-2,mobileNumber.length());
        return masked;
    }
    /**
     * Reads the value as UTC "yyyy-MM-dd HH:mm:ss" and returns it as "MMM dd-yyyy" in the device
     * zone, so a late UTC time can show as the next or previous day. Unparsable input comes back
     * unchanged.
     */
    String formatDate(String dateWithTime){

        SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("MMM dd-yyyy");

        Date date = new Date();
        try {
            dateFormatServer.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = dateFormatServer.parse(dateWithTime);
            dateFormatLocal.setTimeZone(TimeZone.getDefault());
            return dateFormatLocal.format(date);
        } catch (ParseException ex) {
            return dateWithTime;
        }
    }
    /**
     * Looks up the array resource mdcolor_500 by name and picks a uniformly random entry, or black
     * when the resource is missing; recycle releases the TypedArray after the read.
     */
    private int pickRandomColor(){
        int id = BaseApp.context.getResources().getIdentifier("mdcolor_" + "500", "array",
                BaseApp.context.getPackageName());
        int color = Color.BLACK;
        if (id != 0) {
            TypedArray array = BaseApp.context.getResources().obtainTypedArray(id);
            int index = (int) ((Math.random() * array.length()));
            color = array.getColor(index, Color.BLACK);
            array.recycle();
        }
        return color;
    }
}
