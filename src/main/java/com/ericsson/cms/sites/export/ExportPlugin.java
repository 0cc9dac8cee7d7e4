package com.ericsson.cms.sites.export;

import com.ericsson.cms.sites.core.SiteManagementException;

import java.util.List;

/**
 * Describes one export plugin by its name, the exporter class that does the work, its configurable
 * parameter names and the file extension used for distributed files.
 */
public class ExportPlugin {
    /**
     * The name of the plugin
     */
    private String name;

    /**
     * The exporter class which handles the export, usually what the import will look form on the destination system.
     */
    private Class<?> exporterClass;

    /**
     * The names of the parameters that can be configured
     */
    private List<String> paramNames;

    /**
     * The file extension which files distributed to this site will use
     */
    private String fileExtension;

    /**
     * Values are stored as given without checks. A null or unsuitable exporter class shows up only
     * when getExporter is called.
     */
    public ExportPlugin(String name, Class<?> exporterClass, List<String> paramNames, String fileExtension) {
        this.name = name;
        this.exporterClass = exporterClass;
        this.paramNames = paramNames;
        this.fileExtension = fileExtension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getExporterClass() {
        return exporterClass;
    }

    public void setExporterClass(Class<?> exporterClass) {
        this.exporterClass = exporterClass;
    }

    /**
     * Creates a new exporter on every call through the class's no-argument constructor, so
     * exporters are not shared between callers.
     */
    public ISiteExporter getExporter()
            throws SiteManagementException {
        try {
            return (ISiteExporter)exporterClass.newInstance();
        } catch (Exception e) {
            // Any failure is wrapped with the class and plugin name, keeping the cause. This
            // covers a null class, a missing or failing constructor, or a class that does not
            // implement ISiteExporter.
            throw new SiteManagementException("Unable to instantiate the exporter class: " +
                    exporterClass + " of plugin: " + name, e);
        }
    }

    public List<String> getParamNames() {
        return paramNames;
    }

    public void setParamNames(List<String> paramNames) {
        this.paramNames = paramNames;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
