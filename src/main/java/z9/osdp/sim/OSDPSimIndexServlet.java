/*
 * Serves the simulator's HTML page at the root path: a table of empty status cells, one checkbox
 * per model input, tamper and power selects, and forms for card reads and keypad keys. The current
 * model state from OSDPSimJsonServlet.state is embedded as initialState for the page script. Any
 * other path gets a 404.
 */
package z9.osdp.sim;

import java.io.IOException;
import java.io.PrintWriter;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import z9.osdp.data.reply.LocalPowerStatus;
import z9.osdp.data.reply.LocalTamperStatus;

/**
 * The simulator's page. The values are filled in, and kept in step, by osdp-sim.js from the state
 * embedded here and then from /json/state.
 */
public class OSDPSimIndexServlet extends HttpServlet
{
    private final OSDPSimModel model;

    public OSDPSimIndexServlet(OSDPSimModel model)
    {
        this.model = model;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Mapped at "/", this servlet also receives every path no other servlet takes.
        if (!"/".equals(req.getServletPath()))
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/html;charset=utf-8");
        PrintWriter out = resp.getWriter();
        out.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>OSDP Simulator</title>");
        out.println("<link rel=\"stylesheet\" href=\"osdp-sim.css\">");
        out.println("<script src=\"jquery-1.8.2.min.js\"></script><script src=\"osdp-sim.js\"></script></head><body>");
        out.println("<h1>OSDP Simulator</h1><table>");
        // Each pair is a cell id, then its visible header; the id is set on an empty td that
        // starts with no value.
        String[][] rows = { { "connected", "Connected" }, { "secureChannel", "Secure channel" }, { "polling", "Polling" },
                { "led", "LED" }, { "buzzer", "Buzzer" }, { "displayText", "Display" }, { "outputs", "Outputs" },
                { "eventsQueued", "Events waiting for a POLL" } };
        for (String[] row : rows)
        {
            out.println("<tr><th>" + row[1] + "</th><td id=\"" + row[0] + "\"></td></tr>");
        }
        out.println("</table><h2>Inputs</h2><p>");
        // One checkbox per input, with ids input0, input1 and so on, and the index repeated in
        // data-index; a profile with no inputs leaves this paragraph empty.
        for (int i = 0; i < model.getInputCount(); i++)
        {
            out.println("<label><input type=\"checkbox\" id=\"input" + i + "\" data-index=\"" + i + "\"> Input " + i + "</label>");
        }
        out.println("</p><h2>Status</h2><p><label>Tamper " + select("tamper", LocalTamperStatus.values()) + "</label>");
        out.println("<label>Power " + select("power", LocalPowerStatus.values()) + "</label></p>");
        // The card form starts at 26 bits; the hex data field starts blank.
        out.println("<h2>Card read</h2><form id=\"cardRead\"><label>Bits <input name=\"bitCount\" value=\"26\" size=\"4\"></label>");
        out.println("<label>Data (hex) <input name=\"data\"></label> <button>Send</button></form>");
        out.println("<h2>Keypad</h2><form id=\"keypad\"><label>Keys <input name=\"keys\"></label> <button>Send</button></form>");
        out.println("<p id=\"message\"></p>");
        // org.json writes "</" as "<\/", so display text cannot end this script element.
        out.println("<script>var initialState = " + OSDPSimJsonServlet.state(model) + ";</script></body></html>");
    }

    /**
     * Builds a select with one option per enum constant, in declaration order, each showing the
     * constant's name; the options have no value attribute, so each option's value is its name
     * text.
     */
    private static String select(String id, Enum<?>[] values)
    {
        StringBuilder sb = new StringBuilder("<select id=\"" + id + "\">");
        for (Enum<?> value : values)
        {
            sb.append("<option>").append(value.name()).append("</option>");
        }
        return sb.append("</select>").toString();
    }
}
