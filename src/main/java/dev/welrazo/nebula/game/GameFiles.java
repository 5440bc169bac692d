/*
 * Immutable bundle of what one launch needs: version ids, directories, main class, classpath and
 * the JVM and game argument templates.
 */
package dev.welrazo.nebula.game;

import java.nio.file.Path;
import java.util.List;

public record GameFiles(
        String versionId,
        String minecraft,
        Path modsDir,
        String mainClass,
        List<Path> classpath,
        Path gameDir,
        Path assetsRoot,
        String assetIndex,
        Path nativesDir,
        List<String> jvmTemplate,
        List<String> gameTemplate
) {}
