/*
 * Stateless EJB that manages sites and each site's records of master titles through one JPA
 * EntityManager. Targeting a title to a distribution site makes a site copy of the title and a
 * DistributionSiteTitle set to READY. Distributing moves those records to IN_PROGRESS within the
 * site's queue limit, and status updates later settle them as DISTRIBUTED or FAILED, running the
 * site's export plugin on success. Tracking site titles are created on their first status update.
 * Fixed JPQL with positional parameters goes through list, while filtered reads go through query,
 * which adds site, logical-site and title-id conditions. Distribution templates and export plugins
 * come from class path properties loaded once when the class loads.
 */
package com.ericsson.cms.sites.core;

import static com.ericsson.cms.sites.core.entities.DistributionStatus.*;

import com.ericsson.cms.scheduler.entities.Job;
import com.ericsson.cms.sites.core.entities.*;
import com.ericsson.cms.sites.distribution.TemplateInfo;
import com.ericsson.cms.sites.export.ExportPlugin;
import com.ericsson.cms.sites.export.ISiteExporter;
import com.ericsson.cms.sites.export.SiteExportException;
import com.tandbergtv.watchpoint.pmm.entities.Title;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class SiteManager implements ISiteManager {
    /**
     * Keys have the form name.suffix: getDistributionTemplateNames strips the last dot part, and
     * createSiteCopy reads name.fields as a comma list of metadata keys a title must have.
     */
    private static final Properties TEMPLATES = load("distribution-templates.properties");

    /**
     * Each value is split on whitespace: an exporter class name, one more token, then any number
     * of further tokens passed on as a list, as getExportPlugin does.
     */
    private static final Properties EXPORT_PLUGINS = load("META-INF/export-plugins.properties");

    @PersistenceContext
    private EntityManager em;

    @EJB
    private RuleEngineClient ruleEngine;

    public Site getSite(int siteId) {
        return em.find(Site.class, siteId);
    }

    public Site getSiteByName(String name) {
        // Returns the first match or null; the query has no order, so if several sites share the
        // name the one returned depends on the database.
        return first(list(Site.class, "select s from Site s where s.name = ?1", name));
    }

    public List<Site> getSitesByExternalId(String externalId) {
        return list(Site.class, "select s from Site s where s.externalId = ?1", externalId);
    }

    public List<Site> getAllSites() {
        return list(Site.class, "select s from Site s order by s.id");
    }

    public List<Site> getTopLevelSites() {
        return list(Site.class, "select s from Site s where s.parent is null");
    }

    public List<DistributionSite> getAllDistributionSites() {
        return list(DistributionSite.class, "select s from DistributionSite s");
    }

    public List<DistributionSite> getActiveDistributionSites() {
        return list(DistributionSite.class, "select s from DistributionSite s where s.active = true");
    }

    public List<TrackingSite> getShareableTrackingSites(int siteId) {
        // Tracking sites not yet linked to the given distribution site, that is, the ones that
        // could still be associated with it.
        return list(TrackingSite.class, "select s from TrackingSite s where s not in "
                + "(select t from DistributionSite d join d.trackingSites t where d.id = ?1)", siteId);
    }

    public List<Title> getSiteCopies(long titleId) {
        // Site copies of a master title, read through the DistributionSiteTitle rows that link the
        // master id to each copy.
        return list(Title.class, "select t.title from DistributionSiteTitle t where t.masterTitleId = ?1", titleId);
    }

    public DistributionSite getAssociatedDistributionSite(long planId) {
        // The plan id is a timer Job id; this finds the distribution site that owns that job, or
        // returns null.
        return first(list(DistributionSite.class, "select s from DistributionSite s where s.timerJob.id = ?1", planId));
    }

    public DistributionSiteTitle getDistributionSiteTitleById(long distTitleId) {
        return em.find(DistributionSiteTitle.class, distTitleId);
    }

    public DistributionSiteTitle getDistributionSiteTitle(long titleId) {
        // The most recently updated record for the master title across all sites, or null if it
        // was never targeted.
        return first(list(DistributionSiteTitle.class, "select t from DistributionSiteTitle t where t.masterTitleId = ?1 order by t.updated desc", titleId));
    }

    public List<DistributionSiteTitle> getDistributionSiteTitles(long titleId) {
        return list(DistributionSiteTitle.class, "select t from DistributionSiteTitle t where t.masterTitleId = ?1", titleId);
    }

    public List<DistributionSiteTitle> getDistributionSiteTitles(int siteId, List<Long> titleIds) {
        // A siteId with logical false filters on t.site.id; a null titleIds means no title filter,
        // and the empty tail adds no grouping or order.
        return query(DistributionSiteTitle.class, "select t from DistributionSiteTitle t", null, siteId, false, titleIds, "").getResultList();
    }

    public List<DistributionSiteTitle> getDistributionSiteTitlesByStatus(DistributionStatus status) {
        return list(DistributionSiteTitle.class, "select t from DistributionSiteTitle t where t.status = ?1", status);
    }

    public List<DistributionSiteTitle> getDistributionSiteTitlesBySiteAndStatus(int siteId, DistributionStatus status) {
        return list(DistributionSiteTitle.class, "select t from DistributionSiteTitle t where t.site.id = ?1 and t.status = ?2", siteId, status);
    }

    public List<TrackingSiteTitle> getTrackingSiteTitlesByStatus(TrackingStatus status) {
        return list(TrackingSiteTitle.class, "select t from TrackingSiteTitle t where t.status = ?1", status);
    }

    public List<DistributionSiteTitle> getDistributionSiteTitlesOfLogicalSite(int logicalSiteId, List<Long> titleIds) {
        // Same as the site variant but with logical true, so it matches records on any
        // distribution site whose parent is the logical site.
        return query(DistributionSiteTitle.class, "select t from DistributionSiteTitle t", null, logicalSiteId, true, titleIds, "").getResultList();
    }

    public List<TrackingSiteTitle> getTrackingSiteTitles(long titleId) {
        return list(TrackingSiteTitle.class, "select t from TrackingSiteTitle t where t.masterTitleId = ?1", titleId);
    }

    public TrackingSiteTitle getTrackingSiteTitle(long titleId, int siteId) {
        return first(list(TrackingSiteTitle.class, "select t from TrackingSiteTitle t where t.masterTitleId = ?1 and t.site.id = ?2", titleId, siteId));
    }

    public LogicalSite createLogicalSite(LogicalSite logicalSite) {
        em.persist(logicalSite);
        return logicalSite;
    }

    public boolean hasReachedMaxLicensedDistributionSites() {
        // Counts every distribution site, active or not, against the licence; the limit counts as
        // reached as soon as the count equals it.
        return getAllDistributionSites().size() >= LicenseClient.getLicensedSiteCount(SiteType.DISTRIBUTION);
    }

    public DistributionSite createDistributionSite(DistributionSite distributionSite, Integer parentSiteId) {
        // Each distribution site gets a new Job named after it, persisted together with the site
        // through the cascade on timerJob.
        Job job = new Job();
        job.setName(distributionSite.getName());
        distributionSite.setTimerJob(job);
        return create(distributionSite, parentSiteId);
    }

    public boolean hasReachedMaxLicensedTrackingSites() {
        return list(TrackingSite.class, "select s from TrackingSite s").size() >= LicenseClient.getLicensedSiteCount(SiteType.TRACKING);
    }

    public TrackingSite createTrackingSite(TrackingSite trackingSite, Integer parentSiteId) {
        return create(trackingSite, parentSiteId);
    }

    public void associateTrackingSites(Set<Integer> trackingSitesIds, int distributionSiteId) {
        // The site is managed, so the added tracking sites are written when the transaction
        // commits without a merge.
        DistributionSite site = em.find(DistributionSite.class, distributionSiteId);
        for (Integer id : trackingSitesIds) {
            site.getTrackingSites().add(em.find(TrackingSite.class, id));
        }
    }

    public void dissociateTrackingSite(int distributionSiteId, int trackingSiteId) {
        // Removes only the link; the tracking site itself is kept.
        em.find(DistributionSite.class, distributionSiteId).getTrackingSites().removeIf(t -> t.getId() == trackingSiteId);
    }

    public Site save(Site site) {
        // Returns the managed instance from merge; the argument itself stays detached.
        return em.merge(site);
    }

    public Site updateSiteProperties(Site site) {
        // The stored tracking sites, export parameters and timer job are copied onto the incoming
        // object, so merge keeps them instead of replacing them with whatever the caller sent.
        if (site instanceof DistributionSite properties) {
            DistributionSite stored = em.find(DistributionSite.class, site.getId());
            properties.setTrackingSites(stored.getTrackingSites());
            properties.setExportParams(stored.getExportParams());
            properties.setTimerJob(stored.getTimerJob());
        }
        return em.merge(site);
    }

    public void delete(int siteId) throws EntitiesAssociatedException {
        // Each query counts one kind of reference: distribution titles, tracking titles, child
        // sites, and distribution sites that link this site as a tracking site. Any nonzero count
        // blocks the delete.
        String[] references = {"select count(t) from DistributionSiteTitle t where t.site.id = ?1",
                "select count(t) from TrackingSiteTitle t where t.site.id = ?1", "select count(s) from Site s where s.parent.id = ?1",
                "select count(d) from DistributionSite d join d.trackingSites t where t.id = ?1"};
        for (String jpql : references) {
            // A count query always yields exactly one row, so get(0) is the count.
            if (list(Long.class, jpql, siteId).get(0) > 0) {
                throw new EntitiesAssociatedException("Site " + siteId + " has titles, child sites or associations");
            }
        }
        em.remove(getSite(siteId));
    }

    public void activate(int siteId) throws SiteManagementException {
        getSite(siteId).setActive(true);
    }

    public void inactivate(int siteId) throws SiteManagementException {
        // A site with any IN_PROGRESS distribution title cannot be turned off; a site with none,
        // including a tracking or logical site, passes this check.
        if (!getDistributionSiteTitlesBySiteAndStatus(siteId, IN_PROGRESS).isEmpty()) {
            throw new SiteManagementException("Site " + siteId + " has titles in progress");
        }
        getSite(siteId).setActive(false);
    }

    public Set<TemplateInfo> getDistributionTemplatesInfo() {
        // One TemplateInfo per template name, carrying its description property and whether it
        // declares required fields.
        return getDistributionTemplateNames().stream().map(name -> new TemplateInfo(name,
                TEMPLATES.getProperty(name + ".description"), TEMPLATES.containsKey(name + ".fields"))).collect(Collectors.toSet());
    }

    public Set<String> getDistributionTemplateNames() {
        // Example: keys news.description and news.fields both become news, so each template
        // appears once. Every key must contain a dot, since lastIndexOf gives -1 otherwise and
        // substring throws.
        return TEMPLATES.stringPropertyNames().stream().map(key -> key.substring(0, key.lastIndexOf('.'))).collect(Collectors.toSet());
    }

    public Title createSiteCopy(long masterTitleId, int siteId) throws SiteManagementException {
        Title master = em.find(Title.class, masterTitleId);
        if (master == null) {
            throw new SiteManagementException("No title " + masterTitleId);
        }
        DistributionSite site = em.find(DistributionSite.class, siteId);
        // Entries are trimmed and blank ones skipped, so a template without a fields property
        // requires no metadata; the first missing key stops the copy.
        for (String field : TEMPLATES.getProperty(site.getTemplateName() + ".fields", "").split(",")) {
            if (!field.isBlank() && !master.getMetadata().containsKey(field.trim())) {
                throw new SiteManagementException("Title " + masterTitleId + " lacks " + field.trim() + " for site " + site.getName());
            }
        }
        // The copy duplicates the name and metadata, then records the master id under pmmid and
        // the site name under site.
        Title copy = new Title();
        copy.setName(master.getName());
        copy.getMetadata().putAll(master.getMetadata());
        copy.getMetadata().put("pmmid", String.valueOf(masterTitleId));
        copy.getMetadata().put("site", site.getName());
        em.persist(copy);
        // Reuses the record if the title was targeted to this site before; setting the new copy
        // lets orphan removal delete the old one, and the status goes back to READY either way.
        DistributionSiteTitle siteTitle = first(getDistributionSiteTitles(siteId, List.of(masterTitleId)));
        if (siteTitle == null) {
            siteTitle = new DistributionSiteTitle();
            siteTitle.setSite(site);
            siteTitle.setMasterTitleId(masterTitleId);
            em.persist(siteTitle);
        }
        siteTitle.setTitle(copy);
        siteTitle.setStatus(READY);
        return copy;
    }

    /**
     * Stops at the first site that throws, so sites later in the list are not targeted.
     */
    public Set<Site> target(long titleId, List<Integer> siteIds) throws SiteManagementException {
        Set<Site> sites = new HashSet<>();
        for (Integer siteId : siteIds) {
            createSiteCopy(titleId, siteId);
            sites.add(getSite(siteId));
        }
        return sites;
    }

    public TargetResult targetWithRules(long titleId) {
        TargetResult result = new TargetResult();
        // Targets the title to every site the rule engine names; a site that fails is recorded in
        // errors by name and the loop goes on.
        for (String name : ruleEngine.poll(em.find(Title.class, titleId))) {
            Site site = getSiteByName(name);
            try {
                createSiteCopy(titleId, site.getId());
                result.getSites().add(site);
            } catch (SiteManagementException e) {
                result.getErrors().put(name, e.getMessage());
            }
        }
        return result;
    }

    public void distribute(int siteId, List<Long> titleIds) throws SiteManagementException {
        // Queued distribution: only as many titles start as the site's queue still has room for.
        distribute(siteId, titleIds, true);
    }

    public void distribute(long titleId) throws SiteManagementException {
        // Redistributes to every active site the title was already targeted to; inactive sites are
        // skipped.
        if (em.find(Title.class, titleId) == null) {
            throw new SiteManagementException("No title " + titleId);
        }
        for (DistributionSiteTitle siteTitle : getDistributionSiteTitles(titleId)) {
            if (siteTitle.getSite().isActive()) {
                distribute(siteTitle.getSite().getId(), List.of(titleId));
            }
        }
    }

    public void distributeImmediately(int siteId, List<Long> titleIds) throws SiteManagementException {
        // Starts all the given titles whatever the queue limit.
        distribute(siteId, titleIds, false);
    }

    public void distributeReadyTitlesImmediately(int siteId) throws SiteManagementException {
        // Starts every READY title of the site, ignoring the queue limit.
        distribute(siteId, getDistributionSiteTitlesBySiteAndStatus(siteId, READY).stream()
                .map(DistributionSiteTitle::getMasterTitleId).collect(Collectors.toList()), false);
    }

    /**
     * Makes site copies of the titles not yet targeted to the site, then starts the titles, while the site's queue
     * has room when checkQueue is set.
     */
    private void distribute(int siteId, List<Long> titleIds, boolean checkQueue) throws SiteManagementException {
        // Master ids already targeted to the site; the others get a site copy first, so every
        // requested title has a record.
        List<Long> targeted = getDistributionSiteTitles(siteId, null).stream().map(DistributionSiteTitle::getMasterTitleId).collect(Collectors.toList());
        for (Long titleId : titleIds) {
            if (!targeted.contains(titleId)) {
                createSiteCopy(titleId, siteId);
            }
        }
        // Example: with 3 in progress and a limit of 5, two more titles start: inQueue++ <
        // maxInQueue compares 3, then 4, and the next title compares 5 and keeps its status.
        int inQueue = getDistributionSiteTitlesBySiteAndStatus(siteId, IN_PROGRESS).size();
        int maxInQueue = em.find(DistributionSite.class, siteId).getMaxInQueueSize();
        // The records are read again after the copies above, so the new ones are included.
        for (DistributionSiteTitle siteTitle : getDistributionSiteTitles(siteId, null)) {
            // Order of the tests matters: inQueue grows only for titles that would otherwise
            // start, and never when checkQueue is false, because && and || stop early.
            if (titleIds.contains(siteTitle.getMasterTitleId()) && siteTitle.getStatus() != IN_PROGRESS && (!checkQueue || inQueue++ < maxInQueue)) {
                siteTitle.setStatus(IN_PROGRESS);
            }
        }
    }

    public void updateDistributionStatus(long masterTitleId, DistributionStatus status) {
        // Only records now IN_PROGRESS change, so one update applies to every site where the title
        // is being distributed and leaves finished records alone.
        for (DistributionSiteTitle siteTitle : getDistributionSiteTitles(masterTitleId)) {
            if (siteTitle.getStatus() != IN_PROGRESS) {
                continue;
            }
            siteTitle.setStatus(status);
            DistributionSite site = siteTitle.getSite();
            // On DISTRIBUTED, the site's export plugin, if one is set, exports this record to the
            // site's base path; any failure, an unknown plugin included, turns the record FAILED.
            if (status == DISTRIBUTED && site.getExportPlugin() != null) {
                try {
                    ISiteExporter exporter = getExportPlugin(site.getExportPlugin()).getExporter();
                    exporter.setParams(site.getExportParams());
                    exporter.exportTitles(site, List.of(siteTitle), site.getBasePath());
                } catch (Exception e) {
                    siteTitle.setStatus(FAILED);
                }
            }
        }
    }

    public void updateTrackingStatus(int siteId, long masterTitleId, TrackingStatus status) {
        // Creates the tracking record on the first update for this site and title, so callers
        // never create it themselves.
        TrackingSiteTitle siteTitle = getTrackingSiteTitle(masterTitleId, siteId);
        if (siteTitle == null) {
            siteTitle = new TrackingSiteTitle();
            siteTitle.setSite(em.find(TrackingSite.class, siteId));
            siteTitle.setMasterTitleId(masterTitleId);
            em.persist(siteTitle);
        }
        siteTitle.setStatus(status);
    }

    public void updateTitlesStatusFromInProgressToFailed() {
        // Marks every in-progress distribution on all sites as FAILED.
        getDistributionSiteTitlesByStatus(IN_PROGRESS).forEach(t -> t.setStatus(FAILED));
    }

    public Map<Title, Exception> purgeSiteTitles(long masterTitleId) {
        // Records still in progress are kept and reported by their site copy; the others are
        // removed, and tracking records are always removed.
        Map<Title, Exception> failures = new HashMap<>();
        for (DistributionSiteTitle siteTitle : getDistributionSiteTitles(masterTitleId)) {
            if (siteTitle.getStatus() == IN_PROGRESS) {
                failures.put(siteTitle.getTitle(), inProgress(siteTitle));
            } else {
                em.remove(siteTitle);
            }
        }
        getTrackingSiteTitles(masterTitleId).forEach(em::remove);
        Title master = em.find(Title.class, masterTitleId);
        // The master title is deleted only when nothing was left in progress and it still exists.
        if (failures.isEmpty() && master != null) {
            em.remove(master);
        }
        return failures;
    }

    @Deprecated
    public void delete(long distributionTitleId) {
        // Removes one record by its own id, not by the master title id.
        em.remove(getDistributionSiteTitleById(distributionTitleId));
    }

    public void deleteTitle(long masterTitleId) {
        // Throws IllegalStateException before anything is removed if any site is still
        // distributing the title.
        checkNotInProgress(masterTitleId);
        getDistributionSiteTitles(masterTitleId).forEach(em::remove);
        getTrackingSiteTitles(masterTitleId).forEach(em::remove);
    }

    public void deleteTrackingSiteTitle(long masterTitleId, int siteId) {
        checkNotInProgress(masterTitleId);
        // Checks the title's distribution records, not its tracking ones, before removing this
        // single tracking record.
        em.remove(getTrackingSiteTitle(masterTitleId, siteId));
    }

    private void checkNotInProgress(long masterTitleId) {
        // The exception is unchecked so the lambda can throw it; it names the first in-progress
        // record found.
        getDistributionSiteTitles(masterTitleId).stream().filter(t -> t.getStatus() == IN_PROGRESS).findAny().ifPresent(t -> {
            throw inProgress(t);
        });
    }

    private static IllegalStateException inProgress(DistributionSiteTitle siteTitle) {
        return new IllegalStateException("Title " + siteTitle.getMasterTitleId() + " is in progress at site " + siteTitle.getSite().getName());
    }

    public List<MasterTitleDistStatus> getRecentDistributionActivity(List<DistributionStatus> statuses, int page, int pageSize, boolean orderDesc,
            List<Long> titleIds) {
        // Pages over master ids ordered by their latest update among records with the given
        // statuses, then loads every site record for each id on the page. Example: page 2 with
        // pageSize 20 skips 40 ids.
        return query(Long.class, "select t.masterTitleId from DistributionSiteTitle t", "t.status in :statuses", null, false, titleIds,
                "group by t.masterTitleId order by max(t.updated)" + (orderDesc ? " desc" : "")).setParameter("statuses", statuses)
                .setFirstResult(page * pageSize).setMaxResults(pageSize).getResultList().stream()
                .map(titleId -> new MasterTitleDistStatus(titleId, getDistributionSiteTitles(titleId))).collect(Collectors.toList());
    }

    public List<DistributionSiteTitle> getDistributionSiteTitlesByMasterTitleId(long titleId) {
        return getDistributionSiteTitles(titleId);
    }

    public int getMasterTitleCountOfLogicalSite(int logicalSiteId, List<Long> titleIds) {
        return getMasterTitleCount(logicalSiteId, true, titleIds);
    }

    public int getMasterTitleCountOfDistributionSite(int distributionSiteId, List<Long> titleIds) {
        return getMasterTitleCount(distributionSiteId, false, titleIds);
    }

    private int getMasterTitleCount(int siteId, boolean logical, List<Long> titleIds) {
        // Counts distinct master ids, so a title on several sites counts once.
        return query(Long.class, "select count(distinct t.masterTitleId) from DistributionSiteTitle t", null, siteId, logical,
                titleIds, "").getSingleResult().intValue();
    }

    public List<Long> getMasterTitleIdsOfLogicalSite(int logicalSiteId, int from, int to, boolean ascending, List<Long> titleIds) {
        return getMasterTitleIds(logicalSiteId, true, from, to, ascending, titleIds);
    }

    public List<Long> getMasterTitleIdsOfDistributionSite(int distributionSiteId, int from, int to, boolean ascending, List<Long> titleIds) {
        return getMasterTitleIds(distributionSiteId, false, from, to, ascending, titleIds);
    }

    private List<Long> getMasterTitleIds(int siteId, boolean logical, int from, int to, boolean ascending, List<Long> titleIds) {
        // Returns ids from position from, inclusive, to position to, exclusive; for example from
        // 10 and to 30 gives up to 20 ids.
        return query(Long.class, "select distinct t.masterTitleId from DistributionSiteTitle t", null, siteId, logical,
                titleIds, "order by t.masterTitleId" + (ascending ? "" : " desc")).setFirstResult(from).setMaxResults(to - from).getResultList();
    }

    public List<List<?>> getAggDistStatusCountsOfLogicalSite(int logicalSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds) {
        return getAggStatusCounts("DistributionSiteTitle", logicalSiteId, true, groupByOnlyDates, from, to, titleIds);
    }

    public List<List<?>> getAggDistStatusCountsOfDistributionSite(int distributionSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds) {
        return getAggStatusCounts("DistributionSiteTitle", distributionSiteId, false, groupByOnlyDates, from, to, titleIds);
    }

    public List<List<?>> getAggTrackStatusCountsOfLogicalSite(int logicalSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds) {
        return getAggStatusCounts("TrackingSiteTitle", logicalSiteId, true, groupByOnlyDates, from, to, titleIds);
    }

    public List<List<?>> getAggTrackStatusCountsOfDistributionSite(int distributionSiteId, boolean groupByOnlyDates, long from, long to, List<Long> titleIds) {
        return getAggStatusCounts("TrackingSiteTitle", distributionSiteId, false, groupByOnlyDates, from, to, titleIds);
    }

    /**
     * Rows of [date, status, count] of the titles updated between from and to, by date (truncated to the day when
     * groupByOnlyDates is set) and status.
     */
    private List<List<?>> getAggStatusCounts(String entity, int siteId, boolean logical, boolean groupByOnlyDates, long from, long to, List<Long> titleIds) {
        // The same expression is used in select, group by and order by, so each row's date matches
        // its group.
        String date = groupByOnlyDates ? "function('trunc', t.updated)" : "t.updated";
        // from and to are epoch milliseconds wrapped in Date; between includes both ends.
        return query(Object[].class, "select " + date + ", t.status, count(t) from " + entity + " t",
                "t.updated between :from and :to", siteId, logical, titleIds, "group by " + date + ", t.status order by " + date)
                .setParameter("from", new Date(from)).setParameter("to", new Date(to)).getResultList().stream()
                .<List<?>>map(Arrays::asList).collect(Collectors.toList());
    }

    public Set<Integer> getActiveDistributionSitesInError(List<Long> titleIds) {
        // Ids of active sites with at least one FAILED record, optionally limited to the given
        // titles.
        return getActiveSitesInError("DistributionSiteTitle", FAILED, titleIds);
    }

    public Set<String> getActiveTrackingSitesInError(List<Long> titleIds) {
        // The same site-id query run on tracking records, with the ids returned as strings.
        return getActiveSitesInError("TrackingSiteTitle", TrackingStatus.FAILED, titleIds).stream().map(String::valueOf).collect(Collectors.toSet());
    }

    private Set<Integer> getActiveSitesInError(String entity, Enum<?> failed, List<Long> titleIds) {
        // The query returns a site id once per failed record; the HashSet keeps each id once.
        return new HashSet<>(query(Integer.class, "select t.site.id from " + entity + " t",
                "t.site.active = true and t.status = :failed", null, false, titleIds, "").setParameter("failed", failed).getResultList());
    }

    public boolean isSiteNameAlreadyUsed(String name) {
        return getSiteByName(name) != null;
    }

    public boolean isExternalSiteIdAlreadyUsed(String externalSiteId, SiteType type) {
        // An external id counts as used only when a site of the same type has it; sites of other
        // types may share it.
        return getSitesByExternalId(externalSiteId).stream().anyMatch(s -> s.getType() == type);
    }

    public Job getTimerJob(DistributionSite site) {
        // Reads the job from the stored site, so the argument only needs a valid id.
        return em.find(DistributionSite.class, site.getId()).getTimerJob();
    }

    private <T extends Site> T create(T site, Integer parentSiteId) {
        // A null parent makes a top-level site; otherwise the parent is looked up as a
        // LogicalSite.
        if (parentSiteId != null) {
            site.setParent(em.find(LogicalSite.class, parentSiteId));
        }
        em.persist(site);
        return site;
    }

    private static ExportPlugin getExportPlugin(String name) throws SiteExportException {
        // An unknown name fails with SiteExportException, which updateDistributionStatus turns
        // into a FAILED record.
        String line = EXPORT_PLUGINS.getProperty(name);
        if (line == null) {
            throw new SiteExportException("Unknown export plugin: " + name);
        }
        // Example: "com.x.Exporter a b c" gives class com.x.Exporter, list [b, c] and last
        // argument a; a line with fewer than two tokens makes get or subList throw.
        List<String> parts = Arrays.asList(line.trim().split("\\s+"));
        Class<?> exporterClass;
        try {
            exporterClass = Class.forName(parts.get(0));
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded leaves null in the plugin instead of failing here.
            exporterClass = null;
        }
        return new ExportPlugin(name, exporterClass, parts.subList(2, parts.size()), parts.get(1));
    }

    /**
     * Queries "select ... t where condition", adding the site (or the logical site's child sites) and the optional
     * titleIds filters, then the tail (grouping and order).
     */
    private <T> TypedQuery<T> query(Class<T> type, String select, String condition, Integer siteId, boolean logical, List<Long> titleIds, String tail) {
        // Every filter starts with " and ", and the first is turned into " where " below. Example:
        // siteId 7, logical false and titleIds [1, 2] give "where t.site.id = :site and
        // t.masterTitleId in :titleIds"; with no filters the select is used as is.
        String where = (condition == null ? "" : " and " + condition)
                + (siteId == null ? "" : logical ? " and t.site.parent.id = :site" : " and t.site.id = :site")
                + (titleIds == null ? "" : " and t.masterTitleId in :titleIds");
        TypedQuery<T> query = em.createQuery(select + where.replaceFirst(" and ", " where ") + " " + tail, type);
        if (siteId != null) {
            query.setParameter("site", siteId);
        }
        if (titleIds != null) {
            query.setParameter("titleIds", titleIds);
        }
        return query;
    }

    private <T> List<T> list(Class<T> type, String jpql, Object... params) {
        TypedQuery<T> query = em.createQuery(jpql, type);
        // Positional parameters are 1-based, so params[0] binds ?1.
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query.getResultList();
    }

    private static <T> T first(List<T> results) {
        // Returns null for no results, which callers such as isSiteNameAlreadyUsed rely on.
        return results.isEmpty() ? null : results.get(0);
    }

    /** Merges every copy of the resource on the class path. */
    private static Properties load(String resource) {
        Properties properties = new Properties();
        try {
            // Every class path resource of that name is loaded in class loader order; a key in a
            // later file replaces the same key from an earlier one.
            for (URL url : Collections.list(SiteManager.class.getClassLoader().getResources(resource))) {
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked, so a read failure stops the static fields from being set and the
            // class fails to load.
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
