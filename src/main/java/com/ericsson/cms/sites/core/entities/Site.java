/*
 * Abstract JPA entity shared by all site kinds; getType reports the kind, and SiteManager compares
 * it when checking external ids. New sites start active, and a parent, when set, is always a
 * logical site.
 */
package com.ericsson.cms.sites.core.entities;

import javax.persistence.*;

/** A site: logical (a group of sites), distribution or tracking, all in one table. */
@Entity
@Inheritance
public abstract class Site {
    @Id
    @GeneratedValue
    private int id;

    private String name;

    /**
     * Several sites may share an external id as long as their types differ.
     */
    private String externalId;

    /**
     * Inactive sites are skipped when a title is redistributed and by the error-site queries.
     */
    private boolean active = true;

    @ManyToOne
    private LogicalSite parent;

    public abstract SiteType getType();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setParent(LogicalSite parent) {
        this.parent = parent;
    }
}
