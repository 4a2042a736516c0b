/*
 * Tests CompatReader against a temporary game folder, with the loader's state reset before each
 * test to the client side, loader versions 21.1.262 and 4.0.45, and a mods folder under that game
 * folder. Reads go through a scripted JarContents that records each lookup, so the order in which
 * read gives up can be checked. Private helpers such as matches, hasPinnedAcedium and repack are
 * called by reflection through call. Test jars are built from name-to-text maps, and the temporary
 * folder is scanned for leftover copies after each failed repack.
 */
package lab.craftoria.roxycompat.spi;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import cpw.mods.jarhandling.JarContents;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.VersionInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.IModFileReader;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CompatReaderTest {
    static final String MARKER = "me/cortex/voxy/client/mixin/nvidium/MixinRenderPipeline.class";
    static final String CLIENT = "client.voxy.mixins.json";
    static final String TOML = "META-INF/neoforge.mods.toml";
    /**
     * The stock client mixin config: nvidium.MixinRenderPipeline sits once, between a and b, and
     * the refusal cases below are built by editing this string.
     */
    static final String VOXY_CLIENT = "{\"package\":\"me.cortex.voxy.client.mixin\",\"client\":[\"a\",\"nvidium.MixinRenderPipeline\",\"b\"],\"minVersion\":\"0.8\"}";

    @TempDir Path game;
    /**
     * Names asked of the scripted JarContents during one read, in order; "path" stands for a
     * getPrimaryPath call.
     */
    final List<String> calls = new ArrayList<>();

    @BeforeEach
    void loader() {
        FMLLoader.dist = Dist.CLIENT;
        FMLLoader.versionInfo = new VersionInfo("21.1.262", "4.0.45");
        FMLPaths.loadAbsolutePaths(game);
    }

    @Test
    void isFoundByTheLoaderBeforeDefaultReaders() {
        // findFirst must yield CompatReader, so it has to be the first IModFileReader service on
        // the test class path.
        var reader = ServiceLoader.load(IModFileReader.class).findFirst().orElseThrow();
        assertInstanceOf(CompatReader.class, reader);
        // Strictly above the interface's default priority, so readers sorted in descending
        // priority ask CompatReader before any reader that keeps the default.
        assertTrue(reader.getPriority() > ((IModFileReader) (contents, attributes) -> null).getPriority());
    }

    @Test
    void declinesAtEachCheck() throws Throwable {
        var mods = Files.createDirectories(game.resolve("mods"));
        jar(mods.resolve("acedium.jar"), Map.of("me/cortex/nvidium/RenderPipeline.class", "unpinned"));
        // An unpinned Acedium jar sits in mods, yet no warning may be printed, so none of these
        // declines may reach the Acedium scan.
        assertEquals("", warnings(() -> declines(mods)));
    }

    /**
     * Each step moves one check past its failing point, and the recorded lookups show where the
     * read stopped.
     */
    void declines(Path mods) throws IOException {
        var jar = Files.writeString(mods.resolve("voxy.jar"), "not the pinned jar");
        var nested = Files.writeString(Files.createDirectories(mods.resolve("sub")).resolve("voxy.jar"), "nested");
        FMLLoader.dist = Dist.DEDICATED_SERVER;
        // Server side: declined before any lookup, so the side is checked first.
        assertDeclined(jar, List.of(), MARKER);
        FMLLoader.dist = Dist.CLIENT;
        FMLLoader.versionInfo = new VersionInfo("21.1.263", "4.0.45");
        // Either version differing from 21.1.262 or 4.0.45 also stops the read before any lookup.
        assertDeclined(jar, List.of(), MARKER);
        FMLLoader.versionInfo = new VersionInfo("21.1.262", "4.0.46");
        assertDeclined(jar, List.of(), MARKER);
        FMLLoader.versionInfo = null; // skips the version check: the jar reaches its digest check
        assertDeclined(jar, List.of("path", MARKER, TOML), MARKER);
        FMLPaths.loadAbsolutePaths(null);
        // With no mods folder set, the read stops right after reading the jar's path.
        assertDeclined(jar, List.of("path"), MARKER);
        FMLPaths.loadAbsolutePaths(game);
        // A jar one folder below mods is refused too, so only jars directly inside mods pass.
        assertDeclined(nested, List.of("path"), MARKER);
        // Marker class absent: the read stops after that lookup, before the toml is looked up.
        assertDeclined(jar, List.of("path", MARKER));
        // Marker and toml both present, but the file's bytes are not the pinned jar, so the digest
        // check refuses it.
        assertDeclined(jar, List.of("path", MARKER, TOML), MARKER, TOML);
    }

    void assertDeclined(Path primary, List<String> expected, String... present) {
        calls.clear();
        var contents = new JarContents() {
            @Override public Path getPrimaryPath() { calls.add("path"); return primary; }
            @Override public Optional<URI> findFile(String name) {
                calls.add(name);
                return List.of(present).contains(name) ? Optional.of(URI.create("jar:file:/x!/" + name)) : Optional.empty();
            }
            @Override public void close() {}
        };
        // Every scripted case must be declined with null rather than an exception.
        assertNull(new CompatReader().read(contents, new ModFileDiscoveryAttributes(null)));
        assertEquals(expected, calls);
    }

    @Test
    void matchesOnlyTheExpectedDigest() throws Exception {
        var file = Files.writeString(game.resolve("a.jar"), "content");
        var own = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        assertEquals(false, call("matches", game.resolve("missing.jar"), own));
        // Alters the hex digest by swapping every occurrence of its first character: a leading 0
        // becomes 1, anything else becomes 0, so the string surely differs.
        assertEquals(false, call("matches", file, own.replace(own.charAt(0), own.charAt(0) == '0' ? '1' : '0')));
        assertEquals(true, call("matches", file, own));
    }

    @Test
    void acediumMustBeOnePinnedMarkerJar() throws Throwable {
        Files.writeString(game.resolve("broken.jar"), "not a zip");
        jar(game.resolve("plain.jar"), Map.of("a.txt", "a"));
        // A file that is not a zip and a jar without the Acedium class are both skipped without a
        // warning.
        assertEquals("", warnings(() -> assertEquals(false, call("hasPinnedAcedium", game))));
        jar(game.resolve("acedium.jar"), Map.of("me/cortex/nvidium/RenderPipeline.class", "unpinned"));
        // An Acedium jar whose bytes are not pinned makes the scan fail and print a warning.
        assertTrue(warnings(() -> assertEquals(false, call("hasPinnedAcedium", game))).contains("unsupported Acedium"));
    }

    @Test
    void repacksTheStockResult() throws Exception {
        // The repacked mod file is a new jar, so its entries are read back from getFilePath.
        var mod = (IModFile) call("repack", jar(game.resolve("pinned.jar"), stockResult()), new ModFileDiscoveryAttributes(null));
        try (var zip = new ZipFile(mod.getFilePath().toFile())) {
            // Compared as parsed JSON, so key order and spacing may differ but the nvidium entry
            // must be gone and everything else kept.
            assertEquals(JsonParser.parseString(VOXY_CLIENT.replace("\"nvidium.MixinRenderPipeline\",", "")), JsonParser.parseString(text(zip, CLIENT)));
            // The stock toml is kept and a mixins table naming the compat config is appended after
            // it.
            assertEquals("[[mods]]\nmodId = \"voxy\"\n[[mixins]]\nconfig = \"tsu-roxy-compat.mixins.json\"\n", text(zip, TOML));
            assertEquals("other", text(zip, "me/cortex/voxy/Other.class"));
            assertTrue(text(zip, "tsu-roxy-compat.mixins.json").contains("lab.craftoria.roxycompat.mixin"));
            for (var name : List.of("mixin/AcediumFrameMixin", "mixin/BoundaryMaskMixin", "mixin/ResidentSectionsAccess", "client/ResidentMask"))
                assertNotNull(zip.getEntry("lab/craftoria/roxycompat/" + name + ".class"), name);
        } finally { mod.getSecureJar().close(); }
        assertEquals(List.of("voxy"), mod.getModInfos().stream().map(IModInfo::getModId).toList());
    }

    @Test
    void refusesUnexpectedStockResultsAndDeletesTheCopy() throws Exception {
        var cases = new ArrayList<Map<String, String>>();
        // Refused client configs: entry missing, entry appearing twice, and package prefix
        // changed.
        for (var client : List.of(VOXY_CLIENT.replace("\"nvidium.MixinRenderPipeline\",", ""),
                VOXY_CLIENT.replace("\"b\"", "\"nvidium.MixinRenderPipeline\""), VOXY_CLIENT.replace("me.cortex", "other")))
            cases.add(with(CLIENT, client));
        cases.add(with("META-INF/VOXY.SF", "signature"));
        cases.add(with("tsu-roxy-compat.mixins.json", "{}"));
        cases.add(with(TOML, "[[mods]]\nmodId = \"voxy\"\n[[mods]]\nmodId = \"other\""));
        cases.add(with(TOML, "[[mods]]\nmodId = \"other\""));
        var missing = stockResult();
        missing.remove(TOML);
        cases.add(missing);
        // Copies go to the system temp folder, so a refused repack must leave no new file there.
        var temp = Path.of(System.getProperty("java.io.tmpdir"));
        for (var entries : cases) {
            var before = copies(temp);
            var error = assertThrows(InvocationTargetException.class, () -> call("repack", jar(game.resolve("pinned.jar"), entries), new ModFileDiscoveryAttributes(null)));
            assertInstanceOf(IOException.class, error.getCause(), entries.toString());
            // Same set of copies before and after, so each refused repack deleted its copy.
            assertEquals(before, copies(temp), entries.toString());
        }
    }

    static String warnings(Executable action) throws Throwable {
        // Swaps System.err for a buffer and restores it in finally, even when the action throws.
        var err = System.err;
        var out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try { action.execute(); } finally { System.setErr(err); }
        return out.toString();
    }

    static Set<Path> copies(Path temp) throws IOException {
        // Only files whose names start with tsu-roxy-voxy- count as repack copies.
        try (var files = Files.list(temp)) { return Set.copyOf(files.filter(file -> file.getFileName().toString().startsWith("tsu-roxy-voxy-")).toList()); }
    }

    static Map<String, String> stockResult() {
        // Insertion order is kept, so the jar entries come out in this order.
        var entries = new LinkedHashMap<String, String>();
        entries.put(CLIENT, VOXY_CLIENT);
        entries.put(TOML, "[[mods]]\nmodId = \"voxy\"");
        entries.put("me/cortex/voxy/Other.class", "other");
        return entries;
    }

    static Map<String, String> with(String name, String content) {
        // Adding or replacing one entry on top of the stock result makes exactly one difference
        // per case.
        var entries = stockResult();
        entries.put(name, content);
        return entries;
    }

    static Path jar(Path path, Map<String, String> entries) throws IOException {
        try (var output = new ZipOutputStream(Files.newOutputStream(path))) {
            for (var entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return path;
    }

    static String text(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Picks the declared method by name alone, so each method tested this way needs a name of its
     * own; failures inside it arrive wrapped in InvocationTargetException.
     */
    static Object call(String name, Object... args) throws Exception {
        Method method = null;
        for (var candidate : CompatReader.class.getDeclaredMethods()) if (candidate.getName().equals(name)) method = candidate;
        method.setAccessible(true);
        return method.invoke(new CompatReader(), args);
    }
}
