/*
 * Builds strings of the length fixed at construction, each character drawn independently and
 * uniformly by a SecureRandom from 62 letters and digits.
 */
package org.prirerel.mapyourtown;

import java.security.SecureRandom;

/** Random alphanumeric strings of a fixed length. */
public class RandomStringGenerator {

    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomStringGenerator(int length) {
        this.length = length;
    }

    public String generate() {
        char[] buf = new char[length];
        // A length of 0 gives the empty string, and a negative length fails when the array is
        // allocated.
        for (int i = 0; i < length; i++)
            buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
        return new String(buf);
    }
}
