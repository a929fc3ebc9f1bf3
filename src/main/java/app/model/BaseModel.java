/*
 * Abstract serializable base of shared fields with no behaviour; subclasses start with kind 0,
 * mode 2, null detail, not archived and enabled.
 */
package app.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
   public int kind = 0;
   public int mode = 2;
   public int count;
   public int priority;
   public long timestamp;
   public String title;
   public String subtitle;
   public String detail = null;
   public int status;
   public boolean archived = false;
   public boolean enabled = true;

}
