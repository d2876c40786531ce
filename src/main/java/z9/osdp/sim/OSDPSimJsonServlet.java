/*
 * Answers the simulator page's JSON calls. handle takes the method name from the request path and
 * checks its parameters through the param helpers. It then applies the change to the shared
 * OSDPSimModel or, for state, waits for a newer version, and replies with the whole model as JSON
 * from state. A bad parameter travels as BadParameterException up to handle, which turns it into a
 * 400 text reply before any JSON is written. GET and POST are handled alike, so parameters may
 * come from the query string or a form body.
 */
package z9.osdp.sim;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import z9.osdp.data.reply.LocalPowerStatus;
import z9.osdp.data.reply.LocalTamperStatus;
import z9.util.Bytes;

/**
 * The page's JSON methods, each at /json/&lt;method&gt;. Every method answers with the model's state;
 * a missing or malformed parameter gets HTTP 400 with a plain-text message.
 */
public class OSDPSimJsonServlet extends HttpServlet
{
    /**
     * How long state waits for a change. Polling stopping changes no version, so this bounds how
     * long the page can show polling as active after it stopped.
     */
    private static final long STATE_WAIT_MS = 2000;

    /**
     * The one model all requests act on and report; the servlet itself keeps no other state.
     */
    private final OSDPSimModel model;

    public OSDPSimJsonServlet(OSDPSimModel model)
    {
        this.model = model;
    }

    /**
     * Lists the same six names as the cases in handle, so keep both in step when adding a method.
     */
    public static String[] methodNames()
    {
        return new String[] { "state", "cardRead", "keypad", "input", "tamper", "power" };
    }

    /**
     * The model as JSON. The version is read first, so a change made while the rest is read is
     * reported again by the next wait.
     */
    static JSONObject state(OSDPSimModel model)
    {
        // Enum values go out by name(), the same spelling enumParam accepts, so the page can send
        // a shown tamper or power status back unchanged.
        return new JSONObject()
                .put("version", model.getVersion())
                .put("connected", model.isConnected())
                .put("secureChannel", model.isSecureChannelEstablished())
                .put("pollingActive", model.isPollingActive())
                .put("pollCount", model.getPollCount())
                .put("idRequestCount", model.getIdRequestCount())
                .put("capRequestCount", model.getCapRequestCount())
                .put("ledColor", model.getLedColor().name())
                .put("ledBlinking", model.isLedBlinking())
                .put("buzzerOn", model.isBuzzerOn())
                .put("buzzerTone", model.getBuzzerTone())
                .put("displayText", model.getDisplayText())
                .put("inputs", new JSONArray(model.getInputs()))
                .put("outputs", new JSONArray(model.getOutputs()))
                .put("tamper", model.getTamperStatus().name())
                .put("power", model.getPowerStatus().name())
                .put("eventsQueued", model.hasEvents());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handle(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        handle(req, resp);
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // The servlet is expected at the exact path /json/<method>, so dropping the six-character
        // prefix leaves the method: "/json/cardRead" gives "cardRead".
        String method = req.getServletPath().substring("/json/".length());
        try
        {
            switch (method)
            {
                case "state":
                    // Without a version the state is returned at once; with one, the reply waits
                    // for a change from that version for at most STATE_WAIT_MS, so the page can
                    // long-poll by sending back the version it last saw. A blank version is
                    // refused as missing.
                    if (req.getParameter("version") != null)
                    {
                        model.waitForVersionChange(longParam(req, "version"), STATE_WAIT_MS);
                    }
                    break;
                case "cardRead":
                    long bitCount = longParam(req, "bitCount");
                    byte[] data = hexParam(req, "data");
                    // hexParam yields at least one byte, because an empty value is refused as
                    // missing and an odd digit count as not hex, so this range is never empty:
                    // data "A5B6" is 2 bytes and allows bitCount 1 to 16. The bound also keeps the
                    // int cast below from losing bits.
                    if (bitCount < 1 || bitCount > data.length * 8)
                    {
                        throw new BadParameterException("bitCount must be 1 to " + data.length * 8 + " for " + data.length + " data bytes");
                    }
                    model.queueCardRead((int) bitCount, data);
                    break;
                case "keypad":
                    model.queueKeypadData(param(req, "keys"));
                    break;
                case "input":
                    long index = longParam(req, "index");
                    // Checked before setInput so a bad index becomes a 400: with 4 inputs, index 4
                    // is refused with "inputs are 0 to 3".
                    if (index < 0 || index >= model.getInputCount())
                    {
                        throw new BadParameterException("No input " + index + "; inputs are 0 to " + (model.getInputCount() - 1));
                    }
                    model.setInput((int) index, booleanParam(req, "value"));
                    break;
                case "tamper":
                    model.setTamperStatus(enumParam(req, "status", LocalTamperStatus.class));
                    break;
                case "power":
                    model.setPowerStatus(enumParam(req, "status", LocalPowerStatus.class));
                    break;
            }
        }
        catch (BadParameterException e)
        {
            // Only parameter errors are answered here, and the return skips the JSON reply so no
            // state follows the message; other exceptions from the model go on to the container.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("text/plain;charset=utf-8");
            resp.getWriter().write(e.getMessage());
            return;
        }
        resp.setContentType("application/json;charset=utf-8");
        // no-store keeps browsers and proxies from reusing an earlier state reply for the page's
        // repeated polls.
        resp.setHeader("Cache-Control", "no-store");
        // Written after the change, so an action's reply already shows its own effect.
        resp.getWriter().write(state(model).toString());
    }

    private static String param(HttpServletRequest req, String name) throws BadParameterException
    {
        String value = req.getParameter(name);
        // A present but blank value counts as missing, and surrounding spaces are dropped, so " 12
        // " parses as 12 in longParam.
        if (value == null || value.trim().isEmpty())
        {
            throw new BadParameterException("Missing parameter " + name);
        }
        return value.trim();
    }

    private static long longParam(HttpServletRequest req, String name) throws BadParameterException
    {
        String value = param(req, name);
        try
        {
            // The full long range is accepted here; each caller checks its own range before
            // narrowing to int.
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            throw new BadParameterException(name + " is not a number: " + value);
        }
    }

    private static boolean booleanParam(HttpServletRequest req, String name) throws BadParameterException
    {
        String value = param(req, name);
        // Only the exact lower-case words pass: "TRUE" or "1" is refused.
        if (!value.equals("true") && !value.equals("false"))
        {
            throw new BadParameterException(name + " must be true or false: " + value);
        }
        return value.equals("true");
    }

    private static byte[] hexParam(HttpServletRequest req, String name) throws BadParameterException
    {
        String value = param(req, name);
        try
        {
            // fromHexString throws IllegalArgumentException for an odd digit count or a non-hex
            // character; both become a 400 naming the parameter.
            return Bytes.fromHexString(value);
        }
        catch (IllegalArgumentException e)
        {
            throw new BadParameterException(name + " must be hex digits, two per byte: " + value);
        }
    }

    private static <E extends Enum<E>> E enumParam(HttpServletRequest req, String name, Class<E> type) throws BadParameterException
    {
        String value = param(req, name);
        try
        {
            // valueOf wants the constant's exact name, case included; any other text becomes a 400
            // naming the enum type.
            return Enum.valueOf(type, value);
        }
        catch (IllegalArgumentException e)
        {
            throw new BadParameterException(name + " is not a " + type.getSimpleName() + ": " + value);
        }
    }

    /**
     * Being checked, it has to be declared by every helper that throws it, and handle is where it
     * is caught.
     */
    private static class BadParameterException extends Exception
    {
        BadParameterException(String message)
        {
            super(message);
        }
    }
}
