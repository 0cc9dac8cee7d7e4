/*
 * Signals site export failures; as a SiteManagementException subtype, handlers of site management
 * errors also catch it.
 */
package com.ericsson.cms.sites.export;

import com.ericsson.cms.sites.core.SiteManagementException;

public class SiteExportException extends SiteManagementException {
    /**
     * Fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 8854559665816867899L;

    public SiteExportException() {
        super();
    }

    public SiteExportException(String message) {
        super(message);
    }
}
