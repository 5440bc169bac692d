package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Dirs;
import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Net;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Установка модов с Modrinth под текущую версию Minecraft и Fabric.
 */
public final class Modrinth {

    private static final String API = "https://api.modrinth.com/v2";

    private Modrinth() {
    }

    /**
     * Дополнительный мод, предлагаемый к установке.
     */
    public record Extra(String slug, String name, String note) {
    }

    public static final List<Extra> EXTRAS = List.of(
            new Extra("in-game-account-switcher", "In-Game Account Switcher",
                    "Смена аккаунта прямо в игре, без перезапуска"),
            new Extra("no-chat-reports", "No Chat Reports",
                    "Убирает подпись сообщений в чате"),
            new Extra("betterf3", "BetterF3",
                    "Отладочный экран, который можно читать"));

    /**
     * Ставит релиз мода (или первую версию, если релиза нет) для текущей версии Minecraft под Fabric.
     * Уже лежит подходящий — ничего не делаем.
     */
    public static Path install(String slug, Path root) throws IOException {
        // Always targets the active version, not a stack passed to Installer.
        String minecraft = GameVersion.active().minecraft;
        Path mods = Dirs.ensure(Mods.versionDir(root));

        // Query values are already percent-encoded; minecraft is inserted without encoding.
        String loaders = "%5B%22fabric%22%5D";
        String gameVersions = "%5B%22" + minecraft + "%22%5D";
        Object versions = Net.getJson(API + "/project/"
                + URLEncoder.encode(slug, StandardCharsets.UTF_8)
                + "/version?loaders=" + loaders + "&game_versions=" + gameVersions);

        List<Object> list = Json.arr(versions);
        if (list.isEmpty()) {
            throw new IOException("Для " + minecraft + " версии нет");
        }

        // сначала релиз, иначе первая версия в списке
        Object chosen = list.get(0);
        for (Object version : list) {
            if ("release".equals(Json.str(version, "version_type"))) {
                chosen = version;
                break;
            }
        }

        // основной файл, иначе первый
        Object file = null;
        // A primary file wins wherever it appears; otherwise the first file is used. For files [a,
        // b(primary)], b is chosen.
        for (Object candidate : Json.arr(Json.get(chosen, "files"))) {
            if (Json.bool(candidate, "primary", false)) {
                file = candidate;
                break;
            }
            if (file == null) file = candidate;
        }
        if (file == null) throw new IOException("У версии нет файла");

        String name = Json.str(file, "filename", slug + ".jar");
        Path target = mods.resolve(name);
        // Presence is checked by file name only, and an existing file returns before any old
        // versions are removed.
        if (Files.isRegularFile(target)) return target;

        String sha1 = Json.str(Json.get(file, "hashes"), "sha1");
        Log.info("ставлю " + name + " с Modrinth");
        Net.download(Json.str(file, "url"), target, sha1, null);
        // Old jars are removed only once the new one is in, so a failed download keeps them.
        removeOlder(mods, slug, target);
        Log.good(name + " установлен");
        return target;
    }

    /** Убирает прежние версии того же мода, кроме только что поставленной. */
    private static void removeOlder(Path mods, String slug, Path keep) {
        // Uses the whole slug without dashes: "foo-bar" gives "foobar". The slug itself is not
        // lowercased.
        String hint = slug.replace("-", "").toLowerCase(Locale.ROOT);
        try (Stream<Path> stream = Files.list(mods)) {
            for (Path jar : stream.toList()) {
                String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.endsWith(".jar") || jar.equals(keep)) continue;
                if (!name.startsWith(hint) && !name.contains(slug)) continue;
                Files.deleteIfExists(jar);
                Log.info("убрал старую версию " + jar.getFileName());
            }
        } catch (IOException error) {
            Log.warn("старые версии не убрались: " + error.getMessage());
        }
    }

    /**
     * Matches by mod id, with lowercase and '_' turned into '-', or by file name containing the
     * slug without dashes. For example, id "foo_bar" matches slug "foo-bar".
     */
    public static boolean installed(Path root, String slug) {
        for (Mods.Mod mod : Mods.list(root)) {
            String id = mod.id().toLowerCase(Locale.ROOT).replace('_', '-');
            if (id.equals(slug) || id.contains(slug.replace("-", ""))) {
                return true;
            }
            if (mod.file().getFileName().toString().toLowerCase(Locale.ROOT)
                    .contains(slug.replace("-", ""))) {
                return true;
            }
        }
        return false;
    }
}
