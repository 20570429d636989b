/*
 * A checked exception outside the CodecException hierarchy; its no-argument form uses a fixed
 * class-wide message.
 */
package com.lorsatia.codec;

public class UnspecifiedException extends Exception {
   private static final String DEFAULT_MESSAGE = new PackedText(new long[]{}).toString();
   public UnspecifiedException(String msg){ super(msg); };
   public UnspecifiedException(){ super(DEFAULT_MESSAGE); }
}
