/*
 * Builds the RestTemplate bean used for server calls, along with its TLS trust setup.
 * restTemplate() first runs loadCertificatesFromDisk. When SSL is enabled, that method parses
 * certificate files from the trustedCAs folder and, if any load, sets sslContext to a context that
 * trusts chains accepted by either the JVM default store or those certificates.
 * getClientHttpRequestFactory then uses sslContext, or the JVM default context when it is still
 * null, for https. It uses plain sockets for http, a pool of 20 connections and timeouts taken
 * from requestTimeout. sslContext is the state these steps share, so certificates must be loaded
 * before the factory is built.
 */
package com.jalrovik.restclient;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.log.LoggingHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration public class RestClientConfig {

    /**
     * Sets both the pool total and the per-route limit, so with both at 20 one host can take the
     * whole pool.
     */
    private static final int MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS = 20;
    private ApplicationProperties applicationProperties;
    private LoggingHandler logger = new LoggingHandler(getClass());
    /**
     * Set by storeCertificatesInTrustManager when custom certificates load, and null otherwise, in
     * which case getClientHttpRequestFactory falls back to SSLContext.getDefault().
     */
    private SSLContext sslContext;

    public RestClientConfig(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Loading comes first because the factory reads sslContext; swapping the two calls would make
     * https use the default context even when custom certificates exist.
     */
    @Bean public RestTemplate restTemplate() throws NoSuchAlgorithmException {
        loadCertificatesFromDisk();
        return new RestTemplate(getClientHttpRequestFactory());
    }

    private ClientHttpRequestFactory getClientHttpRequestFactory() throws NoSuchAlgorithmException {
        RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistryBuilder = RegistryBuilder.create();

        // Check whether custom certificates have been loaded, otherwise load default ones
        if (sslContext == null) {
            // getDefault can throw NoSuchAlgorithmException, which is why this method and
            // restTemplate() declare it.
            sslContext = SSLContext.getDefault();
        }

        // https sockets check the server chain through sslContext, and the default verifier
        // matches the host name against the certificate.
        socketFactoryRegistryBuilder  = socketFactoryRegistryBuilder
                .register("https",
                        new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier()));
        socketFactoryRegistryBuilder  = socketFactoryRegistryBuilder
                .register("http", new PlainConnectionSocketFactory());

        // The registry maps each URL scheme to its socket factory, and only http and https are
        // registered.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistryBuilder.build());

        connectionManager.setMaxTotal(MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS);

        // Every request goes through this one pooled client, with the strict cookie spec as the
        // default request setting.
        HttpClient httpClient = HttpClientBuilder
                .create().setConnectionManager(connectionManager)
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec("strict").build())
                .build();

        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

        // milliseconds
        int timeoutClientHttpRequestFactory = applicationProperties.requestTimeout * 1000;

        // requestTimeout is in seconds: 30 becomes 30000 ms, used both for waiting on a pooled
        // connection and for opening the socket. No response read timeout is set here.
        clientHttpRequestFactory.setConnectionRequestTimeout(timeoutClientHttpRequestFactory);
        clientHttpRequestFactory.setConnectTimeout(timeoutClientHttpRequestFactory);

        return clientHttpRequestFactory;
    }

    /**
     * Does nothing when SSL is disabled. The trustedCAs path is relative to the working directory,
     * and listFiles returns null when the path is missing or not a directory, which leaves the
     * list empty and leads only to a warning.
     */
    public void loadCertificatesFromDisk() {
        // Only for encrypted communications load custom trusted certificates
        if (applicationProperties.uriSSLEnabled) {

            // Get the path from where to load certificates
            File[] certificateFiles = new File("trustedCAs").listFiles();
            List<Certificate> certificates = new ArrayList<>();

            // Iterate over them and try to construct a certificate from them and add it to the certificates list
            if (certificateFiles != null) {
                for (File file : certificateFiles) {
                    // Subdirectories and names rejected by isCertificateFile are skipped, and
                    // generateCertificate reads one certificate from each accepted file.
                    if (!file.isDirectory() && isCertificateFile(file.getName())) {
                        try {
                            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(file));
                            certificates.add(certificate);
                        } catch (CertificateException | FileNotFoundException ce) {
                            // A file that cannot be opened or parsed is logged and skipped, so one
                            // bad file does not stop the rest from loading.
                            logger.error(ce);
                        }
                    }
                }
            }

            // With no usable certificates, sslContext keeps its current value, normally null, so
            // https falls back to the JVM default trust.
            if (certificates.isEmpty()) {
                logger.warn("No custom certificate loaded from trustedCAs folder!");
            } else {
                // Store the loaded certificates in java trust store
                storeCertificatesInTrustManager(certificates);
                printInformationAboutLoadedCertificates(certificates);
            }
        }
    }

    /**
     * Logs a numbered summary of each certificate. The cast to X509Certificate holds because every
     * entry came from an X.509 CertificateFactory.
     */
    private void printInformationAboutLoadedCertificates(List<Certificate> certificates) {
        // A new formatter is made on each call and uses the JVM default locale and time zone,
        // printing the weekday name first.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");

        int i = 0;
        logger.info("Successfully loaded {} certificate(s): ", String.valueOf(certificates.size()));
        for (Certificate cert : certificates) {
            X509Certificate xCert = (X509Certificate) cert;
            logger.info("Certificate #{} Version: V{}", String.valueOf(++i), String.valueOf(xCert.getVersion()));
            logger.info(String.valueOf(xCert.getIssuerX500Principal()));
            // The serial number is printed in hexadecimal.
            logger.info("Serial number: {}", xCert.getSerialNumber().toString(16));
            logger.info("Signature algorithm: {}", xCert.getSigAlgName());
            // Key size is the bit length of the RSA modulus or of the DSA public value y, for
            // example 2048 for a 2048-bit RSA key. Other key types leave it at 0, and the
            // algorithm line is then skipped.
            int keySize = 0;
            PublicKey publicKey = xCert.getPublicKey();
            if (publicKey instanceof RSAPublicKey rsaPublicKey) {
                keySize = rsaPublicKey.getModulus().bitLength();
            } else if (publicKey instanceof DSAPublicKey dsaPublicKey) {
                keySize = dsaPublicKey.getY().bitLength();
            }
            if (keySize > 0) {
                logger.info("Public key algorithm: {} [{}]", xCert.getPublicKey().getAlgorithm(), String.valueOf(keySize));
            }
            logger.info("Valid from {} until {}", dateFormatter.format(xCert.getNotBefore()),
                    dateFormatter.format(xCert.getNotAfter()));
            logger.info("---");
        }
    }

    // Method that stores the loaded certificates in a trust manager,
    // Enables adding multiple custom certificates, as well as using the default java certificates
    private void storeCertificatesInTrustManager(List<Certificate> certificates) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Initialize with the default trust store
            tmf.init((KeyStore) null);

            // Get the first default X509TrustManager from the factory
            X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];

            // Create a new KeyStore using the default type
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Load an empty KeyStore
            keyStore.load(null, null);

            // Aliases run custom-cert-1, custom-cert-2 and so on in list order; they must differ
            // because setCertificateEntry replaces an entry with the same alias.
            int i = 1;
            // Add the custom certificates
            for (Certificate certificate : certificates) {
                keyStore.setCertificateEntry("custom-cert-" + i++, certificate);
            }

            // Initialize the TrustManagerFactory with this custom KeyStore
            tmf.init(keyStore);

            // Retrieve the custom X509TrustManager
            X509TrustManager customTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];

            // Create a composite X509TrustManager that first checks the default trust store and then the custom trust store
            CompositeX509TrustManager compositeTrustManager = new CompositeX509TrustManager(defaultTrustManager, customTrustManager);

            // Initialize the SSLContext
            TrustManager[] trustManagers = new TrustManager[] { compositeTrustManager };

            // A new TLS context with no key managers, so no client certificate is offered, and the
            // default source of randomness.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        } catch (Exception e) {
            logger.error("Failed to store custom certificates in java trust store!", e);
        }
    }

    /**
     * Matches names ending in ".cer" or in "crt", case-sensitively, so a file named CA.CER is not
     * loaded.
     */
    private static boolean isCertificateFile(String fileName) {
        return fileName.endsWith(".cer") || fileName.endsWith("crt");
    }

    /**
     * Accepts a chain if either the JVM default manager or the custom manager accepts it. The
     * default is tried first, and when both reject, the custom manager's exception is the one the
     * caller sees.
     */
    class CompositeX509TrustManager implements X509TrustManager {
        private X509TrustManager defaultTrustManager;
        private X509TrustManager customTrustManager;

        public CompositeX509TrustManager(X509TrustManager defaultTrustManager, X509TrustManager customTrustManager) {
            this.defaultTrustManager = defaultTrustManager;
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                // Only a CertificateException from the default manager leads to this fallback; any
                // other exception from it propagates at once.
                customTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports only the custom certificates as accepted issuers, not those in the default
            // store.
            return customTrustManager.getAcceptedIssuers();
        }
    }
}
