/*
 * Encodes bytes to base64 text with '-' and '_' in place of '+' and '/', turning each group of
 * three input bytes into four output characters.
 */
package br.coop.unimed.biometria;

/**
 * Codifica dados biométricos em base64 (alfabeto com '-' e '_').
 */
public class EncodeDadoBiometrico {

    public static String encode64(byte[] b) {
        // The capacity is only a starting hint: a 4-byte input gives 4 here but grows to 8
        // characters.
        StringBuffer sb = new StringBuffer(b.length/3*4);
        int i=0;
        int len = b.length;
        char[] c = new char[4];
        // Each pass consumes up to three bytes, and when only one or two remain, the missing 6-bit
        // slots get the value 64, which the mapping below turns into '='. For the two bytes 0xFF
        // 0xFF the slots are 63, 63, 60 and 64, giving "__8=".
        while (len > 0) {           
            c[0] = (char) ((b[i] & 0xFC) >> 2);
            c[1] = (char) ((b[i] & 0x03) << 4);
            if (len >= 2) {
                c[1] += (b[i + 1] & 0xF0) >> 4;
                c[2] = (char) ((b[i + 1] & 0x0F) << 2);
                if (len >= 3) {
                    c[2] += (b[i + 2] & 0xC0) >> 6;
                    c[3] = (char) (b[i + 2] & 0x3F);
                } else {
                    c[3] = 64; // Store special character '@'
                }
            } else {
                c[2] = 64; // store special character '@'
                c[3] = 64;
            }

            // Convert the 6 bits into Ascii characters. 
            for (int j = 0; j < c.length; j++) { // convert to ASCII. 
                if (c[j] < 26) {
                    c[j] += 'A';
                } else if (c[j] < 52) {
                    c[j] = (char) (c[j] - 26 + 'a');
                } else if (c[j] < 62) {
                    c[j] = (char) (c[j] - 52 + '0');
                } else if (c[j] == 62) {
                    c[j] = '-';
                } else if (c[j] == 63) {
                    c[j] = '_';
                } else {
                    c[j] = '=';
                }

            }

            sb.append(c);

            i += 3;
            len -= 3;

        }
        return sb.toString();

    }

}
