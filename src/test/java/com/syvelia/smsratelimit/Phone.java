/*
 * Sets up and inspects a phone folder for each test by running its su, settings and sqlite3
 * commands as child processes. reset must run first: it deletes the folder, then runs a no-op
 * through su, failing with IOException if su cannot run.
 */
package com.syvelia.smsratelimit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The stand-in phone of stubs/, in the folder that PHONE_ROOT names: a fresh one for each test.
 */
public final class Phone {

    /**
     * Read once at class loading; if PHONE_ROOT is unset, new File(null) throws
     * NullPointerException and every class using Phone fails to initialise.
     */
    public static final File ROOT = new File(System.getenv("PHONE_ROOT"));

    private static final String DATABASE =
            "data/data/com.android.providers.settings/databases/settings.db";

    private Phone() {
    }

    /** A new phone: an empty settings database, all its commands at hand. */
    public static void reset() throws Exception {
        FileUtils.deleteDirectory(ROOT);
        su("true");
    }

    /** Writes a row of the global table, through the phone's settings command. */
    public static void put(String name, String value) throws Exception {
        // The whole line is one shell string for su -c, so a name or value must not contain
        // spaces.
        su("settings put global " + name + " " + value);
    }

    /** The global table's rows, "name=value" a line, by name. */
    public static String rows() throws Exception {
        // Prints name=value lines sorted by name; trim drops the final newline, and an empty table
        // gives an empty string.
        return run("sqlite3", "-separator", "=", new File(ROOT, DATABASE).getPath(),
                "SELECT name, value FROM global ORDER BY name;").trim();
    }

    /** Replaces one of the phone's commands with one that ends with the given exit status. */
    public static void command(String name, int exitStatus) throws IOException {
        // The script replaces the real command for later runs; 127 is the shell's status for a
        // command not found.
        File file = new File(ROOT, "bin/" + name);
        FileUtils.writeStringToFile(file, "#!/bin/sh\nexit " + exitStatus + "\n", StandardCharsets.UTF_8);
        file.setExecutable(true);
    }

    /** What the phone's reboot command was told, or null while it has not run. */
    public static String rebooted() throws IOException {
        File mark = new File(ROOT, "rebooted");
        return mark.exists() ? new String(Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    /** The broadcasts that the phone's am command sent, a line each. */
    public static String broadcasts() throws IOException {
        return new String(Files.readAllBytes(new File(ROOT, "am.log").toPath()), StandardCharsets.UTF_8).trim();
    }

    private static void su(String command) throws Exception {
        run("su", "-c", command);
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into standard output, so one stream carries everything and the
        // failure message quotes both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the child never blocks on a full pipe.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
        return output;
    }
}
