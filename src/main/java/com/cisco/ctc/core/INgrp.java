/*
 * Read-only view of a JAR manifest's ext-rel-grp attributes, offered as individual release fields
 * and as combined version formats; extending Comparable lets instances be ordered.
 */
package com.cisco.ctc.core;

import java.util.Date;

/**
 * Model for representing Ext-Rel-Grp (extension release group) manifest key-value pairs (attributes)
 */
public interface INgrp extends Comparable
{
    boolean isEmpty();
    
    String getExternalCustomerVisibleFormat();
    String getMajorMaintenanceFormat();
    /**
     * Returned as a Comparable so callers can order versions without knowing their format.
     */
    Comparable getManifestVersionOrdinal();
    String getFullVersionFormat();
    String getSpecificationTitle();
    String getInternalDeveloperVisibleFormat();

    String getMajorReleaseNumber();
    String getMaintenanceReleaseNumber();
    String getInterimVersionNumber();
    String getMajorRebuildDesignator();
    String getTechnologyReleaseDesignator();
    String getRebuildDesignator();
    String getRebuildDate();
    Date getRebuildDateAsDate();
    
    String getManifestClassPath();
    String getMainClass();
}
