/*
 * A codec exception that keeps a prefix and a suffix next to a fixed base message. SEPARATOR is
 * computed once at class load by this class's own two char-transforming helpers.
 */
package com.lorsatia.codec;

public class SuffixedException extends CodecException {
   private static final String BASE_MESSAGE = new PackedText(new long[]{}).toString();
   private static final String SEPARATOR = xorToString(toXorChars(""));

   private String suffix;
   private String prefix;

   public SuffixedException(String pre, String suf){ 
      super(BASE_MESSAGE); 
      prefix=pre;
      suffix=suf;
   }

   /**
    * Joins only the prefix with SEPARATOR; the suffix is read separately through getSuffix.
    */
   public String buildMessage(){
      return prefix+SEPARATOR;
   }

   public String getSuffix(){ return suffix; }

   /**
    * A one-char input is XOR-ed with 22 first; longer inputs pass through unchanged.
    */
   static private char[] toXorChars(String chars){
        char[] xor = chars.toCharArray();
        if (xor.length==1) { xor[0]=(char)(22^xor[0]); }
        return xor;
    }

    /**
     * XORs each position i in place with one of five key chars chosen by i mod 5, and interns the
     * result.
     */
    static private String xorToString(char[] xors){
        for (int i=0,j=xors.length; i<j; i++){
            xors[i]=(char)(xors[i]^((i%5==0)?'r':((i%5==1)?'6':((i%5==2)?'\004':((i%5==3)?'A':'\026'))) ));
        }
        return new String(xors).intern();
    }
}
