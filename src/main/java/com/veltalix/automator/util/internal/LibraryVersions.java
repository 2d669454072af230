/*
 * Builds a multi-line report of third-party library versions, one "Name: version" line each, with
 * a line separator before the first line and after each line.
 */
package com.veltalix.automator.util.internal;

import com.veltalix.automator.util.crypto.EncryptionConstants;

import org.eclipse.jetty.util.Jetty;
import org.glassfish.jersey.internal.Version;

public class LibraryVersions {
	public static final String CURRENT_LOG4J_VERSION = "2.25.4";
	public static final String CURRENT_OPENSAML_VERSION = "4.3.2";
    public static final String CURRENT_PROTOBUFF_VERSION = "4.34.1";
	public static final String CURRENT_PROTOC_VERSION = "4.34.1"; // the protoc compiler version
	
	private static final String EOL = System.lineSeparator();

	/**
	 * Bouncy Castle, Jersey and Jetty versions are read from the loaded libraries at call time.
	 * The others come from the constants above, which do not track the actual dependencies
	 * automatically.
	 */
	public static String getVersionStrings() {
		return EOL +
				"Bouncy Castle: " + EncryptionConstants.JCE_PROVIDER.getVersionStr() + EOL +
				"Jersey: " + Version.getVersion() + EOL +
				"Jetty: " + Jetty.VERSION + EOL +
				"Log4j: " + CURRENT_LOG4J_VERSION + EOL + 
				"OpenSAML: " + CURRENT_OPENSAML_VERSION + EOL + 
				"Protocol Buffers: " + CURRENT_PROTOBUFF_VERSION + EOL +
				"protoc Compiler: " + CURRENT_PROTOC_VERSION + EOL;
	}
}
