/*
 * JPA entity linking a master title id to one distribution site, holding that site's copy of the
 * title and its distribution status. The updated time changes only through setStatus and drives
 * the activity paging and the status counts.
 */
package com.ericsson.cms.sites.core.entities;

import com.tandbergtv.watchpoint.pmm.entities.Title;

import java.util.Date;

import javax.persistence.*;

/** A master title as targeted to one distribution site, with the site's copy of it. */
@Entity
public class DistributionSiteTitle {
    @Id
    @GeneratedValue
    private long id;

    @ManyToOne
    private DistributionSite site;

    /**
     * Plain id of the master title rather than a relation, so queries filter and group on it
     * directly.
     */
    private long masterTitleId;

    /**
     * Orphan removal deletes the previous copy when another one is set or when the record is
     * removed.
     */
    @OneToOne(orphanRemoval = true)
    private Title title;

    /**
     * Stored by name, so reordering the enum constants does not change stored values.
     */
    @Enumerated(EnumType.STRING)
    private DistributionStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updated;

    public long getId() {
        return id;
    }

    public DistributionSite getSite() {
        return site;
    }

    public void setSite(DistributionSite site) {
        this.site = site;
    }

    public long getMasterTitleId() {
        return masterTitleId;
    }

    public void setMasterTitleId(long masterTitleId) {
        this.masterTitleId = masterTitleId;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public DistributionStatus getStatus() {
        return status;
    }

    /** Also marks the title as updated now. */
    public void setStatus(DistributionStatus status) {
        this.status = status;
        this.updated = new Date();
    }
}
