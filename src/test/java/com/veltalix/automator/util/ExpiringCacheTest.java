/*
 * Checks that an ExpiringCache entry is returned within its lifetime and gone after it, and that
 * put and get still work once the cache is closed.
 */
package com.veltalix.automator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Cached SAML results must not be used after their lifetime.
 */
public class ExpiringCacheTest {

  @Test
  public void entriesExpireAfterTheirLifetime() throws InterruptedException {
    ExpiringCache<String, String> cache = new ExpiringCache<>("test cache", 200, 50);
    try {
      assertNull(cache.get("missing"));
      cache.put("key", "value");
      assertEquals("value", cache.get("key"));
      Thread.sleep(400);
      assertNull(cache.get("key"));
    } finally {
      // close runs in finally so the cache is closed even when an assertion fails, before the
      // after-close checks.
      cache.close();
    }
    // still usable after close, e.g. across a server restart
    cache.put("key", "again");
    assertEquals("again", cache.get("key"));
  }
}
