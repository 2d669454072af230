/*
 * Allows an API call when no IP address is given, otherwise defers to the automator
 * configuration's IP allow check; the username and API name are only logged.
 */
package com.veltalix.automator.util.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.automator.deviceapproval.ConfigurationV3;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class IpAddressFilter {
	
	private static final Logger logger = LogManager.getLogger(IpAddressFilter.class);

	@Inject
	public IpAddressFilter() {

	}

	public boolean allow(String username, String ipAddress, String apiName, ConfigurationV3 automatorConfiguration) {
		logger.debug("IP Address filter called for email:{} ipAddress: {} api:{} automator:{}", username, ipAddress, apiName, automatorConfiguration.getAutomatorId());
		// Null, empty or whitespace-only addresses skip the check and are allowed.
		if (!StringUtils.isBlank(ipAddress)) {
			return automatorConfiguration.ipAddressIsAllowed(ipAddress);
		}
		return true;
	}
}
