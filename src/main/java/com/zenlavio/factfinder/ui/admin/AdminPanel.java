package com.zenlavio.factfinder.ui.admin;

/**
 * getKey names both the panel's card and its lookup entry in the admin frame. A null
 * getCategoryAction places the panel at the tree root.
 */
public interface AdminPanel extends Disposable {
    /**
     *
     * @return The label of this panel.
     */
    String getLabel();

    /**
     *
     * @return The label of this panel as used by the navigation tree.
     */
    String getTreeLabel();

    String getKey();

    String getSubheading();

    /**
     * Returns the panel itself so construction and registration can be chained.
     */
    AdminPanel init();

    void refreshUI();

    /**
     * Returns the click action for launching the console dialog displaying this panel.
     *
     * @return AdminAction.
     */
    AdminAction getAction();

    /**
     * Returns the category for this panel for display in the tree panel on the left.
     * @return AdminCategoryAction.
     */
    AdminAction getCategoryAction();

    /**
     * Returns the admin console that this instance is contained in.
     *
     * @return AdminContext.
     */
    AdminContext getAdminContext();

    /**
     * Sets the admin console that this instance is contained in.
     *
     * @param context AdminContext.
     */
    void setAdminContext(final AdminContext context);
}
