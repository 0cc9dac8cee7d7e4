/*
 * Holds a distribution template's name, description and compatibility flag, all fixed by the
 * constructor; the flag is taken as given rather than worked out here, and callers read it through
 * isCompatible.
 */
package com.ericsson.cms.sites.distribution;

/** A distribution template by name and description; it is compatible when it names the metadata fields it needs. */
public class TemplateInfo {
    private String name;

    private String description;

    private boolean compatible;

    public TemplateInfo(String name, String description, boolean compatible) {
        this.name = name;
        this.description = description;
        this.compatible = compatible;
    }

    public String getName() {
        return name;
    }

    public boolean isCompatible() {
        return compatible;
    }
}
