// Stand-in for the host platform: new keys, unique within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    /** A key of 12 letters and digits. */
    public static String genStringId() {
        long value = genLongId();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            text.append(DIGITS.charAt((int) (value % DIGITS.length())));
            value /= DIGITS.length();
        }
        return text.reverse().toString();
    }
}
