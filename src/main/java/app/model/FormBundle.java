/*
 * Groups a form id and name with an array of its attachments.
 */
package app.model;

public class FormBundle {
    public long formId;
    public String formName;
    public Attachment[] attachments;
}
