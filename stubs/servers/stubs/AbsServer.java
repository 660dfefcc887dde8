// Stands in for the ABS application server, which these machines don't have. It answers the UHF
// Concentrator's REST calls (/abs/authentication/... and /abs/uhfconcentrator/...) from the data file
// (stubs/abs-data.json: user, session lifetime, licence, the concentrators' configurations) and from
// what it has been sent since it started, and prints every call it handles.
// Start, from the repository root (a test source root of the build, so not in the service's jar):
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AbsServer -Dexec.args="[data file, default stubs/abs-data.json] [port, default 8088]"
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AbsServer {

	private static final String BASE = "/abs";
	private static final String CONCENTRATOR_CALLS = "/uhfconcentrator/";
	private static final String COOKIE = "ABSSESSION";
	private static final int SUMMARY_LENGTH = 300;
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	/** A multi read scan batch created by createMultiReadScanBatch and not deleted yet. */
	public record Batch(long id, long workstationId, long businessUnitId, long timestamp) {
	}

	/** An item registered by registerScannedItems. */
	public record Item(long batchId, int subBatchNr, String idCode, long timestamp, boolean containerTag) {
	}

	private record Reply(int status, Object body, String setCookie) {
	}

	private interface Handler {
		Reply handle(JsonNode body, String session, List<String> notes);
	}

	private final JsonNode data;
	private final long lifetimeSeconds;
	private final HttpServer server;
	private final Map<String, Handler> handlers = new HashMap<>();
	private final Map<Long, String> workstations = new HashMap<>();
	private final Map<Long, String> readers = new HashMap<>();
	private final Map<String, Long> sessions = new ConcurrentHashMap<>();
	private final Map<Long, Batch> batches = new ConcurrentHashMap<>();
	private final List<Item> items = new CopyOnWriteArrayList<>();
	private final Map<Long, Integer> readerStatuses = new ConcurrentHashMap<>();
	// batch ids go on from the start time, so that a restarted stand-in does not give out an id again
	private final AtomicLong lastBatchId = new AtomicLong(System.currentTimeMillis() / 1000);
	private final AtomicLong refreshes = new AtomicLong();
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		AbsServer abs = start(args.length > 0 ? args[0] : "stubs/abs-data.json", args.length > 1 ? Integer.parseInt(args[1]) : 8088);
		Runtime.getRuntime().addShutdownHook(new Thread(abs::stop));
	}

	/** Starts a stand-in on 127.0.0.1 (port 0: any free port, see {@link #getPort()}). */
	public static AbsServer start(String dataFile, int port) throws IOException {
		return new AbsServer(dataFile, port);
	}

	private AbsServer(String dataFile, int port) throws IOException {
		data = JSON.readTree(new File(dataFile));
		lifetimeSeconds = data.path("sessionLifetimeSeconds").asLong(180);
		for (Map.Entry<String, JsonNode> concentrator : data.path("concentrators").properties()) {
			for (JsonNode configuration : concentrator.getValue().path("workstationUhfReaderConfigurations")) {
				JsonNode workstation = configuration.path("workstationEntity");
				JsonNode reader = configuration.path("readerConfigurationEntity");
				workstations.put(workstation.path("workstationID").asLong(), workstation.path("workstationDescription").asText());
				readers.put(reader.path("uhfReaderConfigurationId").asLong(), reader.path("ipAddress").asText() + ":"
						+ reader.path("portNumber").asInt() + " of " + concentrator.getKey());
			}
		}
		handlers.put("POST /authentication/authenticate", this::authenticate);
		handlers.put("GET /authentication/refresh", this::refresh);
		handlers.put("DELETE /authentication/logout", this::logout);
		handlers.put("POST /uhfconcentrator/getUhfConcentratorConfiguration", this::configuration);
		handlers.put("POST /uhfconcentrator/getConcentratorLicenseExceedingInfo", this::licence);
		handlers.put("POST /uhfconcentrator/createMultiReadScanBatch", this::createBatch);
		handlers.put("POST /uhfconcentrator/registerScannedItems", this::registerItems);
		handlers.put("POST /uhfconcentrator/deleteMultiReadScanBatch", this::deleteBatch);
		handlers.put("POST /uhfconcentrator/updateStatusForUnattendedUhfReaderConfiguration", this::readerStatus);
		handlers.put("POST /uhfconcentrator/getUhfTagFilterList", this::tagFilters);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("ABS stand-in listening on http://127.0.0.1:" + getPort() + BASE + " with " + dataFile + ": concentrators "
				+ String.join(", ", data.path("concentrators").properties().stream().map(Map.Entry::getKey).toList()) + ", user " + data.path("username").asText()
				+ ", session lifetime " + lifetimeSeconds + " s");
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Every item registered, in the order received. */
	public List<Item> getItems() {
		return items;
	}

	/** Last status received per reader configuration id. */
	public Map<Long, Integer> getReaderStatuses() {
		return readerStatuses;
	}

	/** Batches created and not deleted, by id. */
	public Map<Long, Batch> getBatches() {
		return batches;
	}

	/** Sessions opened and neither ended nor expired. */
	public int getSessionCount() {
		sessions.values().removeIf(expiry -> expiry < System.currentTimeMillis());
		return sessions.size();
	}

	/** How many times a session was renewed. */
	public long getRefreshCount() {
		return refreshes.get();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String operation = path.startsWith(BASE + "/") ? path.substring(BASE.length()) : "";
		List<String> notes = new ArrayList<>();
		Reply reply;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			JsonNode body = request.length == 0 ? JSON.createObjectNode() : JSON.readTree(request);
			notes.add("request: " + summary(body));
			if (operation.startsWith(CONCENTRATOR_CALLS)) {
				notes.add("X-Abs-Session: " + exchange.getRequestHeaders().getFirst("X-Abs-Session"));
			}
			String session = sessionOf(exchange.getRequestHeaders().getFirst("Cookie"));
			Handler handler = handlers.get(method + " " + operation);
			if (handler == null) {
				reply = error(404, "no endpoint " + method + " " + path);
			} else if (operation.startsWith(CONCENTRATOR_CALLS) && !isOpen(session)) {
				reply = error(401, session == null ? "no " + COOKIE + " cookie" : "session unknown, ended or expired");
			} else {
				reply = handler.handle(body, session, notes);
			}
		} catch (IOException | RuntimeException e) {
			reply = error(e instanceof IOException ? 400 : 500, String.valueOf(e));
		}
		byte[] response = JSON.writeValueAsBytes(reply.body());
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (reply.setCookie() != null) {
			exchange.getResponseHeaders().add("Set-Cookie", reply.setCookie());
			notes.add("Set-Cookie: " + reply.setCookie());
		}
		exchange.sendResponseHeaders(reply.status(), response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
		StringBuilder printed = new StringBuilder(TIME.format(LocalTime.now()) + " " + method + " " + path + " -> " + reply.status() + " "
				+ summary(reply.body()));
		notes.forEach(note -> printed.append(System.lineSeparator()).append("    ").append(note));
		System.out.println(printed);
	}

	private Reply authenticate(JsonNode body, String session, List<String> notes) {
		if (!data.path("username").asText().equals(body.path("username").asText())
				|| !data.path("password").asText().equals(body.path("password").asText())) {
			return error(401, "wrong username or password");
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String opened = HexFormat.of().formatHex(bytes);
		sessions.put(opened, System.currentTimeMillis() + lifetimeSeconds * 1000);
		notes.add("session " + opened + " opened for " + lifetimeSeconds + " s (application " + body.path("applicationCode").asText()
				+ "), " + getSessionCount() + " session(s) open");
		ObjectNode login = JSON.createObjectNode();
		login.putObject("systemUser").put("id", data.path("systemUserId").asLong()).putObject("language").put("id",
				data.path("languageId").asLong());
		return new Reply(200, login, cookie(opened, lifetimeSeconds));
	}

	private Reply refresh(JsonNode body, String session, List<String> notes) {
		if (!isOpen(session)) {
			return error(401, "session unknown, ended or expired");
		}
		sessions.put(session, System.currentTimeMillis() + lifetimeSeconds * 1000);
		refreshes.incrementAndGet();
		notes.add("session " + session + " renewed for " + lifetimeSeconds + " s");
		return new Reply(200, JSON.createObjectNode(), cookie(session, lifetimeSeconds));
	}

	private Reply logout(JsonNode body, String session, List<String> notes) {
		boolean ended = session != null && sessions.remove(session) != null;
		notes.add((ended ? "session " + session + " ended, " : "no open session to end, ") + getSessionCount() + " session(s) open");
		return new Reply(200, JSON.createObjectNode(), cookie("", 0));
	}

	private Reply configuration(JsonNode body, String session, List<String> notes) {
		String code = body.path("code").asText();
		JsonNode configuration = data.path("concentrators").get(code);
		if (configuration == null) {
			return error(404, "unknown concentrator code " + code);
		}
		notes.add("concentrator " + code + " on " + body.path("hostName").asText() + ":" + body.path("port").asInt() + " gets "
				+ configuration.path("workstationUhfReaderConfigurations").size() + " reader configuration(s), "
				+ configuration.path("uhfAntennas").size() + " antenna(s), " + configuration.path("uhfTagFilters").size() + " tag filter(s)");
		return new Reply(200, configuration, null);
	}

	private Reply licence(JsonNode body, String session, List<String> notes) {
		String plantCode = body.path("code").asText();
		List<String> codes = new ArrayList<>();
		int readerCount = 0;
		for (Map.Entry<String, JsonNode> concentrator : data.path("concentrators").properties()) {
			if (plantCode.equals(concentrator.getValue().path("uhfConfigurationEntity").path("plantCode").asText())) {
				codes.add(concentrator.getKey());
				readerCount += concentrator.getValue().path("workstationUhfReaderConfigurations").size();
			}
		}
		if (codes.isEmpty()) {
			return error(404, "no concentrator of plant code " + plantCode);
		}
		int maximum = data.path("licenseMaximum").asInt();
		int exceeded = Math.max(0, readerCount - maximum);
		notes.add("plant " + plantCode + " (" + String.join(", ", codes) + "): " + readerCount + " reader(s) configured, licence maximum "
				+ maximum + ", exceeded by " + exceeded);
		return new Reply(200, Map.of("licenseMaxValue", maximum, "licenseExceededValue", exceeded), null);
	}

	private Reply createBatch(JsonNode body, String session, List<String> notes) {
		long id = lastBatchId.incrementAndGet();
		Batch batch = new Batch(id, body.path("workstationId").asLong(), body.path("businessUnitId").asLong(), body.path("timestamp").asLong());
		batches.put(id, batch);
		notes.add("batch " + id + " created for workstation " + batch.workstationId() + " "
				+ workstations.getOrDefault(batch.workstationId(), "(UNKNOWN workstation)") + ", business unit " + batch.businessUnitId()
				+ ", " + batches.size() + " batch(es) kept");
		return new Reply(200, Map.of("id", id), null);
	}

	private Reply registerItems(JsonNode body, String session, List<String> notes) {
		long batchId = body.path("batchID").asLong();
		int subBatchNr = body.path("subBatchNr").asInt();
		if (!batches.containsKey(batchId)) {
			notes.add("WARNING: batch " + batchId + " was not created here or is deleted");
		}
		for (JsonNode scanned : body.path("itemsScanned")) {
			Item item = new Item(batchId, subBatchNr, scanned.path("idCode").asText(), scanned.path("timestamp").asLong(),
					scanned.path("containerTag").asBoolean());
			items.add(item);
			notes.add("item " + item.idCode() + (item.containerTag() ? " (container)" : "") + " in batch " + batchId + " sub-batch "
					+ subBatchNr + ", read " + Instant.ofEpochMilli(item.timestamp()));
		}
		notes.add(body.path("itemsScanned").size() + " item(s) registered, " + items.size() + " in all");
		return new Reply(200, JSON.createObjectNode(), null);
	}

	private Reply deleteBatch(JsonNode body, String session, List<String> notes) {
		long id = body.path("id").asLong();
		Batch deleted = batches.remove(id);
		notes.add(deleted == null ? "batch " + id + " unknown, nothing deleted"
				: "batch " + id + " of workstation " + deleted.workstationId() + " deleted with "
						+ items.stream().filter(item -> item.batchId() == id).count() + " item(s) registered in it, " + batches.size()
						+ " batch(es) kept");
		return new Reply(200, JSON.createObjectNode(), null);
	}

	private Reply readerStatus(JsonNode body, String session, List<String> notes) {
		int status = body.path("status").asInt();
		String meaning = switch (status) {
			case -1 -> "not responding";
			case 0 -> "not in use";
			case 1 -> "connected";
			default -> "unknown status";
		};
		for (JsonNode id : body.path("uhfReaderConfigurationList")) {
			readerStatuses.put(id.asLong(), status);
			notes.add("reader configuration " + id.asLong() + " (" + readers.getOrDefault(id.asLong(), "UNKNOWN reader") + "): status "
					+ status + " " + meaning);
		}
		return new Reply(200, JSON.createObjectNode(), null);
	}

	private Reply tagFilters(JsonNode body, String session, List<String> notes) {
		Map<Long, JsonNode> filters = new LinkedHashMap<>();
		for (JsonNode concentrator : data.path("concentrators")) {
			concentrator.path("uhfTagFilters").forEach(filter -> filters.putIfAbsent(filter.path("tagFilterId").asLong(), filter));
		}
		notes.add(filters.size() + " tag filter(s) of " + data.path("concentrators").size() + " concentrator(s)");
		return new Reply(200, Map.of("tagFilterList", filters.values()), null);
	}

	private boolean isOpen(String session) {
		return session != null && sessions.getOrDefault(session, 0L) >= System.currentTimeMillis();
	}

	private static String sessionOf(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				String[] nameAndValue = cookie.trim().split("=", 2);
				if (nameAndValue.length == 2 && nameAndValue[0].equals(COOKIE)) {
					return nameAndValue[1];
				}
			}
		}
		return null;
	}

	private static String cookie(String session, long maxAge) {
		return COOKIE + "=" + session + "; Max-Age=" + maxAge + "; Path=" + BASE + "; HttpOnly";
	}

	private static Reply error(int status, String message) {
		return new Reply(status, Map.of("status", status, "error", message), null);
	}

	private static String summary(Object body) throws IOException {
		JsonNode json = JSON.valueToTree(body);
		if (json.has("password")) {
			json = ((ObjectNode) json.deepCopy()).put("password", "***");
		}
		String text = JSON.writeValueAsString(json);
		return text.length() <= SUMMARY_LENGTH ? text : text.substring(0, SUMMARY_LENGTH) + "... (" + text.length() + " characters)";
	}
}
