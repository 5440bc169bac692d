/*
 * Checks Microsoft sign-in four ways: the full flow through the Account page, a cancelled sign-in,
 * renewal of an expired session, and a blank client ID. MicrosoftAuth.begin returns a Challenge.
 * complete then takes the client ID, that Challenge and a cancel check, and returns the signed-in
 * Account. refresh turns an expired account into a new one, which the caller adds to Accounts.
 */
package dev.welrazo.nebula.auth;

import dev.welrazo.nebula.StandIns;
import dev.welrazo.nebula.core.Settings;
import dev.welrazo.nebula.ui.Shell;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MicrosoftAuthTest {

    @Test
    void signingInOnTheAccountPageAddsTheActiveMicrosoftProfile(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        Shell shell = StandIns.shell("account");
        // Focuses the client ID field, types my-client, then clicks the control to its right that
        // starts the sign-in.
        StandIns.click(shell, 198, 468);
        for (char c : "my-client".toCharArray()) shell.charTyped(c);
        StandIns.click(shell, 462, 468);

        // StandIns.await polls every 50 ms, up to 300 times (about 15 s), until the active account
        // turns into a Microsoft one.
        StandIns.await(() -> Accounts.active().kind == Account.Kind.MICROSOFT);
        Account active = Accounts.active();
        assertEquals("NebulaTester", active.name);
        assertTrue(active.valid());
        assertEquals("msa", active.userType());
        // The client ID typed on the page is saved to Settings. The list then holds the default
        // local profile plus the new one, two in all.
        assertEquals("my-client", Settings.get().clientId);
        assertEquals(2, Accounts.all().size());
    }

    @Test
    void aCancelledSignInStopsWithoutAddingAnything(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        MicrosoftAuth.Challenge code = MicrosoftAuth.begin("my-client");
        // A cancel check that returns true makes complete throw instead of returning an account,
        // and the list stays at the single default profile.
        IOException error = assertThrows(IOException.class, () -> MicrosoftAuth.complete("my-client", code, () -> true));
        assertEquals("Вход отменён", error.getMessage());
        assertEquals(1, Accounts.all().size());
    }

    @Test
    void refreshRenewsAnExpiredSession(@TempDir Path home) throws Exception {
        StandIns.freshRoot(home);
        Account signedIn = MicrosoftAuth.complete("my-client", MicrosoftAuth.begin("my-client"), () -> false);
        // Backdating expires by 1 ms is enough to make valid() false.
        signedIn.expires = System.currentTimeMillis() - 1;
        assertFalse(signedIn.valid());

        // refresh must keep the uuid but return new access and refresh tokens. Once added, the
        // renewed account becomes the active one.
        Account renewed = MicrosoftAuth.refresh("my-client", signedIn);
        Accounts.add(renewed);
        assertTrue(Accounts.active().valid());
        assertEquals(signedIn.uuid, Accounts.active().uuid);
        assertNotEquals(signedIn.accessToken, Accounts.active().accessToken);
        assertNotEquals(signedIn.refreshToken, Accounts.active().refreshToken);
    }

    @Test
    void aBlankClientIdIsRefused() {
        // A client ID made only of whitespace is refused, with a message that names the client ID.
        IOException error = assertThrows(IOException.class, () -> MicrosoftAuth.begin(" "));
        assertTrue(error.getMessage().contains("client ID"), error.getMessage());
    }
}
