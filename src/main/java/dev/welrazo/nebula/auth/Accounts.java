/*
 * Keeps the player profiles, plus the uuid of the active one, in accounts.json under the game
 * folder, behind static synchronized methods. Every public method goes through store(), which
 * loads the file lazily and reloads it when Dirs.root() resolves to a different path. Each change
 * then rewrites the whole file through save(). The active profile is tracked by uuid rather than
 * by reference, so renaming a local profile has to move that marker to the new uuid.
 */
package dev.welrazo.nebula.auth;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Профили в accounts.json папки игры вместе с тем, какой из них активен. */
public final class Accounts {

    /** Так профили лежат в файле. */
    private static final class Store {
        List<Account> accounts = new ArrayList<>();
        String active;
    }

    /**
     * Shared in-memory copy of the file; null until the first store() call.
     */
    private static Store store;
    /**
     * Path the store was read from, compared with file() to notice a changed game folder.
     */
    private static Path loadedFrom;

    private Accounts() {}

    public static synchronized List<Account> all() {
        return List.copyOf(store().accounts);
    }

    /** Никогда не null: пустое хранилище держит один локальный профиль Player. */
    public static synchronized Account active() {
        Store s = store();
        // If the active uuid matches no profile (for example it is null), the first profile is
        // returned. The list is never empty because store() and remove() refill it.
        for (Account a : s.accounts) if (a.uuid.equals(s.active)) return a;
        return s.accounts.get(0);
    }

    /** Заменяет профиль с тем же uuid или дописывает новый; он же становится активным. */
    public static synchronized void add(Account account) {
        List<Account> list = store().accounts;
        int at = -1;
        // The loop keeps the last matching index, so with duplicate uuids only the last one is
        // replaced.
        for (int i = 0; i < list.size(); i++) if (list.get(i).uuid.equals(account.uuid)) at = i;
        if (at >= 0) list.set(at, account);
        else list.add(account);
        // The static field is read directly because store() has just filled it.
        store.active = account.uuid;
        save();
    }

    public static synchronized void select(Account account) {
        store().active = account.uuid;
        save();
    }

    /** Новый ник локального профиля; uuid следует за ником, как у самой игры. */
    public static synchronized void rename(Account account, String name) {
        // Reference comparison: the account must be one of the objects held by this store, as
        // returned by all() or active().
        boolean wasActive = active() == account;
        account.name = name;
        // A Microsoft profile keeps its uuid; only a local one derives it from the nick.
        if (account.kind == Account.Kind.LOCAL) account.uuid = Account.offlineUuid(name);
        if (wasActive) store.active = account.uuid;
        save();
    }

    /** Удаляет профиль; если ушёл активный, активным становится первый оставшийся. */
    public static synchronized void remove(Account account) {
        boolean wasActive = active() == account;
        // Account does not override equals, so this removes by identity.
        store.accounts.remove(account);
        // Keeps the list non-empty, which active() relies on.
        if (store.accounts.isEmpty()) store.accounts.add(Account.local("Player"));
        if (wasActive) store.active = store.accounts.get(0).uuid;
        save();
    }

    private static Path file() {
        return Dirs.root().resolve("accounts.json");
    }

    private static Store store() {
        Path file = file();
        // Reloads on first use or when the folder changed.
        if (store == null || !file.equals(loadedFrom)) {
            Store read = null;
            try {
                if (Files.isRegularFile(file)) read = new Gson().fromJson(Files.readString(file), Store.class);
            } catch (Exception e) {
                Log.warn("accounts.json не прочитался: " + e.getMessage());
            }
            // An absent or unreadable file, or one whose accounts list is null, yields an empty
            // store.
            store = read != null && read.accounts != null ? read : new Store();
            // Entries without a uuid are dropped because active(), add() and rename() call
            // uuid.equals on every entry.
            store.accounts.removeIf(a -> a == null || a.uuid == null);
            if (store.accounts.isEmpty()) store.accounts.add(Account.local("Player"));
            loadedFrom = file;
        }
        return store;
    }

    private static void save() {
        try {
            Path file = file();
            Dirs.ensure(file.getParent());
            // A failed write is only logged, so the change stays in memory for this run.
            Files.writeString(file, Json.write(store), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.warn("профили не сохранились: " + e.getMessage());
        }
    }
}
