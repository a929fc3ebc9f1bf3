package app.model;

/**
 * A role the user may take, with the form it maps to (APP_ROLES' approle_form_mapping).
 */
public class AppRole {
    public long roleId;
    public long formId;
}
