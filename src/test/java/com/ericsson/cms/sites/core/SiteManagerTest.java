/*
 * Drives the site manager through one embeddable EJB container that @BeforeClass starts and
 * @AfterClass closes, so all tests share its stored sites, titles and in-memory rules. Each test
 * therefore makes its own uniquely named sites and fresh titles and asserts only on those, never
 * on totals. Helpers build sites and saved titles and read statuses and ids back, while the nested
 * Exporter writes each call into EXPORTS so export plugin use can be checked.
 */
package com.ericsson.cms.sites.core;

import static com.ericsson.cms.sites.core.entities.DistributionStatus.*;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import com.ericsson.cms.sites.core.entities.*;
import com.ericsson.cms.sites.export.ExportPlugin;
import com.ericsson.cms.sites.export.ISiteExporter;
import com.tandbergtv.watchpoint.pmm.TitleStore;
import com.tandbergtv.watchpoint.pmm.entities.Title;

import java.util.*;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;

import org.junit.*;

public class SiteManagerTest {
    private static EJBContainer container;
    private static ISiteManager sites;
    private static TitleStore titleStore;
    /**
     * Filled by Exporter and never cleared, so the exact list asserted in
     * statusUpdatesExportThroughTheSitesPlugin holds only while no other test exports titles.
     */
    private static final List<String> EXPORTS = new ArrayList<>();

    /**
     * Named by class in an ExportPlugin; the test expects each getExporter call to give a new
     * instance.
     */
    public static class Exporter implements ISiteExporter {
        /**
         * Records the whole params map as text; Berlin's single format entry gives "{format=mxf}".
         */
        public void setParams(Map<String, String> params) {
            EXPORTS.add(params.toString());
        }

        /**
         * Adds one entry per title, such as "Berlin 42 /out" for master 42 exported under /out.
         */
        public void exportTitles(DistributionSite site, Collection<DistributionSiteTitle> titles, String basePath) {
            titles.forEach(t -> EXPORTS.add(site.getName() + " " + t.getMasterTitleId() + " " + basePath));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        container = EJBContainer.createEJBContainer();
        sites = (ISiteManager) container.getContext().lookup("java:global/sites/SiteManager");
        titleStore = (TitleStore) container.getContext().lookup("java:global/sites/TitleStore");
    }

    @AfterClass
    public static void stop() {
        container.close();
    }

    private static int logical(String name) {
        LogicalSite site = new LogicalSite();
        site.setName(name);
        return sites.createLogicalSite(site).getId();
    }

    /**
     * Every distribution site uses the movie template, the only one expected to be compatible, and
     * a queue of one, which is why a second title sent to a site with one in progress is expected
     * to stay READY; a null parent makes a top-level site.
     */
    private static int distribution(String name, Integer parent) {
        DistributionSite site = new DistributionSite();
        site.setName(name);
        site.setTemplateName("movie");
        site.setMaxInQueueSize(1);
        return sites.createDistributionSite(site, parent).getId();
    }

    private static int tracking(String name) {
        TrackingSite site = new TrackingSite();
        site.setName(name);
        return sites.createTrackingSite(site, null).getId();
    }

    /**
     * Takes metadata as key, value pairs, so title("genre", "comedy") stores genre=comedy; an odd
     * count throws ArrayIndexOutOfBoundsException. The id read back is the one the store generates
     * on persist.
     */
    private static long title(String... metadata) {
        Title title = new Title();
        for (int i = 0; i < metadata.length; i += 2) {
            title.getMetadata().put(metadata[i], metadata[i + 1]);
        }
        return titleStore.save(title).getId();
    }

    private static long movie() {
        // The rating is what the targeting test expects copies to keep; titles without it are
        // expected to be refused.
        return title("rating", "PG", "genre", "drama");
    }

    /**
     * Reads the first site title for this master at this site; get(0) throws if there is none.
     */
    private static DistributionStatus status(long master, int site) {
        return sites.getDistributionSiteTitles(site, List.of(master)).get(0).getStatus();
    }

    private static List<Integer> ids(Collection<? extends Site> sites) {
        return sites.stream().map(Site::getId).collect(toList());
    }

    @Test
    public void siteCreationAndLookups() throws Exception {
        DistributionSite oslo = new DistributionSite();
        oslo.setName("Oslo");
        oslo.setExternalId("ext-oslo");
        int europe = logical("Europe"), site = sites.createDistributionSite(oslo, europe).getId();
        assertTrue(sites.isSiteNameAlreadyUsed("Oslo") && sites.isExternalSiteIdAlreadyUsed("ext-oslo", SiteType.DISTRIBUTION));
        // External ids are checked per site type, so the same id is still free for a tracking
        // site.
        assertFalse(sites.isExternalSiteIdAlreadyUsed("ext-oslo", SiteType.TRACKING));
        assertEquals(site, sites.getSitesByExternalId("ext-oslo").get(0).getId());
        // A new distribution site is expected to get a timer job that maps back to it.
        assertEquals(site, sites.getAssociatedDistributionSite(sites.getTimerJob(oslo).getId()).getId());
        assertTrue(ids(sites.getTopLevelSites()).contains(europe) && !ids(sites.getTopLevelSites()).contains(site));
        sites.inactivate(site);
        assertTrue(ids(sites.getAllDistributionSites()).contains(site) && !ids(sites.getActiveDistributionSites()).contains(site));
        assertTrue(ids(sites.getAllSites()).contains(europe));
        // The stub LicenseClient licenses zero sites of every type, so both limits count as
        // reached.
        assertTrue(sites.hasReachedMaxLicensedDistributionSites() && sites.hasReachedMaxLicensedTrackingSites());
    }

    @Test
    public void trackingSitesAreKeptByUpdateSiteProperties() {
        int site = distribution("Rome", null), first = tracking("Rome 1"), second = tracking("Rome 2");
        // Once dissociated, only the first tracker is expected to be shareable again; the second
        // stays tied to Rome.
        sites.associateTrackingSites(Set.of(first, second), site);
        sites.dissociateTrackingSite(site, first);
        assertTrue(ids(sites.getShareableTrackingSites(site)).contains(first) && !ids(sites.getShareableTrackingSites(site)).contains(second));
        DistributionSite changed = (DistributionSite) sites.getSite(site);
        changed.setName("Roma");
        // Emptying tracking sites and timer job on the copy checks that updateSiteProperties keeps
        // the stored ones and applies only properties such as the name.
        changed.setTrackingSites(new HashSet<>());
        changed.setTimerJob(null);
        sites.updateSiteProperties(changed);
        DistributionSite stored = (DistributionSite) sites.getSite(site);
        assertEquals(List.of("Roma", List.of(second), true), List.of(stored.getName(), ids(stored.getTrackingSites()), stored.getTimerJob() != null));
    }

    @Test
    public void deleteAndInactivateRefusedWhileInUse() throws Exception {
        int nordic = logical("Nordic"), helsinki = distribution("Helsinki", nordic);
        assertThrows(EntitiesAssociatedException.class, () -> sites.delete(nordic));
        long master = movie();
        sites.distributeImmediately(helsinki, List.of(master));
        // A title in progress blocks inactivation until its status leaves IN_PROGRESS.
        assertThrows(SiteManagementException.class, () -> sites.inactivate(helsinki));
        sites.updateDistributionStatus(master, DISTRIBUTED);
        sites.inactivate(helsinki);
        sites.activate(helsinki);
        assertTrue(sites.getSite(helsinki).isActive());
        // Deletion runs title, distribution site, then logical site, so each is free of dependants
        // when removed.
        sites.deleteTitle(master);
        sites.delete(helsinki);
        sites.delete(nordic);
        assertNull(sites.getSite(nordic));
    }

    @Test
    public void distributionTemplatesAndExportPlugins() throws Exception {
        assertEquals(Set.of("movie", "legacy"), sites.getDistributionTemplateNames());
        sites.getDistributionTemplatesInfo().forEach(t -> assertEquals(t.getName().equals("movie"), t.isCompatible()));
        ExportPlugin plugin = new ExportPlugin("recording", Exporter.class, List.of(), "xml");
        assertNotSame(plugin.getExporter(), plugin.getExporter());
        // A plugin with no exporter class is expected to fail with a message naming the plugin and
        // a cause attached.
        Exception e = assertThrows(SiteManagementException.class, new ExportPlugin("absent", null, null, "xml")::getExporter);
        assertTrue(e.getMessage().contains("absent") && e.getCause() != null);
    }

    @Test
    public void copiesAndTargetingWithRules() throws Exception {
        int site = distribution("Lisbon", null), other = distribution("Porto", null);
        long master = movie(), bare = title("genre", "comedy");
        assertEquals(List.of(site), ids(sites.target(master, List.of(site))));
        Map<String, String> copy = sites.getSiteCopies(master).get(0).getMetadata();
        // A copy's metadata holds the master id as text under pmmid, the site's name and the
        // master's own fields such as rating.
        assertEquals(List.of("" + master, "Lisbon", "PG"), List.of(copy.get("pmmid"), copy.get("site"), copy.get("rating")));
        assertThrows(SiteManagementException.class, () -> sites.target(bare, List.of(site)));
        assertThrows(SiteManagementException.class, () -> sites.createSiteCopy(-1, site));
        RuleEngineClient ruleEngine = (RuleEngineClient) container.getContext().lookup("java:global/sites/RuleEngineClient");
        // The rule engine is a container singleton whose rules are never removed, so this rule
        // stays for the rest of the run.
        ruleEngine.addRule("genre", "comedy", "Porto");
        // The rule matches bare, but a title without rating is refused, so Porto appears as an
        // error keyed by site name; with a rating added the same rule targets Porto.
        assertEquals(Set.of("Porto"), sites.targetWithRules(bare).getErrors().keySet());
        assertEquals(List.of(other), ids(sites.targetWithRules(title("genre", "comedy", "rating", "PG")).getSites()));
    }

    @Test
    public void distributionKeepsTitlesReadyWhileQueueIsFull() throws Exception {
        int site = distribution("Vienna", null), closed = distribution("Graz", null);
        long first = movie();
        sites.target(first, List.of(site, closed));
        // Both sites hold the title as READY; with Graz inactive, its copy is expected to stay
        // READY when the master is distributed.
        sites.inactivate(closed);
        sites.distribute(first);
        // Vienna's queue of one already holds the first title, so this second movie is expected to
        // wait as READY.
        sites.distribute(site, List.of(movie()));
        assertEquals(List.of(IN_PROGRESS, READY), List.of(status(first, site), status(first, closed)));
        assertEquals(1, sites.getDistributionSiteTitlesBySiteAndStatus(site, READY).size());
        // Sending ready titles immediately is expected to bypass the queue limit, leaving both in
        // progress.
        sites.distributeReadyTitlesImmediately(site);
        assertEquals(2, sites.getDistributionSiteTitlesBySiteAndStatus(site, IN_PROGRESS).size());
        assertThrows(SiteManagementException.class, () -> sites.distribute(-1L));
    }

    @Test
    public void statusUpdatesExportThroughTheSitesPlugin() throws Exception {
        int berlin = distribution("Berlin", null), bonn = distribution("Bonn", null), hamburg = distribution("Hamburg", null);
        for (int id : List.of(berlin, bonn)) {
            DistributionSite site = (DistributionSite) sites.getSite(id);
            site.setExportPlugin(id == berlin ? "recording" : "unknown");
            site.setBasePath("/out");
            site.getExportParams().put("format", "mxf");
            sites.save(site);
        }
        long master = movie(), stuck = movie();
        sites.target(master, List.of(berlin, bonn, hamburg));
        sites.distribute(master);
        // Marking DISTRIBUTED exports: Berlin's params and title are recorded, Bonn with its
        // unknown plugin falls to FAILED, and Hamburg with no plugin just becomes DISTRIBUTED.
        sites.updateDistributionStatus(master, DISTRIBUTED);
        assertEquals(List.of("{format=mxf}", "Berlin " + master + " /out"), EXPORTS);
        assertEquals(List.of(DISTRIBUTED, FAILED, DISTRIBUTED), List.of(status(master, berlin), status(master, bonn), status(master, hamburg)));
        // Berlin's queue of one is free again since master is DISTRIBUTED, so stuck goes in
        // progress and is then swept to FAILED.
        sites.distribute(berlin, List.of(stuck));
        sites.updateTitlesStatusFromInProgressToFailed();
        assertEquals(FAILED, status(stuck, berlin));
    }

    @Test
    public void removalRefusedWhileInProgress() throws Exception {
        int site = distribution("Dublin", null), tracker = tracking("Dublin tracker");
        long master = movie(), single = movie();
        sites.distribute(site, List.of(master));
        // The bean's IllegalStateException reaches the caller wrapped in EJBException, as EJB does
        // for runtime exceptions, while purgeSiteTitles returns such failures in a map instead.
        assertTrue(assertThrows(EJBException.class, () -> sites.deleteTitle(master)).getCause() instanceof IllegalStateException);
        assertTrue(sites.purgeSiteTitles(master).values().iterator().next() instanceof IllegalStateException);
        sites.updateDistributionStatus(master, DISTRIBUTED);
        sites.updateTrackingStatus(tracker, master, TrackingStatus.DISTRIBUTED);
        sites.deleteTrackingSiteTitle(master, tracker);
        assertNull(sites.getTrackingSiteTitle(master, tracker));
        sites.deleteTitle(master);
        assertTrue(sites.getSiteCopies(master).isEmpty());
        // Re-targeting gives the purge a READY title it can remove, so the failure map is empty;
        // after the purge no copy can be made.
        sites.target(master, List.of(site));
        assertTrue(sites.purgeSiteTitles(master).isEmpty());
        assertThrows(SiteManagementException.class, () -> sites.createSiteCopy(master, site));
        sites.target(single, List.of(site));
        // delete is passed the site title's own id here.
        sites.delete(sites.getDistributionSiteTitle(single).getId());
        assertNull(sites.getDistributionSiteTitle(single));
    }

    @Test
    public void titleLookups() throws Exception {
        int iberia = logical("Iberia"), seville = distribution("Seville", iberia), valencia = distribution("Valencia", iberia);
        long master = movie();
        sites.target(master, List.of(valencia, seville));
        sites.distribute(seville, List.of(master));
        long latest = sites.getDistributionSiteTitle(master).getId();
        assertEquals(seville, sites.getDistributionSiteTitleById(latest).getSite().getId());
        assertEquals(2, sites.getDistributionSiteTitlesByMasterTitleId(master).size());
        assertEquals(2, sites.getDistributionSiteTitlesOfLogicalSite(iberia, List.of(master)).size());
        assertTrue(sites.getDistributionSiteTitlesByStatus(IN_PROGRESS).stream().anyMatch(t -> t.getId() == latest));
    }

    @Test
    public void recentActivityIsPagedByLatestUpdate() throws Exception {
        int site = distribution("Athens", null);
        List<Long> masters = List.of(movie(), movie(), movie());
        for (long master : masters) {
            sites.target(master, List.of(site));
            // The pauses give each master its own update time; re-targeting the first makes it
            // latest, so oldest first the order is masters 1, 2, 0.
            Thread.sleep(5);
        }
        sites.target(masters.get(0), List.of(site));
        // The results fit pages of two with true as newest first: newest-first page 1 holds only
        // master 1, and oldest-first page 0 ends with master 2.
        MasterTitleDistStatus last = sites.getRecentDistributionActivity(List.of(READY), 1, 2, true, masters).get(0);
        assertEquals(List.of(masters.get(1), 1), List.of(last.getMasterTitleId(), last.getSiteTitles().size()));
        assertEquals((long) masters.get(2), sites.getRecentDistributionActivity(List.of(READY), 0, 2, false, masters).get(1).getMasterTitleId());
        assertTrue(sites.getRecentDistributionActivity(List.of(FAILED), 0, 2, true, masters).isEmpty());
    }

    @Test
    public void masterTitleCountsAndIds() throws Exception {
        int balkans = logical("Balkans"), zagreb = distribution("Zagreb", balkans), split = distribution("Split", balkans);
        long one = movie(), two = movie(), three = movie();
        sites.target(one, List.of(zagreb));
        sites.target(two, List.of(zagreb, split));
        sites.target(three, List.of(split));
        assertEquals(3, sites.getMasterTitleCountOfLogicalSite(balkans, null));
        assertEquals(1, sites.getMasterTitleCountOfDistributionSite(zagreb, List.of(two, three)));
        // The lists fit an offset into creation order: skipping one of three, two, one leaves two,
        // one, and Split's masters oldest first are two, three.
        assertEquals(List.of(two, one), sites.getMasterTitleIdsOfLogicalSite(balkans, 1, 3, false, null));
        assertEquals(List.of(two, three), sites.getMasterTitleIdsOfDistributionSite(split, 0, 5, true, null));
    }

    @Test
    public void aggregatedStatusCountsWithAndWithoutTruncation() throws Exception {
        // Taken before anything is created, so from..to covers everything made here and 0..from-1
        // nothing.
        long from = System.currentTimeMillis();
        int baltic = logical("Baltic"), riga = distribution("Riga", baltic), tracker = tracking("Riga tracker");
        sites.target(movie(), List.of(riga));
        Thread.sleep(5);
        sites.target(movie(), List.of(riga));
        sites.updateTrackingStatus(tracker, 1, TrackingStatus.ARCHIVED);
        long to = System.currentTimeMillis() + 1;
        // subList(1, 3) keeps status and count and drops the leading column; truncated, both READY
        // titles share one row, while untruncated the two, made 5 ms apart, give two rows.
        List<List<?>> byDay = sites.getAggDistStatusCountsOfLogicalSite(baltic, true, from, to, null);
        assertEquals(List.of(List.of(READY, 2L)), byDay.stream().map(row -> row.subList(1, 3)).collect(toList()));
        assertEquals(2, sites.getAggDistStatusCountsOfDistributionSite(riga, false, from, to, null).size());
        assertTrue(sites.getAggDistStatusCountsOfDistributionSite(riga, true, 0, from - 1, null).isEmpty());
        assertEquals(List.of(TrackingStatus.ARCHIVED, 1L), sites.getAggTrackStatusCountsOfDistributionSite(tracker, true, from, to, null).get(0).subList(1, 3));
    }

    @Test
    public void sitesInErrorLeaveInactiveSitesOut() throws Exception {
        int sofia = distribution("Sofia", null), varna = distribution("Varna", null), tracker = tracking("Sofia tracker");
        long master = movie();
        sites.target(master, List.of(sofia, varna));
        sites.distribute(master);
        sites.updateDistributionStatus(master, FAILED);
        // Both sites fail the title, but Varna is then inactivated, so only Sofia is expected in
        // error; tracking sites in error come back as id strings.
        sites.inactivate(varna);
        sites.updateTrackingStatus(tracker, master, TrackingStatus.FAILED);
        assertEquals(Set.of(sofia), sites.getActiveDistributionSitesInError(List.of(master)));
        assertEquals(Set.of("" + tracker), sites.getActiveTrackingSitesInError(List.of(master)));
    }
}
