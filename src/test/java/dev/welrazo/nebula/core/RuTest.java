/*
 * Checks how Ru.count chooses among its three noun forms. The first form goes with 1 and 21, the
 * second with 3, and the third with 5 and 11. Ru.files follows the same rule, giving the third
 * form for 112 (ending in 12) and for 0.
 */
package dev.welrazo.nebula.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RuTest {

    @Test
    void pluralsFollowRussianRules() {
        assertEquals("1 мод", Ru.count(1, "мод", "мода", "модов"));
        assertEquals("3 мода", Ru.count(3, "мод", "мода", "модов"));
        assertEquals("5 модов", Ru.count(5, "мод", "мода", "модов"));
        assertEquals("11 модов", Ru.count(11, "мод", "мода", "модов"));
        assertEquals("21 мод", Ru.count(21, "мод", "мода", "модов"));
        assertEquals("112 файлов", Ru.files(112));
        assertEquals("0 файлов", Ru.files(0));
    }
}
