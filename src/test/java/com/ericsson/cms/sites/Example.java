/*
 * Starts an embeddable EJB container, creates the logical site Europe and the distribution site
 * Stockholm under it, then prints every site's id, type and name; try-with-resources closes the
 * container when the block ends.
 */
package com.ericsson.cms.sites;

import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.Site;

import javax.ejb.embeddable.EJBContainer;

public class Example {
    public static void main(String[] args) throws Exception {
        try (EJBContainer container = EJBContainer.createEJBContainer()) {
            ISiteManager sites = (ISiteManager) container.getContext().lookup("java:global/sites/SiteManager");
            LogicalSite europe = new LogicalSite();
            europe.setName("Europe");
            DistributionSite stockholm = new DistributionSite();
            stockholm.setName("Stockholm");
            // createLogicalSite returns the saved site, whose id becomes Stockholm's parent, so
            // the logical site has to be created first.
            sites.createDistributionSite(stockholm, sites.createLogicalSite(europe).getId());
            for (Site site : sites.getAllSites()) {
                System.out.println(site.getId() + " " + site.getType() + " " + site.getName());
            }
        }
    }
}
