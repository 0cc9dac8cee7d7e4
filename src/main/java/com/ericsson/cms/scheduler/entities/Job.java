/*
 * JPA entity holding a generated id and a name; SiteManager creates one for each distribution
 * site, named after that site.
 */
package com.ericsson.cms.scheduler.entities;

import javax.persistence.*;

/** A scheduler job; a distribution site's timer job is also its distribution plan. */
@Entity
public class Job {
    @Id
    @GeneratedValue
    private long id;

    private String name;

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
