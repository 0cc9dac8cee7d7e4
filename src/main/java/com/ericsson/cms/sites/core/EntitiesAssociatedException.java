/*
 * Thrown when a site cannot be deleted because titles, child sites or tracking associations still
 * refer to it.
 */
package com.ericsson.cms.sites.core;

public class EntitiesAssociatedException extends SiteManagementException {
    private static final long serialVersionUID = 1L;

    public EntitiesAssociatedException(String message) {
        super(message);
    }
}
