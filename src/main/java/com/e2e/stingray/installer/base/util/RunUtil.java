/*
 * Starts external processes for the installer and logs each command first. runProcess waits and
 * echoes the merged output, runIgnoreOutput waits but drops the output, and runBackgroundProcess
 * returns the started process without waiting.
 */
package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class RunUtil {
    public static void runProcess(String... command) throws IOException, InterruptedException {
        runProcess(false, null, command);
    }

    /**
     * Runs the command in dir (null: the current folder), logging its output; a non-zero exit
     * throws unless ignoreExitCode.
     */
    public static void runProcess(boolean ignoreExitCode, File dir, String... command) throws IOException, InterruptedException {
        Logger.log("Running " + Arrays.asList(command));
        // Errors are merged into the output so one reader sees both streams, and the child cannot
        // block on a full error pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Reading to end of stream before waitFor keeps the child from stalling on a full
            // output pipe.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Logger.log(line);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0 && !ignoreExitCode) {
            // Only the program is named in the message, e.g. "mongoimport exited with code 1".
            throw new IllegalStateException(command[0] + " exited with code " + exitCode);
        }
    }

    /**
     * Runs a script whose services keep running after it ends, so its output is not read.
     */
    public static void runIgnoreOutput(String command) throws IOException, InterruptedException {
        Logger.log("Running " + command);
        // The single string is one program path and is not split into arguments. Output is
        // discarded, but the call still waits for the script itself to exit.
        new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    public static Process runBackgroundProcess(String... command) throws IOException {
        Logger.log("Starting " + Arrays.asList(command));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
}
