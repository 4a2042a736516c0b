/* Stand-in for NeoForge's mod loader (not served here): the folders of the game. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    MODSDIR;

    private Path path;

    public Path get() { return path; }

    /** Sets the mods folder to game/mods, absolute and normalized; a null game unsets it. */
    public static void loadAbsolutePaths(Path game) {
        MODSDIR.path = game == null ? null : game.resolve("mods").toAbsolutePath().normalize();
    }
}
