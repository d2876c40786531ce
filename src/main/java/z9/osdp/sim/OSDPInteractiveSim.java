/*
 * Simulates an OSDP peripheral device for a control panel that connects over TCP, with a web UI on
 * a second port. It also exposes the simulated state through that web UI. start() resets the
 * shared OSDPSimModel, brings up the web server (whose servlets share that same model) and then
 * the OSDP listener. The accept thread handles one connection at a time through an OSDPPdThread
 * that uses this object as its observer and as its status, capability and input providers.
 * Commands arriving from the panel update the model. Card and keypad events queued in the model
 * are sent back as replies to later polls.
 */
package z9.osdp.sim;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

import z9.config.WebServerConfig;
import z9.osdp.CommandCode;
import z9.osdp.OSDPMessageException;
import z9.osdp.OSDPPacket;
import z9.osdp.OSDPPdCapabilitiesProvider;
import z9.osdp.OSDPPdInputStatusProvider;
import z9.osdp.OSDPPdStatusProvider;
import z9.osdp.OSDPPdThread;
import z9.osdp.OSDPPdThreadObserver;
import z9.osdp.data.command.LedColor;
import z9.osdp.data.command.OutputControlCommand;
import z9.osdp.data.command.ReaderBuzzerControlCommand;
import z9.osdp.data.command.ReaderLedControlCommand;
import z9.osdp.data.command.ReaderTextOutputCommand;
import z9.osdp.data.reply.DeviceCapabilitiesReport;
import z9.osdp.data.reply.DeviceIdentificationReport;
import z9.osdp.data.reply.InputStatus;
import z9.osdp.data.reply.LocalPowerStatus;
import z9.osdp.data.reply.LocalTamperStatus;
import z9.util.Logging;
import z9.webserver.ServletTuple;
import z9.webserver.WebServer;

public class OSDPInteractiveSim implements OSDPPdThreadObserver, OSDPPdStatusProvider, OSDPPdCapabilitiesProvider, OSDPPdInputStatusProvider
{
    private static final Logger logger = LogManager.getLogger(OSDPInteractiveSim.class);

    public static final int DEFAULT_OSDP_PORT = 9843;
    public static final int DEFAULT_WEB_PORT = 8089;

    private static final String WEB_SERVER_NAME = "OSDPSim";

    private final int osdpPort;
    private final int webPort;
    private final OSDPSimModel model;
    private final OSDPSimDeviceProfile profile;

    /**
     * Volatile because stop() may clear it from the shutdown-hook thread while the accept thread
     * keeps reading it in its loop.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Replaced on each new connection, so stop() only terminates the session that is current at
     * that moment.
     */
    private OSDPPdThread pdThread;
    private WebServer webServer;
    /**
     * Replaced as a whole rather than changed in place, so handleClient always reads a complete
     * report when it hands one to a new PD thread.
     */
    private volatile DeviceIdentificationReport identificationReport = new DeviceIdentificationReport();

    public OSDPInteractiveSim(int osdpPort, int webPort)
    {
        this(osdpPort, webPort, OSDPSimDeviceProfile.defaultReader());
    }

    public OSDPInteractiveSim(int osdpPort, int webPort, OSDPSimDeviceProfile profile)
    {
        this.osdpPort = osdpPort;
        this.webPort = webPort;
        this.profile = profile;
        // This one model instance is shared by the servlets and by the PD callbacks below.
        this.model = new OSDPSimModel(profile);
    }

    public OSDPSimModel getModel()
    {
        return model;
    }

    /**
     * Set the identification report fields returned to the CP on
     * subsequent connections. Defaults apply if this is not invoked.
     */
    public void setIdentification(int serialNumber, byte firmwareMajor, byte firmwareMinor, byte firmwareBuild)
    {
        // The five leading zero bytes fill the report fields that come before the serial number.
        // Only the serial number and the three firmware bytes come from the caller.
        identificationReport = new DeviceIdentificationReport(
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                serialNumber, firmwareMajor, firmwareMinor, firmwareBuild);
    }

    public void start() throws Exception
    {
        // A second call while running does nothing. stop() clears the flag, so a later start() can
        // build new servers.
        if (running)
        {
            return;
        }
        running = true;
        // Resetting before either server starts means neither the first web request nor the first
        // connection sees stale state.
        model.reset();

        // The web server starts first. If it throws, start() passes the exception on before the
        // OSDP port is ever bound.
        startWebServer();
        startOsdpServer();

        logger.info("OSDP Interactive Sim started - OSDP port: {}, Web UI: http://localhost:{}/", osdpPort, webPort);
    }

    public void stop()
    {
        // The flag is cleared before the socket is closed. The accept loop then exits, and the
        // IOException caused by the close is not logged as a warning.
        running = false;
        if (acceptThread != null)
        {
            acceptThread.interrupt();
        }
        if (serverSocket != null)
        {
            // Closing the socket is what unblocks a pending ServerSocket.accept(), because
            // interrupting the thread alone does not.
            try { serverSocket.close(); } catch (IOException e){logger.debug("Error closing server socket",e);}
        }
        if (pdThread != null)
        {
            // Ending the PD thread lets the join in handleClient return, so the accept thread can
            // see that running is false.
            pdThread.terminate();
        }
        if (webServer != null)
        {
            webServer.stop();
        }
        // Marks the model disconnected even if the accept thread never gets back to its own reset
        // after handleClient.
        model.setConnected(false);
        logger.info("OSDP Interactive Sim stopped");
    }

    private void startWebServer() throws Exception
    {
        // Plain HTTP on every interface, with no authorization and no DOS filter.
        WebServerConfig config = new WebServerConfig();
        config.setListenPort(webPort);
        config.setListenHost("0.0.0.0");
        config.setUseHttps(false);
        config.setUseAuthorization(false);
        config.setNoDOSFilter(true);

        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();

        List<ServletTuple> servletTuples = new ArrayList<>();

        // Register servlets
        servletTuples.add(new ServletTuple(new ServletHolder(new OSDPSimIndexServlet(model)), "/"));

        OSDPSimJsonServlet jsonServlet = new OSDPSimJsonServlet(model);
        // Each JSON method name gets its own /json/<name> path, and all of those paths share this
        // one servlet instance.
        for (String method : OSDPSimJsonServlet.methodNames())
        {
            String path = String.format("/json/%s", method);
            servletTuples.add(new ServletTuple(new ServletHolder(jsonServlet), path));
        }

        // Register resource servlets
        servletTuples.add(new ServletTuple(new ServletHolder(new OSDPSimResourceServlet("osdp-sim.css", "text/css")), "/osdp-sim.css"));
        servletTuples.add(new ServletTuple(new ServletHolder(new OSDPSimResourceServlet("osdp-sim.js", "text/javascript")), "/osdp-sim.js"));

        // jQuery for UI interactions
        servletTuples.add(new ServletTuple(new ServletHolder(new OSDPSimResourceServlet("jquery-1.8.2.min.js", "text/javascript")), "/jquery-1.8.2.min.js"));

        webServer = new WebServer(WEB_SERVER_NAME, logger, "[OSDPSimWeb] ");
        webServer.createServer(config, threadGroup);

        // The context is read only after createServer has been called, and every servlet is
        // registered before run().
        for (ServletTuple tuple : servletTuples)
        {
            webServer.getContext().addServlet(tuple.servletHolder, tuple.path);
        }

        webServer.run();
    }

    private void startOsdpServer() throws IOException
    {
        // Binding happens on the calling thread, so a port that is already in use shows up as an
        // IOException from start().
        serverSocket = new ServerSocket(osdpPort);
        logger.info("OSDP server listening on port {}", osdpPort);

        acceptThread = new Thread(() ->
        {
            // Serves one client at a time. handleClient blocks until the session ends, and only
            // then does the loop accept the next connection.
            while (running)
            {
                try
                {
                    logger.info("Waiting for OSDP connection on port {}...", osdpPort);
                    Socket socket = serverSocket.accept();
                    logger.info("OSDP client connected from {}", socket.getRemoteSocketAddress());
                    model.setConnected(true);
                    handleClient(socket);
                    model.setConnected(false);
                    // A new session begins unsecured in the model until a later SCRYPT command
                    // sets the flag again.
                    model.setSecureChannelEstablished(false);
                    logger.info("OSDP client disconnected");
                }
                catch (IOException e)
                {
                    // After stop() closes the socket, accept() throws. With running already false,
                    // that exception is ignored quietly.
                    if (running)
                    {
                        logger.warn("Accept error", e);
                    }
                }
            }
        }, "OSDPSim-Accept");
        // As a daemon thread it does not keep the JVM alive; main keeps the process alive instead.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void handleClient(Socket socket)
    {
        try
        {
            ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
            // The PD thread serves only address 0.
            List<Byte> addrs = Arrays.asList((byte) 0);

            pdThread = new OSDPPdThread(threadGroup, "OSDPSim-PD",
                    socket.getInputStream(), socket.getOutputStream(), addrs, this);
            pdThread.setStatusProvider(this);
            pdThread.setCapabilitiesProvider(this);
            pdThread.setInputStatusProvider(this);
            // Takes the report current at connect time, so a later setIdentification call applies
            // only to the next connection.
            pdThread.setIdentificationReport(identificationReport);
            // handleClient then joins this thread, which blocks the accept thread for the whole
            // session.
            pdThread.start();

            // Wait for the PD thread to finish
            pdThread.join();
        }
        catch (Exception e)
        {
            // Any failure is logged here, including an interrupt during the join or a stream
            // error. The socket is still closed in the finally block.
            logger.warn("Client handler error", e);
        }
        finally
        {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * The event waits in the model until a later POLL sends it as that poll's reply.
     */
    public void queueCardRead(int bitCount, byte[] data)
    {
        model.queueCardRead(bitCount, data);
    }

    public void queueKeypadData(String keys)
    {
        model.queueKeypadData(keys);
    }

    // === OSDPPdThreadObserver implementation ===

    @Override
    public void onPacket(byte addr, OSDPPacket p)
    {
        // Dispatches on the command code. Codes not listed here are ignored, and a payload of an
        // unexpected type is also ignored.
        if (p.commandCode == CommandCode.POLL)
        {
            model.incrementPollCount();

            // Check for queued events (card read, keypad)
            OSDPPacket event = model.pollEvent();
            // Each poll sends at most one queued event, so two queued card reads take two polls.
            if (event != null)
            {
                try
                {
                    // The reply reuses the poll's sequence number, so the panel can match the
                    // reply to the poll it answers.
                    event.ctrl.sqn = p.ctrl.sqn;
                    pdThread.queueOutgoingPacket(event);
                }
                catch (Exception e)
                {
                    logger.warn("Error queueing event", e);
                }
            }
        }
        else if (p.commandCode == CommandCode.LED)
        {
            // Handle LED command
            if (p.data instanceof ReaderLedControlCommand)
            {
                ReaderLedControlCommand led = (ReaderLedControlCommand) p.data;
                // A null or empty element array leaves the LED state unchanged.
                if (led.elements != null && led.elements.length > 0)
                {
                    // Extract LED state from first element
                    ReaderLedControlCommand.Element elem = led.elements[0];
                    // If neither settings block is present, the LED is shown as black and steady.
                    LedColor color = LedColor.BLACK;
                    boolean blinking = false;

                    if (elem.permanentSettings != null)
                    {
                        color = elem.permanentSettings.onColor;
                        // An off time of zero is steady, and non-zero on and off times blink.
                        // Permanent settings take priority over temporary ones, and only the first
                        // element is shown.
                        blinking = (elem.permanentSettings.onTime != 0 && elem.permanentSettings.offTime != 0);
                    }
                    else if (elem.temporarySettings != null)
                    {
                        // For example, temporary settings with on time 3 and off time 3, and no
                        // permanent settings, show the temporary colour as blinking.
                        color = elem.temporarySettings.onColor;
                        blinking = (elem.temporarySettings.onTime != 0 && elem.temporarySettings.offTime != 0);
                    }

                    model.setLedState(color, blinking);
                    logger.debug("LED: color={}, blinking={}", color, blinking);
                }
            }
        }
        else if (p.commandCode == CommandCode.BUZ)
        {
            // Handle buzzer command
            if (p.data instanceof ReaderBuzzerControlCommand)
            {
                ReaderBuzzerControlCommand buz = (ReaderBuzzerControlCommand) p.data;
                // Tone codes 0 and 1, or an on time of zero, mean the buzzer is off.
                boolean on = (buz.toneCode >= 2 && buz.onTime > 0);
                // The tone code is recorded even when the buzzer is off. Tone 2 with on time 0
                // gives on=false and tone=2.
                model.setBuzzerState(on, buz.toneCode);
                logger.debug("Buzzer: on={}, tone={}", on, buz.toneCode);
            }
        }
        else if (p.commandCode == CommandCode.TEXT)
        {
            // Handle text output command
            if (p.data instanceof ReaderTextOutputCommand)
            {
                ReaderTextOutputCommand text = (ReaderTextOutputCommand) p.data;
                // A null string leaves the current display text unchanged.
                if (text.string != null)
                {
                    model.setDisplayText(text.string);
                    logger.debug("Display: {}", model.getDisplayText());
                }
            }
        }
        else if (p.commandCode == CommandCode.OUT)
        {
            // Handle output control command
            if (p.data instanceof OutputControlCommand)
            {
                // A NOP leaves its output unchanged, and the model ignores an output past its count.
                for (OutputControlCommand.Record r : ((OutputControlCommand) p.data).records)
                {
                    if (r.on != null)
                    {
                        model.setOutput(r.outputNumber, r.on);
                        logger.debug("Output {}: on={}", r.outputNumber, r.on);
                    }
                }
            }
        }
        else if (p.commandCode == CommandCode.ID)
        {
            // The ID and CAP counters only count requests. The replies themselves come from the
            // identification report and getCapabilities.
            model.incrementIdRequestCount();
        }
        else if (p.commandCode == CommandCode.CAP)
        {
            model.incrementCapRequestCount();
        }
        else if (p.commandCode == CommandCode.CHLNG)
        {
            // Only the final SCRYPT step changes model state. CHLNG is logged and nothing else.
            logger.debug("Secure channel handshake started");
        }
        else if (p.commandCode == CommandCode.SCRYPT)
        {
            // Stays true until the accept loop clears it when the client disconnects.
            model.setSecureChannelEstablished(true);
            logger.info("Secure channel established");
        }
    }

    @Override
    public void onPacketException(byte addr, OSDPMessageException e)
    {
        logger.warn("Packet exception: {}", e);
    }

    @Override
    public void onException(byte addr, Exception e)
    {
        logger.warn("Connection exception", e);
    }

    @Override
    public boolean onReadTimeout(byte addr)
    {
        // Returns true for every address and every timeout, and the value goes back to
        // OSDPPdThread.
        return true;
    }

    @Override
    public LocalTamperStatus getTamperStatus()
    {
        return model.getTamperStatus();
    }

    @Override
    public LocalPowerStatus getPowerStatus()
    {
        return model.getPowerStatus();
    }

    /**
     * Provide device capabilities to CP (from profile configuration)
     */
    @Override
    public DeviceCapabilitiesReport getCapabilities()
    {
        // Builds a new report from the profile on each call, so the answer never depends on model
        // state.
        return profile.buildCapabilitiesReport();
    }

    /**
     * Provide input statuses to CP (from model state)
     */
    @Override
    public List<InputStatus> getInputStatuses()
    {
        // Unlike capabilities, input statuses come from the model, so changes made from the web UI
        // show up in later replies.
        return model.getInputStatuses();
    }

    public static void main(String[] args)
    {
        int osdpPort = DEFAULT_OSDP_PORT;
        int webPort = DEFAULT_WEB_PORT;
        String devMod = null;
        int serialNumber = 0;
        byte[] firmwareVersion = new byte[3];

        // A flag that takes a value consumes the next argument through ++i. A flag given last with
        // no value is ignored, as is any unknown argument. Parse errors are thrown out of main
        // before anything starts.
        for (int i = 0; i < args.length; i++)
        {
            if ("--port".equals(args[i]) && i + 1 < args.length) osdpPort = Integer.parseInt(args[++i]);
            else if ("--webPort".equals(args[i]) && i + 1 < args.length) webPort = Integer.parseInt(args[++i]);
            else if ("--devMod".equals(args[i]) && i + 1 < args.length) devMod = args[++i];
            else if ("--serialNumber".equals(args[i]) && i + 1 < args.length) serialNumber = parseSerialNumber(args[++i]);
            else if ("--firmwareVersion".equals(args[i]) && i + 1 < args.length) firmwareVersion = parseFirmwareVersion(args[++i]);
        }

        Logging.redirectJulLogging();

        // Load device profile
        OSDPSimDeviceProfile profile = OSDPSimDeviceProfile.forName(devMod);

        logger.info("Starting OSDP Interactive Simulator");
        logger.info("Device Model: {}", profile.getName());
        logger.info("  Inputs: {}, Outputs: {}, Reader: {}",
                profile.getInputCount(), profile.getOutputCount(), profile.hasCredentialReader());
        logger.info("OSDP port: {}", osdpPort);
        logger.info("Web UI: http://localhost:{}", webPort);
        // A serial number entered as 4294967295 is stored as int -1, yet it is logged as
        // 4294967295 (0xffffffff). The & 0xff shows firmware parts from 128 to 255 as positive
        // numbers.
        logger.info("Serial number: {} (0x{}), firmware version: {}.{}.{}",
                Integer.toUnsignedString(serialNumber), Integer.toHexString(serialNumber),
                firmwareVersion[0] & 0xff, firmwareVersion[1] & 0xff, firmwareVersion[2] & 0xff);

        OSDPInteractiveSim sim = new OSDPInteractiveSim(osdpPort, webPort, profile);
        sim.setIdentification(serialNumber, firmwareVersion[0], firmwareVersion[1], firmwareVersion[2]);

        // Ctrl-C or a normal JVM exit runs stop(), which closes the sockets and the web server.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            logger.info("Shutting down...");
            sim.stop();
        }));

        try
        {
            sim.start();
            // A thread joining itself blocks forever, which keeps the process alive because the
            // accept thread is a daemon.
            Thread.currentThread().join();
        }
        catch (Exception e)
        {
            logger.error("Error starting simulator", e);
            System.exit(1);
        }
    }

    /**
     * Parse an unsigned 32-bit serial number from a decimal
     * or 0x-prefixed hexadecimal string.
     */
    public static int parseSerialNumber(String value)
    {
        // Long.parseLong accepts a sign, so "-5" or "0x-1" parse successfully and are then
        // rejected by the range check. "0x" with no digits throws NumberFormatException.
        String v = value.trim();
        long serial;
        if (v.startsWith("0x") || v.startsWith("0X"))
        {
            serial = Long.parseLong(v.substring(2), 16);
        }
        else
        {
            serial = Long.parseLong(v, 10);
        }
        // The 32-bit unsigned range is checked in a long, so values beyond what an int can hold
        // are caught before the cast.
        if (serial < 0 || serial > 0xFFFFFFFFL)
        {
            throw new IllegalArgumentException("Serial number out of range (0 to 4294967295): " + value);
        }
        // The cast keeps the low 32 bits, so 4294967295 becomes -1 and 2147483648 becomes
        // Integer.MIN_VALUE.
        return (int) serial;
    }

    /**
     * Parse a firmware version of the form "major.minor.build",
     * each component 0-255.
     */
    public static byte[] parseFirmwareVersion(String value)
    {
        // split drops trailing empty strings, so "1.2.3." still gives three parts. "1..3" gives an
        // empty part, which Integer.parseInt rejects.
        String[] parts = value.trim().split("\\.");
        if (parts.length != 3)
        {
            throw new IllegalArgumentException("Firmware version must be major.minor.build: " + value);
        }
        byte[] result = new byte[3];
        for (int i = 0; i < 3; i++)
        {
            // Integer.parseInt accepts a leading plus sign, so "+7" parses as 7.
            int part = Integer.parseInt(parts[i]);
            if (part < 0 || part > 255)
            {
                throw new IllegalArgumentException("Firmware version part out of range (0 to 255): " + value);
            }
            // Values from 128 to 255 become negative bytes, for example 200 becomes -56. The
            // original value is recovered with & 0xff, as main does.
            result[i] = (byte) part;
        }
        return result;
    }
}
