/*
 * Stand-in for Point2Ds of the commercial GIS library com.supermap.data, which no registry serves.
 */
package com.supermap.data;

/**
 * The points that CoordSysTranslator converts in place.
 */
public class Point2Ds {
    final Point2D[] items;

    public Point2Ds(final Point2D[] items) {
        this.items = items;
    }

    public Point2D getItem(final int index) {
        return items[index];
    }
}
