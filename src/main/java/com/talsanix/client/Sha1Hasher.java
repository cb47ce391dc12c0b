/*
 * Computes the SHA-1 digest of a string's ISO-8859-1 bytes and returns it as lowercase
 * hexadecimal, two characters per digest byte, 40 in all.
 */
package com.talsanix.client;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {

    public static int maxLimit = Integer.MAX_VALUE;

    public static String sha1Hex(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes one byte per character, so data.length() equals the byte count passed
        // to update.
        md.update(data.getBytes("iso-8859-1"), 0, data.length());

        return toHex(md.digest());
    }

    private static String toHex(byte bytes[]) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {

            // The mask after the unsigned shift drops the sign bits of negative bytes; for 0xAB, i
            // is 10 and emits 'a', then 0xB emits 'b'.
            int i = value >>> 4 & 0xf;
            // high nibble first, then low nibble
            for (int j = 0; ; ) {
                if (i >= 0 && i <= 9) {
                    builder.append((char) (i + 48));
                } else {
                    builder.append((char) (i - 10 + 97));
                }
                i = value & 0xf;
                if (j++ >= 1) {
                    break;
                }
            }

        }

        return builder.toString();
    }
}
