/*
 * Holds company details, starting from placeholder name text, id 0, an empty logo and data type
 * "string".
 */
package app.model;

public class CompanyInfo {
    public String companyName = "Company Name";
    public long companyId = 0;
    public String logo = "";
    public String dataType = "string";
}
