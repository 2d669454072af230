/*
 * Runs the embedded Jetty web server for the application, using one static instance,
 * `serverInstance`, that `main` and `restart` drive. `setup` works in a fixed order. It resolves
 * the working directory and the Log4j configuration, loads app settings, restores or creates the
 * master configuration and overlays the settings on it. It then chooses an SSL mode and key store,
 * sets the port and rate limits, builds the handler chain (cross-origin, then static files, then
 * servlets) and starts Jetty. `run` calls `setup` when needed, persists state, starts the server
 * and periodic jobs, then blocks in `join` until the server ends, and `stop` tears everything down
 * in its `finally`. `restart` repeats `stop` and `run` on a worker thread. The class also holds a
 * SAML attribute cache and returns keys from the SSL key store.
 */
package com.veltalix.automator.rest.general;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.datatype.BuildProperties;
import com.veltalix.automator.datatype.SSLConfigType;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.util.ExpiringCache;
import com.veltalix.automator.util.Log4jUtil;
import com.veltalix.automator.util.TextUtil;
import com.veltalix.automator.util.TimeUtil;
import com.veltalix.automator.util.crypto.DigitalCertificate;
import com.veltalix.automator.util.crypto.EncryptionConstants;
import com.veltalix.automator.util.crypto.EncryptionUtil;
import com.veltalix.automator.util.internal.AppSetting;
import com.veltalix.automator.util.internal.AppSettings;
import com.veltalix.automator.util.internal.InjectionDeclarations;
import com.veltalix.automator.util.internal.LibraryVersions;
import com.veltalix.automator.util.ip.IpAddressRangeList;
import com.veltalix.automator.util.network.SSLUtil;
import com.veltalix.automator.util.periodic.PeriodicMessage;
import com.veltalix.proto.Automator;
import com.veltalix.proto.SemanticVersion;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.CrossOriginHandler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Implements Runnable so that `run()` serves both as the command-line entry point and as the body
 * of `restart`'s worker thread; nearly all state is per instance but is reached through
 * `serverInstance`.
 */
public class AutomatorServer implements Runnable {
  
  /** Whether to enable SAML2 capability */
  public static boolean ENABLE_SAML2 = true;

  /**
   * Created during class initialisation, before the static block below runs, because static
   * initialisers execute in textual order.
   */
  private static final Logger logger = LogManager.getLogger(AutomatorServer.class);
  private static final InjectionDeclarations injectionDeclarations = new InjectionDeclarations();
  /**
   * Single Guice injector for the whole process; the constructor, `loadSettings` and
   * `getWorkingDirectory` all pull their objects from it, so it must be initialised before
   * `serverInstance` is built.
   */
  public static final Injector injector = Guice.createInjector(injectionDeclarations);
  private static final String STATIC_FILES_PATH = "static/";
  private static final String LOG_CONFIGURATION_FILE_PATH = "settings/log4j2.xml";
  private static final String LOG_FOLDER = "logs";
  private static final String REQUEST_LOG_LOGGER_NAME = "api.request";
  /**
   * One map serves both `addToSamlCache` and `checkForExistingSamlAuth`, so a lookup only hits
   * when it passes the same key string that was stored. The two durations reach the cache as
   * 10,000 ms and 14,400,000 ms.
   */
  private static final ExpiringCache<String, Map<String, String>> samlAuthCache = new ExpiringCache<>( //
      "SAML authorization cache", //
      TimeUnit.SECONDS.toMillis(10), //
      TimeUnit.HOURS.toMillis(4) //
  );
  /**
   * Converted to milliseconds in `periodicStatusLogging`: 30 days becomes 2,592,000,000 ms, the
   * window passed to `isExpiringOrExpired`.
   */
  private static final int NUM_DAYS_FOR_SSL_WARNING = 30;

  /**
   * Appended as plain text to the working directory, so "/opt/app" yields
   * "/opt/app/config/self-signed-cert.jks". The leading slash supplies the separator. After
   * self-signed setup, this relative form is also what the configuration stores as the certificate
   * filename.
   */
  private static final String SSL_SELF_SIGNED_CERT = "/config/self-signed-cert.jks";
  /**
   * Stays null until `run` has started the server; it is set again on every `run`, including
   * restarts.
   */
  public static Date startTime;
  public static final boolean SAML_CACHE_ENABLED = true;

  /**
   * Starts as an empty Version; `updateConfiguration` replaces it with the parsed VERSION setting
   * plus the BUILD number.
   */
  public static SemanticVersion.Version serverVersion = SemanticVersion.Version.newBuilder().build();
 
  /** The initialized Automator Server instance. Use internally only */
  public static final AutomatorServer serverInstance;

  /**
   * Released once in `setup`, after the master configuration is restored or created, overlaid with
   * settings and given its working directory. A count of one cannot be reset, so later setups
   * leave it open.
   */
  private final CountDownLatch configLatch = new CountDownLatch(1);
  /**
   * Supplies self-signed certificate creation and cipher hardening for the SSL context factory.
   */
  private final SSLUtil sslUtil;
  
  /** Embedded Jetty server */
  private Server server;
  /**
   * Serves files from the static folder and wraps `servletContextHandler`, so requests that match
   * no file reach the servlets; `createServer` links the two.
   */
  private ResourceHandler staticContextHandler;
  /**
   * Set to null by `stop`. Together with `server`, it tells `stop` whether there is anything left
   * to shut down.
   */
  private ServletContextHandler servletContextHandler;
  /** SSL context factory, required for HTTPS support */
  private SslContextFactory.Server sslContextFactory;
  /** If the server is started, then this value is true */
  private boolean isReady = false;
  /**
   * The configuration registered with ConfigurationManager under automator id 0; it is null until
   * `setup`, `createConfiguration` or `setMasterConfiguration` assigns it.
   */
  private ConfigurationV3 masterConfiguration = null;
  /**
   * A non-null value marks settings as loaded, so `loadSettings` returns at once on later calls.
   */
  private BuildProperties buildProperties = null;
  /**
   * Resolved lazily by `getWorkingDirectory`; `setup` turns it into an absolute path.
   */
  private String workingDirectory = null;
  /**
   * Replaced by `loadSettings` with an instance built from the build properties; the instance
   * created in the static block only covers the time before that.
   */
  private AppSettings appSettings;
  /**
   * Cleared by `restart` so that the next `run` performs `setup` again.
   */
  private boolean isSetup = false;
  // needed for testing when there is no keyStore
  private KeyPair serverKeyPair = null;
  /** The thread in the latest run(); a restart waits for it before it runs again. */
  private volatile Thread runThread = null;

  static {
    // Tells Log4j 2 not to evaluate ${...} lookups inside formatted log messages for the rest of
    // the process.
    System.setProperty("log4j2.formatMsgNoLookups", "true");
    // Built here rather than in a field initialiser so it runs after `injector` exists, since the
    // constructor reads from the injector.
    serverInstance = new AutomatorServer();
    // Gives `serverInstance` a non-null `appSettings` before `loadSettings`, which
    // `setBuildProperties` and `getAppSettings` depend on.
    serverInstance.appSettings = new AppSettings();
  }

  public AutomatorServer() {
    // Every instance takes SSLUtil from the shared static injector, so the injector must be
    // initialised first.
    sslUtil = injector.getInstance(SSLUtil.class);
  }

  public static void main(String[] args) {
    // Blocks the main thread until the server stops, because `run` ends in `server.join()`.
    serverInstance.run();
  }

  public void loadSettings() {
    // Makes the method idempotent. If `setBuildProperties` ran first, this returns at once and
    // ENABLE_SAML2 keeps its earlier value.
    if (buildProperties != null) {
      return;
    }
    buildProperties = AutomatorServer.injector.getInstance(BuildProperties.class);
    appSettings = new AppSettings(buildProperties);
    // Overwrites the static flag with the app setting, so the initializer value of true only holds
    // before settings load.
    ENABLE_SAML2 = appSettings.getBooleanSetting(AppSetting.ENABLE_SAML2);
  }

  public static void setLogConfigurationFile(File logConfigFile) {
    // Casts to the Log4j core LoggerContext for this class's loader (false means it is not taken
    // from the current thread context). Setting a new config location makes that context
    // reconfigure from the given file.
    LoggerContext context = (LoggerContext)
        LogManager.getContext(AutomatorServer.class.getClassLoader(), false);
    context.setConfigLocation(logConfigFile.toURI());
  }

  protected static void printRunInfo() {
    if (ConfigurationManager.isInDocker()) {
      logger.info("Running in Docker");
    } else {
      logger.info("Running standalone");
    }
  }

  /**
   * Builds the server-level Jetty error handler. It logs each error with its method, URI, status
   * and remote address. For statuses of 400 and above other than 404 and 429, it writes a fixed
   * minimal HTML page that shows only the status code. Every other case is completed with an empty
   * body. Stack traces are allowed only if debug logging is on when the handler is created.
   */
  @Nonnull
  public static ErrorHandler createSecureErrorHandler() {
    ErrorHandler errorHandler = new ErrorHandler() {
        // Writes nothing; the body comes only from `handle` below.
        @Override
        protected void write(java.io.Writer writer, java.lang.String string) {
        }

        // Returns false for every HTTP method and logs the method at info level.
        @Override
        public boolean errorPageForMethod(String method) {
          logger.info("errorPageForMethod: {} = false", method);
          return false;
        }

        // Must complete `callback` exactly once. `Content.Sink.write` completes it in the page
        // branch and `callback.succeeded()` completes it in the other branch.
        @Override
        public boolean handle(Request request, Response response, Callback callback) {
          // disable content coming from a low-level API
          logger.error("{} {} {} ERROR from {}",
              request.getMethod(),
              request.getHttpURI(),
              response.getStatus(),
              Request.getRemoteAddr(request));
          // check for too many requests
          boolean verbose =
              (response.getStatus() != jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode() // catch the Too Many Requests error
              && response.getStatus() != HttpStatus.NOT_FOUND_404); // Not Found)
          // The underlying exception is logged only with debug on and for verbose statuses. A
          // non-Throwable attribute would fail the cast, and the catch below logs that failure.
          if (logger.isDebugEnabled() && verbose) {
            try {
              Throwable originalException = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
              if (originalException != null) {
                logger.error("Low-level API handler error: {}", originalException.getMessage(), originalException);
              }
            } catch (Exception ex) {
              logger.error("Error handler", ex);
            }
          }
          // remove all HTML content, replace with a simple error message
          if (verbose && response.getStatus() >= HttpStatus.BAD_REQUEST_400) {
            // The status is read while the string is built, so a 500 yields "<h2>500 error</h2>".
            // A 404 makes `verbose` false and skips this branch entirely.
            Content.Sink.write(
                response,
                true,
                "<!DOCTYPE html>"
                    + "<html lang=\"en\">"
                    + "<head><title>Keeper Automator</title></head>"
                    + "<body>"
                    + "<h1>Keeper Automator</h1>"
                    + "<h2>" + response.getStatus() + " error</h2>"
                    + "</body></html>",
                callback);
            response.setStatus(HttpServletResponse.SC_OK);
          } else {
            // For 404, 429 and a status that is no error (the answer to OPTIONS), the response is
            // completed with an empty body.
            callback.succeeded();
          }
          // Returning true tells Jetty this handler has taken charge of the response and its
          // callback.
          return true;
        }

        private void writeErrorHtml(Request request, Writer writer, Charset charset, int code, String message, Throwable cause, boolean showStacks) {
          logger.info("writeErrorHtml of {} does nothing", message);
        }
      };
    // Evaluated once when the handler is created, so switching debug logging on or off later does
    // not change it.
    errorHandler.setShowStacks(logger.isDebugEnabled());
    return errorHandler;
  }

  /**
   * Builds the servlet-context variant, which `createServer` installs on `servletContextHandler`.
   * It logs the same way and uses the same 404/429 rule. Unlike the server-level handler, it
   * writes the page for every verbose status without checking for 400 or above, and it encodes the
   * page as UTF-8 bytes itself.
   */
  @Nonnull
  public static org.eclipse.jetty.ee10.servlet.ErrorHandler createServletErrorHandler() {
    org.eclipse.jetty.ee10.servlet.ErrorHandler errorHandler = new org.eclipse.jetty.ee10.servlet.ErrorHandler() {
        @Override
        protected void write(java.io.Writer writer, java.lang.String string) {
        }

        @Override
        public boolean errorPageForMethod(String method) {
          logger.info("errorPageForMethod: {} = false", method);
          return false;
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) {
          // disable content coming from a low-level API
          logger.error("{} {} {} error from {}",
              request.getMethod(),
              request.getHttpURI(),
              response.getStatus(),
              Request.getRemoteAddr(request));
          // check for too many requests
          boolean verbose =
              (response.getStatus() != jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode() // catch the Too Many Requests error
              && response.getStatus() != HttpStatus.NOT_FOUND_404); // Not Found)
          if (logger.isDebugEnabled() && verbose) {
            try {
              Throwable originalException = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
              if (originalException != null) {
                logger.error("Low-level API handler error: {}", originalException.getMessage(), originalException);
              }
            } catch (Exception ex) {
              logger.error("Error handler", ex);
            }
          }
          // remove all HTML content, replace with a simple error message
          if (verbose) {
            // The page is written as the last content with `last` set to true, and Jetty completes
            // `callback` when the write ends.
            response.write(
                true,
                ByteBuffer.wrap(("<!DOCTYPE html>"
                    + "<html lang=\"en\">"
                    + "<head><title>Keeper Automator</title></head>"
                    + "<body>"
                    + "<h1>Keeper Automator</h1>"
                    + "<h2>" + response.getStatus() + " error</h2>"
                    + "</body></html>"
                    ).getBytes(StandardCharsets.UTF_8)
                ),
                callback);
          } else {
            // An empty last buffer ends the response with no body and still completes the
            // callback.
            response.write(true, ByteBuffer.wrap(new byte[0]), callback);
          }
          return true;
        }
      };
    errorHandler.setShowStacks(logger.isDebugEnabled());
    return errorHandler;
  }

  /**
   * Checks the cache to see if this user has authenticated via SAML.
   *
   * @param username the username of the user to check
   * @return map of attributes related to the user
   */
  public static Optional<Map<String, String>> checkForExistingSamlAuth(String username) {
    // An empty Optional means the cache returned null for this key; the key must match the one
    // used in `addToSamlCache`.
    Map<String, String> cachedSamlAttributes = samlAuthCache.get(username);
    return Optional.ofNullable(cachedSamlAttributes);
  }

  /**
   * Adds a new user record to the cache of SAML authentications.
   *
   * @param samlHash   a unique identifier of the response attributes
   * @param samlAttributes map of attributes related to the user
   */
  public static void addToSamlCache(String samlHash, Map<String, String> samlAttributes) {
    // In test mode nothing is stored, so `checkForExistingSamlAuth` stays empty during tests.
    if (!ConfigurationManager.isInTestMode()) {
      samlAuthCache.put(samlHash, samlAttributes);
    }
  }

  public AppSettings getAppSettings() {
    return appSettings;
  }

  public RequestLog getJettyRequestLog() {
    try {
      // Sends access lines through SLF4J to the logger "api.request", so the Log4j configuration
      // decides where they go.
      org.eclipse.jetty.server.Slf4jRequestLogWriter writer = new org.eclipse.jetty.server.Slf4jRequestLogWriter();
      writer.setLoggerName(REQUEST_LOG_LOGGER_NAME);
      // Each line holds the client address, user, time, request line, status, bytes sent, Referer
      // and User-Agent.
      return new org.eclipse.jetty.server.CustomRequestLog(writer,
          "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\"");
    } catch (Exception ex) {
      logger.error("Unable to create request log: {}", ex.getMessage(), ex);
    }
    // Returned only when the writer or log could not be built; `setup` passes this value straight
    // to `setRequestLog`.
    return null;
  }

  /**
   * Setup the application. Set up the logger and resources.
   *
   * @param alternateWorkingDirectory The directory to read/write files from/to.
   *                                  If <code>null</code>, will use the injected working directory.
   * @throws IOException        If the static resources folder can't be found
   * @throws URISyntaxException Unable to read the URL of static resources
   */
  @SuppressWarnings("deprecation")
  public void setup(String alternateWorkingDirectory) throws IOException, URISyntaxException {
    // Set before any work, so a setup that throws part way still counts as set up. `run` still
    // calls `setup` again while `server` is null. The order that follows matters: working
    // directory, logging, settings, configuration, SSL, port, handlers, then start.
    isSetup = true;

    // Load logging configuration file
    try {
      // The injected directory is resolved even when an alternate is given. A relative alternate
      // such as "data" becomes absolute against the JVM's current directory.
      File wd = new File(getWorkingDirectory());
      if (alternateWorkingDirectory != null) {
        wd = new File(alternateWorkingDirectory);
      }
      workingDirectory = wd.getAbsolutePath();

      // read the log4j2 file
      URL logSettingsUrl = ClassLoader.getSystemResource(LOG_CONFIGURATION_FILE_PATH);
      File logSettingsFile;
      // A log4j2.xml on the system classpath wins over one in the working directory. Inside a jar
      // the URL has a jar: scheme, `new File(URI)` throws, and the catch below keeps the built-in
      // configuration.
      if (logSettingsUrl != null) {
        logSettingsFile = new File(logSettingsUrl.toURI());
      } else {
        logSettingsFile = new File(workingDirectory + "/settings/log4j2.xml");
      }
      // If neither file exists, Log4j keeps the configuration it found on its own.
      if (logSettingsFile.exists()) {
        setLogConfigurationFile(logSettingsFile);
        logger.info("Using the logging configuration at {}", logSettingsFile.getCanonicalPath());
      } else {
        logger.info("Using the logging configuration in the jar file");
      }
    } catch (Exception ex) {
      logger.error("ERROR finding log4j2.xml file: {}", ex.getMessage(), ex);
      logger.info("Using the logging configuration in the jar file");
    }
    String javaVersionString = System.getProperty("java.runtime.version");
    logger.info("Java {}", javaVersionString);

    logger.info("Working directory is {}", workingDirectory);

    // Settings load after logging is configured, so their log messages follow the chosen
    // configuration.
    loadSettings();

    // turn on debugging if requested
    if (appSettings.getBooleanSetting(AppSetting.AUTOMATOR_DEBUG)) {
      // Switched on before the configuration is restored, so the debug messages from the restore
      // are visible.
      turnOnDebugLogging();
    }

    // check for persistent state, restore if found
    Optional<ConfigurationV3> restoredConfig = Optional.empty();
    if (appSettings.getBooleanSetting(AppSetting.PERSIST_STATE)) {
      // Restores the state saved for automator id 0, using the master encryption key; this happens
      // only when PERSIST_STATE is on.
      restoredConfig = ConfigurationManager.restoreStateFromFileV3(
          0L,
          ConfigurationManager.getMasterEncryptionKey()
      );
    }
    if (restoredConfig.isPresent()) {
      masterConfiguration = restoredConfig.get();
      // Forces id 0 and registers the restored object with ConfigurationManager, so both refer to
      // the same instance.
      masterConfiguration.setAutomatorId(0L);
      ConfigurationManager.updateConfiguration(0L, masterConfiguration);
      logger.debug("Restored configuration {}{} at port {}", masterConfiguration.getAutomatorId(), masterConfiguration.isTesting() ? " for testing " : "", masterConfiguration.getAutomatorPort());
    } else {
      // With no saved state, the master configuration comes from ConfigurationManager because
      // `createConfiguration` always forces a fresh fetch.
      createConfiguration();
      masterConfiguration.setWorkingDirectory(workingDirectory);
    }
    // Overlays the app settings on both the restored and the new configuration, so settings win
    // over persisted values for host, SSL mode, certificate names, passwords, flags and IP lists.
    updateConfiguration();

    boolean keystoreFound = false;
    // Applied on both paths, because a restored configuration may carry the directory from an
    // earlier run.
    masterConfiguration.setWorkingDirectory(workingDirectory);
    configLatch.countDown();

    if (!StringUtils.isBlank(appSettings.getStringSetting(AppSetting.SSL_CERTIFICATE))) {
      logger.info("Found SSL_CERTIFICATE setting");
      // With a Base64 certificate in the settings, the file lookup below searches the working
      // directory for "unused.file", and the bytes decoded in `updateConfiguration` carry the
      // certificate.
      buildProperties.setProperty(AppSetting.SSL_CERTIFICATE_FILE.getSettingName(), "unused.file");
      masterConfiguration.setSslCertificateFilename("unused.file");
    }

    // The key store is looked up relative to the working directory using the configured
    // certificate filename.
    File keystoreFile = new File(masterConfiguration.getWorkingDirectory(),
        masterConfiguration.getSslCertificateFilename());
    logger.debug("working directory = {}", masterConfiguration.getWorkingDirectory());
    logger.debug("keystoreFile = {}", keystoreFile.getAbsolutePath());
    sslContextFactory = null;
    // A local copy: the NOT_SET resolution and self-signed fallback below change this variable,
    // not the stored configuration.
    SSLConfigType sslMode = masterConfiguration.getSslMode();
    if (keystoreFile.exists() && keystoreFile.isFile()) {
      // load the keystore PKCS#12 file
      try {
        logger.info("Attempting to load SSL certificate from {}", keystoreFile.getAbsolutePath());
        // The file's raw bytes are kept in the configuration, which lets the server load the key
        // store from memory later.
        byte[] certFileBytesRaw = Files.readAllBytes(Paths.get(keystoreFile.toURI()));
        masterConfiguration.setSslCertificateFilename(keystoreFile.getAbsolutePath());
        masterConfiguration.setSslCertificate(certFileBytesRaw);
        // The reader takes Base64 URL text, so the raw file bytes are encoded before being handed
        // over.
        byte[] certificateFileBytes = Base64.getUrlEncoder().encode(certFileBytesRaw);
        DigitalCertificate certsAndCredentials = EncryptionUtil.decodeAndReadCertificateBytes(
            certificateFileBytes,
            Automator.CertificateFormat.PKCS12.toString().toLowerCase(),
            masterConfiguration.getSslFilePassword().toCharArray()
        );
        if (!certsAndCredentials.isEmpty()) {
          masterConfiguration.setDigitalCertificate(certsAndCredentials);
          masterConfiguration.setSigningCertificateExpiration(certsAndCredentials.getCertificates());
          logger.info("Read signing credentials from {}", keystoreFile.getAbsolutePath());
        }
        masterConfiguration.saveSslFilePassword();
      } catch (Exception ex) {
        // A wrong password or unreadable file is only logged; setup continues with whatever
        // certificate state it already has.
        logger.info("Unable to load signing credentials from SSL certificate at {}: {}", keystoreFile.toString(), ex.getMessage());
      }
    }
    // Runs whenever certificate bytes exist, whether they came from the file just read, from the
    // SSL_CERTIFICATE setting or from restored state.
    if (masterConfiguration.getSslCertificateBytes() != null && masterConfiguration.getSslCertificateBytes().length > 0) {
      DigitalCertificate certsAndCredentials = EncryptionUtil.decodeAndReadCertificateBytes(
          Base64.getUrlEncoder().encode(masterConfiguration.getSslCertificateBytes()),
          Automator.CertificateFormat.PKCS12.toString().toLowerCase(),
          masterConfiguration.getSslFilePassword().toCharArray()
      );
      if (!certsAndCredentials.isEmpty()) {
        masterConfiguration.setDigitalCertificate(certsAndCredentials);
        masterConfiguration.setSigningCertificateExpiration(certsAndCredentials.getCertificates());
        logger.info("Restored signing credentials from saved state");
      }
      masterConfiguration.saveSslFilePassword();
    } else {
      logger.info("No SSL certificate available at {}", keystoreFile.getAbsolutePath());
    }

    // create self-signed cert if none found or requested
    if (sslMode.equals(SSLConfigType.SSL_NOT_SET)) {
      // NOT_SET becomes PROVIDED when a certificate was loaded and SELF_SIGNED otherwise.
      if (masterConfiguration.hasSSLCertificate()) {
        sslMode = SSLConfigType.SSL_PROVIDED; // change to "provided"
      } else {
        sslMode = SSLConfigType.SSL_SELF_SIGNED;
      }
    }
    logger.info("SSL Mode: {}", sslMode);
    // Every mode except SSL_NONE goes through key store selection and gets an SslContextFactory.
    if (!sslMode.equals(SSLConfigType.SSL_NONE)) {
      // The self-signed location is the default; only PROVIDED with a loaded certificate switches
      // to the configured file.
      String keyStoreFilePath = masterConfiguration.getWorkingDirectory() + SSL_SELF_SIGNED_CERT;
      if (sslMode.equals(SSLConfigType.SSL_PROVIDED)) {
        if (masterConfiguration.hasSSLCertificate()) {
          // A loaded certificate keeps the configured file's path and marks the key store as
          // found.
          keyStoreFilePath = keystoreFile.getAbsolutePath();
          keystoreFound = true;
        } else if (masterConfiguration.getSslCertificateBytes() == null
            || masterConfiguration.getSslCertificateBytes().length == 0) {
          logger.error("Unable to find SSL certificate {}, switching to Self Signed",
              keystoreFile.getAbsolutePath());
          // Falls back only when there is neither a loaded certificate nor any certificate bytes;
          // with bytes present, PROVIDED is kept.
          sslMode = SSLConfigType.SSL_SELF_SIGNED;
        }
      }
      if (sslMode.equals(SSLConfigType.SSL_SELF_SIGNED)) {
        // From here on `keystoreFile` names the self-signed store, so the later existence checks
        // test that file.
        keystoreFile = new File(keyStoreFilePath);
        keyStoreFilePath = keystoreFile.getAbsolutePath();
        // An existing keystore is read back the same way as a new one, so the next start uses it.
        try {
          // An existing self-signed store is reused, and a new RSA one is created only when the
          // file is missing.
          if (keystoreFile.exists() && keystoreFile.isFile()) {
            logger.info("Using Self Signed Certificate at {}", keyStoreFilePath);
          } else {
            logger.info("Creating Self Signed Certificate at {}", keyStoreFilePath);
            sslUtil.createSelfSignedSSLUsingRSA(keyStoreFilePath);
          }
          // The relative constant, not the absolute path, is stored as the filename.
          masterConfiguration.setSslCertificateFilename(SSL_SELF_SIGNED_CERT);
          masterConfiguration.setSslFilePassword("");
          masterConfiguration.saveSslFilePassword();
          // The store is read back and decoded exactly like a provided file, so its bytes and
          // certificates end up in the configuration.
          byte[] certFileBytesRaw = Files.readAllBytes(Paths.get(keyStoreFilePath));
          masterConfiguration.setSslCertificate(certFileBytesRaw);
          byte[] certificateFileBytes = Base64.getUrlEncoder().encode(certFileBytesRaw);
          DigitalCertificate certsAndCredentials = EncryptionUtil.decodeAndReadCertificateBytes(
              certificateFileBytes,
              Automator.CertificateFormat.PKCS12.toString().toLowerCase(),
              masterConfiguration.getSslFilePassword().toCharArray()
          );
          if (!certsAndCredentials.isEmpty()) {
            masterConfiguration.setDigitalCertificate(certsAndCredentials);
            masterConfiguration.setSigningCertificateExpiration(certsAndCredentials.getCertificates());
            keystoreFound = true;
          }
          // The state is saved so that the next start restores this certificate.
          ConfigurationManager.persistStateToFile(masterConfiguration, ConfigurationManager.getMasterEncryptionKey());
        } catch (Exception e) {
          logger.error("Unable to create Self Signed Certificate: {}", e.getMessage());
          // This changes the stored mode only; the local `sslMode`, which decides the connector
          // type, stays SELF_SIGNED.
          masterConfiguration.setSslMode(SSLConfigType.SSL_NONE);
        }
      }
      // `hasSSLCertificate` has the final say on `keystoreFound`, whatever the branches above
      // decided.
      if (!masterConfiguration.hasSSLCertificate()) {
        logger.info("No SSL certificate was loaded.");
        if (keystoreFile.exists() && keystoreFile.isFile()) {
          logger.error("SSL certificate file exists but could not be loaded: {}", keyStoreFilePath);
        }
      } else {
        keystoreFound = true;
        logger.info("SSL certificate was loaded.");
      }
      // open the key ring and enable ciphers
      sslContextFactory = new SslContextFactory.Server();
      // HTTPS is configured only when a key store was found.
      if (keystoreFound && !sslMode.equals(SSLConfigType.SSL_NONE)) {
        logger.info("Enabling HTTPS");
        boolean sslEnabled = false;
        // if we have bytes, then just load the in-memory stream
        if (masterConfiguration.getSslCertificateBytes() != null && masterConfiguration.getSslCertificateBytes().length > 0) {
          try {
            // Get the keyStore with certs from uploaded p12 file
            KeyStore keyStore = KeyStore.getInstance(
                Automator.CertificateFormat.PKCS12.name().toLowerCase(Locale.US)
            );
            keyStore.load(
                new ByteArrayInputStream(masterConfiguration.getSslCertificateBytes()),
                masterConfiguration.getSslFilePassword().toCharArray()
            );
            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyStorePassword(masterConfiguration.getSslFilePassword());
            sslEnabled = true;
          } catch (Exception ex) {
            logger.error("Unable to load SSL certificate from bytes: {}", ex.getMessage(), ex);
          }
        }
        // fallback
        if (!sslEnabled && keystoreFile.exists()) {
          sslContextFactory.setKeyStorePassword(masterConfiguration.getSslFilePassword());
          sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
          sslEnabled = true;
        }
        // Hardening is applied only when one of the two loading routes succeeded.
        if (sslEnabled) {
          // Enable modern SSL for Jetty
          sslUtil.enableHighSSLSecurity(sslContextFactory);
        } else {
          logger.error("Cannot enable HTTPS - no SSL certificate found");
        }
      } else {
        logger.info("No SSL certificate found: unable to use HTTPS");
      }
    }

    // A port of 0 means unset: test mode uses 8099, otherwise 443.
    masterConfiguration.setAutomatorPort(appSettings.getIntegerSetting(AppSetting.AUTOMATOR_PORT));
    if (masterConfiguration.getAutomatorPort() == 0) {
      if (ConfigurationManager.isInTestMode()) {
        masterConfiguration.setAutomatorPort(8099);
      } else {
        masterConfiguration.setAutomatorPort(443);
      }
    }
    masterConfiguration.setEnableRateLimits(appSettings.getBooleanSetting(AppSetting.ENABLE_RATE_LIMITS));
    // Test mode always disables rate limits, overriding the setting applied here and in
    // `updateConfiguration`.
    if (masterConfiguration.isEnableRateLimits() && ConfigurationManager.isInTestMode()) {
      // disable rate limits when testing
      masterConfiguration.setEnableRateLimits(false);
    }
    logger.info("API Rate Limiting is {}", masterConfiguration.isEnableRateLimits() ? "enabled" : "disabled");
    
    // Get path to static resources
    
    URL url = AutomatorServer.class.getClassLoader().getResource(STATIC_FILES_PATH);
    // Setup aborts here after configuration and SSL have been prepared but before any server
    // exists. `run` then catches the exception and calls `stop`.
    if (url == null) {
      throw new FileNotFoundException("Can't find static resources folder");
    }

    logger.info("Serving static files from {}", url);
    URI staticRoot = url.toURI();

    staticContextHandler = new ResourceHandler();
    staticContextHandler.setDirAllowed(false);
    // A folder inside a jar has an opaque jar: URI whose path is null, so the relative "static/"
    // is used instead.
    if (staticRoot.getPath() != null) {
      staticContextHandler.setBaseResourceAsString(staticRoot.getPath());
    } else {
      staticContextHandler.setBaseResourceAsString(STATIC_FILES_PATH);
    }

    // Create Resource Config
    Map<String, Object> serverProps = new HashMap<>();
    // Turns off Jersey's generated WADL description.
    serverProps.put("jersey.config.server.wadl.disableWadl", Boolean.TRUE);
    // Scans four packages; `createServer` registers only the HttpServlet subclasses among them
    // that carry @Path.
    ResourceConfig resourceConfig = new ResourceConfig()
        .packages(
            "com.veltalix.automator.rest.deviceapproval",//
            "com.veltalix.automator.rest.general",//
            "com.veltalix.automator.rest.teamapproval",//
            "com.veltalix.automator.filter"//
        )
        .addProperties(serverProps);

    // Create Jetty Server with customized error handler
    ErrorHandler secureErrorHandler = createSecureErrorHandler();
    // Keeps messages and causes out of error pages, in addition to the fixed page written by
    // `handle`.
    secureErrorHandler.setShowMessageInTitle(false);
    secureErrorHandler.setShowCauses(false);
    // HTTPS is used for every local mode except SSL_NONE.
    server = createServer(resourceConfig, !sslMode.equals(SSLConfigType.SSL_NONE));
    server.setErrorHandler(secureErrorHandler);
    server.setAttribute("dirAllowed", "false");
    // Receives null when `getJettyRequestLog` could not build the log.
    server.setRequestLog(getJettyRequestLog());
    // Registers the server with the JVM shutdown hook so that it stops when the process exits.
    server.setStopAtShutdown(true);

    // Start server
    try {
      // Startup failures are only logged. Setup returns normally, and `run` then calls
      // `server.start()` a second time.
      server.start();
    } catch (Exception ex) {
      logger.error("Error starting Automator server: {}", ex.getMessage(), ex);
    }

    // Logged even when the start above failed.
    logger.info("Automator Server is started.");
  }

  /**
   * Turn on debug logging if not already enabled.
   */
  public void turnOnDebugLogging() {
    // Affects only loggers under com.veltalix.
    Log4jUtil.setLogLevel(this.getClass(), "com.veltalix", Level.DEBUG);
    logger.info("Debug logging is enabled");
    // This class's logger lies under "com.veltalix", so its debug state shows whether the level
    // change took effect.
    if (logger.isDebugEnabled()) {
      logger.debug("Debug logging started");
    } else {
      logger.error("Debug logging is not working!");
    }
  }

  /**
   * Turn off debug logging if not already turned off.
   */
  public void turnOffDebugLogging() {
    // Logged before the level drops, so the message is still written while debug is on.
    logger.debug("Disabling debug logging");
    Log4jUtil.setLogLevel(this.getClass(), "com.veltalix", Level.INFO);
    logger.info("Debug logging is disabled");
    if (logger.isDebugEnabled()) {
      logger.error("Unable to turn off debug logging");
    } else {
      logger.info("Debug logging ended");
    }
  }

  /**
   * Create Jetty Server
   *
   * @param resourceConfig Jersey resource configuration with the endpoint classes
   * @param useSSL         If the connector should use HTTPS
   */
  private Server createServer(ResourceConfig resourceConfig, boolean useSSL) {

    // Create Jetty servlet container.
    servletContextHandler = new ServletContextHandler();
    // Mounted at the root, so each servlet's @Path value is its full URL path.
    servletContextHandler.setContextPath("/");
    // Uses the class loader from the resource configuration, which is the loader the servlet
    // classes were found with.
    servletContextHandler.setClassLoader(resourceConfig.getClassLoader());
    // Errors raised inside the servlet context go to the servlet-level handler; the others go to
    // the handler `setup` installs on the server.
    servletContextHandler.setErrorHandler(createServletErrorHandler());

    // Manually register each servlet
    for (Class<?> servletClass : resourceConfig.getClasses()) {
      // A JAX-RS resource class that does not extend HttpServlet is skipped, with a log entry
      // only.
      if (HttpServlet.class.isAssignableFrom(servletClass)) {
        if (servletClass.getAnnotation(Path.class) != null) {
          String path = servletClass.getAnnotation(Path.class).value();
          // The class is registered by name and the @Path value is used directly as the path spec;
          // an empty value is logged as "/".
          servletContextHandler.addServlet(servletClass.getCanonicalName(), path);
          logger.debug("Added servlet {} for endpoint {}",
              servletClass.getCanonicalName(),
              (path.isEmpty() ? "/" : path));
        } else {
          logger.info("Skipping endpoint class because it does not have a Path annotation: {}",
               servletClass.getCanonicalName());
        }
      } else {
        logger.info("Skipping endpoint class because it is not an HttpServlet: {}",
             servletClass.getCanonicalName());
      }
    }

    // Create handler for Cross-Origin requests
    CrossOriginHandler crossOriginHandler = new CrossOriginHandler();
    // Accepts any origin but never allows credentials on cross-origin requests.
    crossOriginHandler.setAllowedOriginPatterns(Set.of("*"));
    crossOriginHandler.setAllowCredentials(false);

    Server server = new Server();

    // setup connector
    ServerConnector connector;
    if (useSSL) {
      // Relies on `setup` having built `sslContextFactory`, which it does for every mode that
      // leads here with `useSSL` true.
      connector = new ServerConnector(server, sslContextFactory);
      // disable SNI required check by the client
      if (masterConfiguration.isDisableSniCheck()) {
        // Turns off both the SNI requirement and the host check on every SecureRequestCustomizer
        // found in the connector's HTTP configurations.
        logger.debug("Trying to remove SecureRequestCustomizers");
        for (ConnectionFactory factory : connector.getConnectionFactories()) {
          if (factory instanceof org.eclipse.jetty.server.HttpConfiguration.ConnectionFactory) {
            org.eclipse.jetty.server.HttpConfiguration config = (
                (HttpConfiguration.ConnectionFactory) factory).getHttpConfiguration();
            for (HttpConfiguration.Customizer customizer : config.getCustomizers()) {
              if (customizer instanceof SecureRequestCustomizer) {
                ((SecureRequestCustomizer) customizer).setSniRequired(false);
                ((SecureRequestCustomizer) customizer).setSniHostCheck(false);
                logger.debug("Modified SecureRequestCustomizer to disable SNI check");
              }
            }
          }
        }
      }
    } else {
      // Plain HTTP gets a ForwardedRequestCustomizer, so Forwarded and X-Forwarded-* headers from
      // a proxy set the request's scheme, host and client address.
      connector = new ServerConnector(server);
      for (ConnectionFactory factory : connector.getConnectionFactories()) {
        if (factory instanceof org.eclipse.jetty.server.HttpConfiguration.ConnectionFactory) {
          org.eclipse.jetty.server.HttpConfiguration config = (
              (HttpConfiguration.ConnectionFactory) factory).getHttpConfiguration();
          config.addCustomizer(new ForwardedRequestCustomizer());
        }
      }
    }

    connector.setHost(masterConfiguration.getAutomatorHost());
    connector.setPort(masterConfiguration.getAutomatorPort());
    server.addConnector(connector);

    // Set up handlers
    // set the API servlet context handler to the static router
    staticContextHandler.setHandler(servletContextHandler);
    crossOriginHandler.setHandler(staticContextHandler);
    server.setHandler(crossOriginHandler);

    return server;
  }

  /**
   * Copies app settings onto `masterConfiguration`, overriding restored values; it requires a
   * non-null master configuration and loaded settings.
   */
  public void updateConfiguration() {
    if (ConfigurationManager.isInDocker()) {
      // In Docker the server listens on all interfaces, whatever the host setting says.
      masterConfiguration.setAutomatorHost("0.0.0.0");
      logger.debug("Set AUTOMATOR_HOST to {}", masterConfiguration.getAutomatorHost());
    } else {
      masterConfiguration.setAutomatorHost(appSettings.getStringSetting(AppSetting.AUTOMATOR_HOST));
    }
    masterConfiguration.setSslMode(appSettings.getStringSetting(AppSetting.SSL_MODE));
    logger.debug("Set SSL_MODE to {}", masterConfiguration.getSslMode());
    if (!StringUtils.isBlank(appSettings.getStringSetting(AppSetting.SSL_CERTIFICATE))) {
      // Uses the URL-safe Base64 alphabet, so a standard Base64 string containing '+' or '/' makes
      // the decoder throw, and the error leaves `setup`.
      masterConfiguration.setSslCertificate(
          Base64.getUrlDecoder().decode(
              appSettings.getStringSetting(AppSetting.SSL_CERTIFICATE)
          )
      );
      logger.debug("Set SSL_CERTIFICATE from Base64 string");
    }
    String setting = appSettings.getStringSetting(AppSetting.SSL_CERTIFICATE_FILE);
    // An empty filename setting falls back to the setting's default; the passwords below follow
    // the same rule.
    if (setting.isEmpty()) {
      masterConfiguration.setSslCertificateFilename(AppSetting.SSL_CERTIFICATE_FILE.getDefaultValueAsString());
    } else {
      masterConfiguration.setSslCertificateFilename(setting);
    }
    logger.debug("Set SSL_CERTIFICATE_FILE to {}", masterConfiguration.getSslCertificateFilename());
    setting = appSettings.getStringSetting(AppSetting.SSL_CERTIFICATE_FILE_PASSWORD);
    if (setting.isEmpty()) {
      masterConfiguration.setSslFilePassword(AppSetting.SSL_CERTIFICATE_FILE_PASSWORD.getDefaultValueAsString());
    } else {
      masterConfiguration.setSslFilePassword(setting);
    }
    logger.debug("Set SSL_CERTIFICATE_FILE_PASSWORD");
    masterConfiguration.saveSslFilePassword();
    setting = appSettings.getStringSetting(AppSetting.SSL_CERTIFICATE_KEY_PASSWORD);
    if (setting.isEmpty()) {
      masterConfiguration.setSslKeyPassword(AppSetting.SSL_CERTIFICATE_KEY_PASSWORD.getDefaultValueAsString());
    } else {
      masterConfiguration.setSslKeyPassword(setting);
    }
    logger.debug("Set SSL_CERTIFICATE_KEY_PASSWORD");
    // get version information
    masterConfiguration.VERSION = appSettings.getStringSetting(AppSetting.VERSION);
    logger.debug("Set VERSION to {}", masterConfiguration.VERSION);
    // we actually manually set the value here as we want to store this in a semantic format
    serverVersion = TextUtil.parseSemanticVersion(masterConfiguration.VERSION);
    masterConfiguration.BUILD = appSettings.getStringSetting(AppSetting.BUILD_NUMBER);
    logger.debug("Set BUILD to {}", masterConfiguration.BUILD);
    // BUILD must be an integer string: "123" sets build 123, while an empty or non-numeric value
    // throws NumberFormatException out of `updateConfiguration`.
    serverVersion = serverVersion.toBuilder()//
        .setBuild(Integer.parseInt(masterConfiguration.BUILD))//
        .build();
    masterConfiguration.getEcEnterprisePrivateKey();
    masterConfiguration.getRsaEnterprisePrivateKey();
    masterConfiguration.setDisableSniCheck(appSettings.getBooleanSetting(AppSetting.DISABLE_SNI_CHECK));
    masterConfiguration.setEnableRateLimits(appSettings.getBooleanSetting(AppSetting.ENABLE_RATE_LIMITS));
    
    String ipAllow = appSettings.getStringSetting(AppSetting.IP_ADDRESS_ALLOW);
    String ipDeny = appSettings.getStringSetting(AppSetting.IP_ADDRESS_DENY);
    // Allow and deny lists are parsed from the raw setting strings each time the configuration is
    // updated.
    masterConfiguration.setIpAddressesToAllow(IpAddressRangeList.fromString(ipAllow));
    masterConfiguration.setIpAddressesToDeny(IpAddressRangeList.fromString(ipDeny));
    
    // Rehydrate the SAML configuration
    try {
      // Rebuilds the IdP metadata from its stored string and sets the signing certificate from
      // stored bytes only when none is present; any failure is logged and setup continues.
      masterConfiguration.setIdpMetadata(masterConfiguration.getIdpMetadataString());
      if (masterConfiguration.getIdpSigningCertificates().isEmpty()) {
        masterConfiguration.setIdpSigningCertificate(masterConfiguration.getIdpSigningCertificateBytes());
      }
    } catch (Exception ex) {
      logger.error("Unable to recreate IdP Signing Certificate during initialization: {}", ex.getMessage(), ex);
    }
  }

  /**
   * The main run point for the application.
   */
  @Override
  public void run() {
    // Recorded so that `restart` can wait for this thread to finish before starting a new run.
    runThread = Thread.currentThread();
    try {
      // A fresh or restarted instance runs `setup` first, passing the current working directory as
      // the alternate.
      if (!isSetup || server == null) {
        // we came in as Runnable rather than from the commandline
        setup(workingDirectory);
      }
      // Update persistent state so that it will have the current version
      ConfigurationManager.persistStateToFile(
          masterConfiguration,
          ConfigurationManager.getMasterEncryptionKey()
      );
      // The persisted state now carries the version set during setup.
      printLibraryVersions();
      logger.info("{} {}",
          "Keeper Automator",
          TextUtil.toString(serverVersion));
      printRunInfo();
      // Starts the server built by setup; an exception here goes to the catch and then to `stop`.
      server.start();
      startTime = new Date();
      printServerAvailable();
      // Periodic jobs start only after the server has started.
      startBackgroundJobs();
      // True only after the server and its jobs are running; `stop` clears it.
      isReady = true;
      // Blocks until the server stops, whether through `stop`, `restart` or the shutdown hook.
      server.join();
      logger.debug("Server thread ended.");
    } catch (Exception ex) {
      logger.error("Error starting {}: {}",
          "Keeper Automator",
          ex.getMessage(), ex);
    } finally {
      // Always runs, so any run that ends, by error or otherwise, leaves the instance stopped.
      stop();
    }
  }

  /**
   * Create the master configuration if not already created.
   */
  public void createConfiguration() {
    // Always forces a fresh fetch from ConfigurationManager, replacing any object already held.
    createConfiguration(true);
  }

  /**
   * Create the master configuration if not already created.
   *
   * @param force Set to <code>true</code> to force creation; otherwise, it may reference the
   *              existing configuration in memory instead.
   */
  public void createConfiguration(boolean force) {
    // Without force, an existing object in memory is kept.
    if (masterConfiguration == null || force) {
      masterConfiguration = ConfigurationManager.getMasterConfiguration();
    }
  }

  public void setMasterConfiguration(ConfigurationV3 newValue) {
    // Only a replacement is registered under id 0; the first assignment relies on the object
    // already being known to ConfigurationManager.
    if (masterConfiguration != null) {
      logger.info("WARNING: replacing master configuration object{}", newValue.isTesting() ? " for testing" : "");
      ConfigurationManager.updateConfiguration(0L, newValue);
    }
    masterConfiguration = newValue;
    // Every assignment is saved with the master encryption key.
    ConfigurationManager.persistStateToFile(masterConfiguration, ConfigurationManager.getMasterEncryptionKey());
  }

  /**
   * @return the injected working directory.
   */
  public String getWorkingDirectory() {
    if (workingDirectory == null) {
      // Reads the string bound under the name "WorkingDirectory" from the injector, once per
      // instance.
      workingDirectory = AutomatorServer.injector.getInstance(Key.get(String.class, Names.named("WorkingDirectory")));
    }
    return workingDirectory;
  }

  /**
   * Updates the working directory.
   *
   * @param newValue the new directory
   */
  public void setWorkingDirectory(String newValue) {
    // The next `setup` turns this into an absolute path.
    this.workingDirectory = newValue;
    if (masterConfiguration != null) {
      masterConfiguration.setWorkingDirectory(newValue);
    }
    logger.info("Working directory reset to {}", newValue);
  }

  public BuildProperties getBuildProperties() {
    return buildProperties;
  }

  public void setBuildProperties(BuildProperties newBuildProperties) {
    buildProperties = newBuildProperties;
    // Requires a non-null `appSettings`: `serverInstance` gets one in the static initializer,
    // other instances only after `loadSettings`.
    appSettings.setBuildProperties(newBuildProperties);
  }

  /**
   * Write debug information about library usage.
   */
  public void printLibraryVersions() {
    logger.debug("Library versions: {}", LibraryVersions.getVersionStrings());
  }

  /**
   * Write a generic server available message.
   */
  protected void printServerAvailable() {
    URI uri = server.getURI();
    if (ConfigurationManager.isInDocker()) {
      logger.info("{} {} listening at Docker internal URL {}",
          "Keeper Automator",
          TextUtil.toString(serverVersion),
          uri);
    } else {
      logger.info("{} {} listening at {}",
          "Keeper Automator",
          TextUtil.toString(serverVersion),
          uri);
    }
  }

  /**
   * Write a generic shutdown message.
   */
  protected void printServerShutdown() {
    logger.info("{} shutting down", "Keeper Automator");
  }

  /**
   * Shutdown the service and free resources.
   */
  public void stop() {
    // Returns at once when there is nothing to stop, so calls from `run`'s finally and from
    // `restart` can overlap safely in sequence.
    if (servletContextHandler == null && server == null) {
      return;
    }
    logger.info("Stopping thread {}", Thread.currentThread().getName());
    printServerShutdown();
    // Also closes the shared SAML cache.
    stopBackgroundJobs();
    try {
      if (servletContextHandler != null) {
        // The static handler is stopped only together with a running servlet handler.
        if (servletContextHandler.isRunning()) {
          logger.info("Stopping context handlers");
          servletContextHandler.stop();
          if (staticContextHandler != null) {
            staticContextHandler.stop();
          }
        }
      }
      if (server != null && server.isRunning()) {
        logger.info("Stopping the automator server");
        server.stop();
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }

    // Clearing the references lets the next `run` see `server == null` and repeat setup.
    isReady = false;
    servletContextHandler = null;
    server = null;
    logger.debug("Stopped server.");
  }

  /**
   * Perform setup steps for background jobs.
   */
  private void startBackgroundJobs() {
    PeriodicMessage.setupAndRun();
  }

  /**
   * Stop all the background jobs.
   */
  public static void stopBackgroundJobs() {
    // Stops the periodic status messages.
    PeriodicMessage.stop();
    if (samlAuthCache != null) {
      samlAuthCache.close();
    }
  }

  /**
   * Restart the web server. The call is asynchronous and may take a few seconds to restart.
   */
  public void restart() {
    restart(0);
  }

  /**
   * Sets up a background service to restart the server in the specified number of seconds. The
   * call is asynchronous and may take a few seconds to restart.
   *
   * @param delayInSeconds Number of seconds to wait before restarting
   */
  public void restart(int delayInSeconds) {
    // Makes the next `run` perform a full setup, re-reading configuration and SSL files.
    isSetup = false;
    // Each call gets its own single-thread executor, so two calls lead to two independent restart
    // workers.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(() -> {
      try {
        logger.info("Restarting web server{}", delayInSeconds > 0 ? " in " + delayInSeconds + " seconds" : "");
        // A delay of 0 returns immediately.
        TimeUnit.SECONDS.sleep(delayInSeconds);
        // Captured before `stop`, because the `run` below overwrites `runThread` with this worker
        // thread.
        Thread previousRun = runThread;
        // Stopping the server makes the old `run` return from `join` and enter its finally block.
        stop();
        // The earlier run() leaves server.join() and calls stop() in its finally block; waiting
        // for it keeps that stop() away from the server that the run() below builds.
        if (previousRun != null) {
          // The old `run`'s `stop` then finds nothing to stop instead of shutting down the server
          // built by the new `run`.
          previousRun.join();
        }
        // Blocks this worker until the new server stops.
        run();
      } catch (InterruptedException ignored) {
      }
    });
    // Takes no other task, so the worker thread ends when the run() above returns.
    executor.shutdown();
  }

  /**
   * Reflects only the latest `run`: true between startup and `stop`.
   */
  public boolean isReady() {
    return isReady;
  }

  /**
   * Extracts the private key from the keyring.
   *
   * @return a <code>PrivateKey</code> instance or <code>null</code>
   * @throws NoSuchProviderException  on error reading the key
   * @throws KeyStoreException        on error using the key
   * @throws NoSuchAlgorithmException on invalid algorithm used to store the key
   */
  public PrivateKey getPrivateKey(char[] password) throws
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException {

    // return from the keyring
    KeyStore ks = this.sslContextFactory == null ? null : this.sslContextFactory.getKeyStore();

    // Without a key store, for example under SSL_NONE, a lazily generated RSA pair is used;
    // `getPublicKey` shares it, so the two keys always match.
    if (ks == null) {
      logger.info("Creating public/private key pair for testing");
      if (serverKeyPair == null) {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
            "RSA",
            EncryptionConstants.JCE_PROVIDER);
        kpg.initialize(EncryptionConstants.RSA_KEY_SIZE);
        serverKeyPair = kpg.genKeyPair();
      }
      return serverKeyPair.getPrivate();
    }

    // The first alias, in key store order, whose entry is a private key with a certificate
    // carrying a public key is chosen; a wrong password for one alias is logged and the loop moves
    // on to the next.
    Enumeration<String> aliases = ks.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      try {
        java.security.Key privateKey = ks.getKey(alias, password);
        if (!(privateKey instanceof PrivateKey)) {
          continue;
        }
        X509Certificate realCert = (X509Certificate) ks.getCertificate(alias);
        if (realCert == null) {
          continue;
        }
        PublicKey realPublicKey = realCert.getPublicKey();
        if (realPublicKey == null) {
          continue;
        }
        return (PrivateKey) privateKey;
      } catch (UnrecoverableKeyException ex) {
        logger.error("Unable to read the private key for alias {}: {}", alias, ex.getMessage(), ex);
      }
    }
    // Null when no alias qualified, including an empty key store.
    return null;
  }

  /**
   * Extracts the public key from the keyring.
   *
   * @return a <code>PublicKey</code> instance or <code>null</code>
   * @throws UnrecoverableKeyException on error reading the key
   * @throws NoSuchProviderException   on error reading the key
   * @throws KeyStoreException         on error using the key
   * @throws NoSuchAlgorithmException  on invalid algorithm used to store the key
   */
  public PublicKey getPublicKey(char[] password) throws
      UnrecoverableKeyException, 
      KeyStoreException,
      NoSuchAlgorithmException, 
      NoSuchProviderException {

    // return from the keyring
    KeyStore ks = this.sslContextFactory == null ? null : this.sslContextFactory.getKeyStore();

    // Returns the public half of the same generated pair that `getPrivateKey` uses.
    if (ks == null) {
      logger.info("Creating public/private key pair for testing");
      if (serverKeyPair == null) {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
            "RSA",
            EncryptionConstants.JCE_PROVIDER);
        kpg.initialize(EncryptionConstants.RSA_KEY_SIZE);
        serverKeyPair = kpg.genKeyPair();
      }
      return serverKeyPair.getPublic();
    }

    // Uses the same test as `getPrivateKey`, so both return the two halves of the key for the same
    // alias.
    Enumeration<String> aliases = ks.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      try {
        java.security.Key privateKey = ks.getKey(alias, password);
        if (!(privateKey instanceof PrivateKey)) {
          continue;
        }
        X509Certificate realCert = (X509Certificate) ks.getCertificate(alias);
        if (realCert == null) {
          continue;
        }
        PublicKey realPublicKey = realCert.getPublicKey();
        if (realPublicKey == null) {
          continue;
        }
        return realPublicKey;
      } catch (UnrecoverableKeyException ex) {
        logger.error("Unable to read the public key for alias {}: {}", alias, ex.getMessage(), ex);
      }
    }
    return null;
  }

  /**
   * @return the base URL (scheme, host, port) of the server without any context path.
   */
  public String getServerBaseUrl() {
    // Valid only while `server` exists, that is after setup and before `stop`.
    return server.getURI().toString();
  }

  /**
   * Writes periodic status messages to the log.
   */
  public void periodicStatusLogging() {

    // Write out the current status
    standardPeriodicMessage();

    // Reads the configuration held by ConfigurationManager rather than the field, and warns within
    // 30 days of expiry (2,592,000,000 ms) unless SSL is off.
    SSLConfigType currentSSLType = ConfigurationManager.getMasterConfiguration().getSslMode();
    if (!currentSSLType.equals(SSLConfigType.SSL_NONE)
        && ConfigurationManager.getMasterConfiguration().isExpiringOrExpired(
        TimeUnit.DAYS.toMillis(NUM_DAYS_FOR_SSL_WARNING))) {
      // write out an SSL warning if the certificate is near to expire
      certificateExpiringMessage();
    }
  }

  /**
   * Standard message in the log about the current status of the automator.
   */
  public void standardPeriodicMessage() {
    logger.info("--------------------------");
    logger.info("    Automator Status");
    logger.info("{} {}",
        "Keeper Automator",
        TextUtil.toString(serverVersion));
    logger.info("Enabled at {}",
        TimeUtil.toISO8660String(ConfigurationManager.getMasterConfiguration().getEnabledTimestamp()));
    logger.info("Servicing {} Automator(s)",
        ConfigurationManager.getAutomatorCount());
    // Lists one short status line for each automator id known to ConfigurationManager.
    for (long automatorId : ConfigurationManager.getAutomatorIds()) {
      logger.info("  {}",
          ConfigurationManager.getConfiguration(automatorId).getShortStatus());
    }
    logger.info("--------------------------");
  }

  /**
   * Standard message in the log about the pending expiration of the SSL certificate.
   */
  public void certificateExpiringMessage() {
    long expirationUnixTime = ConfigurationManager.getMasterConfiguration().getSslCertificateExpiration();
    // Values below 10^12 are skipped: 0 or a ten-digit seconds count returns without logging.
    if (expirationUnixTime < 1_000_000_000_000L) {
      // ignore values that are not plausible epoch milliseconds
      return;
    }
    logger.info("--------------------------");
    // Picks the wording by comparing the expiry with the current time in milliseconds.
    logger.info(" The SSL Certificate {} on {}",
        expirationUnixTime < System.currentTimeMillis() ? "expired" : "will expire",
        TimeUtil.toISO8660String(expirationUnixTime));
    logger.info("Please update the SSL certificate as soon as possible");
    logger.info("--------------------------");
  }

}
