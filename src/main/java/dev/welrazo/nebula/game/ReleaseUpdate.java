/*
 * Downloads and installs the DLC mod jar for two Minecraft versions. If the update cannot be
 * checked, it falls back to the last verified copy. refresh fetches a JSON manifest and compares
 * its SHA-256 with the installed jar. Only on a mismatch does it download the jar, hash it, check
 * its fabric.mod.json in a temporary file and move it into place. A sidecar file records the hash
 * of the last jar that passed, and the offline fallback relies on it.
 */
package dev.welrazo.nebula.game;

import dev.welrazo.nebula.core.Json;
import dev.welrazo.nebula.core.Log;
import dev.welrazo.nebula.core.Net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.jar.JarFile;

/**
 * Keeps the DLC mod file aligned with the published release.
 *
 * <p>The 1.21.4 profile reads the API release manifest; the 1.21.11 profile reads a static
 * manifest file. The downloaded jar is verified against the manifest's SHA-256 and its
 * fabric.mod.json must declare the expected mod id, the manifest version and the same Minecraft
 * version before the active file is replaced.</p>
 */
public final class ReleaseUpdate {
    /**
     * The 8-second limit covers connecting only; each request sets its own 45-second timeout in
     * fetch.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    public static void refresh(Path pack, GameVersion version) throws IOException {
        boolean api1214 = version.minecraft.equals("1.21.4");
        // Any other Minecraft version returns without touching the mods directory.
        if (!api1214 && !version.minecraft.equals("1.21.11")) return;
        Path mods = PackSync.packMods(pack, version);
        Path active = mods.resolve(api1214 ? "nebula-dlc-1.0.2.jar" : "nebula-dlc-1.0.2+1.21.11.jar");
        // Sidecar holding the hex SHA-256 of the last jar that matched the manifest, read by the
        // offline fallback below.
        Path digest = active.resolveSibling(".nebula-release-sha256");
        URI site = Net.site();
        URI metadataUri = site.resolve(api1214 ? "/api/releases/latest" : "/downloads/nebula-1.21.11-release.json");
        URI jarUri = site.resolve(api1214 ? "/api/releases/mod" : "/downloads/nebula-1.21.11.jar");
        try {
            // The manifest's download URL must match the pinned jar URL exactly.
            Object release = Json.parse(new String(fetch(metadataUri, 16 * 1024), StandardCharsets.UTF_8));
            String expected = Json.str(release, "sha256"), releaseVersion = Json.str(release, "version");
            URI url = URI.create(Json.str(release, "url"));
            // "1.0.2" and "1.0.2+1.21.11" pass the version pattern but "1.0" fails; the hash must
            // be 64 lowercase hex digits, the form digest produces.
            if (!expected.matches("[0-9a-f]{64}") || !releaseVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:\\+[0-9.]+)?") || !url.equals(jarUri))
                throw new IOException("Invalid Nebula release manifest");
            // Already current: rewriting the sidecar lets a later offline start still trust this
            // jar.
            if (Files.isRegularFile(active) && expected.equals(digest(Files.readAllBytes(active)))) {
                Files.writeString(digest, expected);
                Log.good("Nebula Visuals " + releaseVersion + " · releases.example");
                return;
            }
            // Manifests are capped at 16 KiB and jars at 64 MiB.
            byte[] jar = fetch(url, 64 * 1024 * 1024);
            if (!expected.equals(digest(jar))) throw new IOException("Nebula release SHA-256 mismatch");
            // Created beside the active jar so the atomic move stays within one directory.
            Path candidate = Files.createTempFile(active.getParent(), ".nebula-release-", ".tmp");
            try {
                Files.write(candidate, jar);
                try (JarFile published = new JarFile(candidate.toFile());
                     InputStream descriptor = published.getInputStream(published.getJarEntry("fabric.mod.json"))) {
                    Object metadata = Json.parse(new String(descriptor.readAllBytes(), StandardCharsets.UTF_8));
                    // The descriptor must name the mod id "lumen", carry the manifest's version
                    // and depend on exactly this Minecraft version.
                    if (!"lumen".equals(Json.str(metadata, "id")) || !releaseVersion.equals(Json.str(metadata, "version"))
                            || !version.minecraft.equals(Json.str(Json.get(metadata, "depends"), "minecraft")))
                        throw new IOException("Published mod does not match Minecraft " + version.minecraft);
                }
                // The sidecar is written only after the move, so it never records a jar that is
                // not in place.
                Files.move(candidate, active, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                Files.writeString(digest, expected);
                Log.good("Nebula Visuals " + releaseVersion + " · releases.example");
            } finally {
                // Removes a partial or rejected candidate; after a successful move there is
                // nothing left to delete.
                Files.deleteIfExists(candidate);
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag; because this catch comes first, an interrupt skips the
            // offline fallback.
            Thread.currentThread().interrupt();
            throw new IOException("Nebula update interrupted", exception);
        } catch (Exception exception) {
            // Never run an unverified jar, but allow a previously verified release to start offline.
            if (Files.isRegularFile(digest) && Files.isRegularFile(active)
                    && Files.readString(digest).equals(digest(Files.readAllBytes(active)))) {
                // Network errors and rejected manifests or jars all land here; the old jar runs
                // only if its current hash still equals the sidecar.
                Log.warn("Nebula update unavailable. Using the last verified release.");
                return;
            }
            throw new IOException("Could not verify Nebula Visuals update from releases.example", exception);
        }
    }

    /**
     * Rejects any status other than 200 and any body longer than maximum bytes.
     */
    private static byte[] fetch(URI uri, int maximum) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(45))
                .header("Cache-Control", "no-cache").build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200 || response.body().length > maximum) throw new IOException("Invalid response from " + uri);
        return response.body();
    }

    /**
     * Lowercase hex, so results compare directly with the manifest's hash.
     */
    private static String digest(byte[] bytes) throws IOException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException exception) { throw new IOException(exception); }
    }
}
