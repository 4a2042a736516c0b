/* Stand-in for NeoForge's mod loader (not served here): a service that may take a jar as a mod file. */
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.JarContents;

public interface IModFileReader {
    /** Returns the mod file, or null to leave the jar to the other readers. */
    IModFile read(JarContents contents, ModFileDiscoveryAttributes attributes);

    /** Readers are asked in descending priority. */
    default int getPriority() { return 0; }
}
