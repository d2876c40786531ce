package z9.webserver;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import z9.config.WebServerConfig;

/**
 * A Jetty server with one servlet context at /. Servlets are added to getContext() between
 * createServer and run.
 */
public class WebServer
{
    private final String name;
    private final Logger logger;
    private final String logPrefix;

    private Server server;
    private ServletContextHandler context;

    public WebServer(String name, Logger logger, String logPrefix)
    {
        this.name = name;
        this.logger = logger;
        this.logPrefix = logPrefix;
    }

    /**
     * Builds the server on the configured host and port, its request threads in the given group.
     * Only plain HTTP without authorization or DoS filter is served; a config asking for more is
     * refused rather than served without it.
     */
    public void createServer(WebServerConfig config, ThreadGroup group)
    {
        if (config.isUseHttps() || config.isUseAuthorization() || !config.isNoDOSFilter())
        {
            throw new IllegalArgumentException(logPrefix + "HTTPS, authorization and a DoS filter are not supported");
        }
        QueuedThreadPool threadPool = new QueuedThreadPool(200, 8, 60000, -1, null, group);
        threadPool.setName(name);
        server = new Server(threadPool);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(config.getListenHost());
        connector.setPort(config.getListenPort());
        server.addConnector(connector);
        context = new ServletContextHandler("/");
        server.setHandler(context);
    }

    public ServletContextHandler getContext()
    {
        return context;
    }

    /**
     * Starts serving; throws if the port cannot be bound.
     */
    public void run() throws Exception
    {
        server.start();
        logger.info("{}{} listening on {}", logPrefix, name, server.getURI());
    }

    public void stop()
    {
        try
        {
            server.stop();
        }
        catch (Exception e)
        {
            logger.warn(logPrefix + "Error stopping " + name, e);
        }
    }
}
