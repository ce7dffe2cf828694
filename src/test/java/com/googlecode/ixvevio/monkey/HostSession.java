/*
 * Gives the tests three file helpers and a way to run the host. project and write build a project
 * folder from path and text pairs, and read returns file contents, always as UTF-8. run starts
 * ideastub.Host in a new JVM with the plugin jar and returns everything the host printed to
 * standard output.
 */
package com.googlecode.ixvevio.monkey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the IDEA stand-in with the built plugin on a project folder, types the commands and hands back what it
 * printed, as a user at the keyboard would see it.
 */
class HostSession {
    /**
     * Arguments come in pairs, path then text, each written under parent/project; an odd count
     * ends in an ArrayIndexOutOfBoundsException. mkdirs afterwards makes sure the folder exists
     * even when no files are given.
     */
    static File project(File parent, String... pathsAndTexts) throws IOException {
        File folder = new File(parent, "project");
        for (int i = 0; i < pathsAndTexts.length; i += 2) write(new File(folder, pathsAndTexts[i]), pathsAndTexts[i + 1]);
        folder.mkdirs();
        return folder;
    }

    /**
     * Creates missing parent folders first, so any nested path can be written; existing files are
     * overwritten.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs with no launcher prefix and no added environment variables.
     */
    static String run(File project, String... commands) throws Exception {
        return run(Collections.<String>emptyList(), Collections.<String, String>emptyMap(), project, commands);
    }

    /** Started through a launcher (for example faketime and its time) with more environment (for example TZ). */
    static String run(List<String> launcher, Map<String, String> env, File project, String... commands) throws Exception {
        // Launcher words come first, so the java command runs as their argument.
        List<String> command = new ArrayList<>(launcher);
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Patches the jdk.unsupported module with classes from the stubs build, found relative to
        // the current working directory.
        command.add("--patch-module");
        command.add("jdk.unsupported=" + new File("../stubs/target/classes-patch").getAbsolutePath());
        // Headless mode lets the host and its dialogs run where no display is available.
        command.add("-Djava.awt.headless=true");
        // Passes on the built plugin jar's path from the test JVM's system property.
        command.add("-Dplugin.jar=" + System.getProperty("plugin.jar"));
        // Points the host at the browser-recorder under the stubs folder, resolved from the
        // working directory.
        command.add("-Dhost.browser=" + new File("../stubs/browser-recorder").getAbsolutePath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // The host takes the project folder as its only argument.
        command.add("ideastub.Host");
        command.add(project.getPath());
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(env);
        // Standard error goes to stderr.txt beside the project, so the returned text holds only
        // standard output.
        builder.redirectError(new File(project.getParentFile(), "stderr.txt"));
        Process process = builder.start();
        // Commands go one per line, followed by "exit" so the host finishes. Closing the stream
        // marks the end of input.
        process.getOutputStream().write((String.join("\n", commands) + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Reads all output before waiting, so a full pipe cannot block the host; the read ends
        // when the host closes its output.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A host still running after 120 seconds is killed, and whatever it printed is returned
        // anyway.
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return out;
    }
}
