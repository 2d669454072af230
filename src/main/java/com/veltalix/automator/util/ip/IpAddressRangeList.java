package com.veltalix.automator.util.ip;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An address is in the list when any one range contains it.
 */
public class IpAddressRangeList extends ArrayList<IpAddressRange> {
	private static final long serialVersionUID = 2333429239643371417L;
	private static final Logger logger = LogManager.getLogger(IpAddressRangeList.class);
	
    public final static String DEFAULT_GROUP_SEPARATOR = ","; 

	/**
	 * Is this IP address included in this range?
	 * This is a simple linear algorithm which means performance may be bad
	 * when ranges are very large or there are a lot of ranges to check.
	 * @param ipAddress IP address as a decimal value separated by dots, such as 192.169.0.1
	 * @return true if it falls anywhere in any of the ranges included.
	 * @throws IllegalArgumentException if the IP address is not a valid IP address
	 */
	public boolean contains(String ipAddress) throws IllegalArgumentException {
		for (IpAddressRange range: this) {
			if (range.contains(ipAddress)) {
				return true;
			}
		}
		return false;
	}

	public static boolean allows(final String ipAddress, final IpAddressRangeList allowList, final IpAddressRangeList denyList) throws IllegalArgumentException {
		IpAddressRange.validateIpAddress(ipAddress);
		boolean allowed = true; // assume allowed until proven otherwise
		logger.debug("Checking {} against IP filter allow={}, deny={}", ipAddress, allowList, denyList);
		if (allowList != null && allowList.size() > 0) {
			allowed = allowList.contains(ipAddress);
		}
		if (!allowed) {
			return false;
		}
		if (denyList != null && denyList.size() > 0 && denyList.contains(ipAddress)) {
			allowed = false;
		}
		return allowed;
	}
    /**
     * Create an IP address range list using the following format provided in environment variables:
     * <code>
     * IP_ALLOW_LIST="1.2.3.4,1.2.3.6-1.2.3.10,1.2.3.12"
     * </code>
     * @param ipRanges is in the format "1.2.3.4-1.2.3.5,1.2.3.6-1.2.3.8,1.2.3.12"
     * @return an instance of an IP Range List
     */
	public static IpAddressRangeList fromString(final String ipRanges) throws IllegalArgumentException {
		return fromString(ipRanges, DEFAULT_GROUP_SEPARATOR, IpAddressRange.DEFAULT_RANGE_SEPARATOR);
	}
		
    /**
     * Create an IP address range list using the following format provided in environment variables:
     * <code>
     * IP_ALLOW_LIST="1.2.3.4,1.2.3.6-1.2.3.10,1.2.3.12"
     * </code>
     * @param ipRanges is in the format "1.2.3.4-1.2.3.5,1.2.3.6-1.2.3.8,1.2.3.12"
     * @param groupSeparator separates groups or ranges, like ","
     * @param rangeSeparator separates starting and ending of a range, like "-"
     * @return an instance of an IP Range List
     */
	public static IpAddressRangeList fromString(String ipRanges, String groupSeparator, String rangeSeparator) throws IllegalArgumentException {
		IpAddressRangeList rangeList = new IpAddressRangeList();
		
		// Leading and trailing separators are removed one character at a time, which assumes a
		// one-character separator.
		ipRanges = ipRanges.trim();
		while(ipRanges.startsWith(groupSeparator)) {
			ipRanges = ipRanges.substring(1);
		}
		
		while(ipRanges.endsWith(groupSeparator)) {
			ipRanges = ipRanges.substring(0, ipRanges.length() - 1);
		}

		// Blank input or input made only of separators gives an empty list, which allows treats as
		// no restriction.
		if (StringUtils.isBlank(ipRanges)) {
			return rangeList;
		}		
		
		String[] rangeItems = ipRanges.split(groupSeparator);
		for (String rangeItem: rangeItems) {
			rangeList.add(IpAddressRange.fromString(rangeItem, rangeSeparator));
		}
		return rangeList;
	}

	/**
	 * Return a representation list like "1.2.3.4-1.2.3.5,1.2.3.6-1.2.3.8,1.2.3.12"
	 */
	@Override
	public String toString() {
	    StringBuffer buff = new StringBuffer();
	    for (IpAddressRange element: this) {
	    	buff.append(element.toString());
	    	buff.append(DEFAULT_GROUP_SEPARATOR);
	    }
	    // An empty list prints as an empty string. Otherwise the trailing separator is dropped.
	    if (buff.isEmpty()) {
	    	return "";
	    }
	    return buff.substring(0, buff.length() - 1);
	}
}
