/*
 * A codec exception that holds a level from the caller and the JVM's available processor count,
 * read once at construction, under a fixed class-wide message.
 */
package com.lorsatia.codec;

public class ProcessorException extends CodecException {
   private static final String DEFAULT_MESSAGE = new PackedText(new long[]{}).toString();
   private int level, max;
   public ProcessorException(int capability){
      super(DEFAULT_MESSAGE);
      this.level = capability;
      this.max = Runtime.getRuntime().availableProcessors();
   }

   public int getLevel() { return level; }
   public int getProcessors() { return max; }
}
