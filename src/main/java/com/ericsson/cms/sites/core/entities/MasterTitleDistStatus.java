/*
 * Pair built by SiteManager for the activity report: a master title id and its records on every
 * distribution site. The list is kept as passed, not copied.
 */
package com.ericsson.cms.sites.core.entities;

import java.util.List;

/** A master title with all its distribution site titles. */
public class MasterTitleDistStatus {
    private long masterTitleId;

    private List<DistributionSiteTitle> siteTitles;

    public MasterTitleDistStatus(long masterTitleId, List<DistributionSiteTitle> siteTitles) {
        this.masterTitleId = masterTitleId;
        this.siteTitles = siteTitles;
    }

    public long getMasterTitleId() {
        return masterTitleId;
    }

    public List<DistributionSiteTitle> getSiteTitles() {
        return siteTitles;
    }
}
