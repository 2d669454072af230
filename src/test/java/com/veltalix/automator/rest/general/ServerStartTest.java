/*
 * Launches the server's main class in a separate JVM for each test. Each run gets a fresh working
 * directory under target with a config folder, settings from environment variables and a free
 * port. A daemon thread copies the child's combined output into log, which start polls for the
 * listening line and which tests search for startup messages. open makes HTTPS connections that
 * accept any server certificate and host name, so serverCertificate can fetch the certificate the
 * server actually presents. stopServer runs after every test and is also called mid-test to start
 * again on the same directory.
 */
package com.veltalix.automator.rest.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltalix.automator.util.filter.RateLimitManager;
import com.veltalix.automator.util.filter.RateLimitRest;
import com.veltalix.automator.util.network.AcceptAllHostnameVerifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

/**
 * Starts the server as the README does (its main class, settings from environment variables, a
 * working directory of its own) in each SSL mode, and talks to it over HTTP(S).
 */
public class ServerStartTest {
  private Process process;
  /**
   * A StringBuffer, since the pump thread appends to it while the test thread reads it.
   */
  private final StringBuffer log = new StringBuffer();
  private int port;

  @After
  public void stopServer() throws Exception {
    // process is null if start was never reached, and then there is nothing to stop.
    if (process != null) {
      process.destroy();
      // Waits at most 20 seconds for the child to exit before moving on.
      process.waitFor(20, TimeUnit.SECONDS);
    }
  }

  @Test
  public void servesGetJobsOverHttp() throws Exception {
    start(newWorkingDirectory(), Map.of("SSL_MODE", "none", "AUTOMATOR_DEBUG", "true"));
    assertTrue(log.toString().contains("Debug logging started"));
    assertTrue(log.toString().contains("Automator Status"));
    // the settings files on the classpath (the test resources) are read
    assertTrue(log.toString().contains(" 1.2.3.46"));
    assertEquals("OK", body(open("http", "/health")));
    HttpURLConnection favicon = open("http", "/favicon.ico");
    assertEquals("image/png", favicon.getContentType());
    assertEquals(80, favicon.getInputStream().readNBytes(4)[1]); // the P of the PNG signature
    // A plain GET on the status API is answered with its method and path as text, while an unknown
    // API name gives 404.
    assertEquals("GET /status", body(open("http", "/api/rest/status")));
    assertEquals(404, open("http", "/api/rest/no_such_api").getResponseCode());
    // the static handler answers OPTIONS through the server-level error handler
    HttpURLConnection options = open("http", "/health");
    options.setRequestMethod("OPTIONS");
    options.setReadTimeout(10_000);
    assertEquals(200, options.getResponseCode());
    HttpURLConnection post = open("http", "/api/rest/status");
    post.setRequestMethod("POST");
    post.setDoOutput(true);
    post.getOutputStream().write(new byte[] {8, 1});
    // A POST without a signature is refused with 401 before any reply body is produced.
    assertEquals(401, post.getResponseCode());
  }

  @Test
  public void rateLimitsAnswer429() throws Exception {
    start(newWorkingDirectory(), Map.of("SSL_MODE", "none", "ENABLE_RATE_LIMITS", "true"));
    // The first four requests for the favicon fit in its bucket, and the fifth is refused with
    // 429.
    for (int i = 0; i < 4; i++) {
      assertEquals(200, open("http", "/favicon.ico").getResponseCode());
    }
    assertEquals(429, open("http", "/favicon.ico").getResponseCode());
    // an annotation that gives no amounts takes the defaults
    assertTrue(RateLimitManager.getBucket(DefaultLimits.class, 0).get().tryConsume(1));
  }

  /**
   * Exists only to carry a RateLimitRest annotation that sets a tag and no amounts.
   */
  @RateLimitRest(tag = "defaults")
  private static class DefaultLimits {
  }

  @Test
  public void selfSignedKeystoreIsCreatedAndUsedAgain() throws Exception {
    File dir = newWorkingDirectory();
    Map<String, String> env = Map.of("SSL_MODE", "self-signed", "DISABLE_SNI_CHECK", "true");
    start(dir, env);
    File keystore = new File(dir, "config/self-signed-cert.jks");
    assertTrue(keystore.isFile());
    // The keystore bytes and the served certificate are captured so the second start can be shown
    // to reuse them rather than create new ones.
    byte[] stored = Files.readAllBytes(keystore.toPath());
    Certificate served = serverCertificate();
    stopServer();
    start(dir, env);
    assertArrayEquals(stored, Files.readAllBytes(keystore.toPath()));
    assertEquals(served, serverCertificate());
  }

  @Test
  public void providedCertificateIsServed() throws Exception {
    File dir = newWorkingDirectory();
    X509Certificate certificate = writeCertificate(new File(dir, "config/provided.pfx"));
    // The PKCS#12 file is passed inline as URL-safe Base64 through SSL_CERTIFICATE.
    String encoded = Base64.getUrlEncoder().encodeToString(Files.readAllBytes(new File(dir, "config/provided.pfx").toPath()));
    start(dir, Map.of("SSL_MODE", "certificate", "SSL_CERTIFICATE", encoded,
        "SSL_CERTIFICATE_FILE_PASSWORD", "secret", "DISABLE_SNI_CHECK", "true"));
    assertEquals(certificate, serverCertificate());
    // the certificate expires within 30 days, so the status messages warn about it
    assertTrue(log.toString().contains("will expire"));
    stopServer();
    // The second start names the same keystore by path through SSL_CERTIFICATE_FILE instead of
    // inline content, and must serve the same certificate.
    start(dir, Map.of("SSL_MODE", "certificate", "SSL_CERTIFICATE_FILE", "/config/provided.pfx",
        "SSL_CERTIFICATE_FILE_PASSWORD", "secret", "DISABLE_SNI_CHECK", "true"));
    assertEquals(certificate, serverCertificate());
  }

  private static File newWorkingDirectory() throws Exception {
    // Each call makes a new directory under target, so runs do not see each other's keystores or
    // configurations.
    File dir = Files.createTempDirectory(new File("target").toPath(), "start").toFile();
    new File(dir, "config").mkdirs();
    return dir;
  }

  /** Runs the main class in its own JVM and waits until it logs that it listens. */
  private void start(File workingDirectory, Map<String, String> environment) throws Exception {
    // The socket is closed straight away; only its port number is kept and handed to the child
    // through AUTOMATOR_PORT.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Uses the same java binary and classpath as the test JVM, so the settings files among the
    // test resources are found; stderr is merged into stdout.
    ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), AutomatorServer.class.getName())
        .directory(workingDirectory).redirectErrorStream(true);
    builder.environment().putAll(environment);
    builder.environment().put("AUTOMATOR_PORT", Integer.toString(port));
    // Cleared so that after a restart the wait does not match the listening line of the previous
    // run.
    log.setLength(0);
    process = builder.start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    Thread pump = new Thread(() -> {
      try {
        // lines() wraps read errors in UncheckedIOException, which happens when destroy closes the
        // stream.
        reader.lines().forEach(line -> log.append(line).append('\n'));
      } catch (UncheckedIOException closed) {
        // the server was stopped
      }
    });
    // A daemon thread, so a pump still blocked on a read cannot keep the test JVM alive.
    pump.setDaemon(true);
    pump.start();
    // Polls every 200 ms for up to 60 seconds and fails at once, with the log so far, if the child
    // exits before it listens.
    long deadline = System.currentTimeMillis() + 60_000;
    while (!log.toString().contains(" listening at ")) {
      assertTrue("server did not start:\n" + log, process.isAlive() && System.currentTimeMillis() < deadline);
      Thread.sleep(200);
    }
  }

  private HttpURLConnection open(String scheme, String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(scheme + "://localhost:" + port + path).openConnection();
    // Only HTTPS connections get the custom context; plain HTTP ones are returned as they are.
    if (connection instanceof HttpsURLConnection) {
      SSLContext context = SSLContext.getInstance("TLS");
      // Accepts any client or server chain and names no issuers, so self-signed certificates are
      // accepted.
      context.init(null, new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }}, new SecureRandom());
      ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
      ((HttpsURLConnection) connection).setHostnameVerifier(new AcceptAllHostnameVerifier());
    }
    return connection;
  }

  private static String body(HttpURLConnection connection) throws Exception {
    return new String(connection.getInputStream().readAllBytes());
  }

  private Certificate serverCertificate() throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) open("https", "/health");
    assertEquals("OK", body(connection));
    // The first certificate of the chain is the server's own, which tests compare with the stored
    // or written one.
    return connection.getServerCertificates()[0];
  }

  /** A PKCS#12 keystore with password "secret" whose certificate expires in ten days. */
  private static X509Certificate writeCertificate(File file) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // A 2048-bit RSA key signs a certificate whose subject and issuer are both CN=localhost, with
    // serial 1 and ten days of validity; that is under the 30 days after which the server warns.
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=localhost");
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
            new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10)), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // Loading with null input makes an empty keystore, which must happen before any entry is set.
    keyStore.load(null, null);
    keyStore.setKeyEntry("provided", keyPair.getPrivate(), "secret".toCharArray(), new Certificate[] {certificate});
    try (FileOutputStream out = new FileOutputStream(file)) {
      keyStore.store(out, "secret".toCharArray());
    }
    return certificate;
  }
}
