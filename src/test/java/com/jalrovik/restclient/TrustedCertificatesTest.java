package com.jalrovik.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrovik.ApplicationProperties;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.ResourceAccessException;

/**
 * With abs.server.ssl.enabled the certificates in trustedCAs/ are trusted for the calls to the server.
 */
class TrustedCertificatesTest {

	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private HttpsServer server;

	private ApplicationProperties properties = new ApplicationProperties();

	@BeforeEach
	void startServerWithItsOwnCertificate() throws Exception {
		// Both are removed first, because a trustedCAs/ left by the other test would make the
		// refused case pass, and keytool -genkeypair refuses an alias that already exists in
		// server.p12.
		FileSystemUtils.deleteRecursively(Paths.get("trustedCAs"));
		Files.deleteIfExists(Paths.get("server.p12"));
		keytool("-genkeypair", "-alias", "abs", "-keyalg", "RSA", "-keystore", "server.p12", "-storetype", "PKCS12",
				"-storepass", "changeit", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("server.p12"), STORE_PASSWORD);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, STORE_PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			// The declared length 2 equals the byte count of "ok".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		properties.uriSSLEnabled = true;
		properties.requestTimeout = 5;
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void certificateInTrustedCAsIsTrusted() throws Exception {
		Files.createDirectories(Paths.get("trustedCAs"));
		// -rfc writes the certificate as PEM text, and the directory must exist before keytool
		// writes into it.
		keytool("-exportcert", "-rfc", "-alias", "abs", "-keystore", "server.p12", "-storepass", "changeit", "-file",
				"trustedCAs/abs.crt");

		assertEquals("ok", new RestClientConfig(properties).restTemplate().getForObject(url(), String.class));
	}

	@Test
	void unknownCertificateIsRefused() throws Exception {
		// Without the certificate the TLS handshake fails, and RestTemplate reports that I/O
		// failure as ResourceAccessException.
		assertThrows(ResourceAccessException.class,
				() -> new RestClientConfig(properties).restTemplate().getForObject(url(), String.class));
	}

	private String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void keytool(String... arguments) throws Exception {
		String[] command = new String[arguments.length + 1];
		// Running keytool from the JDK's java.home means no PATH entry is needed.
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		// A nonzero exit code from keytool fails the test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
