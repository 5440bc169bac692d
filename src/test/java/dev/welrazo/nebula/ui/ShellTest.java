/*
 * Drives Shell directly through play, preparePack and the StandIns click helper and charTyped,
 * then reads its state, stage, detail, currentKey() and busy(), or Settings and Log. play and
 * preparePack return before their work ends, so those tests poll with StandIns.await. The
 * blank-nick play test asserts straight after play.
 */
package dev.welrazo.nebula.ui;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.auth.Accounts;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Settings;
import dev.welrazo.nebula.game.GameVersion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Play and the pack preparation as the shell runs them. */
class ShellTest {

    @Test
    void playEndsAtTheSubscriptionCheckWithTheSitesReason(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        Shell shell = new Shell();
        // play returns before the run ends, so the test waits for IDLE before reading the outcome.
        shell.play();
        StandIns.await(() -> shell.state == Shell.State.IDLE);
        assertEquals("Не получилось", shell.stage);
        assertEquals("Подписка Nebula не активна", shell.detail);
    }

    @Test
    void playWithABlankNickOpensTheAccountPage(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        Accounts.rename(Accounts.active(), "");
        Shell shell = new Shell();
        // The blank nick is caught inside play itself: the page switch is already visible and no
        // run has started.
        shell.play();
        assertEquals("account", shell.currentKey());
        assertEquals(Shell.State.IDLE, shell.state);
    }

    @Test
    void typingGoesToTheFieldClickedLast(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        Shell shell = StandIns.shell("account");
        StandIns.click(shell, 200, 264);
        shell.charTyped('Q');
        // This click moves focus to the field that edits clientId, so the earlier Q must not land
        // in it.
        StandIns.click(shell, 198, 468);
        for (char c : "id".toCharArray()) shell.charTyped(c);
        assertEquals("id", Settings.get().clientId);
        // A click where no field lies must not clear the focus, so the next char still extends
        // clientId.
        StandIns.click(shell, 700, 560);
        shell.charTyped('2');
        assertEquals("id2", Settings.get().clientId, "a click on no field leaves the focus where it was");
    }

    @Test
    void preparingThePackInstallsItForTheChosenVersion(@TempDir Path home) throws Exception {
        Path root = StandIns.freshRoot(home);
        GameVersion.choose(GameVersion.MC_1_21_11);
        Shell shell = new Shell();
        shell.preparePack();
        // busy() is already true when preparePack returns, so the work runs in the background.
        assertTrue(shell.busy());
        StandIns.await(() -> !shell.busy());
        assertTrue(Files.isRegularFile(GameVersion.MC_1_21_11.mods(root).resolve("nebula-dlc-1.0.2+1.21.11.jar")));
    }

    @Test
    void aPackThatCannotBeVerifiedIsReported(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        StandIns.site(false);
        Shell shell = new Shell();
        shell.preparePack();
        StandIns.await(() -> !shell.busy());
        // A pack that cannot be verified is expected in the log at FAIL level rather than thrown
        // out of Shell.
        assertTrue(Log.lines().stream().anyMatch(l -> l.level() == Log.Level.FAIL
                && l.text().contains("Could not verify Nebula Visuals update")));
    }
}
