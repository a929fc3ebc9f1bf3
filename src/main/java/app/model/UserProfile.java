/*
 * Holds a user profile with its form state and moves it between the database and memory.
 * loadFromCursor copies the first row of a given cursor into the fields. save writes the same
 * columns back through a new LocalDatabase on BaseApp.context, storing booleans as 1 or 0.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.telvotec.nationale.core.LocalDatabase;
import com.telvotec.nationale.core.basecore.BaseApp;

public class UserProfile {
    public String firstName = "";
    public String lastName = "";
    public String fullName = "";
    public String mobileNum = "";
    public String countryCode= "";
    public String email = "";
    public String latitude = "";
    public String longitude = "";
    public String formData = "";
    public int formVersion = 0;
    public long formId = 0;
    public long appRoleId = 0;
    public boolean needUpdate = false;
    public boolean showUpdatedForm = true;
    public boolean formSubmitted = false;

    /**
     * An empty cursor leaves every field at its current value. The cursor is not closed here, so
     * the caller owns it.
     */
    public void loadFromCursor(Cursor cursor){
        if(cursor.moveToFirst()) {
            this.fullName = cursor.getString(cursor.getColumnIndex("FullName"));
            this.firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
            this.lastName = cursor.getString(cursor.getColumnIndex("LastName"));
            this.countryCode = cursor.getString(cursor.getColumnIndex("CountryCode"));
            this.mobileNum = cursor.getString(cursor.getColumnIndex("MobileNum"));
            this.email = cursor.getString(cursor.getColumnIndex("Email"));
            this.latitude = cursor.getString(cursor.getColumnIndex("Latitude"));
            this.longitude = cursor.getString(cursor.getColumnIndex("Longitude"));
            this.formData = cursor.getString(cursor.getColumnIndex("FormData"));
            this.formVersion = cursor.getInt(cursor.getColumnIndex("FormVersion"));
            this.formId = cursor.getLong(cursor.getColumnIndex("FormID"));
            this.appRoleId = cursor.getLong(cursor.getColumnIndex("AppRoleID"));
            // Only a stored 1 reads as true; all three flags use this rule, which matches the 1 or
            // 0 that save writes.
            this.needUpdate = cursor.getInt(cursor.getColumnIndex("NeedUpdate")) == 1;
            this.showUpdatedForm = cursor.getInt(cursor.getColumnIndex("ShowUpdatedForm")) == 1;
            this.formSubmitted = cursor.getInt(cursor.getColumnIndex("IsFormSubmitted")) == 1;
        }
    }

    /**
     * The column names match loadFromCursor, so a saved profile reads back into the same fields.
     */
    public void save(){
        ContentValues values = new ContentValues();
        values.put("FullName", this.fullName);
        values.put("FirstName", this.firstName);
        values.put("LastName", this.lastName);
        values.put("CountryCode", this.countryCode);
        values.put("MobileNum", this.mobileNum);
        values.put("Email", this.email);
        values.put("Latitude", this.latitude);
        values.put("Longitude", this.longitude);
        values.put("FormData", this.formData);
        values.put("FormVersion", this.formVersion);
        values.put("FormID", this.formId);
        values.put("AppRoleID", this.appRoleId);
        values.put("NeedUpdate", this.needUpdate ? 1 : 0);
        values.put("ShowUpdatedForm", this.showUpdatedForm ? 1 : 0);
        values.put("IsFormSubmitted", this.formSubmitted ? 1 : 0);

        // A new helper is made on each save from the static app context, which must already be
        // set.
        LocalDatabase db = new LocalDatabase(BaseApp.context);
        db.insert(values);
    }
}
