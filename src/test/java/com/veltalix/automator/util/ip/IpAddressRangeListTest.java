/*
 * Checks how IpAddressRangeList parses comma-separated addresses and inclusive ranges, and how
 * allows combines an allow list with a deny list.
 */
package com.veltalix.automator.util.ip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The IP_ADDRESS_ALLOW / IP_ADDRESS_DENY rules that device approval rests on.
 */
public class IpAddressRangeListTest {

  @Test
  public void allowAndDenyListsDecide() {
    IpAddressRangeList allow = IpAddressRangeList.fromString(",10.0.0.1-10.0.0.20, 192.168.1.5,");
    IpAddressRangeList deny = IpAddressRangeList.fromString("10.0.0.7");
    assertTrue(IpAddressRangeList.allows("10.0.0.20", allow, deny));
    assertTrue(IpAddressRangeList.allows("192.168.1.5", allow, deny));
    assertFalse(IpAddressRangeList.allows("10.0.0.7", allow, deny));
    assertFalse(IpAddressRangeList.allows("10.0.0.21", allow, deny));
    // empty lists restrict nothing
    assertTrue(IpAddressRangeList.allows("8.8.8.8", IpAddressRangeList.fromString(" "), null));
  }

  @Test
  public void badRangesAndAddressesAreRejected() {
    // Rejected inputs are a reversed range, an octet above 255 and a range with no start.
    assertThrows(IllegalArgumentException.class, () -> IpAddressRangeList.fromString("10.0.0.9-10.0.0.1"));
    assertThrows(IllegalArgumentException.class, () -> IpAddressRangeList.fromString("10.0.0.256"));
    assertThrows(IllegalArgumentException.class, () -> IpAddressRangeList.fromString("-10.0.0.1"));
    // A zero-padded octet is refused when the address is checked, not only when a list is parsed.
    assertThrows(IllegalArgumentException.class,
        () -> IpAddressRangeList.allows("10.0.01.1", new IpAddressRangeList(), null));
  }
}
