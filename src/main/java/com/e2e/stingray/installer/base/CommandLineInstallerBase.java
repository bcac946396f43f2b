package com.e2e.stingray.installer.base;

import com.e2e.stingray.installer.base.util.MessageProvider;

import java.io.IOException;
import java.util.List;

public abstract class CommandLineInstallerBase {
    protected final MessageProvider messageProvider;
    protected String targetFolder;

    /**
     * The options are the installer's own command-line options; none are declared here.
     */
    public CommandLineInstallerBase(MessageProvider messageProvider, List<String> options) {
        this.messageProvider = messageProvider;
    }

    /**
     * False unless the command line parses and the user is valid; then sets the target directory.
     */
    public boolean init(List<String> args) throws IOException {
        if (!parseCommandLine(args) || !isUserValid()) {
            return false;
        }
        setTargetDirectory(targetFolder);
        return true;
    }

    protected abstract boolean parseCommandLine(List<String> args);

    protected abstract boolean isUserValid();

    protected abstract void install() throws Exception;

    protected abstract void setTargetDirectory(String targetDirectory) throws IOException;
}
