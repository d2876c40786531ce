package z9.webserver;

import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * A servlet and the path it is mapped to in a WebServer's context.
 */
public class ServletTuple
{
    public final ServletHolder servletHolder;
    public final String path;

    public ServletTuple(ServletHolder servletHolder, String path)
    {
        this.servletHolder = servletHolder;
        this.path = path;
    }
}
