/* Stand-in for NeoForge's mod loader (not served here): the running NeoForge and FML versions. */
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion, String fmlVersion) {}
