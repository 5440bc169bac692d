/*
 * Drives the Account page through a Shell built by StandIns, using clicks at fixed window
 * coordinates and key events shaped as the window sends them, then checks the account list that
 * Accounts holds. Each test starts from a fresh game folder under its own temporary home, where
 * the tests expect one profile named Player. Persistence is checked by pointing the launcher at
 * another folder and then back, which makes Accounts read its file again.
 */
package dev.welrazo.nebula.auth;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.ui.Shell;
import dev.welrazo.nebula.ui.widgets.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The Account page's jobs, clicked through the shell as the window sends them. */
class AccountsTest {

    private Shell shell;
    private Path home;

    @BeforeEach
    void open(@TempDir Path home) throws Exception {
        this.home = home;
        // The game folder is set up before the shell is built, so the page opens on this test's
        // folder rather than one left by an earlier test.
        StandIns.freshRoot(home);
        shell = StandIns.shell("account");
    }

    private void click(double x, double y) {
        StandIns.click(shell, x, y);
    }

    private List<String> names() {
        return Accounts.all().stream().map(a -> a.name).toList();
    }

    /** Types into the nickname field: clears it, types the name, presses Enter. */
    private void nickname(String name) {
        // Focuses the nickname field. Twenty backspaces clear any name of up to twenty characters
        // before the new one is typed.
        click(200, 264);
        for (int i = 0; i < 20; i++) {
            shell.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
        }
        for (char c : name.toCharArray()) shell.charTyped(c);
        shell.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    }

    @Test
    void newProfilesRenameSelectAndRemoveSurviveARestart() throws Exception {
        // Each click on the add control adds one profile. Starting from Player, two clicks give
        // Player2 and Player3, and the newest one becomes active.
        click(938, 72);
        click(938, 72);
        assertEquals(List.of("Player", "Player2", "Player3"), names());
        assertEquals("Player3", Accounts.active().name);

        // "ab" has two characters, so the rename is refused and the active profile keeps its name.
        nickname("ab");
        assertEquals("Player3", Accounts.active().name, "a nick under three characters is refused");
        nickname("Steve_1");
        // Compared by uuid, which Account.local derives from the name, so renaming to Steve_1 must
        // also give the uuid that matches the new name.
        assertEquals(Account.local("Steve_1").uuid, Accounts.active().uuid);

        // Selects the first row (Player), then the remove control on that row deletes it, leaving
        // Player2 and Steve_1.
        click(700, 179);
        assertEquals("Player", Accounts.active().name);
        click(989, 179);
        assertEquals(List.of("Player2", "Steve_1"), names());
        assertEquals("Player2", Accounts.active().name, "the first one left becomes active");

        // A restart reads accounts.json again: another game folder first, then this one.
        StandIns.freshRoot(home.resolve("elsewhere"));
        // A folder with no accounts file yet gives only the default Player.
        assertEquals(List.of("Player"), names());
        StandIns.freshRoot(home);
        assertEquals(List.of("Player2", "Steve_1"), names());
        assertEquals("Player2", Accounts.active().name);
    }

    @Test
    void enterAsTheWindowSendsItRunsTheFieldsActionOnce() {
        TextField field = new TextField("Steve");
        int[] runs = {0};
        field.onEnter = () -> runs[0]++;
        field.focus(true);
        // One Enter press arrives as a KEY_PRESSED event followed by a typed '\n' character, and
        // together they must run onEnter once, not twice.
        field.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        field.charTyped('\n');
        assertEquals(1, runs[0]);
    }

    @Test
    void theLastProfileStays() {
        // With only one profile left, the remove control leaves it in place.
        click(989, 179);
        assertEquals(List.of("Player"), names());
    }

    @Test
    void aMicrosoftProfileIsNotRenamedHere() {
        Account microsoft = new Account(Account.Kind.MICROSOFT, "Alex", "0123abcd-0000-0000-0000-000000000000",
                "token", "42", "refresh", Long.MAX_VALUE);
        // Adding the Microsoft account makes it active, so the nickname typed next targets it. The
        // test expects neither the active object nor its name to change.
        Accounts.add(microsoft);
        nickname("Other");
        assertSame(microsoft, Accounts.active());
        assertEquals("Alex", microsoft.name);
    }

    @Test
    void theOfflineUuidIsTheOneTheGameDerives() {
        // The expected uuid is fixed, so any change in how Account.local derives a uuid from a
        // name fails here.
        assertEquals("b50ad385-829d-3141-a216-7e7d7539ba7f", Account.local("Notch").uuid);
    }
}
