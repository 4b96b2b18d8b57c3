/*
 * Stand-in for PrjCoordSysType of the commercial GIS library com.supermap.data, which no registry
 * serves. It holds only the types this project uses, each as the PROJ.4 parameters that proj4j
 * projects with.
 */
package com.supermap.data;

/**
 * Projected coordinate systems on CGCS2000 (GRS 80 ellipsoid), 3-degree Gauss-Krüger zones. The
 * false easting carries the zone number in front of 500 000 m.
 */
public enum PrjCoordSysType {
    /**
     * Zone 40, central meridian 120°E.
     */
    PCS_CHINA_2000_3_DEGREE_GK_40("+proj=tmerc +lat_0=0 +lon_0=120 +k=1 +x_0=40500000 +y_0=0"
            + " +ellps=GRS80 +units=m +no_defs"),

    /**
     * Zone 39, central meridian 117°E.
     */
    PCS_CHINA_2000_3_DEGREE_GK_39("+proj=tmerc +lat_0=0 +lon_0=117 +k=1 +x_0=39500000 +y_0=0"
            + " +ellps=GRS80 +units=m +no_defs");

    final String proj4Parameters;

    PrjCoordSysType(final String proj4Parameters) {
        this.proj4Parameters = proj4Parameters;
    }
}
