/* Stand-in for NeoForge's mod loader (not served here): a jar taken as a mod file. */
package net.neoforged.neoforgespi.locating;

import java.io.Closeable;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;

public interface IModFile {
    Path getFilePath();

    Closeable getSecureJar();

    List<IModInfo> getModInfos();
}
