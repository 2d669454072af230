/*
 * Checks how SSLConfigType.fromLabel turns setting text into an SSL mode. A label or a constant
 * name matches whatever its case and surrounding spaces, and anything else, including null, gives
 * SSL_NOT_SET.
 */
package com.veltalix.automator.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The SSL_MODE values that decide how the server provides HTTPS.
 */
public class SSLConfigTypeTest {

  @Test
  public void labelsAndNamesAreParsed() {
    assertEquals(SSLConfigType.SSL_NONE, SSLConfigType.fromLabel("none"));
    assertEquals(SSLConfigType.SSL_SELF_SIGNED, SSLConfigType.fromLabel("Self-Signed"));
    // Spaces around the label are trimmed before it is compared.
    assertEquals(SSLConfigType.SSL_PROVIDED, SSLConfigType.fromLabel(" certificate "));
    // the default of the SSL_MODE setting is the constant name
    assertEquals(SSLConfigType.SSL_NONE, SSLConfigType.fromLabel(SSLConfigType.SSL_NONE.toString()));
    assertEquals(SSLConfigType.SSL_PROVIDED, SSLConfigType.fromLabel("ssl_provided"));
  }

  @Test
  public void blankOrUnknownIsNotSet() {
    assertEquals(SSLConfigType.SSL_NOT_SET, SSLConfigType.fromLabel(null));
    assertEquals(SSLConfigType.SSL_NOT_SET, SSLConfigType.fromLabel(""));
    assertEquals(SSLConfigType.SSL_NOT_SET, SSLConfigType.fromLabel("  "));
    // An unknown word is treated like an absent setting, not rejected with an error.
    assertEquals(SSLConfigType.SSL_NOT_SET, SSLConfigType.fromLabel("https"));
  }
}
