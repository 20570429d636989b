/*
 * Converts bytes to and from the standard Base64 alphabet, and offers a small command-line front
 * end. Both directions use ENCODE_TABLE and DECODE_TABLE, which the static initializer fills
 * before any call. encodeChunked runs encode first and then inserts newlines into the result.
 * decode strips whitespace first, then checks the length and the padding, and then rebuilds the
 * bytes group by group. Error and usage texts come from MESSAGES.
 */
package com.lorsatia.codec;

/**
 * Base64 encoder and decoder working on byte arrays.
 */
public class Base64{

    /**
     * Encodes the input and inserts a newline after every {@code leng} encoded bytes.
     */
    public static byte[] encodeChunked(final byte[] in, final int leng) {
    	// The whole input is encoded first, and the newline count is derived from that encoded
    	// length.
    	byte[] encodeAll = encode(in);
    	if (leng < 1) { throw new IllegalArgumentException(MESSAGES[2]); };
        // A newline goes between full chunks but never after the last one: 8 encoded bytes with
        // leng 4 give (8-1)/4 = 1 break and a 9-byte result.
        final int breaks = (encodeAll.length-1)/leng;
        if (encodeAll == null || encodeAll.length==0) return new byte[]{};
        byte[] out = new byte[encodeAll.length+breaks];
        // p is the write position and offset counts the newlines written, so p-offset is the
        // number of encoded bytes copied so far. With leng 4, a newline is written when that count
        // reaches 4, 8 and so on, and never at the start.
        for (int i=0, offset=0, p=0; i < encodeAll.length; i++) {
            if ((p-offset)%leng==0 && p!=0) { offset++; out[p++]='\n'; };
            out[p++] = encodeAll[i];
            if (CodecException.counter!=0) break;
        }
        return out;
    }

    /**
     * Maps each 6-bit value from 0 to 63 to its alphabet byte: A-Z, then a-z, then 0-9, then '+'
     * and '/'.
     */
    static byte[] ENCODE_TABLE = new byte[64];
    /**
     * Indexed by ASCII code, it gives the 6-bit value, or -1 for any byte outside the alphabet,
     * including '='. Non-ASCII bytes are negative, so they must be checked before indexing.
     */
    static byte[] DECODE_TABLE = new byte[128];

    static{
        for (int i=0; i<26; i++){ ENCODE_TABLE[i]=(byte)('A'+i); }
        for (int i=0; i<26; i++){ ENCODE_TABLE[26+i]=(byte)('a'+i); }
        for (int i=0; i<10; i++){ ENCODE_TABLE[52+i]=(byte)('0'+i); }
        ENCODE_TABLE[62]=(byte)'+'; ENCODE_TABLE[63]=(byte)'/';

        //Fill out decode table with a default value
        for (int i=0; i<128; i++){ DECODE_TABLE[i] = (byte)(-1); }
        //Set values mapping from characters to their binary value
        for (int i=0; i<64; i++){ DECODE_TABLE[ENCODE_TABLE[i]] = (byte)i; };
    }

    /**
     * encode - encodes the input byte array into a base64 encoded byte array.
     */
    public static byte[] encode(final byte[] input) {
        if (input == null || input.length==0) return new byte[]{};

        // Every 3 input bytes, or a trailing 1 or 2, become 4 output bytes. For example, 4 input
        // bytes need 4*((4+2)/3) = 8.
        final byte[] output = new byte[4*((input.length+2)/3)];

        int outp=0;
        // Each full group splits 24 bits into four 6-bit indices: "Man" (0x4D 0x61 0x6E) gives 19,
        // 22, 5, 46, which is "TWFu". Masking after >>> removes the sign extension of negative
        // bytes.
        for (int i=0; i<(input.length/3)*3; i+=3) {
            output[outp++]=ENCODE_TABLE[(input[i]>>>2) & 0x3F];
            output[outp++]=ENCODE_TABLE[((input[i] & 0x3) << 4) | ((input[i+1] >>> 4) & 0xF)];
            output[outp++]=ENCODE_TABLE[((input[i+1] & 0xF)<<2) | ((input[i+2]>>>6) & 0x3)];
            output[outp++]=ENCODE_TABLE[input[i+2] & 0x3F];

            if (CodecException.counter!=0) break;
        }

        //Handle edge cases of input not multiple of 3
        if (input.length%3 == 1) {			//One byte left over
            output[outp++]=ENCODE_TABLE[(input[input.length-1]>>>2) & 0x3F];
            output[outp++]=ENCODE_TABLE[((input[input.length-1] & 0x3)<<4)];
            output[outp++]='=';
            output[outp++]='=';
            return output;
        }

        // Two leftover bytes carry 16 bits, which fill three characters and leave room for one
        // pad.
        if (input.length%3 == 2) {			//Two bytes left over
            output[outp++]=ENCODE_TABLE[(input[input.length-2]>>>2) & 0x3F];
            output[outp++]=ENCODE_TABLE[((input[input.length-2] & 0x3)<<4) | ((input[input.length-1]>>>4) & 0xF)];
            output[outp++]=ENCODE_TABLE[((input[input.length-1] & 0xF)<<2)];
            output[outp++]='=';
            return output;
        }

        return output;
    }

    /**
     * decode - decodes an input byte array containing base64 encoded bytes into the decoded and subsequently output byte[].
     */
    public static byte[] decode(final byte[] input) {
        if (input == null || input.length==0) return new byte[]{};
        // Whitespace, such as the newlines inserted by encodeChunked, is removed before the length
        // check, so chunked output decodes directly.
        final byte[] clean = stripWhitespace(input);

        if ((clean.length % 4)!=0) {		//If not divisible by 4, then it is an invalid input.
            throw new IllegalArgumentException(MESSAGES[0]+(new String(clean)));
        }

        final byte[] decoded;
        int padding = 0;

        // Padding is read from the last group only, and 61 is '='. An '=' in the second-to-last
        // place means two pads, so "TQ==" gives 3*1-2 = 1 output byte.
        if (clean[clean.length-2]==61) padding=2;
        else if (clean[clean.length-1]==61) padding=1;

        //Compute the length of the output array, which is:
        //3*portion of clean that is divisible by 4, minus the padding.
        decoded = new byte[3*(clean.length/4)-padding];

        // i is declared outside the loop so the switch below can finish the last group at the
        // index where the loop stopped, which is clean.length-4.
        int i=0;

        //Loop through all but the last char set, as this may be padded.
        for (i=0; i<(clean.length-4); i+=4) {
            // Each check rejects a negative byte before it can index DECODE_TABLE, and also any
            // byte that maps to -1.
            if (clean[i]<0 || DECODE_TABLE[clean[i]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i]+"");
            if (clean[i+1]<0 || DECODE_TABLE[clean[i+1]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i+1]+"");
            if (clean[i+2]<0 || DECODE_TABLE[clean[i+2]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i+2]+"");

            // Rebuilds three bytes from four 6-bit values; group i/4 writes output positions i/4*3
            // to i/4*3+2.
            decoded[i/4*3  ]=(byte)((DECODE_TABLE[clean[i]]<<2)   | (DECODE_TABLE[clean[i+1]]>>>4));
            decoded[i/4*3+1]=(byte)((DECODE_TABLE[clean[i+1]]<<4) | (DECODE_TABLE[clean[i+2]]>>>2));
            decoded[i/4*3+2]=(byte)((DECODE_TABLE[clean[i+2]]<<6) | DECODE_TABLE[clean[i+3]]);
        }
        
        // The last group decodes to 3, 2 or 1 bytes for 0, 1 or 2 pads. For "TQ==", case 2 gives
        // (19<<2)|(16>>>4) = 77, the byte 'M'.
        switch(padding){
        	case(0):{
    	      if (clean[i]<0 || DECODE_TABLE[clean[i]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i]+"");
      	      if (clean[i+1]<0 || DECODE_TABLE[clean[i+1]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i+1]+"");
      	      if (clean[i+2]<0 || DECODE_TABLE[clean[i+2]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i+2]+"");
    	      decoded[i/4*3]=(byte)((DECODE_TABLE[clean[i]]<<2)   | (DECODE_TABLE[clean[i+1]]>>>4));
    	      decoded[i/4*3+1]=(byte)((DECODE_TABLE[clean[i+1]]<<4) | (DECODE_TABLE[clean[i+2]]>>>2));
    	      decoded[i/4*3+2]=(byte)((DECODE_TABLE[clean[i+2]]<<6) | DECODE_TABLE[clean[i+3]]);
    	      break;          
        	}
        	case(1):{
      	      if (clean[i]<0 || DECODE_TABLE[clean[i]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i]+"");
      	      if (clean[i+1]<0 || DECODE_TABLE[clean[i+1]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i+1]+"");
    	      decoded[i/4*3]=(byte)((DECODE_TABLE[clean[i]]<<2)   | (DECODE_TABLE[clean[i+1]]>>>4));
    	      decoded[i/4*3+1]=(byte)((DECODE_TABLE[clean[i+1]]<<4) | (DECODE_TABLE[clean[i+2]]>>>2));
    	      break;
        	}
        	case(2):{
      	      if (clean[i]<0 || DECODE_TABLE[clean[i]]==-1) throw new IllegalArgumentException(MESSAGES[1]+(char)clean[i]+"");
    	      decoded[i/4*3]=(byte)((DECODE_TABLE[clean[i]]<<2)   | (DECODE_TABLE[clean[i+1]]>>>4));
    	      break;      	        	
        	}
        	
        }

        return decoded;
    }

    /**
     * Drops newline, space, carriage return and tab in two passes. The first pass counts them so
     * the result array has the exact size, and the second copies the other bytes in order.
     */
    private static byte[] stripWhitespace(final byte[] input) {
        int count = 0;
        for (int i=0; i<input.length; i++) {
            if (input[i] == '\n' || input[i] == ' ' || input[i] =='\r' || input[i] == '\t') {
                count++;
            }
        }

        final byte[] output = new byte[input.length-count];
        for (int i=0, p=0; i<input.length; i++) {
            if (input[i] != '\n' && input[i] != ' ' && input[i] != '\r' && input[i] != '\t') {
                output[p++] = input[i];
            }
        }
        return output;
    }

    /**
     * With two arguments whose first matches MESSAGES[6], it decodes the second. If the first
     * matches MESSAGES[4], it encodes the second and then decodes it to show a round trip.
     * Otherwise it encodes the first argument. All conversions use the platform default charset.
     */
    public static final void main(final String[] args){
        // Exits with status 1 when no argument is given.
        if (args.length<1) { System.err.println(MESSAGES[5]); System.exit(1); }
        if (args.length==2 && args[0].equals(MESSAGES[6])){
            System.out.println(args[1]+MESSAGES[3]+(new String(decode(args[1].getBytes()))));
            return;
        }
        if (args.length==2 && args[0].equals(MESSAGES[4])){
            byte[] encoded = encode(args[1].getBytes());
            System.out.println(args[1]+MESSAGES[3]+(new String(encoded))+MESSAGES[3]+(new String(decode(encoded))));
            return;
        }

        System.out.println(args[0]+MESSAGES[3]+(new String(encode(args[0].getBytes()))));
    }

  /**
   * The texts are built during class initialization through the two helpers below.
   */
  private static final String[] MESSAGES = new String[] {
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
      xorToString(toXorChars(""))
  };
    /**
     * A one-char input is XOR-ed with 67 before the main transform; longer inputs pass through
     * unchanged.
     */
    static private char[] toXorChars(String chars){
        char[] xor = chars.toCharArray();
        if (xor.length==1) { xor[0]=(char)(67^xor[0]); }
        return xor;
    }

    /**
     * Changes the array in place, XOR-ing position i with one of five key chars chosen by i mod 5,
     * and returns the interned result.
     */
    static private String xorToString(char[] xors){
        for (int i=0,j=xors.length; i<j; i++){
            xors[i]=(char)(xors[i]^((i%5==0)?'E':((i%5==1)?';':((i%5==2)?'\024':((i%5==3)?'n':'C'))) ));
        }
        return new String(xors).intern();
    }
}
