/*
 * Checked exception for rejected site and title operations, such as a missing title, missing
 * template fields or a site with titles still in progress.
 */
package com.ericsson.cms.sites.core;

public class SiteManagementException extends Exception {
    private static final long serialVersionUID = 1L;

    public SiteManagementException() {
        super();
    }

    public SiteManagementException(String message) {
        super(message);
    }

    public SiteManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
