/*
 * Start example: plays the mod loader's part, and no more, for the game folder given on the
 * command line. It sets the stand-in loader's state, finds the readers through ServiceLoader and
 * asks them in descending priority for each file in <game>/mods, printing what came back.
 */
package lab.craftoria.roxycompat.example;

import cpw.mods.jarhandling.JarContents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.VersionInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFileReader;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public final class LoaderExample {
    public static void main(String[] args) throws IOException {
        FMLLoader.dist = Dist.CLIENT;
        FMLLoader.versionInfo = new VersionInfo("21.1.262", "4.0.45");
        FMLPaths.loadAbsolutePaths(Path.of(args[0]));
        var readers = ServiceLoader.load(IModFileReader.class).stream().map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparingInt(IModFileReader::getPriority).reversed()).toList();
        try (var files = Files.list(FMLPaths.MODSDIR.get())) {
            for (var file : files.sorted().toList()) System.out.println(file.getFileName() + ": " + ask(readers, file));
        }
    }

    private static String ask(List<IModFileReader> readers, Path file) {
        try {
            var contents = JarContents.of(file);
            for (var reader : readers) {
                var mod = reader.read(contents, new ModFileDiscoveryAttributes(null));
                if (mod != null) return "adopted by " + reader.getClass().getName() + " as "
                        + mod.getModInfos().stream().map(IModInfo::getModId).toList() + " at " + mod.getFilePath();
            }
            contents.close();
            return "declined by every reader " + readers.stream().map(reader -> reader.getClass().getName()).toList();
        } catch (IOException | RuntimeException exception) {
            return "error: " + exception;
        }
    }
}
