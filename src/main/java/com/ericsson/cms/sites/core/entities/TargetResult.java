/*
 * Filled by SiteManager.targetWithRules; both collections start empty and are changed through the
 * returned references.
 */
package com.ericsson.cms.sites.core.entities;

import java.util.*;

/** The sites a title was targeted to, and the errors by site name for those it could not be. */
public class TargetResult {
    private Set<Site> sites = new HashSet<>();

    private Map<String, String> errors = new HashMap<>();

    public Set<Site> getSites() {
        return sites;
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
