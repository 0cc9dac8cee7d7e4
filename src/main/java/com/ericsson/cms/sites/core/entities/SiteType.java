/*
 * Kind of a site, returned by Site.getType and used to pick the licence limit.
 */
package com.ericsson.cms.sites.core.entities;

public enum SiteType {
    LOGICAL, DISTRIBUTION, TRACKING
}
