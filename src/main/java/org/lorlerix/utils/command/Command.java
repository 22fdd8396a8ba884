package org.lorlerix.utils.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a process in a folder and waits for it.
 */
public class Command {

    private final String rootDirectory;
    private final String[] args;
    private boolean saveOutput = true;
    private final List<String> outputLines = new ArrayList<>();

    public Command(String rootDirectory, String... args) {
        this.rootDirectory = rootDirectory;
        this.args = args;
    }

    public void setSaveOutput(boolean saveOutput) {
        this.saveOutput = saveOutput;
    }

    /**
     * @return true when the process exits with 0; false when it fails or cannot start
     */
    public boolean execute() {
        ProcessBuilder builder = new ProcessBuilder(args).directory(new File(rootDirectory)).redirectErrorStream(true);
        if (!saveOutput) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        try {
            Process process = builder.start();
            if (saveOutput) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    reader.lines().forEach(outputLines::add);
                }
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * @return the output lines when they are saved
     */
    public List<String> getOutputLines() {
        return outputLines;
    }
}
