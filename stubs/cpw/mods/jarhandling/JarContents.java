/* Stand-in for NeoForge's mod loader (not served here): the contents of one jar on disk. */
package cpw.mods.jarhandling;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipFile;

public interface JarContents extends Closeable {
    Path getPrimaryPath();

    Optional<URI> findFile(String name);

    /** Opens the jar at path; a file that is not a jar fails. */
    static JarContents of(Path path) {
        try {
            var zip = new ZipFile(path.toFile());
            return new JarContents() {
                @Override public Path getPrimaryPath() { return path; }
                @Override public Optional<URI> findFile(String name) {
                    return Optional.ofNullable(zip.getEntry(name)).map(entry -> URI.create("jar:" + path.toUri() + "!/" + name));
                }
                @Override public void close() throws IOException { zip.close(); }
            };
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot open " + path + " as a jar", exception);
        }
    }
}
