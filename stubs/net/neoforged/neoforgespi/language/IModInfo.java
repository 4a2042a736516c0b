/* Stand-in for NeoForge's mod loader (not served here): one mod that a mod file describes. */
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
}
