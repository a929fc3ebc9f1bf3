/*
 * Pairs a file id with its file name, both set by the constructor.
 */
package app.model;

public class Attachment {
    public long fileId;
    public String fileName;

    public Attachment(long fileId, String fileName) {
        this.fileId = fileId;
        this.fileName = fileName;
    }
}
