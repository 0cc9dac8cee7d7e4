/*
 * Distribution lifecycle: READY when targeted, IN_PROGRESS once started, then DISTRIBUTED or
 * FAILED.
 */
package com.ericsson.cms.sites.core.entities;

public enum DistributionStatus {
    READY, IN_PROGRESS, DISTRIBUTED, FAILED
}
