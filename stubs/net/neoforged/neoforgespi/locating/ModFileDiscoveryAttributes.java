/* Stand-in for NeoForge's mod loader (not served here): how a mod file was found. */
package net.neoforged.neoforgespi.locating;

public record ModFileDiscoveryAttributes(IModFileReader reader) {
    public ModFileDiscoveryAttributes withReader(IModFileReader reader) { return new ModFileDiscoveryAttributes(reader); }
}
