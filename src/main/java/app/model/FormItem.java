/*
 * Holds one form record: its id, source id, name, description, url, status, data JSON, version and
 * creator.
 */
package app.model;

public class FormItem {
    public long formId;
    public String formName;
    public long sourceId;
    public String description;
    public String url;
    public int status;
    public String dataJson;
    public int version;
    public String createdBy;

    /**
     * Takes sourceId before formName, unlike the field order, so positional callers must follow
     * this signature.
     */
    public FormItem(long formId, long sourceId, String formName, String description, String url,
                    int status, String dataJson, int version, String createdBy) {
        this.formId = formId;
        this.formName = formName;
        this.sourceId = sourceId;
        this.description = description;
        this.url = url;
        this.status = status;
        this.dataJson = dataJson;
        this.version = version;
        this.createdBy = createdBy;
    }
}
