/*
 * Decides whether a user's email may call an API, using the FILTER_BY_EMAIL_DOMAINS switch and the
 * comma-separated EMAIL_DOMAINS list from the running server's app settings; the configuration
 * argument is used only for logging.
 */
package com.veltalix.automator.util.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.automator.deviceapproval.ConfigurationV3;
import com.veltalix.automator.rest.general.AutomatorServer;
import com.veltalix.automator.util.internal.AppSetting;
import com.veltalix.automator.util.internal.AppSettings;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class EmailDomainFilter {
	
	private static final Logger logger = LogManager.getLogger(EmailDomainFilter.class);

	@Inject
	public EmailDomainFilter() {

	}

	public boolean allow(String email, String apiName, ConfigurationV3 configuration) {
		logger.debug("EmailDomain filter called for email:{} api:{} automator:{}", email, apiName, configuration.getAutomatorId());
		AppSettings appSettings = AutomatorServer.serverInstance.getAppSettings();
		// When filtering is off, every email is allowed, including null.
		if (!appSettings.getBooleanSetting(AppSetting.FILTER_BY_EMAIL_DOMAINS)) {
			logger.debug("Email domain filtering is off");
			return true;
		}
		if (email==null) {
			logger.info("{} has been disallowed because email is null",apiName);
			return false;
		}
		
		
		String emailDomainsString = appSettings.getStringSetting(AppSetting.EMAIL_DOMAINS);
		if (StringUtils.isBlank(emailDomainsString)) {
			logger.info("{}: email {} has been disallowed because there are no allowed EMAIL_DOMAINS", apiName, email);
			return false;
		}
		emailDomainsString = emailDomainsString.toLowerCase();
		String userDomain = email.replaceAll(".*@(.*)$", "$1").toLowerCase();
		String[] emailDomains = emailDomainsString.split(",");
		for (String emailDomain : emailDomains) {
			// Match is exact after trimming, so "a.com, b.com" allows b.com but none of its
			// subdomains.
			if (userDomain.equals(emailDomain.trim())) {
				logger.info("{}: email {} approved by the email domain filter", apiName, email);
				return true;
			}
		}
		logger.info("{}: email {} has been disallowed because '{}' is not in the allowed EMAIL_DOMAINS", apiName, email, userDomain);
		return false;
	}
}
