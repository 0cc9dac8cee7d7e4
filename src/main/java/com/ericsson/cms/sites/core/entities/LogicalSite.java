/*
 * Site used only as a parent; logical-site queries match records of its direct child sites.
 */
package com.ericsson.cms.sites.core.entities;

import javax.persistence.Entity;

@Entity
public class LogicalSite extends Site {
    @Override
    public SiteType getType() {
        return SiteType.LOGICAL;
    }
}
