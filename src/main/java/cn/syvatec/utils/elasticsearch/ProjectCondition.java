/*
 * Finds coordinate pairs inside a Gson tree and replaces them in place with projected or
 * unprojected values. A two-element numeric array inside the lon/lat range is forward-projected to
 * x/y in the target projection, and one inside the x/y range is inverse-projected to lon/lat. An
 * object with exactly the numeric keys "lon" and "lat" is forward-projected, and its values are
 * overwritten. ElasticsearchClient combines the public int bit flags to choose which shapes count,
 * separately for requests and responses. Conversion goes through CoordSysTranslator with one
 * PrjCoordSys fixed per instance.
 */
package cn.syvatec.utils.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.supermap.data.CoordSysTranslator;
import com.supermap.data.Point2D;
import com.supermap.data.Point2Ds;
import com.supermap.data.PrjCoordSys;
import com.supermap.data.PrjCoordSysType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProjectCondition {

    public static final int NONE = 0;

    public static final int REQ_XY_ARRAY = 1;

    public static final int REQ_LONLAT_ARRAY = 1 << 1;

    public static final int REQ_LONLLAT_MAP = 1 << 2;

    public static final int RES_XY_ARRAY = 1 << 3;

    public static final int RES_LONLAT_ARRAY = 1 << 4;

    public static final int RES_LONLLAT_MAP =  1 << 5;

    public static final int ALL = REQ_XY_ARRAY | REQ_LONLAT_ARRAY | REQ_LONLLAT_MAP
            | RES_XY_ARRAY | RES_LONLAT_ARRAY | RES_LONLLAT_MAP;

    private final static int DIMENSION = 2;

    private final static int LON_IDX = 0;

    private final static int LAT_IDX = 1;

    private final static int X_IDX = 0;

    private final static int Y_IDX = 1;

    private final static String LON_KEY = "lon";

    private final static String LAT_KEY = "lat";

    private final static double LON_MIN = -180.0;

    private final static double LON_MAX = 180.0;

    private final static double LAT_MIN = -90.0;

    private final static double LAT_MAX = 90.0;

    /**
     * The x/y ranges start at 100000, far above any longitude or latitude, so no pair can fall in
     * both ranges.
     */
    private final static double X_MIN = 100000.0;

    private final static double X_MAX = 61000000.0;

    private final static double Y_MIN = 100000.0;

    private final static double Y_MAX = 5000000.0;

    /**
     * Order matters: index 0 is lon and index 1 is lat, matching LON_IDX and LAT_IDX.
     * elementMapToList and the value writing in conditionalProject both rely on this order.
     */
    private final static List<String> VALID_KEYS = new ArrayList<>(DIMENSION);

    static {
        VALID_KEYS.add(LON_KEY);
        VALID_KEYS.add(LAT_KEY);
    }

    private final PrjCoordSys targetPrjCoordSys;

    ProjectCondition(PrjCoordSysType prjCoordSysType) {
        this.targetPrjCoordSys = new PrjCoordSys(prjCoordSysType);
    }

    void conditionalProject(JsonElement jsonElement,
        boolean xyArrayRecognized, boolean lonLatArrayRecognized, boolean lonLatMapRecognized) {
        if (jsonElement.isJsonArray()
                && (xyArrayRecognized || lonLatArrayRecognized)) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            // Arrays of any other length are left as they are. Non-numeric members are skipped, so
            // such a pair ends up with fewer than two coords and fails the range checks below.
            if (jsonArray.size() == DIMENSION) {
                List<Double> coords = new ArrayList<>(DIMENSION);
                for (JsonElement childElement : jsonArray) {
                    if (childElement.isJsonPrimitive()) {
                        JsonPrimitive childPrimitive = childElement.getAsJsonPrimitive();
                        if (childPrimitive.isNumber()) {
                            coords.add(childPrimitive.getAsDouble());
                        }
                    }
                }
                List<Double> projectedCoords;
                // Lon/lat is tried before x/y. For example, [116.4, 39.9] lies in the lon/lat
                // range and goes forward, while [40500000.0, 4420000.0] has x in 100000..61000000
                // and y in 100000..5000000 and goes back.
                if (lonLatArrayRecognized && isValidLonLatCoords(coords)) {
                    projectedCoords = forwardProject(coords);
                } else if (xyArrayRecognized && isValidXyCoords(coords)) {
                    projectedCoords = inverseProject(coords);
                } else {
                    return;
                }
                // Removes from the end so the lower index stays valid, then appends the two new
                // values. If the projection failed, the same values are written back.
                for (int i = DIMENSION - 1; i >= 0; i--) {
                    jsonArray.remove(i);
                }
                projectedCoords.forEach(jsonArray::add);
            }
        } else if (jsonElement.isJsonObject() && lonLatMapRecognized) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            Map<String, JsonElement> elementMap = entrySetToElementMap(entrySet);
            // Requires the object to have exactly two entries; any extra key, even beside valid
            // lon and lat, leaves it unchanged.
            if (isValidLonLatCoords(elementMap)) {
                List<Double> coords = elementMapToList(elementMap);
                List<Double> projectedCoords = forwardProject(coords);
                // Each key here is "lon" or "lat", so indexOf picks the matching projected value:
                // x goes into lon and y goes into lat.
                entrySet.forEach(entry -> {
                    entry.setValue(
                            new JsonPrimitive(projectedCoords.get(
                                    VALID_KEYS.indexOf(entry.getKey()))));
                });
            }
        }
    }

    /**
     * Checks both key names and that each value is a JSON number before the range check, so
     * elementMapToList below cannot fail.
     */
    private static boolean isValidLonLatCoords(Map<String, JsonElement> elementMap) {
        if (elementMap.size() == DIMENSION) {
            boolean typeValid = VALID_KEYS.stream().allMatch(key -> {
                if (elementMap.containsKey(key)) {
                    JsonElement value = elementMap.get(key);
                    if (value.isJsonPrimitive()) {
                        JsonPrimitive primitive = value.getAsJsonPrimitive();
                        return primitive.isNumber();
                    }
                }
                return false;
            });
            if (typeValid) {
                List<Double> coordsAsDoubles = elementMapToList(elementMap);
                return isValidLonLatCoords(coordsAsDoubles);
            }
        }
        return false;
    }

    /**
     * Copies the entries into a separate map for lookups, while the original entry set is kept for
     * writing values back.
     */
    private static Map<String, JsonElement> entrySetToElementMap(
            Set<Map.Entry<String, JsonElement>> entrySet) {
        return entrySet.stream().collect(
                Collectors.toMap(
                        entry -> entry.getKey(),
                        entry -> entry.getValue()
                )
        );
    }

    /**
     * Assumes both keys exist with numeric primitive values, which callers ensure first through
     * isValidLonLatCoords.
     */
    private static List<Double> elementMapToList(Map<String, JsonElement> elementMap) {
        return VALID_KEYS.stream()
                .map(key -> elementMap.get(key).getAsJsonPrimitive().getAsDouble())
                .collect(Collectors.toList());
    }

    private static boolean isValidLonLatCoords(List<Double> coords) {
        return isValidCoords(coords, LON_MIN, LON_MAX, LAT_MIN, LAT_MAX);
    }

    private static boolean isValidXyCoords(List<Double> coords) {
        return isValidCoords(coords, X_MIN, X_MAX,  Y_MIN, Y_MAX);
    }

    /**
     * Bounds are inclusive. A list whose size is not two, as happens when an array member was not
     * a number, is rejected.
     */
    private static boolean isValidCoords(List<Double> coords, double firstDimMin, double firstDimMax,
            double secondDimMin, double secondDimMax) {
        if (coords.size() == DIMENSION) {
            double x = coords.get(X_IDX);
            if (x < firstDimMin || firstDimMax < x) {
                return false;
            }
            double y = coords.get(Y_IDX);
            return secondDimMin <= y && y <= secondDimMax;
        } else {
            return false;
        }
    }

    private List<Double> forwardProject(List<Double> lonLat) {
        return project(lonLat, true);
    }

    private List<Double> inverseProject(List<Double> xy) {
        return project(xy, false);
    }

    /**
     * Translates a single point with CoordSysTranslator; forward treats the input as lon/lat,
     * otherwise as x/y. On failure the input list itself is returned. X_IDX equals LON_IDX and
     * Y_IDX equals LAT_IDX, so the result keeps the same positions.
     */
    private List<Double> project(
            List<Double> coords, boolean forward) {
        final int sourceDimOneIdx;
        final int sourceDimTwoIdx;
        final int targetDimOneIdx;
        final int targetDimTwoIdx;
        if (forward) {
            sourceDimOneIdx = LON_IDX;
            sourceDimTwoIdx = LAT_IDX;
            targetDimOneIdx = X_IDX;
            targetDimTwoIdx = Y_IDX;
        } else {
            sourceDimOneIdx = X_IDX;
            sourceDimTwoIdx = Y_IDX;
            targetDimOneIdx = LON_IDX;
            targetDimTwoIdx = LAT_IDX;
        }
        final Point2D point = new Point2D(coords.get(sourceDimOneIdx), coords.get(sourceDimTwoIdx));
        final Point2Ds points = new Point2Ds(new Point2D[]{ point });
        final boolean success = forward
                ? CoordSysTranslator.forward(points, targetPrjCoordSys)
                : CoordSysTranslator.inverse(points, targetPrjCoordSys);
        if (success) {
            // Writes into a new list, so the caller's list is left unchanged.
            List<Double> targetCoords = coords.stream().collect(Collectors.toList());
            Point2D targetPoint = points.getItem(0);
            targetCoords.set(targetDimOneIdx, targetPoint.getX());
            targetCoords.set(targetDimTwoIdx, targetPoint.getY());
            return targetCoords;
        } else {
            return coords;
        }
    }

}
