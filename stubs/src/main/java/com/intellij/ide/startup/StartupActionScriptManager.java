// Stands in for IntelliJ IDEA 7's StartupActionScriptManager: commands queued in IDEA's system folder and carried out, in order, at the next start.
package com.intellij.ide.startup;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.io.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StartupActionScriptManager {
    public interface ActionCommand extends Serializable {
        void execute() throws IOException;
    }

    private static File scriptFile() {
        return new File(PathManager.getSystemPath(), "plugins/action.script");
    }

    public static synchronized void addActionCommand(ActionCommand command) throws IOException {
        List<ActionCommand> commands = loadActionScript();
        commands.add(command);
        File file = scriptFile();
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(commands);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ActionCommand> loadActionScript() throws IOException {
        File file = scriptFile();
        if (!file.exists()) return new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<ActionCommand>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** What IDEA does at start: carries out the queue, then empties it. */
    public static synchronized void executeActionScript() throws IOException {
        List<ActionCommand> commands = loadActionScript();
        scriptFile().delete();
        for (ActionCommand command : commands) {
            // Prints each command to standard output before running it, which IDEA does not do;
            // the tests read these startup lines.
            System.out.println("startup: " + command);
            command.execute();
        }
    }

    public static class UnzipCommand implements ActionCommand {
        private final File source;
        private final File destination;
        private final FilenameFilter filter;

        public UnzipCommand(File source, File destination) {
            this(source, destination, null);
        }

        public UnzipCommand(File source, File destination, FilenameFilter filter) {
            this.source = source;
            this.destination = destination;
            this.filter = filter;
        }

        public void execute() throws IOException {
            if (!source.exists()) {
                System.out.println("startup: " + source + " is missing, skipped");
                return;
            }
            destination.mkdirs();
            ZipUtil.extract(source, destination, filter);
        }

        public String toString() {
            return "unzip " + source + " into " + destination;
        }
    }

    public static class DeleteCommand implements ActionCommand {
        private final File source;

        public DeleteCommand(File source) {
            this.source = source;
        }

        public void execute() throws IOException {
            if (!source.exists()) System.out.println("startup: " + source + " is missing, skipped");
            else if (!FileUtil.delete(source)) throw new IOException("cannot delete " + source);
        }

        public String toString() {
            return "delete " + source;
        }
    }
}
