/* Stand-in for NeoForge's mod loader (not served here): the loader's state, set by whoever plays the loader. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    public static Dist dist = Dist.CLIENT;
    public static VersionInfo versionInfo;

    public static Dist getDist() { return dist; }

    public static VersionInfo versionInfo() { return versionInfo; }
}
