/*
 * Stand-in for the partner portal (see stubs/README.md), which these machines cannot reach. It answers
 * POST /geopush as BSWService sends it (SOLRRequest JSON): the offline partners of the data file
 * partners.json beside this file that lie within query.location.radius km of query.location, nearest
 * first, at most ranges.rangeSize of them, as {"offlinePartnerList": [...]} in the form model.Partner reads.
 * Partners are sent only when filter.buckets asks for OFFLINEPARTNER. It listens on 127.0.0.1 only.
 *
 * Start (port 8080): mvn -q compile exec:java -Dexec.mainClass=partnerportal.PartnerPortal
 * and run the app with -Dbsw.endpoint=http://127.0.0.1:8080
 */
package partnerportal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PartnerPortal {

    public static final String DEFAULT_DATA = "stubs/java/partnerportal/partners.json";
    private static final double EARTH_RADIUS_M = 6371008.8;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        HttpServer server = start(port, data);
        System.out.println("partner portal on http://127.0.0.1:" + server.getAddress().getPort() + "/geopush with " + data);
    }

    /** Starts the portal on the port (0: any free one) with the partners of the data file. */
    public static HttpServer start(int port, Path data) throws IOException {
        final JsonArray partners = JsonParser.parseString(Files.readString(data)).getAsJsonArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geopush", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, error("POST only"));
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, search(partners, JsonParser.parseString(body).getAsJsonObject()));
            } catch (RuntimeException e) {
                send(exchange, 400, error("bad request: " + e.getMessage()));
            }
        });
        server.start();
        return server;
    }

    static JsonObject search(JsonArray partners, JsonObject request) {
        JsonObject location = request.getAsJsonObject("query").getAsJsonObject("location");
        double latitude = location.get("latitude").getAsDouble();
        double longitude = location.get("longitude").getAsDouble();
        double radiusM = location.get("radius").getAsDouble() * 1000;
        int rangeSize = request.getAsJsonObject("ranges").get("rangeSize").getAsInt();
        JsonArray buckets = request.getAsJsonObject("filter").getAsJsonArray("buckets");

        JsonObject response = new JsonObject();
        if (buckets == null || !buckets.contains(new JsonPrimitive("OFFLINEPARTNER"))) {
            return response;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : partners) {
            if (distance(latitude, longitude, e.getAsJsonObject()) <= radiusM) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort(Comparator.comparingDouble(p -> distance(latitude, longitude, p)));
        JsonArray list = new JsonArray();
        for (int i = 0; i < found.size() && i < rangeSize; i++) {
            list.add(found.get(i));
        }
        response.add("offlinePartnerList", list);
        return response;
    }

    /** Great-circle distance in metres (haversine) from the position to the partner's location. */
    static double distance(double lat1, double lon1, JsonObject partner) {
        JsonObject location = partner.getAsJsonObject("location");
        double lat2 = location.get("latitude").getAsDouble();
        double lon2 = location.get("longitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
