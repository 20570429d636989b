/*
 * Captures standard output while DiffEngine.main runs with no arguments and checks that the
 * trimmed text is exactly the version line; finally restores System.out even if main throws.
 */
package com.dallator.diff;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DiffEngineTest {
  @Test
  public void mainPrintsTheVersion() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      DiffEngine.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertEquals("Diff Engine version: 0.0.1", buffer.toString().trim());
  }
}
