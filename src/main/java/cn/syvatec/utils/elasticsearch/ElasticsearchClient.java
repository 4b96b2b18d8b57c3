/*
 * Wraps an Elasticsearch low-level RestClient so that a JSON request body can be rewritten between
 * longitude/latitude and projected x/y coordinates before it is sent, and the response body after
 * it arrives. The constructors fix the target projection, a bit set of ProjectCondition flags and
 * the hosts. performRequest checks the request bits, then walks the parsed body and applies
 * ProjectCondition.conditionalProject to every node. It sends the request and repeats the same
 * steps on the response with the response bits. close releases the underlying RestClient.
 */
package cn.syvatec.utils.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.supermap.data.PrjCoordSysType;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ElasticsearchClient implements Closeable {
    private final static String DEFAULT_HOST = "localhost:9200";

    /**
     * Zero, so no body is rewritten unless a flag set is passed in.
     */
    private final static int DEFAULT_PROJECT_CONDITION = ProjectCondition.NONE;

    private final static PrjCoordSysType DEFAULT_PRJ_COORD_SYS_TYPE
            = PrjCoordSysType.PCS_CHINA_2000_3_DEGREE_GK_40;

    private final RestClient restClient;

    /**
     * A bit set of ProjectCondition constants: the low three bits govern requests and the next
     * three govern responses. performRequest, projectRequest and projectResponse test it.
     */
    private final int conditionFlag;

    private final Gson gson;

    /**
     * Holds the target projection used for every coordinate conversion this client does.
     */
    private final ProjectCondition projectCondition;

    public ElasticsearchClient(String... hosts) {
        this(DEFAULT_PRJ_COORD_SYS_TYPE, hosts);
    }

    public ElasticsearchClient(PrjCoordSysType prjCoordSysType, String... hosts) {
        this(prjCoordSysType, DEFAULT_PROJECT_CONDITION, hosts);
    }

    public ElasticsearchClient(int conditionFlag, String... hosts) {
        this(DEFAULT_PRJ_COORD_SYS_TYPE, conditionFlag, hosts);
    }

    public ElasticsearchClient(
            PrjCoordSysType prjCoordSysType, int conditionFlag, String... hosts) {
        this.conditionFlag = conditionFlag;
        this.projectCondition = new ProjectCondition(prjCoordSysType);
        this.gson = new Gson();
        // An empty host list falls back to a single host built from DEFAULT_HOST.
        int hostsCount = hosts.length;
        HttpHost[] httpHosts;
        if (hostsCount > 0) {
            httpHosts = new HttpHost[hostsCount];
            for (int i = 0; i < hostsCount; i++) {
                httpHosts[i] = stringToHttpHost(hosts[i]);
            }
        } else {
            httpHosts = new HttpHost[] {
                    stringToHttpHost(DEFAULT_HOST)
            };
        }
        this.restClient = RestClient.builder(httpHosts).build();
    }

    public String performRequest(
            String method, String endpoint,
            Map<String, String> params, String requestBody,
            Header... headers) throws IOException {
        // Any one of the three request bits is enough to parse and rewrite the body. For example,
        // a flag of 10 (REQ_LONLAT_ARRAY | RES_XY_ARRAY) projects lon/lat arrays in requests to
        // x/y and turns x/y arrays in responses back into lon/lat.
        final int requestProjectCondition = ProjectCondition.REQ_XY_ARRAY
                | ProjectCondition.REQ_LONLAT_ARRAY | ProjectCondition.REQ_LONLLAT_MAP;
        final boolean shouldProjectRequest = (conditionFlag & requestProjectCondition) > 0;
        if (shouldProjectRequest && requestBody != null) {
            requestBody = projectRequest(requestBody, conditionFlag);
        }
        // A null body sends the request without an entity.
        final NStringEntity requestEntity = requestBody == null ? null : new NStringEntity(
                requestBody, ContentType.APPLICATION_JSON);
        final Response response = restClient.performRequest(
                method, endpoint, params, requestEntity, headers);

        final int responseProjectCondition = ProjectCondition.RES_XY_ARRAY
                | ProjectCondition.RES_LONLAT_ARRAY | ProjectCondition.RES_LONLLAT_MAP;
        final boolean shouldProjectResponse
                = (conditionFlag & responseProjectCondition) > 0;
        final HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            // A response without a body, such as that to HEAD, has nothing to read or project.
            return "";
        }
        // The body is read whole and decoded as UTF-8. A projected response is serialised again by
        // Gson, so its formatting may differ from what the server sent.
        final byte[] bytes = EntityUtils.toByteArray(responseEntity);
        String responseBody = new String(bytes, StandardCharsets.UTF_8);
        if (shouldProjectResponse) {
            responseBody = projectResponse(responseBody, conditionFlag);
        }
        return responseBody;
    }

    @Override
    public void close() throws IOException {
        restClient.close();
    }

    /**
     * Expects "host:port" with a numeric port and always uses plain http. A string without a colon
     * throws ArrayIndexOutOfBoundsException, a non-numeric port throws NumberFormatException, and
     * anything after a second colon is ignored.
     */
    private static HttpHost stringToHttpHost(String hostString) {
        final String[] hostComponents = hostString.split(":");
        return new HttpHost(
                hostComponents[0],
                Integer.parseInt(hostComponents[1]),
                "http");
    }

    /**
     * Parses the body into a Gson tree, rewrites matching coordinate nodes in place through walk,
     * and serialises the tree again. Only the request bits of the condition are passed on.
     */
    private String projectRequest(String body, int condition) {
        final JsonElement rootJsonElement = gson.fromJson(body, JsonElement.class);
        final JsonElement updatedRootJsonElement = walk(
                rootJsonElement,
                encodedElement -> projectCondition.conditionalProject(
                        encodedElement,
                        (condition & ProjectCondition.REQ_XY_ARRAY) > 0,
                        (condition & ProjectCondition.REQ_LONLAT_ARRAY) > 0,
                        (condition & ProjectCondition.REQ_LONLLAT_MAP) > 0
                )
        );
        return updatedRootJsonElement.toString();
    }

    /**
     * Works like projectRequest but passes on only the three response bits.
     */
    private String projectResponse(String body, int condition) {
        final JsonElement rootJsonElement = gson.fromJson(body, JsonElement.class);
        final JsonElement updatedRootJsonElement = walk(
                rootJsonElement,
                encodedElement -> projectCondition.conditionalProject(
                        encodedElement,
                        (condition & ProjectCondition.RES_XY_ARRAY) > 0,
                        (condition & ProjectCondition.RES_LONLAT_ARRAY) > 0,
                        (condition & ProjectCondition.RES_LONLLAT_MAP) > 0
                )
        );
        return updatedRootJsonElement.toString();
    }

    /**
     * Depth-first and pre-order: the action runs on a node before its children. Once an array is
     * rewritten, the walk descends into the new projected numbers, which are primitives and are
     * left alone. Returns the same element it was given, changed in place.
     */
    private static JsonElement walk(
            JsonElement jsonElement, Consumer<JsonElement> action) {
        action.accept(jsonElement);
        if (jsonElement.isJsonArray()) {
            final JsonArray children = jsonElement.getAsJsonArray();
            children.forEach(child -> walk(child, action));
        } else if (jsonElement.isJsonObject()) {
            final Set<Map.Entry<String, JsonElement>> children
                    = jsonElement.getAsJsonObject().entrySet();
            children.forEach(childKeyValue -> walk(childKeyValue.getValue(), action));
        }
        return jsonElement;
    }

    /**
     * The library's example. The arguments are the condition flag, the method, the endpoint, then
     * optionally the request body and the hosts. It performs that one request and prints the
     * response body.
     */
    public static void main(String... args) throws IOException {
        // With fewer than four arguments the body stays null, so the request goes without an
        // entity.
        final String requestBody = args.length > 3 ? args[3] : null;
        // Math.min keeps the start index in bounds when there are fewer than four arguments. The
        // hosts array is then empty, and the default host is used.
        final String[] hosts = Arrays.copyOfRange(args, Math.min(4, args.length), args.length);
        try (ElasticsearchClient client = new ElasticsearchClient(Integer.parseInt(args[0]), hosts)) {
            System.out.println(client.performRequest(
                    args[1], args[2], Collections.emptyMap(), requestBody));
        }
    }

}
