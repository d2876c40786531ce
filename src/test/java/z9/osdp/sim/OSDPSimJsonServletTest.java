/*
 * Starts one OSDPInteractiveSim for the whole class and drives its web port with form-encoded
 * POSTs to /json/<method>. It checks that card reads and inputs reach the model, that an empty
 * parameter is refused, and that a state request carrying a version waits for the next change. The
 * sim is shared, so state left by one test is visible to the others.
 */
package z9.osdp.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OSDPSimJsonServletTest
{
    private static OSDPInteractiveSim sim;
    private static int webPort;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void startSim() throws Exception
    {
        // freePort closes its probe socket before returning, so the sim can bind both ports
        // itself.
        webPort = freePort();
        sim = new OSDPInteractiveSim(freePort(), webPort);
        sim.start();
    }

    @AfterAll
    static void stopSim()
    {
        sim.stop();
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static HttpRequest post(String method, String form)
    {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + webPort + "/json/" + method))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    }

    private static HttpResponse<String> send(String method, String form) throws Exception
    {
        return client.send(post(method, form), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void cardReadAndInputReachTheModel() throws Exception
    {
        assertEquals(200, send("cardRead", "bitCount=26&data=0a1b2c3f").statusCode());
        assertEquals(200, send("input", "index=0&value=true").statusCode());
        JSONObject state = new JSONObject(send("state", "").body());
        assertTrue(state.getBoolean("eventsQueued"));
        assertTrue(state.getJSONArray("inputs").getBoolean(0));
    }

    @Test
    void missingParameterIsRefused() throws Exception
    {
        // An empty value counts as missing, and the 400 body names the parameter.
        HttpResponse<String> resp = send("cardRead", "bitCount=26&data=");
        assertEquals(400, resp.statusCode());
        assertEquals("Missing parameter data", resp.body());
    }

    @Test
    void stateWithVersionWaitsForTheNextChange() throws Exception
    {
        long version = sim.getModel().getVersion();
        // Sends the current version, so the request is held until the model's version moves past
        // it.
        CompletableFuture<HttpResponse<String>> pending = client.sendAsync(post("state", "version=" + version),
                HttpResponse.BodyHandlers.ofString());
        Thread.sleep(300);
        // After 300 ms with no change, the request must still be open.
        assertFalse(pending.isDone());
        sim.queueKeypadData("12");
        // Queuing keypad data changes the model and releases the request; starting from version 5,
        // the reply must carry 6 or more.
        assertTrue(new JSONObject(pending.get().body()).getLong("version") > version);
    }
}
