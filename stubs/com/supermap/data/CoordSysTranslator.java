/*
 * Stand-in for CoordSysTranslator of the commercial GIS library com.supermap.data, which no
 * registry serves. The projection itself is done by proj4j.
 */
package com.supermap.data;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts points in place between longitude/latitude and the projected x/y of a PrjCoordSys.
 */
public final class CoordSysTranslator {
    private CoordSysTranslator() {
    }

    /**
     * Turns the points' longitude/latitude into projected x/y, and returns whether that succeeded.
     */
    public static boolean forward(final Point2Ds points, final PrjCoordSys prjCoordSys) {
        return translate(points, prjCoordSys.geographic, prjCoordSys.projected);
    }

    /**
     * Turns the points' projected x/y into longitude/latitude, and returns whether that succeeded.
     */
    public static boolean inverse(final Point2Ds points, final PrjCoordSys prjCoordSys) {
        return translate(points, prjCoordSys.projected, prjCoordSys.geographic);
    }

    /**
     * The points are changed only when every one of them converts to finite values.
     */
    private static boolean translate(final Point2Ds points,
            final CoordinateReferenceSystem source, final CoordinateReferenceSystem target) {
        final CoordinateTransform transform = new BasicCoordinateTransform(source, target);
        final ProjCoordinate[] results = new ProjCoordinate[points.items.length];
        try {
            for (int i = 0; i < results.length; i++) {
                final Point2D point = points.items[i];
                results[i] = transform.transform(
                        new ProjCoordinate(point.x, point.y), new ProjCoordinate());
                if (!Double.isFinite(results[i].x) || !Double.isFinite(results[i].y)) {
                    return false;
                }
            }
        } catch (final Proj4jException e) {
            return false;
        }
        for (int i = 0; i < results.length; i++) {
            points.items[i].x = results[i].x;
            points.items[i].y = results[i].y;
        }
        return true;
    }
}
