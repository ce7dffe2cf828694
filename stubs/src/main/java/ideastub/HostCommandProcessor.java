// Part of the host stand-in for IntelliJ IDEA 7: the CommandProcessor; when the outermost command ends, changed documents go to disk.
package ideastub;

import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;

public abstract class HostCommandProcessor extends CommandProcessor {
    private int depth;

    public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
        executeCommand(runnable, name, groupId);
    }

    public void executeCommand(Runnable runnable, String name, Object groupId) {
        depth++;
        try {
            runnable.run();
        } finally {
            if (--depth == 0) Host.commandFinished();
        }
    }
}
