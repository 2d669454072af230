/*
 * A Guice module that binds the REST resources, utility classes and email domain filter for
 * injection, and provides named strings for file locations and transmission key settings. Those
 * settings come from one BuildProperties object that is built on first request from
 * settings/build.properties and settings/keeper.properties and then kept in a field. In test mode
 * the file locations point to a test-resources folder, which is found once and kept in a static
 * field.
 */
package com.veltalix.automator.util.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.veltalix.automator.config.ConfigurationManager;
import com.veltalix.automator.datatype.BuildProperties;
import com.veltalix.automator.rest.deviceapproval.ApproveDevice;
import com.veltalix.automator.rest.general.FullReset;
import com.veltalix.automator.rest.general.HealthCheck;
import com.veltalix.automator.rest.general.Initialize;
import com.veltalix.automator.rest.general.SetupCrypto;
import com.veltalix.automator.rest.general.Status;
import com.veltalix.automator.rest.teamapproval.ApproveTeamsForUser;
import com.veltalix.automator.util.ApiUtil;
import com.veltalix.automator.util.RestUtil;
import com.veltalix.automator.util.filter.EmailDomainFilter;
import com.veltalix.automator.util.saml.Saml2Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class InjectionDeclarations extends AbstractModule {
	public static final Logger logger = LogManager.getLogger(InjectionDeclarations.class);
	
	/**
	 * Holds the loaded properties. Both the Guice provider and the direct calls from the key
	 * providers read this field, so the files are read at most once per module instance.
	 */
	private BuildProperties buildProperties = null;
	
	/**
	 * Configure using AbstractModule's binding method for non-singleton injectables
	 */
	@Override
	protected void configure() {
		// these can be injected using @Inject or as a constructor parameter
		bind (ApiUtil.class);
		// Binding a class with no target lets Guice build it through its injectable constructor;
		// these bindings set no scope here.
		bind (RestUtil.class);
		bind (Saml2Util.class);
		
		// register classes for rest service injection
		bind (ApproveDevice.class);
		// REST resource classes are registered the same way so their dependencies are injected.
		bind (ApproveTeamsForUser.class);
		bind (FullReset.class);
		bind (HealthCheck.class);
		bind (Initialize.class);
		bind (SetupCrypto.class);
		bind (Status.class);
		
		// The filter is bound like the resources so it can receive injected dependencies too.
		bind (EmailDomainFilter.class);
	}
	
	/*
	 * Provides methods for injectable objects that have special processing to instantiate
	 */

	@Provides
	@Named("BuildPropertiesPath")
	public String getBuildPropertiesPath() {
		// A system property overrides test mode. For example, -DBuildPropertiesPath=/opt/app makes
		// the file fallback read /opt/app/settings/build.properties.
		if (System.getProperty("BuildPropertiesPath") != null) {
			return System.getProperty("BuildPropertiesPath");
		}
		// Test mode points at the detected test folder, for example src/test/resources.
		if (ConfigurationManager.isInTestMode()) {
			return getTestFilesLocation();
		}
		
		// The path "." is relative to the process working directory.
		return ".";
	}
	
	@Provides
	@Named("WorkingDirectory")
	public String getWorkingDirectory() {
		// Unlike the build properties path, no system property can override this; it is used only
		// for the keeper.properties fallback.
		if (ConfigurationManager.isInTestMode()) {
			return getTestFilesLocation();
		}		
		return ".";
	}

	
	@Provides
	@Named("transmission_key_id")
	public String getTransmissionKeyId() {
		// This calls the provider method directly rather than through Guice. Only the first call's
		// paths matter, because later calls return the cached field.
		BuildProperties bProps = getBuildProperties(getWorkingDirectory(), getBuildPropertiesPath());
		// The default "1" applies when neither file defines the key.
		return bProps.getProperty("transmission_key_id", "1");
	}
	
	@Provides
	@Named("transmission_private_key")
	public String getTransmissionPrivateKey() {
		BuildProperties bProps = getBuildProperties(getWorkingDirectory(), getBuildPropertiesPath());
		return bProps.getProperty("transmission.private.key", "");
	}

	@Provides
	@Named("transmission_ec_key_id")
	public String getTransmissionEcKeyId() {
		BuildProperties bProps = getBuildProperties(getWorkingDirectory(), getBuildPropertiesPath());
		// This uses the same cached lookup as the other transmission providers, also defaulting
		// the id to "1".
		return bProps.getProperty("transmission_ec_key_id", "1");
	}
	
	@Provides
	@Named("transmission_private_ec_key")
	public String getTransmissionEcPrivateKey() {
		BuildProperties bProps = getBuildProperties(getWorkingDirectory(), getBuildPropertiesPath());
		return bProps.getProperty("transmission_private_ec_key", "");
	}
	
	@Provides
	@Singleton // no need to recreate this many times
	public BuildProperties getBuildProperties(@Named("WorkingDirectory") String workingDirectory, @Named("BuildPropertiesPath") String buildPropertiesPath) {
		// The method-level @Singleton only scopes instances that Guice creates. This check also
		// covers the direct calls from the key providers.
		if (buildProperties != null) {
			return buildProperties;
		}
		logger.info("Loading properties from {} and {}", "/settings/build.properties", "/settings/keeper.properties");
		buildProperties = new BuildProperties();
				
		// These placeholders are set before any file is loaded, so a loaded file can supply the
		// real values.
		buildProperties.setProperty("client_version", "invalid client");
		buildProperties.setProperty("transmission.public.key", "not properly configured");
		
		boolean buildPropertiesLoaded = false;
		boolean keeperPropertiesLoaded = false;
		logger.debug("buildPropertiesPath: {}", buildPropertiesPath);
		// The URL is used only for logging, and only after the stream proves the resource exists.
		URL bpUrl = ClassLoader.getSystemResource("settings/build.properties");
		// The classpath is searched first. The file system is tried only when no classpath
		// resource is found.
		try (InputStream is = ClassLoader.getSystemResourceAsStream ("settings/build.properties")) {
			if (is != null) {
				buildProperties.load(is);
				logger.info("Loaded properties file: {}", bpUrl.toString());
				buildPropertiesLoaded = true;
			}
		}
		catch (IOException e) {
			logger.error("error reading {}: {}", "/settings/build.properties", e.getMessage());
		}
		
		if (!buildPropertiesLoaded) {
			// For example, a path of "." reads ./settings/build.properties.
			try (InputStream is = new FileInputStream(buildPropertiesPath + "/settings/build.properties")) {
				buildProperties.load(is);
				logger.info("Loaded properties from {}{}", buildPropertiesPath, "/settings/build.properties");
				buildPropertiesLoaded = true;
			}
			catch (IOException ex) {
				logger.error("error reading {}{}: {}", buildPropertiesPath, "/settings/build.properties", ex.getMessage());
				// don't stop since could be pre-configured with a build.properties
			}
		}
		// A missing file is only logged. Startup continues, and the returned object keeps the
		// placeholder values.
		if (!buildPropertiesLoaded) {
			logger.error("Cannot find {} from the classpath or file system.", "/settings/build.properties");
		}
			
		// for commandline and other environments, use this to set settings outside of the jar
		URL kpUrl = ClassLoader.getSystemResource("settings/keeper.properties");
		// keeper.properties is loaded second into the same object, so its entries are applied
		// after those of build.properties.
		try (InputStream is = ClassLoader.getSystemResourceAsStream ("settings/keeper.properties")) {
			if (is != null) {
				buildProperties.load(is);
				logger.info("Loaded properties file: {}", kpUrl.toString());
				keeperPropertiesLoaded = true;
			}
		}
		catch (IOException e) {
			logger.error("Cannot read {}: {}", kpUrl.toString(), e.getMessage());
		}
		
		if (keeperPropertiesLoaded == false) {
			// This resolves against the working directory rather than the build properties path,
			// so only the system property can separate the two folders.
			try (InputStream is = new FileInputStream(workingDirectory + "/settings/keeper.properties")) {
				buildProperties.load(is);
				logger.info("Loaded properties from {}{}", workingDirectory, "/settings/keeper.properties");
				keeperPropertiesLoaded = true;
			}
			catch (IOException ex) {
				logger.error("error reading {}{}: {}", workingDirectory, "/settings/keeper.properties", ex.getMessage());
			}
		}

		if (!keeperPropertiesLoaded) {
			logger.error("cannot load {} from classpath or the file system", "/settings/keeper.properties");
		}

		return buildProperties;
	}


    /*
     * Test file locations - This is in InjectionDeclarations because its mostly used when in test mode and we
     * don't want to duplicate the code everywhere we need to get the files from.  The files are looked up
     * either in bin/test or in src/test/resources.
     */
    public static String testFilesLocation = null;
    public static final String ECLIPSE_TEST_FILES_FOLDER = "bin/test";
    public static final String IDEA_TEST_FILES_FOLDER = "src/test/resources";
   	
    /**
     * The location is computed once and cached in a static field, so it is shared by every caller
     * and module instance.
     */
    public static String getTestFilesLocation() {
    	if (testFilesLocation != null) {
    		return testFilesLocation;
    	}
		// Both folders are relative to the process working directory. When both exist, bin/test
		// wins.
		if (new File(ECLIPSE_TEST_FILES_FOLDER).exists()) {
			logger.info("Using test files in {}", ECLIPSE_TEST_FILES_FOLDER);
			testFilesLocation = ECLIPSE_TEST_FILES_FOLDER;
		}
		else if (new File(IDEA_TEST_FILES_FOLDER).exists()) {
			logger.info("Using test files in {}", IDEA_TEST_FILES_FOLDER);
			testFilesLocation = IDEA_TEST_FILES_FOLDER;
		}
		else {
			logger.warn("WARNING: test file location not found in {} or {}", ECLIPSE_TEST_FILES_FOLDER, IDEA_TEST_FILES_FOLDER);
		    // This result is cached like a found folder, so the search and the warning happen only
		    // once.
		    testFilesLocation = "";
		}
		return testFilesLocation;
    }
	
}
