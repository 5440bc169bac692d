/*
 * Picks the Russian plural form for a count.
 */
package dev.welrazo.nebula.core;

/** Русские числительные: 1 мод, 3 мода, 5 модов. */
public final class Ru {
    private Ru() {}

    public static String count(long n, String one, String few, String many) {
        long tens = Math.abs(n) % 100, units = tens % 10;
        // 21 → tens 21, units 1 → one; 12 → tens 12 → many; 104 → units 4 → few; 0 → many.
        String word = tens >= 11 && tens <= 14 ? many : units == 1 ? one : units >= 2 && units <= 4 ? few : many;
        return n + " " + word;
    }

    public static String files(long n) {
        return count(n, "файл", "файла", "файлов");
    }
}
