/*
 * Stand-in for Point2D of the commercial GIS library com.supermap.data, which no registry serves.
 */
package com.supermap.data;

/**
 * A point whose x is the longitude or easting and whose y is the latitude or northing.
 */
public class Point2D {
    double x;

    double y;

    public Point2D(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
