// Stands in for an Impinj UHF RFID reader, which these machines don't have: its LLRP interface (TCP, through the
// project's LTK codec) and its SSH console (exec commands, as ReaderConsoleSSH runs them). It answers every LLRP request
// with Success, sends KEEPALIVEs at the period the client sets, reports the EPCs of a tags file (one 24-hex-digit EPC-96
// a line, '#' comments; read again every second) while the ROSpec is started, and prints what it receives.
// Start, from the repository root (a test source root of the build, so not in the service's jar):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ReaderServer -Dexec.args="127.0.0.1 5084 stubs/tags.txt [2,4] [--speedway]"
// 4th argument: antennas the console reports as disconnected; --speedway: port 443 open, as with SpeedWayConnect.
// The console listens on <address>:22, user root, password impinj. Tests can use start(...), the getters and stop().
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.llrp.ltk.generated.custom.parameters.*;
import org.llrp.ltk.generated.enumerations.AirProtocolsArray;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.interfaces.AirProtocolInventoryCommandSettings;
import org.llrp.ltk.generated.interfaces.SpecParameter;
import org.llrp.ltk.generated.messages.*;
import org.llrp.ltk.generated.parameters.*;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.*;

public final class ReaderServer {

    private static final int ANTENNAS = 4;
    private static final String VERSION = "5.12.0.240";
    private static final String[] LIGHTS = {"GPO 0", "red", "yellow", "green"};
    /** How long a reboot keeps the LLRP port closed and the console answering errors. */
    private static final long REBOOT_MILLIS = 12000;

    private final String address;
    private final String tagsFile;
    private final Set<Integer> disconnectedAntennas = new TreeSet<>();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private final SshServer console = SshServer.setUpDefaultServer();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "reader-timer");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger messageIds = new AtomicInteger(1000);
    private ServerSocket speedwayConnect;
    private ScheduledFuture<?> keepalives;
    private volatile IoSession client;
    private volatile long bootMillis = System.currentTimeMillis();

    // what it has received, for tests
    private final Map<Integer, Boolean> gpoStates = new ConcurrentHashMap<>();
    private final List<String> customParameters = new CopyOnWriteArrayList<>();
    private final AtomicInteger keepaliveAcks = new AtomicInteger();
    private volatile List<Integer> roSpecAntennaIds = List.of();
    private volatile boolean roSpecStarted;

    private ReaderServer(String address, String tagsFile, String disconnected) {
        this.address = address;
        this.tagsFile = tagsFile;
        if (disconnected != null && !disconnected.isBlank()) {
            Arrays.stream(disconnected.split(",")).map(String::trim).map(Integer::valueOf).forEach(disconnectedAntennas::add);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        boolean speedway = a.remove("--speedway");
        if (a.size() < 3) {
            System.err.println("usage: ReaderServer <address 127.0.0.x> <llrpPort> <tagsFile> [disconnected antennas, e.g. 2,4] [--speedway]");
            System.exit(2);
        }
        org.apache.log4j.Logger.getRootLogger().addAppender(new org.apache.log4j.varia.NullAppender()); // ltkjava's log4j 1
        start(a.get(0), Integer.parseInt(a.get(1)), a.get(2), a.size() > 3 ? a.get(3) : null, speedway);
        Thread.currentThread().join();
    }

    public static ReaderServer start(String address, int llrpPort, String tagsFile, String disconnectedAntennas, boolean speedway) throws IOException {
        ReaderServer r = new ReaderServer(address, tagsFile, disconnectedAntennas);
        try {
            r.listen(llrpPort, speedway);
        } catch (IOException | RuntimeException e) {
            r.stop();
            throw e;
        }
        r.log("reader stand-in up: LLRP " + address + ":" + llrpPort + ", console " + address + ":22, tags " + tagsFile
                + ", disconnected antennas " + r.disconnectedAntennas + (speedway ? ", SpeedWayConnect port 443 open" : ""));
        return r;
    }

    private void listen(int llrpPort, boolean speedway) throws IOException {
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LLRPProtocolCodecFactory(LLRPProtocolCodecFactory.BINARY_ENCODING)));
        acceptor.setHandler(new Llrp());
        acceptor.bind(new InetSocketAddress(address, llrpPort));
        console.setHost(address);
        console.setPort(22);
        console.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of(System.getProperty("java.io.tmpdir"), "readerserver-hostkey-" + address)));
        console.setPasswordAuthenticator((user, password, session) -> "root".equals(user) && "impinj".equals(password));
        console.setCommandFactory((channel, command) -> new ConsoleCommand(command));
        console.start();
        if (speedway) {
            speedwayConnect = new ServerSocket();
            speedwayConnect.setReuseAddress(true);
            speedwayConnect.bind(new InetSocketAddress(address, 443));
            Thread t = new Thread(this::acceptAndClose, "speedwayconnect-" + address);
            t.setDaemon(true);
            t.start();
        }
        timer.scheduleAtFixedRate(this::report, 1, 1, TimeUnit.SECONDS);
    }

    /** Closes the LLRP and SSH listeners and their connections, like a reader that is powered off. */
    public void stop() throws IOException {
        timer.shutdownNow();
        acceptor.unbind();
        acceptor.getManagedSessions().values().forEach(IoSession::closeNow);
        acceptor.dispose(true);
        if (console.isStarted()) {
            console.stop(true);
        }
        if (speedwayConnect != null) {
            speedwayConnect.close();
        }
        log("reader stand-in stopped");
    }

    /** GPO port → state, as last written by SET_READER_CONFIG (port 1 red, 2 yellow, 3 green light). */
    public Map<Integer, Boolean> getGpoStates() { return new TreeMap<>(gpoStates); }
    /** The antenna IDs of the last ADD_ROSPEC's AISpec(s). */
    public List<Integer> getRoSpecAntennaIds() { return roSpecAntennaIds; }
    /** The distinct Impinj custom parameters received, described as printed, e.g. "search mode Dual_Target". */
    public List<String> getCustomParameters() { return List.copyOf(customParameters); }
    public boolean isRoSpecStarted() { return roSpecStarted; }

    public boolean isClientConnected() {
        IoSession c = client;
        return c != null && c.isConnected();
    }

    private void log(String line) {
        System.out.println("[" + address + "] " + line);
    }

    /** LLRP callbacks, on MINA I/O threads. */
    private final class Llrp extends IoHandlerAdapter {
        @Override
        public void sessionOpened(IoSession s) {
            boolean busy;
            synchronized (ReaderServer.this) {
                busy = isClientConnected();
                if (!busy) {
                    client = s;
                }
            }
            s.write(connectionEvent(busy ? ConnectionAttemptStatusType.Failed_A_Client_Initiated_Connection_Already_Exists : ConnectionAttemptStatusType.Success));
            log((busy ? "refused a second LLRP connection from " : "LLRP connection from ") + s.getRemoteAddress());
            if (busy) {
                s.closeOnFlush();
            }
        }

        @Override
        public void sessionClosed(IoSession s) {
            if (s == client) {
                client = null;
                log("LLRP connection closed");
            }
        }

        @Override
        public void exceptionCaught(IoSession s, Throwable cause) {
            log("LLRP error: " + cause);
        }

        @Override
        public void messageReceived(IoSession s, Object o) throws Exception {
            if (o instanceof Throwable) {
                log("undecodable LLRP message: " + o);
                return;
            }
            LLRPMessage m = (LLRPMessage) o;
            if (s != client) {
                return;
            } else if (m instanceof ADD_ROSPEC) {
                addROSpec((ADD_ROSPEC) m);
            } else if (m instanceof SET_READER_CONFIG) {
                setReaderConfig((SET_READER_CONFIG) m);
            } else {
                log(m.getName() + (m instanceof KEEPALIVE_ACK ? " #" + keepaliveAcks.incrementAndGet() : ""));
            }
            // START_ROSPEC begins reporting here even when no ROSpec was added or enabled, and
            // ENABLE_ROSPEC changes nothing; an LLRP reader answers START_ROSPEC for a ROSpec that
            // is not enabled with an error status instead.
            if (m instanceof START_ROSPEC || m instanceof STOP_ROSPEC || m instanceof DISABLE_ROSPEC || m instanceof DELETE_ROSPEC) {
                roSpecStarted = m instanceof START_ROSPEC;
            }
            if (m.getResponseType() == null || m.getResponseType().isEmpty()) {
                return; // KEEPALIVE_ACK, ENABLE_EVENTS_AND_REPORTS
            }
            // the response class sits beside the request's: ...generated.messages or ...generated.custom.messages
            LLRPMessage r = m instanceof GET_READER_CAPABILITIES ? capabilities()
                    : (LLRPMessage) Class.forName(m.getClass().getPackageName() + "." + m.getResponseType()).getDeclaredConstructor().newInstance();
            r.getClass().getMethod("setLLRPStatus", LLRPStatus.class).invoke(r, success());
            r.setMessageID(m.getMessageID());
            s.write(r);
            if (m instanceof START_ROSPEC) {
                timer.execute(ReaderServer.this::report); // the first tags are read at once
            }
            if (m instanceof CLOSE_CONNECTION) {
                s.closeOnFlush();
            }
        }
    }

    private void addROSpec(ADD_ROSPEC m) {
        List<Integer> antennas = new ArrayList<>();
        List<String> parts = new ArrayList<>();
        for (SpecParameter p : m.getROSpec().getSpecParameterList()) {
            if (p instanceof AISpec) {
                for (short id : ((AISpec) p).getAntennaIDs().toShortArray()) {
                    antennas.add(id & 0xFFFF);
                }
                ((AISpec) p).getInventoryParameterSpecList().forEach(ip -> antennaConfigurations(ip.getAntennaConfigurationList(), parts));
            }
        }
        roSpecAntennaIds = List.copyOf(antennas);
        log("ADD_ROSPEC " + m.getROSpec().getROSpecID() + " antennas " + antennas + "; " + String.join("; ", parts));
    }

    /** Describes each antenna's RF settings and, once, the custom parameters of their inventory commands. */
    private void antennaConfigurations(List<AntennaConfiguration> list, List<String> parts) {
        Set<String> customs = new LinkedHashSet<>();
        for (AntennaConfiguration ac : list) {
            for (AirProtocolInventoryCommandSettings c : ac.getAirProtocolInventoryCommandSettingsList()) {
                if (c instanceof C1G2InventoryCommand) {
                    ((C1G2InventoryCommand) c).getCustomList().forEach(x -> customs.add(custom(x)));
                }
            }
            parts.add("antenna " + ac.getAntennaID()
                    + " transmit power index " + (ac.getRFTransmitter() == null ? "default" : ac.getRFTransmitter().getTransmitPower())
                    + ", receiver sensitivity " + (ac.getRFReceiver() == null ? "default" : ac.getRFReceiver().getReceiverSensitivity()));
        }
        parts.addAll(customs);
    }

    private String custom(Custom c) {
        String d = switch (c.getVendorIdentifier().intValue() == ImpinjParameter.IMPINJ_VENDOR ? c.getParameterSubtype().intValue() : -1) {
            case 23 -> "search mode " + new ImpinjInventorySearchMode(c).getInventorySearchMode();
            case 26 -> {
                ImpinjFixedFrequencyList f = new ImpinjFixedFrequencyList(c);
                yield "fixed frequency list " + f.getFixedFrequencyMode() + " channels [" + f.getChannelList() + "]";
            }
            case 28 -> {
                ImpinjLowDutyCycle l = new ImpinjLowDutyCycle(c);
                yield "low duty cycle " + l.getLowDutyCycleMode() + " (empty field timeout " + l.getEmptyFieldTimeout()
                        + " ms, field ping interval " + l.getFieldPingInterval() + " ms)";
            }
            case 36 -> {
                ImpinjGPIDebounceConfiguration g = new ImpinjGPIDebounceConfiguration(c);
                yield "GPI " + g.getGPIPortNum() + " debounce " + g.getGPIDebounceTimerMSec() + " ms";
            }
            case 38 -> {
                ImpinjLinkMonitorConfiguration l = new ImpinjLinkMonitorConfiguration(c);
                yield "link monitor " + l.getLinkMonitorMode() + " (link down threshold " + l.getLinkDownThreshold() + ")";
            }
            default -> "custom parameter vendor " + c.getVendorIdentifier() + " subtype " + c.getParameterSubtype();
        };
        if (!customParameters.contains(d)) {
            customParameters.add(d);
        }
        return d;
    }

    private void setReaderConfig(SET_READER_CONFIG m) {
        List<String> parts = new ArrayList<>();
        // A factory reset here only stops the keepalives: the started ROSpec, its antenna IDs and
        // the GPO states are kept. An LLRP reader's reset to factory defaults also deletes its
        // ROSpecs.
        if (m.getResetToFactoryDefault().toBoolean()) {
            parts.add("reset to factory default");
            keepalive(0);
        }
        if (m.getEventsAndReports() != null) {
            parts.add("hold events and reports upon reconnect " + m.getEventsAndReports().getHoldEventsAndReportsUponReconnect().toBoolean());
        }
        if (m.getReaderEventNotificationSpec() != null) {
            m.getReaderEventNotificationSpec().getEventNotificationStateList()
                    .forEach(e -> parts.add("event " + e.getEventType() + (e.getNotificationState().toBoolean() ? " on" : " off")));
        }
        if (!m.getGPIPortCurrentStateList().isEmpty()) {
            parts.add("GPI " + m.getGPIPortCurrentStateList().stream()
                    .map(g -> g.getGPIPortNum() + (g.getConfig().toBoolean() ? " enabled" : " disabled")).collect(Collectors.joining(", ")));
        }
        KeepaliveSpec k = m.getKeepaliveSpec();
        if (k != null) {
            int period = k.getKeepaliveTriggerType().intValue() == 1 ? k.getPeriodicTriggerValue().intValue() : 0;
            parts.add("keepalive " + (period > 0 ? "every " + period + " ms" : "off"));
            keepalive(period);
        }
        m.getCustomList().forEach(c -> parts.add(custom(c)));
        if (!m.getGPOWriteDataList().isEmpty()) {
            m.getGPOWriteDataList().forEach(g -> gpoStates.put(g.getGPOPortNumber().intValue(), g.getGPOData().toBoolean()));
            parts.add("lights " + m.getGPOWriteDataList().stream().map(g -> g.getGPOPortNumber().intValue())
                    .map(p -> (p < LIGHTS.length ? LIGHTS[p] : "GPO " + p) + (gpoStates.get(p) ? " on" : " off")).collect(Collectors.joining(", ")));
        }
        antennaConfigurations(m.getAntennaConfigurationList(), parts);
        log("SET_READER_CONFIG " + String.join("; ", parts));
    }

    private synchronized void keepalive(int periodMillis) {
        if (keepalives != null) {
            keepalives.cancel(false);
            keepalives = null;
        }
        if (periodMillis > 0 && !timer.isShutdown()) {
            keepalives = timer.scheduleAtFixedRate(() -> {
                IoSession c = client;
                if (c != null && c.isConnected()) {
                    KEEPALIVE ka = new KEEPALIVE();
                    ka.setMessageID(new UnsignedInteger(messageIds.incrementAndGet()));
                    c.write(ka);
                }
            }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    /** Every second: while the ROSpec is started, one RO_ACCESS_REPORT with the tags file's EPCs. */
    private void report() {
        IoSession c = client;
        if (!roSpecStarted || c == null || !c.isConnected()) {
            return;
        }
        List<Integer> antennas = roSpecAntennaIds;
        RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
        try {
            for (String line : Files.readAllLines(Path.of(tagsFile))) {
                String epc = line.replaceAll("#.*", "").trim();
                if (epc.matches("[0-9A-Fa-f]{24}")) {
                    EPC_96 e = new EPC_96();
                    e.setEPC(new Integer96_HEX(epc));
                    AntennaID a = new AntennaID();
                    // Every tag goes on the ROSpec's first antenna, or antenna 1 when none or 0
                    // was given, and carries only its EPC and antenna ID. The ROSpec's report and
                    // stop triggers are ignored, whereas an LLRP reader reports according to its
                    // ROReportSpec.
                    a.setAntennaID(new UnsignedShort(antennas.isEmpty() || antennas.get(0) == 0 ? 1 : antennas.get(0)));
                    TagReportData t = new TagReportData();
                    t.setEPCParameter(e);
                    t.setAntennaID(a);
                    report.addToTagReportDataList(t);
                }
            }
        } catch (IOException e) {
            log("cannot read the tags file: " + e);
            return;
        }
        if (!report.getTagReportDataList().isEmpty()) {
            report.setMessageID(new UnsignedInteger(messageIds.incrementAndGet()));
            c.write(report);
        }
    }

    private void acceptAndClose() {
        while (!speedwayConnect.isClosed()) {
            try (Socket s = speedwayConnect.accept()) {
                log("port 443 (SpeedWayConnect): connection from " + s.getRemoteSocketAddress());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static LLRPStatus success() {
        LLRPStatus s = new LLRPStatus();
        s.setStatusCode(new StatusCode(StatusCode.M_Success));
        s.setErrorDescription(new UTF8String_UTF_8(""));
        return s;
    }

    private READER_EVENT_NOTIFICATION connectionEvent(int status) {
        UTCTimestamp now = new UTCTimestamp();
        now.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
        ConnectionAttemptEvent event = new ConnectionAttemptEvent();
        event.setStatus(new ConnectionAttemptStatusType(status));
        ReaderEventNotificationData data = new ReaderEventNotificationData();
        data.setTimestamp(now);
        data.setConnectionAttemptEvent(event);
        READER_EVENT_NOTIFICATION n = new READER_EVENT_NOTIFICATION();
        n.setReaderEventNotificationData(data);
        n.setMessageID(new UnsignedInteger(messageIds.incrementAndGet()));
        return n;
    }

    /** GeneralDeviceCapabilities of an Impinj Speedway R420, with what ltkjava needs to encode and decode it. */
    private static GET_READER_CAPABILITIES_RESPONSE capabilities() {
        GeneralDeviceCapabilities g = new GeneralDeviceCapabilities();
        g.setMaxNumberOfAntennaSupported(new UnsignedShort(ANTENNAS));
        g.setCanSetAntennaProperties(new Bit(false));
        g.setHasUTCClockCapability(new Bit(true));
        g.setDeviceManufacturerName(new UnsignedInteger(ImpinjParameter.IMPINJ_VENDOR));
        g.setModelName(new UnsignedInteger(2001002));
        g.setReaderFirmwareVersion(new UTF8String_UTF_8(VERSION));
        ReceiveSensitivityTableEntry rs = new ReceiveSensitivityTableEntry();
        rs.setIndex(new UnsignedShort(1));
        rs.setReceiveSensitivityValue(new SignedShort(0));
        g.addToReceiveSensitivityTableEntryList(rs);
        GPIOCapabilities gpio = new GPIOCapabilities();
        gpio.setNumGPIs(new UnsignedShort(4));
        gpio.setNumGPOs(new UnsignedShort(4));
        g.setGPIOCapabilities(gpio);
        for (int i = 1; i <= ANTENNAS; i++) {
            PerAntennaAirProtocol pa = new PerAntennaAirProtocol();
            pa.setAntennaID(new UnsignedShort(i));
            pa.setProtocolID(new AirProtocolsArray("EPCGlobalClass1Gen2"));
            g.addToPerAntennaAirProtocolList(pa);
        }
        GET_READER_CAPABILITIES_RESPONSE r = new GET_READER_CAPABILITIES_RESPONSE();
        r.setGeneralDeviceCapabilities(g);
        return r;
    }

    /** One console command of an exec channel: writes its output and exits with its status. */
    private final class ConsoleCommand extends AbstractCommandSupport {
        ConsoleCommand(String command) {
            super(command.trim(), null);
        }

        @Override
        public void run() {
            StringBuilder o = new StringBuilder();
            int status = run(getCommand(), o);
            log("console: " + getCommand() + " -> exit status " + status);
            try {
                getOutputStream().write(o.toString().getBytes(StandardCharsets.UTF_8));
                getOutputStream().flush();
            } catch (IOException e) {
                log("console output failed: " + e);
            }
            onExit(status);
        }

        private int run(String command, StringBuilder o) {
            String serial = "370170" + address.replaceAll(".*\\.", "");
            String llrp = " xmlns=\"http://www.llrp.org/ltk/schema/core/encoding/xml/1.0\" MessageID=\"0\">\n"
                    + "  <LLRPStatus><StatusCode>M_Success</StatusCode><ErrorDescription></ErrorDescription></LLRPStatus>\n";
            IoSession c = client;
            if (System.currentTimeMillis() < bootMillis) {
                o.append("Status='1,Error'\nError: the reader is booting\n");
                return 1;
            }
            switch (command) {
                case "show system platform" -> o.append("Status='0,Success'\nPlatformType='Speedway R420'\nSerialNumber='").append(serial)
                        .append("'\nSoftwareVersion='" + VERSION + "'\nUptimeSeconds='").append((System.currentTimeMillis() - bootMillis) / 1000).append("'\n");
                case "show rfid llrp capabilities" -> o.append("Status='0,Success'\n<?xml version=\"1.0\"?>\n<GET_READER_CAPABILITIES_RESPONSE").append(llrp)
                        .append("  <GeneralDeviceCapabilities><MaxNumberOfAntennaSupported>" + ANTENNAS + "</MaxNumberOfAntennaSupported>")
                        .append("<DeviceManufacturerName>25882</DeviceManufacturerName><ModelName>2001002</ModelName></GeneralDeviceCapabilities>\n")
                        .append("  <Impinj:ImpinjDetailedVersion xmlns:Impinj=\"http://developer.impinj.com/ltk/schema/encoding/xml/1.12\">")
                        .append("<Impinj:ModelName>Speedway R420</Impinj:ModelName><Impinj:SerialNumber>").append(serial).append("</Impinj:SerialNumber>")
                        .append("<Impinj:SoftwareVersion>" + VERSION + "</Impinj:SoftwareVersion><Impinj:FirmwareVersion>" + VERSION + "</Impinj:FirmwareVersion>")
                        .append("<Impinj:FPGAVersion>1.1.1</Impinj:FPGAVersion><Impinj:PCBAVersion>250-004-000</Impinj:PCBAVersion></Impinj:ImpinjDetailedVersion>\n")
                        .append("</GET_READER_CAPABILITIES_RESPONSE>\n");
                case "show rfid llrp config" -> {
                    o.append("Status='0,Success'\n<?xml version=\"1.0\"?>\n<GET_READER_CONFIG_RESPONSE").append(llrp);
                    for (int i = 1; i <= ANTENNAS; i++) {
                        o.append("  <AntennaProperties><AntennaConnected>").append(disconnectedAntennas.contains(i) ? 1 : 0)
                                .append("</AntennaConnected><AntennaID>").append(i).append("</AntennaID><AntennaGain>0</AntennaGain></AntennaProperties>\n");
                    }
                    o.append("</GET_READER_CONFIG_RESPONSE>\n");
                }
                case "config rfid llrp connclose" -> {
                    if (c == null || !c.isConnected()) {
                        o.append("Status='8,No-LLRP-Connection'\n");
                        return 8;
                    }
                    c.closeNow();
                    o.append("Status='0,Success'\n");
                }
                case "reboot" -> {
                    roSpecStarted = false;
                    keepalive(0);
                    bootMillis = System.currentTimeMillis() + REBOOT_MILLIS;
                    if (c != null) {
                        c.closeNow();
                    }
                    var llrpAddress = acceptor.getLocalAddress();
                    acceptor.unbind();
                    timer.schedule(() -> {
                        acceptor.bind(llrpAddress);
                        log("booted");
                        return null;
                    }, REBOOT_MILLIS, TimeUnit.MILLISECONDS);
                    o.append("Status='0,Success'\n");
                }
                default -> {
                    o.append("Status='1,Error'\nError: unknown command '").append(command).append("'\n");
                    return 1;
                }
            }
            return 0;
        }
    }
}
