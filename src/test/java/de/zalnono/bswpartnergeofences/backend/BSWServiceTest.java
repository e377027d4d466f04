/*
 * Exercises BSWService's partner search, both with a callback and through searchSynchronized,
 * against the default endpoint, a local server answering 503, and an endpoint that cannot be
 * reached. It also stores three partners and checks that BSWRepository returns them nearest first,
 * capped at the count asked.
 */
package de.zalnono.bswpartnergeofences.backend;

import static de.zalnono.TestSupport.MUNICH_LAT;
import static de.zalnono.TestSupport.MUNICH_LON;
import static de.zalnono.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import de.zalnono.TestSupport;
import de.zalnono.bswpartnergeofences.backend.request.SOLRRequest;
import de.zalnono.bswpartnergeofences.backend.response.SOLRResponse;
import de.zalnono.bswpartnergeofences.database.Database;
import de.zalnono.bswpartnergeofences.model.Partner;
import de.zalnono.bswpartnergeofences.repositories.BSWRepository;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the partner search and the repository's nearest partners. */
@RunWith(RobolectricTestRunner.class)
public class BSWServiceTest {

    @Before
    public void fresh() throws Exception {
        TestSupport.freshProcess();
    }

    /**
     * The radius is in kilometres around the Munich point, and the search is filtered to
     * "OFFLINEPARTNER" with the given result limit.
     */
    private static SOLRRequest near(double radiusKm, int limit) {
        SOLRRequest request = new SOLRRequest();
        request.setLocation(MUNICH_LAT, MUNICH_LON, radiusKm);
        request.setFilter(Collections.singletonList("OFFLINEPARTNER"));
        request.setLimit(limit);
        return request;
    }

    /** What search reports: the body on success, else the error's JSON and message. */
    private static Object[] search(SOLRRequest request) throws Exception {
        // The future turns the asynchronous callback into a return value. The 10-second timeout on
        // get makes a callback that never comes fail the test rather than hang it.
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        new BSWService(app()).search(request, new BSWService.BSWCallback<SOLRResponse>() {
            @Override
            public void onSuccess(SOLRResponse object) {
                // Success yields one element, the response, and an error yields two: the error
                // JSON and the message. Callers read [0] and [1] accordingly.
                result.complete(new Object[]{object});
            }

            @Override
            public void onError(JsonObject errorObj, Object errorType, String errorMessage) {
                result.complete(new Object[]{errorObj, errorMessage});
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void searchReportsPartnersHttpErrorsAndFailures() throws Exception {
        // Within 1 km and a limit of 25, the search returns four partners.
        List<Partner> partners = ((SOLRResponse) search(near(1, 25))[0]).getContentEntities();
        assertEquals(4, partners.size());
        assertEquals("Optik Marienplatz", partners.get(0).getShortName());
        assertEquals("+ 2 % Aktionsbonus", partners.get(0).getCampaignBonus());
        assertEquals(48.1372, partners.get(0).getLocation().getLatitude(), 1e-9);
        // The limit caps the result: a limit of 2 returns 2 partners.
        assertEquals(2, new BSWService(app()).searchSynchronized(near(1, 2)).size());

        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/geopush", exchange -> {
            byte[] body = "{\"error\":\"maintenance\"}".getBytes(StandardCharsets.UTF_8);
            // Answers 503 with a JSON body, so both the parsed body and the status text can be
            // checked.
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            // The service is pointed at the local server through the bsw.endpoint system property,
            // using the port actually chosen.
            System.setProperty("bsw.endpoint", "http://127.0.0.1:" + failing.getAddress().getPort());
            Object[] error = search(near(1, 25));
            assertEquals("maintenance", ((JsonObject) error[0]).get("error").getAsString());
            // "Service Unavailable" is the standard reason phrase for 503.
            assertEquals("Service Unavailable", error[1]);
            // searchSynchronized returns null on an HTTP error.
            assertNull(new BSWService(app()).searchSynchronized(near(1, 25)));
        } finally {
            failing.stop(0);
        }

        TestSupport.portalUp(false);
        Object[] failure = search(near(1, 25));
        assertNull(failure[0]);
        assertTrue(String.valueOf(failure[1]), String.valueOf(failure[1]).contains("127.0.0.1"));
        assertNull(new BSWService(app()).searchSynchronized(near(1, 25)));
    }

    @Test
    public void nearestPartnersComeNearestFirstAndAtMostTheCountAsked() throws Exception {
        // Room refuses the main thread
        Thread insert = new Thread(() -> Database.getDatabase(app()).dao().insertPartners(
                new Partner(3, "P-3", "Drei", "1 %", false, "", false, true, new Partner.Location(48.30, 11.5755)),
                new Partner(1, "P-1", "Eins", "1 %", false, "", false, true, new Partner.Location(48.14, 11.5755)),
                new Partner(2, "P-2", "Zwei", "1 %", false, "", false, true, new Partner.Location(48.20, 11.5755))));
        // join makes the inserts finish before the repository is queried.
        insert.start();
        insert.join();
        // The partners differ only in latitude (48.14, 48.20, 48.30). With a limit of 2, the
        // farthest one, Drei, is dropped.
        List<Partner> nearest = TestSupport.value(
                BSWRepository.getInstance(app()).getNearestPartners(app(), MUNICH_LAT, MUNICH_LON, 2), c -> true).partners;
        assertEquals(2, nearest.size());
        assertEquals("Eins", nearest.get(0).getShortName());
        assertEquals("Zwei", nearest.get(1).getShortName());
        // About 111 km per degree of latitude puts 6,950 m at roughly 0.0625 degrees north of the
        // Munich point; the check allows ±50 m.
        assertEquals(6_950, nearest.get(1).getDistanceToUser(), 50);
    }
}
