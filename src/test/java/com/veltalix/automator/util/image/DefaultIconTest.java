/*
 * Runs DefaultIcon's main in a child JVM on a private Xvfb display. It polls the window tree until
 * a 32x32 window appears, checks the title, then waits for the child to exit with status 0. The
 * test is skipped when Xvfb is not installed.
 */
package com.veltalix.automator.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * DefaultIcon.main shows the icon in a window on an X display (Xvfb here) and exits after ten
 * seconds.
 */
public class DefaultIconTest {

  @Test
  public void mainShowsTheIconInAWindow() throws Exception {
    assumeTrue("Xvfb is not installed", new File("/usr/bin/Xvfb").canExecute());
    // Display numbers 90 to 98 come from the process id, e.g. pid 1234 gives 1234 % 9 = 1 and
    // display ":91", so parallel runs are less likely to collide.
    String display = ":" + (90 + (int) (ProcessHandle.current().pid() % 9));
    Process xvfb = new ProcessBuilder("/usr/bin/Xvfb", display, "-screen", "0", "320x240x24").start();
    try {
      ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), DefaultIcon.class.getName()).redirectErrorStream(true);
      builder.environment().put("DISPLAY", display);
      // The one-second pause gives Xvfb time to start before the child connects.
      Thread.sleep(1000);
      Process icon = builder.start();
      String windows = "";
      // Polls at most 40 times 200 ms, about eight seconds, which falls inside the child's
      // ten-second run.
      for (int i = 0; i < 40 && !windows.contains("32x32"); i++) {
        Thread.sleep(200);
        ProcessBuilder list = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true);
        list.environment().put("DISPLAY", display);
        windows = new String(list.start().getInputStream().readAllBytes());
      }
      assertTrue(windows, windows.contains("\"Add an image to JFrame\""));
      assertTrue(windows, windows.contains("32x32"));
      assertTrue(icon.waitFor(30, TimeUnit.SECONDS));
      // Output is merged with stderr and shown as the failure message.
      assertEquals(new String(icon.getInputStream().readAllBytes()), 0, icon.exitValue());
    } finally {
      // Xvfb is destroyed in finally so a failed run leaves no server on the display.
      xvfb.destroy();
    }
  }
}
