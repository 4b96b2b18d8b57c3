/*
 * Runs ElasticsearchClient end to end against one EmbeddedElasticsearch node, which is started
 * before the first test and closed after the last. Every request goes through perform, which
 * closes its client afterwards, so each call builds a new client. Most tests write with one set of
 * ProjectCondition flags and read back with none (or the reverse), so any projection shows as a
 * difference between the body sent and the document stored or returned. Each test uses its own
 * index names, so tests can share the node without overwriting each other's documents.
 */
package cn.syvatec.utils.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.supermap.data.PrjCoordSysType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each use of the client against a real Elasticsearch node. The expected coordinates are
 * those of CGCS2000 Gauss-Krüger zone 40: longitude 120 is its central meridian, so x is the false
 * easting 40 500 000 m, and on GRS 80 the meridian arc to latitude 30 is 3 320 113.4 m.
 */
public class ElasticsearchClientTest {
    private static final double X = 40500000.0;

    private static final double Y = 3320113.4;

    /**
     * Shared by all tests and reached through localhost:9200.
     */
    private static EmbeddedElasticsearch elasticsearch;

    @BeforeClass
    public static void startElasticsearch() throws Exception {
        elasticsearch = new EmbeddedElasticsearch();
        elasticsearch.start();
    }

    @AfterClass
    public static void closeElasticsearch() throws IOException {
        elasticsearch.close();
    }

    private static String perform(final ElasticsearchClient client, final String method,
            final String endpoint, final String body) throws IOException {
        // The try-with-resources closes the client even when the request throws;
        // connectsToTheGivenHostAndCloses relies on this close.
        try (ElasticsearchClient closing = client) {
            return closing.performRequest(method, endpoint, Collections.emptyMap(), body);
        }
    }

    private static JsonObject source(final ElasticsearchClient client, final String index)
            throws IOException {
        final String response = perform(client, "GET", "/" + index + "/_doc/1", "");
        // _source is the document as indexed, so it shows what the request body became after any
        // request projection.
        return JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("_source");
    }

    /**
     * Asserts a pair written either as an array or as a map with the keys "lon" and "lat".
     */
    private static void assertPair(
            final double first, final double second, final JsonElement pair) {
        // A first value above 180 cannot be a longitude, so it is taken as an easting in metres
        // and compared within 5 cm; degrees are compared within 1e-7. For example, assertPair(X,
        // Y, …) uses 0.05, while assertPair(120, 30, …) uses 1e-7.
        final double tolerance = first > 180 ? 0.05 : 1e-7;
        // Both shapes are read in the same order, first the longitude or x, then the latitude or
        // y.
        final JsonElement[] values = pair.isJsonArray()
                ? new JsonElement[] {pair.getAsJsonArray().get(0), pair.getAsJsonArray().get(1)}
                : new JsonElement[] {pair.getAsJsonObject().get("lon"),
                        pair.getAsJsonObject().get("lat")};
        assertEquals(first, values[0].getAsDouble(), tolerance);
        assertEquals(second, values[1].getAsDouble(), tolerance);
    }

    @Test
    public void connectsToTheGivenHostAndCloses() throws IOException {
        final ElasticsearchClient client = new ElasticsearchClient("localhost:9200");
        assertTrue(perform(client, "GET", "/", "").contains("\"number\" : \"6.8.23\""));
        // perform has already closed this client, so a second request must fail with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> client.performRequest("GET", "/", Collections.emptyMap(), ""));
    }

    @Test
    public void passesBodiesThroughUnchangedByDefault() throws IOException {
        perform(new ElasticsearchClient(), "PUT", "/plain/_doc/1", "{\"location\": [120, 30]}");
        final String response = perform(new ElasticsearchClient(), "GET", "/plain/_doc/1", "");
        // An exact substring match, spacing included, shows that the default client sends the body
        // byte for byte.
        assertTrue(response, response.contains("\"_source\":{\"location\": [120, 30]}"));

        perform(new ElasticsearchClient(), "PUT", "/plain/_doc/2", "{\"name\": \"北京\"}");
        final String named = perform(new ElasticsearchClient(), "GET", "/plain/_doc/2", "");
        // Non-ASCII text must survive the round trip unchanged.
        assertTrue(named, named.contains("\"_source\":{\"name\": \"北京\"}"));
        // A HEAD request returns no body; a null request body is accepted, and the result is an
        // empty string.
        assertEquals("", perform(new ElasticsearchClient(), "HEAD", "/plain", null));
    }

    @Test
    public void projectsRequestBodies() throws IOException {
        // The flags are OR-ed, so one request can have both its arrays and its lon/lat maps
        // rewritten.
        perform(new ElasticsearchClient(
                        ProjectCondition.REQ_LONLAT_ARRAY | ProjectCondition.REQ_LONLLAT_MAP),
                "PUT", "/lonlat/_doc/1", "{\"a\":[120,30],\"b\":{\"lon\":120,\"lat\":30}}");
        // Reading with no flags returns the stored values as they are.
        final JsonObject projected = source(new ElasticsearchClient(), "lonlat");
        assertPair(X, Y, projected.get("a"));
        assertPair(X, Y, projected.get("b"));

        // The reverse direction: an x/y array sent in metres is stored as 120, 30.
        perform(new ElasticsearchClient(ProjectCondition.REQ_XY_ARRAY),
                "PUT", "/xy/_doc/1", "{\"a\":[" + X + "," + Y + "]}");
        assertPair(120, 30, source(new ElasticsearchClient(), "xy").get("a"));
    }

    @Test
    public void projectsResponseBodiesIndependentlyOfRequests() throws IOException {
        // The document is stored unprojected, then read back with all three response flags.
        perform(new ElasticsearchClient(), "PUT", "/stored/_doc/1",
                "{\"a\":[120,30],\"b\":{\"lon\":120,\"lat\":30},\"c\":[" + X + "," + Y + "]}");
        final JsonObject projected = source(new ElasticsearchClient(ProjectCondition.RES_XY_ARRAY
                | ProjectCondition.RES_LONLAT_ARRAY | ProjectCondition.RES_LONLLAT_MAP), "stored");
        assertPair(X, Y, projected.get("a"));
        assertPair(X, Y, projected.get("b"));
        // Field c held metres, so it comes back in degrees.
        assertPair(120, 30, projected.get("c"));

        // Request and response flags on one client act separately: writes turn degrees into
        // metres, and responses turn metres into degrees.
        final int both = ProjectCondition.REQ_LONLAT_ARRAY | ProjectCondition.RES_XY_ARRAY;
        // refresh=true makes the document visible to the search below; without it, the hits array
        // may be empty and get(0) would fail.
        perform(new ElasticsearchClient(both), "PUT", "/both/_doc/1?refresh=true",
                "{\"a\":[120,30]}");
        assertPair(X, Y, source(new ElasticsearchClient(), "both").get("a"));
        final String found = perform(new ElasticsearchClient(both), "POST", "/both/_search",
                "{\"query\":{\"match_all\":{}}}");
        final JsonObject hit = JsonParser.parseString(found).getAsJsonObject()
                .getAsJsonObject("hits").getAsJsonArray("hits").get(0).getAsJsonObject();
        // Search hits are projected too, even though the stored value is in metres.
        assertPair(120, 30, hit.getAsJsonObject("_source").get("a"));
    }

    @Test
    public void projectsIntoTheChosenCoordinateSystem() throws IOException {
        // 117°E is zone 39's central meridian, so the easting is its false easting of 39 500 000.
        // Latitude 30 is unchanged, so the northing equals Y.
        perform(new ElasticsearchClient(PrjCoordSysType.PCS_CHINA_2000_3_DEGREE_GK_39,
                ProjectCondition.REQ_LONLAT_ARRAY), "PUT", "/zone39/_doc/1", "{\"a\":[117,30]}");
        assertPair(39500000.0, Y, source(new ElasticsearchClient(), "zone39").get("a"));
    }

    @Test
    public void mainPrintsTheResponseBody() throws IOException {
        final PrintStream standardOut = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what main prints; autoflush pushes each println into the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            ElasticsearchClient.main("2", "PUT", "/example/_doc/1", "{\"location\":[120,30]}");
            // Discards the PUT's output, so only the GET's printed body is parsed.
            printed.reset();
            ElasticsearchClient.main("8", "GET", "/example/_doc/1", "", "localhost:9200");
        } finally {
            // Restored in finally, so later tests write to the real standard output even if main
            // throws.
            System.setOut(standardOut);
        }
        final JsonObject response = JsonParser.parseString(printed.toString()).getAsJsonObject();
        assertPair(120, 30, response.getAsJsonObject("_source").get("location"));
    }
}
