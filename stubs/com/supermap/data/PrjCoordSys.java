/*
 * Stand-in for PrjCoordSys of the commercial GIS library com.supermap.data, which no registry
 * serves. It builds the projected coordinate system and its geographic base with proj4j.
 */
package com.supermap.data;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * A projected coordinate system, together with the longitude/latitude system on its ellipsoid.
 */
public class PrjCoordSys {
    final CoordinateReferenceSystem projected;

    final CoordinateReferenceSystem geographic;

    public PrjCoordSys(final PrjCoordSysType type) {
        this.projected = new CRSFactory().createFromParameters(type.name(), type.proj4Parameters);
        this.geographic = projected.createGeographic();
    }
}
