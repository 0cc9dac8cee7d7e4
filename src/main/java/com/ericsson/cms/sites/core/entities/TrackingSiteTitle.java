/*
 * JPA entity holding one tracking record per tracking site and master title, created by
 * SiteManager on the first status update. As with distribution records, the updated time changes
 * only through setStatus and feeds the aggregated counts.
 */
package com.ericsson.cms.sites.core.entities;

import java.util.Date;

import javax.persistence.*;

/** The tracking status of a master title on one tracking site. */
@Entity
public class TrackingSiteTitle {
    @Id
    @GeneratedValue
    private long id;

    @ManyToOne
    private TrackingSite site;

    /**
     * The master title by id only, with no relation to the title entity.
     */
    private long masterTitleId;

    /**
     * Stored by name rather than by position.
     */
    @Enumerated(EnumType.STRING)
    private TrackingStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updated;

    public void setSite(TrackingSite site) {
        this.site = site;
    }

    public long getMasterTitleId() {
        return masterTitleId;
    }

    public void setMasterTitleId(long masterTitleId) {
        this.masterTitleId = masterTitleId;
    }

    public TrackingStatus getStatus() {
        return status;
    }

    /** Also marks the title as updated now. */
    public void setStatus(TrackingStatus status) {
        this.status = status;
        this.updated = new Date();
    }
}
