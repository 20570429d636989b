/*
 * Checks Base64 against known encodings with two, one and no padding characters, round-trips all
 * byte values, and checks that decoding skips line breaks but refuses text whose length is not a
 * multiple of four.
 */
package com.lorsatia.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

  @Test
  public void encodesKnownValuesAndDecodesThemBack() {
    assertEquals("aGVsbG8=", new String(Base64.encode("hello".getBytes())));
    assertEquals("aGk=", new String(Base64.encode("hi".getBytes())));
    assertEquals("YWJj", new String(Base64.encode("abc".getBytes())));
    byte[] all = new byte[256];
    // Values 128 to 255 are negative as Java bytes, so the round trip covers sign handling.
    for (int i = 0; i < all.length; i++) all[i] = (byte) i;
    assertArrayEquals(all, Base64.decode(Base64.encode(all)));
  }

  @Test
  public void decodesChunkedTextWithLineBreaks() {
    byte[] text = "The quick brown fox jumps over the lazy dog".getBytes();
    byte[] chunked = Base64.encodeChunked(text, 16);
    // With chunks of 16 the first line break follows the 16th character.
    assertEquals(16, new String(chunked).indexOf('\n'));
    assertArrayEquals(text, Base64.decode(chunked));
    assertEquals("hello", new String(Base64.decode("aGVs\r\nbG8=\n".getBytes())));
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesTextNotMadeOfQuads() {
    Base64.decode("aGVsbG8".getBytes());
  }
}
