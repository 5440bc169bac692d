package net.fabricmc.loader.impl.launch.knot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Minecraft itself (the game is a host program and is not rebuilt here). The stubs
 * lay it out as the main class of the Fabric loader jar, so the launcher starts it exactly as it
 * would start the game. It prints what it was started with, stays up for a while
 * ({@code -Dnebula.game.seconds}, 60 by default) and exits with 0.
 */
public final class KnotClient {
    public static void main(String[] args) throws InterruptedException {
        List<String> list = Arrays.asList(args);
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) if (args[i].startsWith("--")) opts.put(args[i].substring(2), args[i + 1]);
        System.out.println("Stand-in Minecraft " + opts.get("version") + " started");
        System.out.println("player: " + opts.get("username") + " (" + opts.get("uuid") + ", " + opts.get("userType") + ")");
        System.out.println("game folder: " + opts.get("gameDir"));
        System.out.println("screen: " + (list.contains("--fullscreen") ? "fullscreen" : opts.get("width") + "x" + opts.get("height")));
        System.out.println("heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB, java: " + System.getProperty("java.home"));
        System.out.println("natives: " + System.getProperty("java.library.path"));
        System.out.println("fabric.addMods: " + System.getProperty("fabric.addMods"));
        Thread.sleep(Long.getLong("nebula.game.seconds", 60) * 1000);
        System.out.println("Stand-in Minecraft stopped");
    }
}
