/*
 * Describes one form version and works out where its SVG file lives in app-private storage. Both
 * constructors store the given metadata and compute absolutePath from the "Forms" directory of
 * BaseApp.context plus the version id. The static context must therefore be set before any
 * instance is made. Being Serializable, instances can be written with Java serialization.
 */
package app.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import com.telvotec.nationale.core.basecore.BaseApp;

public class FormFile implements Serializable{
    public long formId;
    public long versionId;
    public long updatedAt;
    public String formName;
    public String description;
    public String category;
    public String iconName;
    public String previewUrl;
    /**
     * Derived rather than passed in: always the Forms directory plus versionId and ".svg", so
     * version 42 gives a path ending in "/42.svg".
     */
    public String absolutePath;
    public int width;
    public int height;
    public int pageCount;
    /**
     * Set only by the second constructor; the first leaves it null.
     */
    public String extraData;

    public FormFile(long formId, long versionId,long updatedAt, String formName, String description, String category, String iconName, String previewUrl,int width,int height,int pageCount) {
        this.formId = formId;
        this.versionId = versionId;
        this.updatedAt = updatedAt;
        this.formName = formName;
        this.description = description;
        this.category = category;
        this.iconName = iconName;
        this.previewUrl = previewUrl;
        // getDir with MODE_PRIVATE returns the app-private directory and creates it if needed; the
        // SVG file itself is neither created nor checked.
        this.absolutePath = new File(BaseApp.context.getDir("Forms", Context.MODE_PRIVATE) + File.separator + versionId + ".svg").getAbsolutePath();
        this.width = width;
        this.height = height;

        this.pageCount = pageCount;
    }
    /**
     * Same as the first constructor except for extraData, which sits between previewUrl and width
     * in the argument list.
     */
    public FormFile(long formId, long versionId,long updatedAt, String formName, String description, String category, String iconName, String previewUrl, String extraData ,int width,int height, int pageCount) {
        this.formId = formId;
        this.versionId = versionId;
        this.updatedAt = updatedAt;
        this.formName = formName;
        this.description = description;
        this.category = category;
        this.iconName = iconName;
        this.previewUrl = previewUrl;
        this.absolutePath = new File(BaseApp.context.getDir("Forms", Context.MODE_PRIVATE) + File.separator + versionId + ".svg").getAbsolutePath();
        this.extraData = extraData;
        this.width = width;
        this.height = height;

        this.pageCount = pageCount;

    }
}
