/*
 * Holds a contact's name, number and country code, and formats them by putting "+" before the
 * stored number.
 */
package app.model;

public class Contact {
    public String displayName;
    public String phoneNumber;
    public String countryCode;
    public Contact(String displayName , String phoneNumber , String countryCode){

        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;

    }

    public String getInternationalNumber(){
        return "+" +phoneNumber;
    }

    /**
     * Joins with two spaces, so phoneNumber "123" and countryCode "44" give "+123  44".
     */
    public String getLabeledNumber(){
        return "+" +phoneNumber+"  "+countryCode;
    }

    /**
     * Concatenation turns a null code into the text "null" rather than throwing.
     */
    public String getCountryCodeText(){
        return ""+countryCode;
    }
}
