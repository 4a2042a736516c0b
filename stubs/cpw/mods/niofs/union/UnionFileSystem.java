/* Stand-in for NeoForge's mod loader (not served here): a file system laid over a jar on disk. */
package cpw.mods.niofs.union;

import java.nio.file.FileSystem;
import java.nio.file.Path;

public abstract class UnionFileSystem extends FileSystem {
    public abstract Path getPrimaryPath();
}
