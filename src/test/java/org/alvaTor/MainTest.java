/*
 * Tests Main end to end by starting it in a separate JVM, with the test classpath, inside a fresh
 * temporary folder, and capturing its stdout, stderr and exit code. Helpers write text files and
 * compile Java with the system compiler. The tests check three things: a script sees only the
 * arguments after the second one; a default lib folder can serve a jar, a loose class and Groovy
 * sources together; and no arguments prints usage and exits with 1.
 */
package org.alvaTor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts Main in the temporary folder as a user does; returns stdout, stderr and the exit code. */
    private String[] run(String... args) throws Exception {
        File dir = tmp.getRoot(), out = new File(dir, "out.txt"), err = new File(dir, "err.txt");
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "org.alvaTor.Main"));
        cmd.addAll(Arrays.asList(args));
        // The working directory is the temporary root, so relative script names and the default
        // "lib" folder resolve there. waitFor blocks until the child exits, so both output files
        // are complete before they are read.
        int code = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start().waitFor();
        // The exit code becomes a string so all three results share one array. Tests compare r[2]
        // with "0" and pass stderr as the failure message.
        return new String[] {Files.readString(out.toPath()), Files.readString(err.toPath()), "" + code};
    }

    private File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        // Creates nested folders such as src/j or lib/pkg before writing.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private void javac(File outDir, File source) {
        // A return value of 0 means compilation succeeded. The null arguments leave the compiler
        // on the default streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", outDir.getPath(), source.getPath()));
    }

    @Test
    public void runsScriptWithArgumentsAndSkipsMissingFolder() throws Exception {
        write("s.groovy", "println args as List");
        // "nolib" fills the second slot, so only "a" and "b" reach the script.
        String[] r = run("s.groovy", "nolib", "a", "b");
        assertEquals(r[1], "0", r[2]);
        assertEquals("[a, b]", r[0].trim());
    }

    @Test
    public void defaultLibFolderServesJarClassesAndGroovySources() throws Exception {
        File lib = tmp.newFolder("lib"), classes = tmp.newFolder("classes");
        javac(classes, write("src/j/J.java", "package j; public class J { public static String hi() { return \"jar\"; } }"));
        // J.class goes into the jar at j/J.class to match its package, while K below is compiled
        // straight into lib as a loose class.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "j.jar")))) {
            jar.putNextEntry(new ZipEntry("j/J.class"));
            jar.write(Files.readAllBytes(new File(classes, "j/J.class").toPath()));
        }
        javac(lib, write("src/K.java", "public class K { public static String hi() { return \"class\"; } }"));
        // A calls B, so B must also be found from source in lib.
        write("lib/pkg/A.groovy", "package pkg\nclass A { static String hi() { B.hi() + '!' } }");
        write("lib/pkg/B.groovy", "package pkg\nclass B { static String hi() { 'groovy' } }");
        write("s.groovy", "println \"${j.J.hi()} ${K.hi()} ${pkg.A.hi()}\"");
        String[] r = run("s.groovy");
        assertEquals(r[1], "0", r[2]);
        // Besides the loader log lines for JAR and GROOVY, the output must end with the script's
        // "jar class groovy!".
        assertTrue(r[0], r[0].contains("-> JAR: ") && r[0].contains("-> GROOVY: ") && r[0].endsWith("jar class groovy!\n"));
    }

    @Test
    public void noArgumentPrintsUsageAndExitsOne() throws Exception {
        String[] r = run();
        assertEquals("1", r[2]);
        assertTrue(r[1], r[1].startsWith("Usage: java -jar groovyExec.jar myScript.groovy"));
    }
}
