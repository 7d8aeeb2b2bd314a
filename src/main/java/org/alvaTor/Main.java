package org.alvaTor;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.groovy.control.CompilerConfiguration;

public class Main {
    public static void main(String[] args) throws IOException {
        // Exits before args[0] is read.
        if (args.length == 0) {
            System.err.println("Usage: java -jar groovyExec.jar myScript.groovy [externalFolder=lib] [scriptArgs...]");
            System.exit(1);
        }

        // External folder (default ./lib if not provided)
        String extFolder = (args.length >= 2) ? args[1] : "lib";
        File extDir = new File(extFolder);

        // Create classloader that can be extended with the external folder's contents
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        CompilerConfiguration cc = new CompilerConfiguration();
        GroovyClassLoader gcl = new GroovyClassLoader(parent, cc);

        // A missing or non-directory folder is skipped without error and the script still runs.
        if (extDir.exists() && extDir.isDirectory()) {
            System.out.println("Using external folder: " + extDir.getAbsolutePath());
            // Add dir for compiled classes
            gcl.addClasspath(extDir.getAbsolutePath());

            // Add JARs
            File[] jarFiles = extDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (jarFiles != null && jarFiles.length > 0) {
                for (File jar : jarFiles) {
                    URL u = jar.toURI().toURL();
                    // Add to classpath used by GroovyClassLoader
                    gcl.addURL(u);
                    System.out.println("  -> JAR: " + jar.getAbsolutePath());
                }
            }

            // Add Groovy sources to be compiled by the GroovyClassLoader on the fly
            List<File> groovyFiles = listFilesRecursively(extDir, ".groovy");
            // listFiles gives no order guarantee, so classes are parsed in no fixed order.
            if (!groovyFiles.isEmpty()) {
                // compile them to classes cached by gcl (they'll be available via classloader)
                for (File gf : groovyFiles) {
                    // Parsing the class compiles it into gcl
                    gcl.parseClass(gf);
                    System.out.println("  -> GROOVY: " + gf.getAbsolutePath());
                }
            }
        }

        // Prepare script arguments: if external folder was provided as args[1],
        // script args start at index 2, otherwise they start at 1.
        int scriptArgStart = (args.length >= 2) ? 2 : 1;
        // The second argument is always taken as the folder, so script arguments can only be
        // passed after naming one: [s.groovy, lib, x] gives ["x"], while [s.groovy, lib] gives
        // none.
        String[] scriptArgs = (args.length > scriptArgStart)
                ? Arrays.copyOfRange(args, scriptArgStart, args.length)
                : new String[0];

        // Binding and shell using the GroovyClassLoader as the parent classloader.
        Binding binding = new Binding();
        // gcl as parent lets the script resolve the JARs and parsed classes from the folder.
        GroovyShell shell = new GroovyShell(gcl, binding, cc);

        // Invoke the script by passing args array to script: script can read "args".
        shell.run(new File(args[0]), scriptArgs);
    }

    private static List<File> listFilesRecursively(File root, String endsWith) {
        List<File> found = new ArrayList<>();
        File[] files = root.listFiles();
        // listFiles returns null on an I/O error; that directory then contributes nothing.
        if (files == null) return found;
        for (File f : files) {
            if (f.isDirectory()) {
                found.addAll(listFilesRecursively(f, endsWith));
            } else if (f.getName().toLowerCase().endsWith(endsWith)) {
                found.add(f);
            }
        }
        return found;
    }
}
