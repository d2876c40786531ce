/*
 * Checks that WebServer.createServer refuses, with IllegalArgumentException, a config that asks
 * both for no DOS filter and for HTTPS, before any server is returned.
 */
package z9.webserver;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

import z9.config.WebServerConfig;

class WebServerTest
{
    @Test
    void settingItCannotHonourIsRefused()
    {
        WebServerConfig config = new WebServerConfig();
        config.setNoDOSFilter(true);
        config.setUseHttps(true);
        WebServer server = new WebServer("test", LogManager.getLogger(WebServerTest.class), "");
        assertThrows(IllegalArgumentException.class, () -> server.createServer(config, Thread.currentThread().getThreadGroup()));
    }
}
