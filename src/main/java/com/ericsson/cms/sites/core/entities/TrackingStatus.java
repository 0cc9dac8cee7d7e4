/*
 * Statuses a tracking site can report for a master title.
 */
package com.ericsson.cms.sites.core.entities;

public enum TrackingStatus {
    DISTRIBUTED, ARCHIVED, FAILED
}
