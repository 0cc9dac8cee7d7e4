package com.ericsson.cms.sites.export;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionSiteTitle;

import java.util.Collection;
import java.util.Map;

/**
 * An <code>ISiteExporter</code> is used for exporting distributed titles from a managed site, after the content file
 * has been copied.
 */
public interface ISiteExporter {
    void setParams(Map<String, String> params);

    /**
     * Each call receives one site, the titles to export for it, and a base path.
     */
    void exportTitles(DistributionSite site, Collection<DistributionSiteTitle> titles, String basePath);
}
