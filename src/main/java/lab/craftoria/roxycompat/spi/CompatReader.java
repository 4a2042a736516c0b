/*
 * Decides whether a jar in the mods folder should be loaded as an adjusted copy rather than
 * through the usual readers, and builds that copy. The loader calls read for each candidate jar,
 * and read declines with null unless the client, loader versions, file location, marker classes
 * and SHA-256 digests of the ROXY, VOXY, ACEDIUM and SODIUM inputs all match. On a match it hands
 * the jar to the reader class named by STOCK_READER, then repack rewrites that result into a
 * temporary jar. The rewritten jar drops one mixin and adds bundled mixin classes, and that jar
 * becomes the returned mod file.
 */
package lab.craftoria.roxycompat.spi;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import cpw.mods.jarhandling.JarContents;
import cpw.mods.niofs.union.UnionFileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.ServiceLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.VersionInfo;
import net.neoforged.fml.loading.moddiscovery.readers.JarModsDotTomlModFileReader;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.IModFileReader;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CompatReader implements IModFileReader {
    private static final Logger LOG = LoggerFactory.getLogger("TSU Roxy Compat");
    private static final String STOCK_READER = "net.rasanovum.roxy.loader.RoxyFabricModReader";
    // SHA-256 digests of the pinned input jars
    private static final String ROXY = "ae556af241a5f330aa3a486890474028571bebf6017b8fc85f6b50baf3ca3e5b";
    private static final String VOXY = "7f8226cf64a4f5dc064e1075965714b718ac5f42fb28f826135a37c64e66e10b";
    private static final String ACEDIUM = "9aa667b694d50bbf575eaabba7113f8204fdb5b61b37c7759532e914e8716ad2";
    private static final String SODIUM = "575d187b15328d7bddd8a9b1bee64333c22c14735f5780ec49eac0cd5503c08d";
    private static final String CONFIG = "tsu-roxy-compat.mixins.json";
    private static final String CLIENT = "client.voxy.mixins.json";
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final String MIXIN_PACKAGE = "lab/craftoria/roxycompat/mixin/";
    /**
     * Each name is copied from the bundled resource game/<name>.bin into MIXIN_PACKAGE as
     * <name>.class, so these names must match the class names listed in the bundled CONFIG file.
     */
    private static final String[] MIXINS = {"AcediumFrameMixin", "BoundaryMaskMixin", "ResidentSectionsAccess"};

    @Override public int getPriority() { return 1001; }

    @Override
    public IModFile read(JarContents contents, ModFileDiscoveryAttributes attributes) {
        // Returning null declines the jar and leaves it to the other readers. Every check below
        // uses that same exit.
        if (FMLLoader.getDist() == Dist.DEDICATED_SERVER) return null;
        VersionInfo version = FMLLoader.versionInfo();
        // A null VersionInfo skips the version check instead of declining the jar.
        if (version != null && !(version.neoForgeVersion().equals("21.1.262") && version.fmlVersion().equals("4.0.45"))) return null;

        var primary = contents.getPrimaryPath();
        var mods = FMLPaths.MODSDIR.get();
        // Path.equals is false across file systems, so comparing file systems first lets the
        // parent check below compare like with like.
        if (mods == null || primary.getFileSystem() != mods.getFileSystem()) return null;
        var voxy = primary.toAbsolutePath().normalize();
        // The candidate must sit directly in the mods folder and contain the marker class. It must
        // also have no neoforge.mods.toml, so a jar that already has NeoForge metadata is never
        // taken.
        if (!mods.equals(voxy.getParent()) || !Files.isRegularFile(voxy)
                || contents.findFile("me/cortex/voxy/client/mixin/nvidium/MixinRenderPipeline.class").isEmpty()
                || contents.findFile(TOML).isPresent()) return null;

        try {
            // All digest checks run before ServiceLoader instantiates any reader, so a mismatch
            // never triggers the delegate's side effects.
            if (!matches(voxy, VOXY) || !hasPinnedAcedium(mods)) return null;
            if (!matches(mods.resolve("sodium-neoforge-0.8.13+mc1.21.1.jar"), SODIUM)) {
                LOG.warn("Not activating: expected official Sodium 0.8.13 in mods; leaving stock discovery alone");
                return null;
            }
            // Finds the provider by class name in this module's layer without instantiating it.
            // Its jar digest is checked before reader.get() creates an instance.
            var reader = ServiceLoader.load(getClass().getModule().getLayer(), IModFileReader.class).stream()
                    .filter(loader -> loader.type().getName().equals(STOCK_READER)).findFirst().orElse(null);
            if (reader == null || !matches(sourcePath(reader.type()), ROXY)) {
                LOG.warn("Not activating: expected official Roxy 0.4.2.1 SERVICE reader; leaving stock discovery alone");
                return null;
            }
            // withReader(this) records this reader as the source, and the later createModFile call
            // repeats it.
            var pinned = reader.get().read(contents, attributes.withReader(this));
            if (pinned == null) throw new IllegalStateException("Pinned Roxy did not return remapped Voxy");
            // The delegate's jar is closed whether repack succeeds or throws. Only the rewritten
            // temporary jar stays open in the returned mod.
            try {
                var adapted = repack(pinned.getFilePath(), attributes);
                LOG.info("TSU Roxy Compat: selected Acedium callback and resident-minus-hidden mask for Voxy (0.1.1)");
                return adapted;
            } finally { pinned.getSecureJar().close(); }
        } catch (IOException exception) {
            throw new UncheckedIOException("TSU Roxy Compat could not prepare the local Voxy runtime", exception);
        }
    }
    /**
     * Resolves the code-source URI of a class to a path. When that path lies inside a
     * UnionFileSystem it returns the file system's primary path instead, so the digest is taken
     * over the jar on disk.
     */
    private static Path sourcePath(Class<?> type) throws IOException {
        try {
            var source = type.getProtectionDomain().getCodeSource();
            if (source == null) throw new IOException("No Roxy reader origin");
            var path = Path.of(source.getLocation().toURI());
            return path.getFileSystem() instanceof UnionFileSystem union ? union.getPrimaryPath() : path;
        } catch (URISyntaxException | IllegalArgumentException exception) {
            throw new IOException("Cannot identify Roxy reader origin", exception);
        }
    }
    /**
     * Scans every regular .jar in the mods folder for the marker class. It returns true only when
     * exactly one jar has that class and that jar matches ACEDIUM. A second jar with the marker
     * returns false even if its digest also matches, and files that fail to open as zips are
     * skipped.
     */
    private static boolean hasPinnedAcedium(Path mods) throws IOException {
        Path acedium = null;
        try (var jars = Files.list(mods)) {
            for (var jar : (Iterable<Path>) jars::iterator) {
                if (!jar.getFileName().toString().endsWith(".jar") || !Files.isRegularFile(jar)) continue;
                try (var zip = new ZipFile(jar.toFile())) {
                    if (zip.getEntry("me/cortex/nvidium/RenderPipeline.class") == null) continue;
                    if (acedium != null || !matches(jar, ACEDIUM)) {
                        LOG.warn("Not activating: ambiguous or unsupported Acedium input; leaving stock discovery alone");
                        return false;
                    }
                    acedium = jar;
                } catch (ZipException ignored) {}
            }
        }
        return acedium != null;
    }
    /**
     * A missing or non-regular file yields false instead of an error. Otherwise the whole file is
     * streamed through the digest and compared against the lowercase hex that HexFormat.of()
     * produces.
     */
    private static boolean matches(Path path, String expected) throws IOException {
        if (!Files.isRegularFile(path)) return false;
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            try (var input = new DigestInputStream(Files.newInputStream(path), digest)) { input.transferTo(OutputStream.nullOutputStream()); }
            return expected.equals(HexFormat.of().formatHex(digest.digest()));
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
    /**
     * Writes the rewritten jar to a temporary file and returns it as a mod file. Any failure
     * deletes the temporary file and rethrows.
     */
    private IModFile repack(Path pinned, ModFileDiscoveryAttributes attributes) throws IOException {
        var adapted = Files.createTempFile("tsu-roxy-voxy-", ".jar");
        adapted.toFile().deleteOnExit();
        try {
            try (var input = new ZipFile(pinned.toFile()); var output = new ZipOutputStream(Files.newOutputStream(adapted))) {
                // Both rewritten entries must exist. Without this check the switch below would
                // silently copy a jar that lacks them.
                if (input.getEntry(CLIENT) == null || input.getEntry(TOML) == null) throw new IOException("Missing remapped Voxy metadata");
                for (var entries = input.entries(); entries.hasMoreElements();) {
                    var entry = entries.nextElement();
                    var name = entry.getName();
                    var upper = name.toUpperCase(Locale.ROOT);
                    // Signature entries are refused because the copy changes entry contents, so
                    // any signature would no longer match.
                    if (upper.startsWith("META-INF/") && (upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC")))
                        throw new IOException("Unexpected signed remap");
                    try (var stream = input.getInputStream(entry)) {
                        // A fresh ZipEntry carries only the name, so the original size, time and
                        // method are not copied, and each entry is compressed again.
                        output.putNextEntry(new ZipEntry(name));
                        switch (name) {
                            case CLIENT -> output.write(withoutStockCallback(stream.readAllBytes()));
                            // The leading newline keeps the appended [[mixins]] table on its own
                            // line even when the TOML file does not end with a newline.
                            case TOML -> { stream.transferTo(output); output.write(("\n[[mixins]]\nconfig = \"" + CONFIG + "\"\n").getBytes(StandardCharsets.UTF_8)); }
                            default -> stream.transferTo(output);
                        }
                        output.closeEntry();
                    }
                }
                // These entries are added after the copy. If the delegate's jar already has one of
                // these names, ZipOutputStream throws a duplicate-entry ZipException, which leads
                // to the cleanup below.
                add(output, CONFIG, CONFIG);
                for (var mixin : MIXINS) add(output, MIXIN_PACKAGE + mixin + ".class", "game/" + mixin + ".bin");
                add(output, "lab/craftoria/roxycompat/client/ResidentMask.class", "game/ResidentMask.bin");
            }
            var contents = JarContents.of(adapted);
            try {
                var mod = JarModsDotTomlModFileReader.createModFile(contents, attributes.withReader(this));
                // The generated metadata must describe exactly one mod whose id is voxy, otherwise
                // the result is rejected.
                if (mod == null || mod.getModInfos().size() != 1 || !mod.getModInfos().getFirst().getModId().equals("voxy")) throw new IOException("Expected exactly one Voxy mod in generated metadata");
                return mod;
            } catch (IOException | RuntimeException exception) {
                // JarContents is closed only on failure. On success it is owned by the returned
                // mod file.
                try { contents.close(); } catch (IOException cleanup) { exception.addSuppressed(cleanup); }
                throw exception;
            }
        } catch (IOException | RuntimeException exception) {
            try { Files.deleteIfExists(adapted); } catch (IOException cleanup) { exception.addSuppressed(cleanup); }
            throw exception;
        }
    }
    /**
     * Removes exactly one nvidium.MixinRenderPipeline entry from the client array and keeps all
     * other keys. For example, ["a","nvidium.MixinRenderPipeline","b"] becomes ["a","b"], while
     * zero or two matches throw. The result is written back as compact JSON.
     */
    private static byte[] withoutStockCallback(byte[] json) throws IOException {
        var root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.get("package").getAsString().equals("me.cortex.voxy.client.mixin")) throw new IOException("Unexpected mixin package");
        var clients = new JsonArray(); int removed = 0;
        for (var entry : root.getAsJsonArray("client")) {
            if (entry.getAsString().equals("nvidium.MixinRenderPipeline")) removed++;
            else clients.add(entry);
        }
        if (removed != 1) throw new IOException("Expected exactly one incompatible Voxy callback");
        root.add("client", clients);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Copies a bundled resource, looked up from the classpath root, into the jar under a different
     * entry name. The null check runs before putNextEntry, so a missing resource never leaves an
     * empty entry behind.
     */
    private static void add(ZipOutputStream output, String entry, String resource) throws IOException {
        try (var stream = CompatReader.class.getResourceAsStream("/" + resource)) {
            if (stream == null) throw new IOException("Missing bundled addon resource " + resource);
            output.putNextEntry(new ZipEntry(entry));
            stream.transferTo(output);
            output.closeEntry();
        }
    }
}
