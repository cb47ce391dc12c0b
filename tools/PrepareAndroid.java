import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in the initialize phase (see pom.xml).
 * Maven can't put an AAR on a class path, so this copies each AAR's classes.jar and libs/*.jar
 * into target/classes, skipping the classes that stubs/android writes itself. Then Debian's aapt
 * makes com.zalreza.gogodroid.R and the R classes of the AARs that have resources, from
 * src/main/res and the AARs' res, and packs them into the resource apk that Robolectric loads.
 * Arguments: basedir prepDir classesDir testClassesDir framework-res.apk
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), prep = Paths.get(args[1]);
        Path classes = Paths.get(args[2]), testClasses = Paths.get(args[3]);
        String framework = args[4];
        Set<String> stubbed = stubbedClasses(base.resolve("stubs/android"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        File[] aars = prep.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replaceFirst("\\.aar$", "");
            Path res = prep.resolve("res").resolve(name);
            boolean hasRes = false;
            String pkg = null, rtxt = "";
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { extractJar(in, classes, stubbed); }
                    } else if (n.startsWith("res/")) {
                        hasRes = true;
                        copy(zip, e, res.resolve(n.substring(4)), res);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rtxt = read(zip, e).trim();
                    }
                }
            }
            if (hasRes) resDirs.add(res.toString());
            if (pkg != null && !rtxt.isEmpty() && !packages.contains(pkg)) packages.add(pkg);
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        if (!Files.exists(manifest)) return;
        Path rDir = prep.resolve("r");
        Files.createDirectories(rDir);
        Path apk = prep.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework, "-J", rDir.toString(),
                "-F", apk.toString(), "--custom-package", "com.zalreza.gogodroid"));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // The manifest's <permission>s make aapt write a Manifest class too; the code ships its own.
        if (Files.exists(base.resolve("src/main/java/com/zalreza/gogodroid/Manifest.java")))
            Files.deleteIfExists(rDir.resolve("com/zalreza/gogodroid/Manifest.java"));
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_merged_assets", assets.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", "com.zalreza.gogodroid");
        try (OutputStream out = Files.newOutputStream(config)) { props.store(out, "made by tools/PrepareAndroid.java"); }
    }

    static Set<String> stubbedClasses(Path stubs) throws IOException {
        Set<String> names = new HashSet<>();
        if (!Files.isDirectory(stubs)) return names;
        try (java.util.stream.Stream<Path> s = Files.walk(stubs)) {
            s.filter(f -> f.toString().endsWith(".java"))
             .forEach(f -> names.add(stubs.relativize(f).toString().replace(File.separatorChar, '/').replaceFirst("\\.java$", "")));
        }
        return names;
    }

    static void extractJar(InputStream in, Path dest, Set<String> stubbed) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/")) continue;
            if (n.endsWith(".class") && stubbed.contains(n.replaceFirst("(\\$.*)?\\.class$", ""))) continue;
            Path out = dest.resolve(n).normalize();
            if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copy(ZipFile zip, ZipEntry e, Path out, Path root) throws IOException {
        out = out.normalize();
        if (!out.startsWith(root)) throw new IOException("bad entry " + e.getName());
        Files.createDirectories(out.getParent());
        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
    }
}
