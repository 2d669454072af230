/*
 * Checks that BuildProperties returns values stored as Boolean or Integer through putIfAbsent in
 * their text form via getProperty.
 */
package com.veltalix.automator.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Typed defaults put after a restore must still be read as text (PERSIST_STATE stays true).
 */
public class BuildPropertiesTest {

  @Test
  public void typedValuesAreReadAsText() {
    BuildProperties props = new BuildProperties();
    props.putIfAbsent("persist_state", Boolean.TRUE);
    // The stored Integer wins over the default argument, so "8089" comes back, not "443".
    props.putIfAbsent("automator_port", 8089);
    props.setProperty("ssl_mode", "none");
    assertEquals("true", props.getProperty("persist_state"));
    assertEquals("8089", props.getProperty("automator_port", "443"));
    assertEquals("none", props.getProperty("ssl_mode"));
    // A key that is absent returns the given default.
    assertEquals("1", props.getProperty("missing", "1"));
  }
}
