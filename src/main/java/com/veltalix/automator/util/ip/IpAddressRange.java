package com.veltalix.automator.util.ip;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;

/**
 * Class used to represent an IP address range using two values: a starting IP address
 * and an ending IP address.  If the starting and ending addresses are the same, that
 * represents just one IP address. 
 *
 */
public class IpAddressRange implements Serializable {
	private static final long serialVersionUID = 1L;

	public final static String DEFAULT_RANGE_SEPARATOR = "-";

	public final static long MIN_IP_V4_ADDRESS_AS_LONG = 0L;
	/**
	 * 2^32 - 1 = 4294967295, which is 255.255.255.255.
	 */
	public final static long MAX_IP_V4_ADDRESS_AS_LONG = (long) Math.pow(2, 32) - 1; // the max unsigned int
	
	long startAddress;
	long endAddress;
	
	/**
	 * Create a class to represent a range of IP addresses
	 */
	public IpAddressRange() {
		this.startAddress = MIN_IP_V4_ADDRESS_AS_LONG;
		this.endAddress = MAX_IP_V4_ADDRESS_AS_LONG;
	}
	
	/**
	 * Create a class to represent one IP address.
	 * @param singleAddress
	 * @throws IllegalArgumentException
	 */
	public IpAddressRange(String singleAddress) throws IllegalArgumentException {
		this(); // default to all address range
		// Only the empty string keeps the full range. Null and whitespace-only strings go on to
		// validation and are rejected.
		if (singleAddress != null && StringUtils.isEmpty(singleAddress)) {
			return; // all addresses allowed
		}
		validateIpAddress(singleAddress);
		this.startAddress = convertIpStringToLong(singleAddress);
		this.endAddress = this.startAddress;
	}

	/**
	 * Create a class to represent a range of IP addresses
	 * @param startingAddress
	 * @param endingAddress
	 * @throws IllegalArgumentException
	 */
	public IpAddressRange(String startingAddress, String endingAddress) throws IllegalArgumentException {
		// The start address is required. A blank end address is treated as absent, which makes a
		// single-address range.
		if (StringUtils.isNotBlank(startingAddress)) {
			validateIpAddress(startingAddress, true);
		}
		else {
		    throw new IllegalArgumentException("Starting address can not be null or empty: " + startingAddress + ", " + endingAddress);
		}
		
		if (StringUtil.isBlank(endingAddress)) {
			endingAddress = null;
		}
		validateIpAddress(endingAddress, true);
		
		this.startAddress = convertIpStringToLong(startingAddress);
		if (endingAddress != null) {
			this.endAddress = convertIpStringToLong(endingAddress);
		}
		else {
			this.endAddress = this.startAddress; // they intended this for a single address
		}
		
		// Equal ends mean one address. A reversed range is rejected.
		if (this.startAddress > this.endAddress) {
		    throw new IllegalArgumentException("Starting address can not be greater than the ending address: " + startingAddress + ", " + endingAddress);
		}
	}
	
	/**
	 * Does the IP fall in this range?
	 * @param ipAddress
	 * @return
	 */
	public boolean contains(String ipAddress) {
		// The input is not validated here. Null converts to 0, so it falls inside any range
		// starting at 0.0.0.0.
		long ipAddressAsLong = convertIpStringToLong(ipAddress);
		return this.startAddress <= ipAddressAsLong && ipAddressAsLong <= this.endAddress;
	}
	
    /**
     * Find out if the specified address is a valid address
     * @param ipAddress
     * @param allowNull whether null is accepted
     * @throws IllegalArgumentException if the address is not 0 to 255 decimals separated by dots
     */
	public static void validateIpAddress(String ipAddress, boolean allowNull) throws IllegalArgumentException {
	    // Each octet is 0–255 with no leading zeros, so "01" is rejected.
	    String ipPartial = "([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])";
	    String ipFull = "^(" + ipPartial + "(\\.(?!$)|$)){4}$";
	    
		if (ipAddress == null) {
			if (allowNull) {
				return;
			}
			throw new IllegalArgumentException("Null is not a valid IP address");
		}
        boolean matches = Pattern.matches(ipFull, ipAddress);
		if (!matches) {
	        throw new IllegalArgumentException("Invalid IP address: " + ipAddress);
		}
	}
	
	/**
	 * Get the starting address for this range.
	 * @return the IP address as a long int
	 */
	public long getStartAddressAsLong() {
		return startAddress;
	}
	
	/**
	 * Get the starting address for this range.
	 * @return the IP address as a String
	 */
	public String getStartAddress() {
		return convertIpLongToString(startAddress);
	}

	/**
	 * Get the ending address for this range.
	 * @return the IP address as a long int
	 */
	public long getEndAddressAsLong() {
		return endAddress;
	}
	
	/**
	 * Get the ending address for this range.
	 * @return the IP address as a String
	 */
	public String getEndAddress() {
		return convertIpLongToString(endAddress);
	}
	
    /**
     * Create an IP address range using the "1.2.3.4-1.2.3.5" string representation.  If there is only
     * one value, then it is considered to represent a single address.
     * @param ipAddresses
     * @return an IpAddressRange instance
     */
	public static IpAddressRange fromString(String ipAddresses, String separatorRegex) throws IllegalArgumentException {
		// The separator is compared literally here but used as a regex by split. It must mean the
		// same both ways, as "-" does.
		ipAddresses = ipAddresses.trim();
		if (ipAddresses.startsWith(separatorRegex)) {
			throw new IllegalArgumentException("Range '" + ipAddresses + "' does not have a starting value");
		}
		if (ipAddresses.endsWith(separatorRegex)) {
			throw new IllegalArgumentException("Range '" + ipAddresses + "' does not have an ending value");
		}
		String[] parts = ipAddresses.split(separatorRegex);
		String startAddress = parts[0].trim();
		String endAddress = null;
		if (parts.length > 1) {
			endAddress = parts[1].trim();
		}
		return new IpAddressRange(startAddress, endAddress);
	}
	
	/**
	 * @return a String representation of the range of IP addresses
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(convertIpLongToString(startAddress));
		// A single address is printed without a separator, so the output parses back through
		// fromString with "-".
		if (startAddress != endAddress) {
		    buff.append(DEFAULT_RANGE_SEPARATOR);
		    buff.append(convertIpLongToString(endAddress));
		}
		return buff.toString();
	}
		
	/**
	 * Converts a dot formatted IPv4 address to a long int. 
	 * @param ipAddress
	 * @return the number as a long
	 */
	public static long convertIpStringToLong(String ipAddress) {
		if (ipAddress == null) {
			return 0L;
		}
		String[] parts = ipAddress.split("\\.");
		return (Long.parseLong(parts[0]) << 24) + 
			   (Long.parseLong(parts[1]) << 16) +
			   (Long.parseLong(parts[2]) << 8) +
			   Long.parseLong(parts[3]);
	}
	
	/**
	 * Converts a long int IPv4 address to a dot formatted address. 
	 * @param ipAddress
	 * @return the dot formatted address
	 */
    public static String convertIpLongToString(long ipAddress) {
        // This reverses convertIpStringToLong and reads only the low 32 bits. Shift binds tighter
        // than &.
        int part4 = (int) (ipAddress & 0xff);
        int part3 = (int) (ipAddress >> 8 & 0xff);
        int part2 = (int) (ipAddress >> 16 & 0xff);
        int part1 = (int) (ipAddress >> 24 & 0xff);
        return String.format("%d.%d.%d.%d", part1, part2, part3, part4);
    }

    /**
     * Find out if the specified address is a valid address
     * @param ipAddress
     * @throws IllegalArgumentException if the address is null or not 0 to 255 decimals separated by dots
     */
	public static void validateIpAddress(String ipAddress) throws IllegalArgumentException {
		validateIpAddress(ipAddress, false);
	}
}
