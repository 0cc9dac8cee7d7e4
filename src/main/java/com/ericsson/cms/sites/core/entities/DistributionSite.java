/*
 * JPA entity for a distribution site: its linked tracking sites, queue limit, template, export
 * plugin with its parameters and base path, and its own timer Job. Tracking sites and export
 * parameters load with the site. Every operation on the site, removal included, cascades to its
 * timer job.
 */
package com.ericsson.cms.sites.core.entities;

import com.ericsson.cms.scheduler.entities.Job;

import java.util.*;

import javax.persistence.*;

/** A site that titles are distributed to. */
@Entity
public class DistributionSite extends Site {
    /**
     * Loaded eagerly, so the set can be read after the site is detached; SiteManager adds and
     * removes links through the returned set.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    private Set<TrackingSite> trackingSites = new HashSet<>();

    /**
     * How many of the site's titles queued distribution lets be IN_PROGRESS at once; zero starts
     * none.
     */
    private int maxInQueueSize;

    /**
     * Name of a template in distribution-templates.properties; its fields entry lists the metadata
     * a title needs for this site.
     */
    private String templateName;

    /**
     * Key into export-plugins.properties; null means titles are not exported when they reach
     * DISTRIBUTED.
     */
    private String exportPlugin;

    @ElementCollection(fetch = FetchType.EAGER)
    private Map<String, String> exportParams = new HashMap<>();

    private String basePath;

    /**
     * Cascade ALL persists the job with a new site and removes it with the site.
     */
    @OneToOne(cascade = CascadeType.ALL)
    private Job timerJob;

    @Override
    public SiteType getType() {
        return SiteType.DISTRIBUTION;
    }

    public Set<TrackingSite> getTrackingSites() {
        return trackingSites;
    }

    public void setTrackingSites(Set<TrackingSite> trackingSites) {
        this.trackingSites = trackingSites;
    }

    public int getMaxInQueueSize() {
        return maxInQueueSize;
    }

    public void setMaxInQueueSize(int maxInQueueSize) {
        this.maxInQueueSize = maxInQueueSize;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getExportPlugin() {
        return exportPlugin;
    }

    public void setExportPlugin(String exportPlugin) {
        this.exportPlugin = exportPlugin;
    }

    public Map<String, String> getExportParams() {
        return exportParams;
    }

    public void setExportParams(Map<String, String> exportParams) {
        this.exportParams = exportParams;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public Job getTimerJob() {
        return timerJob;
    }

    public void setTimerJob(Job timerJob) {
        this.timerJob = timerJob;
    }
}
