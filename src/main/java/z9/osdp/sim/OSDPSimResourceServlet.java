/*
 * Sends one classpath resource on every GET, with the content type given at construction, and
 * streams it straight into the response; a missing resource yields 404.
 */
package z9.osdp.sim;

import java.io.IOException;
import java.io.InputStream;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import z9.util.Streams;

/**
 * Serves one resource from this package on the classpath, such as z9/osdp/sim/osdp-sim.js.
 */
public class OSDPSimResourceServlet extends HttpServlet
{
    private final String name;
    private final String contentType;

    public OSDPSimResourceServlet(String name, String contentType)
    {
        this.name = name;
        this.contentType = contentType;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // A name without a leading slash is looked up relative to this class's package; the try
        // closes the resource stream, while the response stream is left to the container.
        try (InputStream in = OSDPSimResourceServlet.class.getResourceAsStream(name))
        {
            if (in == null)
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, name + " is not on the classpath");
                return;
            }
            resp.setContentType(contentType + ";charset=utf-8");
            Streams.copy(in, resp.getOutputStream());
        }
    }
}
