package com.ericsson.cms.sites.core;

import com.ericsson.cms.sites.core.entities.SiteType;

/** Stand-in for the licence server. It always refuses: no site of any type is licensed. */
public class LicenseClient {
    public static int getLicensedSiteCount(SiteType type) {
        return 0;
    }
}
