// Part of the host stand-in for IntelliJ IDEA 7: the ProjectManager, with the one open project.
package ideastub;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ex.ProjectManagerEx;

import java.util.ArrayList;
import java.util.List;

public abstract class HostProjectManager extends ProjectManagerEx {
    final List<Project> open = new ArrayList<>();
    final List<ProjectManagerListener> listeners = new ArrayList<>();
    private int blocks;

    public Project[] getOpenProjects() {
        return open.toArray(new Project[0]);
    }

    public boolean isProjectOpened(Project project) {
        return open.contains(project);
    }

    public void addProjectManagerListener(ProjectManagerListener listener) {
        listeners.add(listener);
    }

    public void removeProjectManagerListener(ProjectManagerListener listener) {
        listeners.remove(listener);
    }

    /** While blocked, IDEA does not reload a project whose files changed on disk; the host never reloads. */
    public void blockReloadingProjectOnExternalChanges() {
        blocks++;
        Host.println("project reloading blocked");
    }

    public void unblockReloadingProjectOnExternalChanges() {
        blocks--;
        Host.println("project reloading unblocked");
    }
}
