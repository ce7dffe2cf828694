/*
 * Wraps another ProjectManagerEx and passes each call to it unchanged. The two exceptions are
 * blocking and unblocking project reloads on outside changes, which also tell every open project's
 * SettingsChecker that an update has started (true) or finished (false). This lets SettingsChecker
 * record settings and workspace file changes while reloading is blocked and act on them once it is
 * unblocked.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

import org.jdom.JDOMException;
import org.jetbrains.annotations.Nullable;

public class SettingsCheckerProjectManagerEx extends ProjectManagerEx {
    /**
     * Every operation is passed on to this manager.
     */
    private final ProjectManagerEx delegate;

    public SettingsCheckerProjectManagerEx(ProjectManagerEx delegate) {
        this.delegate = delegate;
    }

    public Project newProject(String filePath, boolean useDefaultProjectSettings, boolean isDummy) {
        return delegate.newProject(filePath, useDefaultProjectSettings, isDummy);
    }

    public Project loadProject(String filePath) throws IOException, JDOMException, InvalidDataException {
        return delegate.loadProject(filePath);
    }

    public boolean openProject(Project project) {
        return delegate.openProject(project);
    }

    public boolean isProjectOpened(Project project) {
        return delegate.isProjectOpened(project);
    }

    public boolean canClose(Project project) {
        return delegate.canClose(project);
    }

    public void saveChangedProjectFile(VirtualFile virtualFile) {
        delegate.saveChangedProjectFile(virtualFile);
    }

    public boolean isFileSavedToBeReloaded(VirtualFile virtualFile) {
        return delegate.isFileSavedToBeReloaded(virtualFile);
    }

    /**
     * The delegate is blocked before the checkers are told, so they start collecting after the
     * block is in place.
     */
    public void blockReloadingProjectOnExternalChanges() {
        delegate.blockReloadingProjectOnExternalChanges();
        notifySettingsChecker(true);

    }

    /**
     * The delegate is unblocked first; the checker then sends its collected changes through
     * invokeLater.
     */
    public void unblockReloadingProjectOnExternalChanges() {

        delegate.unblockReloadingProjectOnExternalChanges();
        notifySettingsChecker(false);
    }

    /**
     * Each open project must have a SettingsChecker component, since its updateInProgress is
     * called with no null check.
     */
    private void notifySettingsChecker(boolean updateInProgress) {
        Project[] openProjects = getOpenProjects();
        for (int i = 0; i < openProjects.length; i++) {
            Project project = openProjects[i];
            SettingsChecker settingsChecker = SettingsChecker.getInstance(project);
            settingsChecker.updateInProgress(updateInProgress);

        }
    }

    public void addProjectManagerListener(ProjectManagerListener projectManagerListener) {
        delegate.addProjectManagerListener(projectManagerListener);
    }

    public void removeProjectManagerListener(ProjectManagerListener projectManagerListener) {
        delegate.removeProjectManagerListener(projectManagerListener);
    }

    public void addProjectManagerListener(Project project, ProjectManagerListener projectManagerListener) {
        delegate.addProjectManagerListener(project, projectManagerListener);
    }

    public void removeProjectManagerListener(Project project, ProjectManagerListener projectManagerListener) {
        delegate.removeProjectManagerListener(project, projectManagerListener);
    }

    /**
     * notifySettingsChecker also uses this, so the projects it notifies are the ones the delegate
     * reports as open.
     */
    public Project[] getOpenProjects() {
        return delegate.getOpenProjects();
    }

    public Project getDefaultProject() {
        return delegate.getDefaultProject();
    }

    @Nullable
    public Project loadAndOpenProject(String filePath) throws IOException, JDOMException, InvalidDataException {
        return delegate.loadAndOpenProject(filePath);
    }

    public boolean closeProject(Project project) {
        return delegate.closeProject(project);
    }

    public void reloadProject(Project project) {
        delegate.reloadProject(project);
    }
}
