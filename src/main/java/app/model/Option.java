/*
 * Holds one selectable choice: an id, a shown label, a stored value and whether it is selected.
 */
package app.model;

public class Option {

    public long optionId;
    public String value;
    public String label;
    public boolean selected;


    /**
     * Takes label before value, the reverse of the field order.
     */
    public Option(long optionId, String label, String value, boolean selected) {
        this.optionId = optionId;
        this.label = label;
        this.value = value;
        this.selected = selected;
    }
}
