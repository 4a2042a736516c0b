/* Stand-in for NeoForge's mod loader (not served here): makes a mod file from a jar's neoforge.mods.toml. */
package net.neoforged.fml.loading.moddiscovery.readers;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import cpw.mods.jarhandling.JarContents;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public final class JarModsDotTomlModFileReader {
    record ModFile(Path getFilePath, Closeable getSecureJar, List<IModInfo> getModInfos) implements IModFile {}

    /** Returns a mod file with one mod info per [[mods]] table, or null when the jar has no metadata. */
    public static IModFile createModFile(JarContents contents, ModFileDiscoveryAttributes attributes) {
        var toml = contents.findFile("META-INF/neoforge.mods.toml");
        if (toml.isEmpty()) return null;
        List<Config> mods;
        try (var reader = open(toml.get())) {
            mods = new TomlParser().parse(reader).getOrElse("mods", List.of());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        List<IModInfo> infos = mods.stream().map(mod -> (IModInfo) () -> mod.get("modId")).toList();
        return new ModFile(contents.getPrimaryPath(), contents, infos);
    }

    private static InputStreamReader open(URI uri) throws IOException {
        var connection = uri.toURL().openConnection();
        connection.setUseCaches(false);
        return new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
