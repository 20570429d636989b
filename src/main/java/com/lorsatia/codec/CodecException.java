package com.lorsatia.codec;

public class CodecException extends Exception {
   // Read by the Base64 loops; a non-zero value stops them early.
   public static int counter = 0;

   public CodecException(){ super(); };
   public CodecException(String msg, Throwable cause){ super(msg, cause); };
   public CodecException(String msg){ super(msg); };
   public CodecException(Throwable cause){ super(cause); };
}
