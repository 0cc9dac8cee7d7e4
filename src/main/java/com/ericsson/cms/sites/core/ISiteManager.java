package com.ericsson.cms.sites.core;

import com.ericsson.cms.scheduler.entities.Job;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.DistributionSiteTitle;
import com.ericsson.cms.sites.core.entities.DistributionStatus;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.MasterTitleDistStatus;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.SiteType;
import com.ericsson.cms.sites.core.entities.TargetResult;
import com.ericsson.cms.sites.core.entities.TrackingSite;
import com.ericsson.cms.sites.core.entities.TrackingSiteTitle;
import com.ericsson.cms.sites.core.entities.TrackingStatus;
import com.ericsson.cms.sites.distribution.TemplateInfo;
import com.tandbergtv.watchpoint.pmm.entities.Title;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

@Local
public interface ISiteManager {
    //
    // Site management methods
    //

    /**
     * Retrieves the site with the specified id
     *
     * @param siteId The id of the site to retrieve
     * @return The retrieved site
     */
    Site getSite(int siteId);

    /**
     * Retrieves the site with the specified name
     *
     * @param name The name of the site to retrieve
     * @return The retrieved site
     */
    Site getSiteByName(String name);

    /**
     * Retrieves the sites with the specified external id
     *
     * @param externalId The external id of the sites to retrieve
     * @return The retrieved sites
     */
    List<Site> getSitesByExternalId(String externalId);

    /**
     * Retrieves all sites
     *
     * @return A list of all sites
     */
    List<Site> getAllSites();

    /**
     * Retrieves all top level sites
     *
     * @return The requested top level sites
     */
    List<Site> getTopLevelSites();

    /**
     * Retrieves all managed sites
     *
     * @return A list of all managed sites
     */
    List<DistributionSite> getAllDistributionSites();

    /**
     * Retrieves all active managed sites
     *
     * @return A list of all active managed sites
     */
    List<DistributionSite> getActiveDistributionSites();

    /**
     * Retrieves all tracking sites that can be shared between distributions
     *
     * @param siteId Specifies the id of the site distribution site to exclude from the set
     * @return A list containing all the shareable tracking sites of the specified distribution site
     */
    List<TrackingSite> getShareableTrackingSites(int siteId);

    /**
     * Retrieves the copies of a CMS title
     *
     * @param titleId The id of the title who's copies will be retrieved
     * @return A list with all copies of the master title
     */
    List<Title> getSiteCopies(long titleId);

    /**
     * Retrieves the managed site that is associated with a distribution plan
     *
     * @param planId The id of the distribution plan
     * @return The managed site that is distribution related to the specified plan
     */
    DistributionSite getAssociatedDistributionSite(long planId);

    /**
     * Retrieves the distribution site title with the specified id
     *
     * @param distTitleId The id of the entity to retrieve
     * @return The retrieved distribution title
     */
    DistributionSiteTitle getDistributionSiteTitleById(long distTitleId);

    /**
     * Retrieves the distribution site title that corresponds to the specified title id
     *
     * @param titleId The id of the master title who's distribution site equivalent will be retrieved
     * @return The requested distribution site title
     */
    DistributionSiteTitle getDistributionSiteTitle(long titleId);

    /**
     * Retrieves the distribution site titles that correspond to the specified title id
     *
     * @param titleId The id of the master title who's distribution site equivalent will be retrieved
     * @return The requested distribution site titles
     */
    List<DistributionSiteTitle> getDistributionSiteTitles(long titleId);

    /**
     * Returns the distribution site titles that are associated to the specified titles and the specified site id
     *
     * @param siteId    A site id result of the distribution site filter.
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested distribution site titles
     */
    List<DistributionSiteTitle> getDistributionSiteTitles(int siteId, List<Long> titleIds);

    /**
     * Returns the distribution site titles that are of a specified status
     *
     * @param status The specified status of the requested distribution site titles
     * @return The requested distribution site titles
     */
    List<DistributionSiteTitle> getDistributionSiteTitlesByStatus(DistributionStatus status);

    /**
     * Returns the distribution site titles that are associated with the specified site id and are of a specified status
     *
     * @param siteId The site id that is responsible for the distribution of the distribution site titles
     * @param status The specified status of the requested distribution site titles
     * @return The requested distribution site titles
     */
    List<DistributionSiteTitle> getDistributionSiteTitlesBySiteAndStatus(int siteId, DistributionStatus status);

    /**
     * Returns the tracking site titles that are of a specified status
     *
     * @param status The specified status of the requested tracking site titles
     * @return The requested tracking site titles
     */
    List<TrackingSiteTitle> getTrackingSiteTitlesByStatus(TrackingStatus status);

    /**
     * Returns the distribution site titles of the associated distribution sites of a logical site
     *
     * @param logicalSiteId A logical site id.
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested distribution site titles
     */
    List<DistributionSiteTitle> getDistributionSiteTitlesOfLogicalSite(int logicalSiteId, List<Long> titleIds);

    /**
     * Get all titles that are marked as distributed in multiple sites
     *
     * @param titleId A master title id.
     * @return The requested titles
     */
    List<TrackingSiteTitle> getTrackingSiteTitles(long titleId);

    /**
     * Retrieves the tracking site title correspond to the specified title and site
     *
     * @param titleId The id of the master title who's distributed title will be retrieved
     * @param siteId  The id of the site where this title has been distributed
     * @return The requested tracking site title
     */
    TrackingSiteTitle getTrackingSiteTitle(long titleId, int siteId);

    /**
     * Saves a new logical site on the database
     *
     * @param logicalSite The logical distribution site to save
     * @return The saved logical site
     */
    LogicalSite createLogicalSite(LogicalSite logicalSite);

    /**
     * Check if we have reached the maximum number of licensed distribution sites
     *
     * @return true if we've reached the max number of licensed sites, false otherwise
     */
    boolean hasReachedMaxLicensedDistributionSites();

    /**
     * Saves a new managed site on the database
     *
     * @param distributionSite The managed site to save
     * @param parentSiteId     The id of the logical site to which the new managed site will be associated
     * @return The saved managed site
     */
    DistributionSite createDistributionSite(DistributionSite distributionSite, Integer parentSiteId);

    /**
     * Check if we have reached the maximum number of licensed tracking sites
     *
     * @return true if we've reached the max number of licensed sites, false otherwise
     */
    boolean hasReachedMaxLicensedTrackingSites();

    /**
     * Saves a new tracking site on the database
     *
     * @param trackingSite The tracking site to save
     * @param parentSiteId The id of the logical site to which the new tracking site will be associated
     * @return The saved tracking site
     */
    TrackingSite createTrackingSite(TrackingSite trackingSite, Integer parentSiteId);

    /**
     * Associates a set of tracking sites to a distribution site
     *
     * @param trackingSitesIds  The set of ids of the tracking sites we want to associate
     * @param distributionSiteId  The distribution site id to which we want to associate the tracking sites
     */
    void associateTrackingSites(Set<Integer> trackingSitesIds, int distributionSiteId);

    /**
     *
     * Method will delete the given tracking site if it before had an association with the given distribution site. This operation is always safe, since it only allters existing sites and data contained in them.
     *
     * @param distributionSiteId Integer ID
     * @param trackingSiteId   Integer ID
     */
    void dissociateTrackingSite(int distributionSiteId, int trackingSiteId);

    /**
     * Saves modifications of an entity to the database
     *
     * @param site The entity who's modifications will be saved
     * @return The saved entity
     */
    Site save(Site site);

    /**
     * Saves the non-collection related properties of a site
     *
     * @param site  An entity that contains the properties to update
     * @return      The specified site
     */
    Site updateSiteProperties(Site site);

    /**
     * Deletes a site from the database
     *
     * @param siteId The id of the site to delete
     * @throws EntitiesAssociatedException    If there are distributions associated
     */
    void delete(int siteId)
            throws EntitiesAssociatedException;

    /**
     * Activates an existing site
     *
     * @param siteId The id of the site to activate
     * @throws SiteManagementException If there are distributions still active
     */
    void activate(int siteId)
            throws SiteManagementException;

    /**
     * Inactivates an existing site
     *
     * @param siteId The id of the site to inactivate
     * @throws SiteManagementException If there are distributions still active
     */
    void inactivate(int siteId)
            throws SiteManagementException;

    /**
     * Retrieves the names, descriptions and compatibility status of available CMS distribution
     * templates
     *
     * @return All available CMS distribution templates
     */
    Set<TemplateInfo> getDistributionTemplatesInfo();

    /**
     * Retrieves the names of available CMS distribution templates
     *
     * @return A set with the name of all available CMS distribution templates
     */
    Set<String> getDistributionTemplateNames();

    //
    // Movie distribution methods
    //

    /**
     * Copies the current state (also adding its pmmids) of the master title with the specified index to the specified site
     *
     * @param masterTitleId The index of the title to copy from
     * @param siteId        The id of the site to distribute to
     * @return A copy of the master title, with site-specific metadata
     * @throws SiteManagementException If metadata are incompatible with the templates of the specified site
     */
    Title createSiteCopy(long masterTitleId, int siteId)
            throws SiteManagementException;

    /**
     * Copies the current state (also adding its pmmids) of the title with the specified index to the specified set of
     * sites
     *
     * @param titleId  The id of the title to copy from
     * @param siteIds The ids of the sites to distribute to
     * @return The set of sites that were targeted. These sites are inactive and will be activated after content transfer.
     * @throws SiteManagementException if there was a metadata error
     */
    Set<Site> target(long titleId, List<Integer> siteIds)
            throws SiteManagementException;

    /**
     * Copies the current state (also adding its pmmids) of the specified title to the sites that apply according to a polling
     * of the remote rule engine.
     *
     * @param titleId The index of the title to distribute
     * @return The result of the targeting
     */
    TargetResult targetWithRules(long titleId);

    /**
     * Distributes the tittles with the specified IDs to the specified site
     *
     * @param siteId  The ID of the site to distribute to
     * @param titleIds The IDs of the titles to distribute
     * @throws SiteManagementException If a metadata error occurs
     */
    void distribute(int siteId, List<Long> titleIds)
            throws SiteManagementException;

    /**
     * Distributes the master title with the specified id to a set of sites according to active distribution plans
     *
     * @param titleId The id of the master title to distribute
     * @throws SiteManagementException is thrown if the specified title id is invalid.
     */
    void distribute(long titleId)
            throws SiteManagementException;

    /**
     * Distributes the titles with the specified IDs to the specified site bypassing the in-queue size check.
     *
     * @param siteId   The ID of the site to distribute to.
     * @param titleIds A list containing the id of the titles to be distributed to the specified site.
     * @throws SiteManagementException If a metadata error occurs
     */
    void distributeImmediately(int siteId, List<Long> titleIds)
            throws SiteManagementException;

    /**
     * Distributes all of the titles in the "ready" state to the specified site,
     * bypassing the in-queue size check.
     *
     * @param siteId ID of site to distribute
     * @throws SiteManagementException when a metadata error occurs
     */
    void distributeReadyTitlesImmediately(int siteId)
            throws SiteManagementException;

    /**
     * Updates a cms titles status
     *
     * @param masterTitleId   The id of a master title associated to the title to be updated.
     * @param status          The status to update the cms title to.
     *
     */
    void updateDistributionStatus(long masterTitleId, DistributionStatus status);

    /**
     * Updates the tracking data of a tracking site
     *
     * @param siteId          The id of the managed site whose tracking data will be updated.
     * @param masterTitleId   The id of the master title associated to the distribution to be updated.
     * @param status          The tracking status.
     */
    void updateTrackingStatus(int siteId, long masterTitleId, TrackingStatus status);

    /**
     * Updates the status of all titles that are marked as in-progress to failed. This should be done only when the
     * encoding web service has been restarted, since the encoding status of the movies that were in-progress is unknown
     */
    void updateTitlesStatusFromInProgressToFailed();

    /**
     * Purges all distributions of a movie from sites, including the master movie
     *
     * @param masterTitleId The index of the distributed movie to purge
     * @return A map of titles to the exceptions that occurred during their purge
     */
    Map<Title, Exception> purgeSiteTitles(long masterTitleId);

    /**
     * Deletes a site title from the system.
     *
     * @param distributionTitleId the ID of the title to delete
     * @deprecated use {@link #deleteTitle(long)} and {@link #deleteTrackingSiteTitle(long, int)} instead.
     */
    @Deprecated
    void delete(long distributionTitleId);

    /**
     * Removes all information about this title from all sites, including the titles archived on tracking sites.
     * If the title is currently in the "processing" state, this method will throw an exception.
     *
     * @param masterTitleId identifier for a title
     */
    void deleteTitle(long masterTitleId);

    /**
     * Remove information about the titles distributed to a tracking site. This information will only be removed from
     * CMS--no data will be removed from the tracking site itself. If the CMS title is currently being transferred to
     * any site, an exception will thrown.
     *
     * @param masterTitleId identifier for a title
     * @param siteId        the ID to of the tracking site to remove from CMS
     */
    void deleteTrackingSiteTitle(long masterTitleId, int siteId);

    //
    //  Monitoring and Reporting methods
    //

    /**
     * Retrieves a list with data on recent distribution activity
     *
     * @param statuses     The list of distribution statuses to filter on
     * @param page         The page number of the results (used for pagination)
     * @param pageSize     The number of page results (used for pagination)
     * @param orderDesc    Used to determine whether the returned MasteTitleDistStatuses will be ordered in a descending or ascending order
     * @param titleIds     Optional list of titleIds to report on. If null, all titles are returned.
     * @return A list containing the requested information
     */
    List<MasterTitleDistStatus> getRecentDistributionActivity(List<DistributionStatus> statuses, int page, int pageSize, boolean orderDesc, List<Long> titleIds);

    /**
     * Retrieves the distribution site titles of a master title that might be distributed to more than one site
     *
     * @param titleId   The id of the master title who's distributed versions we want to retrieve
     * @return          A list containing the requested distribution site titles
     */
    List<DistributionSiteTitle> getDistributionSiteTitlesByMasterTitleId(long titleId);

    /**
     * Count distribution titles with different master ids of the distribution sites of a logical site
     *
     * @param logicalSiteId A logical site id.
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested titles count
     */
    int getMasterTitleCountOfLogicalSite(int logicalSiteId, List<Long> titleIds);

    /**
     * Count distribution titles with different master ids of a distribution sites. The sites are considered by masterIds
     *
     * @param distributionSiteId A distribution site id.
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested titles count
     */
    int getMasterTitleCountOfDistributionSite(int distributionSiteId, List<Long> titleIds);

    /**
     * Get the master ids of the different distribution titles of the distribution sites of a logical site
     *
     * @param logicalSiteId A logical site id.
     * @param from  Start position of the subset to return.
     * @param to    End position of the subset to return.
     * @param ascending  If true result will be ordered in ascending order (oldest entries first).
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested titles
     */
    List<Long> getMasterTitleIdsOfLogicalSite(int logicalSiteId, int from, int to, boolean ascending, List<Long> titleIds);

    /**
     * Get the master ids of the distribution titles from a distribution sites
     *
     * @param distributionSiteId A distribution site id.
     * @param from  Start position of the subset to return.
     * @param to    End position of the subset to return.
     * @param ascending  If true result will be ordered in ascending order (oldest entries first).
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested titles
     */
    List<Long> getMasterTitleIdsOfDistributionSite(int distributionSiteId, int from, int to, boolean ascending, List<Long> titleIds);

    /**
     * Get statistics for the distribution sites of a logical site grouped by dates and then grouped by distribution statuses
     *
     * @param logicalSiteId A logical site id.
     * @param groupByOnlyDates If true TRUNC will be used for grouping by dates, otherwise raw dates will be used
     * @param from  The start date of the requested statistics
     * @param to  The end date of the requested statistics
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested statistics
     */
    List<List<?>> getAggDistStatusCountsOfLogicalSite(int logicalSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds);

    /**
     * Get statistics for a distribution site grouped by dates and then grouped by distribution statuses
     *
     * @param distributionSiteId A distribution site id.
     * @param groupByOnlyDates If true TRUNC will be used for grouping by dates, otherwise raw dates will be used
     * @param from  The start date of the requested statistics
     * @param to  The end date of the requested statistics
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested statistics
     */
    List<List<?>> getAggDistStatusCountsOfDistributionSite(int distributionSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds);

    /**
     * Get statistics for the tracking sites of a logical site grouped by dates and then grouped by tracking statuses
     *
     * @param logicalSiteId A logical site id.
     * @param groupByOnlyDates If true TRUNC will be used for grouping by dates, otherwise raw dates will be used
     * @param from  The start date of the requested statistics
     * @param to  The end date of the requested statistics
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested statistics
     */
    List<List<?>> getAggTrackStatusCountsOfLogicalSite(int logicalSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds);

    /**
     * Get statistics for a tracking site grouped by dates and then grouped by tracking statuses
     *
     * @param distributionSiteId A distribution site id.
     * @param groupByOnlyDates If true TRUNC will be used for grouping by dates, otherwise raw dates will be used
     * @param from  The start date of the requested statistics
     * @param to  The end date of the requested statistics
     * @param titleIds  Specifies the id of the titles that will be used as a filter. If null, all ids will be considered
     * @return The requested statistics
     */
    List<List<?>> getAggTrackStatusCountsOfDistributionSite(int distributionSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds);

    /**
     * Returns the active distribution sites that are in error, limited to the given titles. The
     * element type is Integer, the same type used for site ids elsewhere here, and because the
     * result is a Set, a site in error for several titles appears once. The element type differs
     * from getActiveTrackingSitesInError, so the two results cannot be merged without converting
     * one of them.
     */
    Set<Integer> getActiveDistributionSitesInError(List<Long> titleIds);

    /**
     * Tracking-site counterpart of getActiveDistributionSitesInError, but it returns Strings
     * rather than Integers. The results therefore cannot be passed straight to getSite(int) or to
     * other int-based lookups. As a Set, it holds no duplicate values.
     */
    Set<String> getActiveTrackingSitesInError(List<Long> titleIds);

    /**
     * Tells whether a site already uses this name, to be checked before a new site is created so
     * that getSiteByName keeps resolving to a single site.
     */
    boolean isSiteNameAlreadyUsed(String name);

    /**
     * The check is scoped by SiteType, so one external id can be reported as used for one type and
     * free for another. This is consistent with getSitesByExternalId returning a List rather than
     * a single site.
     */
    boolean isExternalSiteIdAlreadyUsed(String externalSiteId, SiteType type);

    /**
     * Takes the site entity rather than its id, and returns a scheduler Job for that distribution
     * site.
     */
    Job getTimerJob(DistributionSite site);
}
