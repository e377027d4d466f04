/*
 * Prepares an Android library for JVM tests by unpacking dependency AARs into the class folders,
 * gathering resource folders, library packages and assets, and passing them all to one aapt run
 * that writes R sources and a resource package. main drives every step in a fixed order, and the
 * helpers only touch the paths they are given. The R sources, merged assets and exploded AAR
 * folders are wiped first, so each run reflects only the current AARs. copyTree never overwrites,
 * so the order of its calls decides which asset wins; unzip does overwrite, so a later jar wins
 * for a class.
 */
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by exec-maven-plugin as "java AarPrep.java basedir targetDir capacitorDir".
 * - explodes the AARs that maven-dependency-plugin copied to target/aar-files/{main,test} and puts their
 *   classes.jar and libs/*.jar contents into target/classes (test AARs: target/test-classes)
 * - merges the assets: the app's, then Capacitor's, then the AARs'
 * - runs Debian's aapt: R for the app (package de.zalnono.bswpartnergeofences, where the code imports it),
 *   for Capacitor and for every library with resources, and the resource APK with the assets inside
 * - writes com/android/tools/test_config.properties, through which Robolectric finds manifest and resources
 */
public class AarPrep {

    /**
     * Passed to aapt as -I, the platform resources to link against; the path is fixed, so aapt
     * fails if the file is not there.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Given to aapt as --custom-package, so the app's R is generated in this package whatever the
     * manifest says.
     */
    static final String R_PACKAGE = "de.zalnono.bswpartnergeofences";

    public static void main(String[] args) throws Exception {
        // Arguments in order: basedir, targetDir, capacitorDir. They are made absolute so the
        // paths handed to aapt and written to the properties file do not depend on the working
        // directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        Path capacitor = Paths.get(args[2]).toAbsolutePath();
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path gen = target.resolve("generated-sources/r");
        Path assets = target.resolve("merged-assets");
        Path apk = target.resolve("resources.ap_");
        // Both folders are emptied because copyTree keeps existing files: without this, an asset
        // or R file from an earlier run would survive.
        deleteTree(gen);
        deleteTree(assets);
        Files.createDirectories(gen);
        Files.createDirectories(assets);

        // resDirs keeps the order app, capacitor, AARs; aapt gives the leftmost -S folder
        // precedence for a resource defined more than once.
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        resDirs.add(capacitor.resolve("res"));
        // The app's own package is not listed here, because its R comes from --custom-package.
        packages.add(manifestPackage(capacitor.resolve("AndroidManifest.xml")));
        copyTree(base.resolve("src/main/assets"), assets);
        copyTree(capacitor.resolve("assets"), assets);

        // explode returns folders sorted by file name, so asset precedence among the AARs is the
        // same on every run.
        for (Path aar : explode(target, "main")) {
            extractJars(aar, classes);
            Path res = aar.resolve("res");
            Path rTxt = aar.resolve("R.txt");
            // A res folder that holds only empty subfolders does not count as having resources.
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            if (hasRes) {
                resDirs.add(res);
                // The files are rewritten in the exploded copy, before aapt reads them.
                aapt1Compat(res);
            }
            // a library with resources or a non-empty R.txt needs its R: its classes refer to it
            String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
            // The contains check keeps each package to a single --extra-packages entry; two AARs
            // with the same manifest package produce one R.
            if (pkg != null && !packages.contains(pkg)
                    && (hasRes || (Files.exists(rTxt) && Files.size(rTxt) > 0))) {
                packages.add(pkg);
            }
            copyTree(aar.resolve("assets"), assets);
        }
        // Test AARs add only classes; their resources and assets are not merged.
        for (Path aar : explode(target, "test")) {
            extractJars(aar, testClasses);
        }

        // -m creates the package folders under -J, -f overwrites an existing resource package, and
        // --non-constant-id makes the R fields non-final.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", manifest.toString(), "-I", FRAMEWORK_RES,
                "-J", gen.toString(), "-F", apk.toString(), "-A", assets.toString(),
                "--custom-package", R_PACKAGE));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.add("--extra-packages");
        // Joined with ':', e.g. [a.b, c.d] becomes "a.b:c.d"; aapt writes an R with the same ids
        // for each.
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's output to the build log, and waitFor blocks until it exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed with exit code " + rc + ": " + String.join(" ", cmd));
        }

        // Placed under test-classes so the file lands on the test classpath at this resource path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest.toString());
        p.setProperty("android_resource_apk", apk.toString());
        // This is the manifest's own package, not R_PACKAGE; if the manifest declares none,
        // manifestPackage returns null and setProperty throws NullPointerException.
        p.setProperty("android_custom_package", manifestPackage(manifest));
        try (Writer w = Files.newBufferedWriter(config)) {
            p.store(w, "written by build-tools/AarPrep.java");
        }
        System.out.println("[aar-prep] " + resDirs.size() + " resource folders, R for " + R_PACKAGE + " and " + packages);
    }

    /** Unzips target/aar-files/SCOPE/*.aar into target/aars/SCOPE/NAME/ and returns those folders. */
    static List<Path> explode(Path target, String scope) throws IOException {
        Path in = target.resolve("aar-files").resolve(scope);
        Path out = target.resolve("aars").resolve(scope);
        // Emptied on every call, so an AAR that has been removed leaves no folder behind.
        deleteTree(out);
        List<Path> dirs = new ArrayList<>();
        // With no folder for the scope, e.g. no test AARs, the list stays empty.
        if (!Files.isDirectory(in)) {
            return dirs;
        }
        try (Stream<Path> s = Files.list(in)) {
            for (Path aar : s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                String name = aar.getFileName().toString();
                // Strips the four characters of ".aar": "lib-1.0.aar" becomes the folder
                // "lib-1.0".
                Path dir = out.resolve(name.substring(0, name.length() - 4));
                unzip(aar, dir, false);
                dirs.add(dir);
            }
        }
        return dirs;
    }

    /** AARs are made by aapt2; aapt (v1) rejects its short id form. */
    static void aapt1Compat(Path res) throws IOException {
        // Matches a self-closing id tag; group 1 is the name, e.g. <id name="foo"/> becomes <item
        // type="id" name="foo"/>.
        Pattern id = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files in folders whose names start with values, such as values or
            // values-de.
            for (Path f : s.filter(f -> f.toString().endsWith(".xml")
                    && f.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                String xml = Files.readString(f);
                String fixed = id.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // A file is written only when a replacement happened, so unchanged files keep
                // their timestamps.
                if (!xml.equals(fixed)) {
                    Files.writeString(f, fixed);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        // DOTALL lets the manifest tag span lines. The lazy match takes the first package
        // attribute inside it, and the leading \s rules out attributes such as android:package.
        // Only double-quoted values match.
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Stops at the first regular file; a tree holding only folders gives false.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void extractJars(Path aar, Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar is unpacked first and the libs jars after it, so a libs entry with the same
        // name replaces the one from classes.jar.
        if (Files.exists(aar.resolve("classes.jar"))) {
            jars.add(aar.resolve("classes.jar"));
        }
        Path libs = aar.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // true leaves out each jar's META-INF entries, so they do not pile up or overwrite
            // each other in the class folder.
            unzip(jar, out, true);
        }
    }

    static void unzip(Path zip, Path out, boolean skipMetaInf) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // normalize plus the startsWith check skip any entry whose name, such as "../x",
                // would resolve outside out.
                Path dst = out.resolve(e.getName()).normalize();
                // Directory entries are skipped because the parent folders are created on demand
                // below.
                if (e.isDirectory() || !dst.startsWith(out) || (skipMetaInf && e.getName().startsWith("META-INF/"))) {
                    continue;
                }
                Files.createDirectories(dst.getParent());
                // Reads the current entry from the stream; REPLACE_EXISTING lets a later archive
                // overwrite an earlier file.
                Files.copy(z, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies what the destination lacks: the first source of a file wins. */
    static void copyTree(Path src, Path dst) throws IOException {
        if (!Files.isDirectory(src)) {
            return;
        }
        try (Stream<Path> s = Files.walk(src)) {
            // Files.walk visits a folder before its contents, so its target exists before any file
            // is copied into it.
            for (Path f : s.collect(Collectors.toList())) {
                // Resolving the relative path as a string, e.g. src/a/b.txt maps to dst/a/b.txt.
                Path t = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else if (!Files.exists(t)) {
                    Files.copy(f, t);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parent (a/b sorts after a), so each folder
            // is empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }
}
