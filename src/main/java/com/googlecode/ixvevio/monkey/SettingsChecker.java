/*
 * Project component that watches the project's config/intellij directory and applies shared IDE
 * settings, plugins and workspace files found there. When the project opens it finds settings.jar
 * and registers virtual file listeners. Each file event may set one of three change flags. After a
 * file system refresh, or when an update ends, checkForChanges passes the flags to settingsChanged
 * on the UI thread and clears them. settingsChanged queues startup commands that unpack the
 * settings and replace the plugins directory at the next start, runs any "load-workspace" Ant
 * targets, and then offers a restart or reports a reload. SettingsCheckerProjectManagerEx switches
 * updateInProgress, and the settings and workspace flags are only set while it is true.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.startup.StartupActionScriptManager;
import com.intellij.lang.ant.config.AntBuildFile;
import com.intellij.lang.ant.config.AntBuildListener;
import com.intellij.lang.ant.config.AntBuildTarget;
import com.intellij.lang.ant.config.AntConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ex.PathManagerEx;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileManagerListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.ex.VirtualFileManagerEx;
import com.intellij.util.io.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class SettingsChecker implements ProjectComponent {
    private Logger logger = Logger.getInstance(getClass().getName());
    boolean refreshing = false;
    /**
     * These change flags are set by processChange, and checkForChanges reads them and resets them
     * to false.
     */
    boolean settingsChanged = false;
    boolean pluginsChanged = false;
    boolean workspaceChanged = false;
    private VirtualFileAdapter virtualFileListener;
    private VirtualFileManagerListener virtualFileManagerListener;

    private Project project;
    /**
     * A deadline in milliseconds since the epoch; processChange ignores events until the clock
     * passes it, and the initial 0 suppresses nothing.
     */
    private long manualChange = 0;
    /**
     * Resolved in projectOpened; it stays null if settings.jar does not exist then, and then no
     * event can match it.
     */
    private VirtualFile settingsVirtualFile;

    /**
     * Matched as substrings of virtual file paths, which use '/' separators; because
     * CONFIG_INTELLIJ is a prefix of this one, processChange tests the plugins path first.
     */
    private static final String CONFIG_INTELLIJ_PLUGINS = "/config/intellij/plugins";
    private static final String CONFIG_INTELLIJ = "/config/intellij";
    private boolean updateInProgress = false;

    public SettingsChecker(Project project) {
        logger.info("settingschecker");

        this.project = project;

    }

    public void settingsChanged(boolean updateSettings, boolean updatePlugins, boolean updateWorkspace) {
        try {
            // A stale intellij-plugins.zip in the IDE config directory is removed on every call.
            File intellijPlugins = new File(PathManager.getConfigPath(), "intellij-plugins.zip");
            if (intellijPlugins.exists()) {
                logger.info("Purging " + intellijPlugins);
                intellijPlugins.delete();
            }

            if (updateSettings) {
                File source = new File(getSettingsFile());
                File destination = new File(PathManager.getConfigPath());
                // The unzip of settings.jar into the IDE config directory is queued as a startup
                // action, so the new settings apply only after a restart.
                StartupActionScriptManager.UnzipCommand unzipCommand = new StartupActionScriptManager.UnzipCommand(source, destination);
                StartupActionScriptManager.addActionCommand(unzipCommand);
            }

            if (updatePlugins) {
                File pluginsDir = new File(PathManager.getPluginsPath());
                File ourPluginsDir = new File(getPluginsDirectory());
                // The project's plugins are packed into a temporary plugins.jar under the IDE's
                // plugin temp path.
                File exportFile = new File(PathManagerEx.getPluginTempPath(), "plugins.jar");
                final JarOutputStream jar;
                jar = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(exportFile)));
                // Passed to ZipUtil, which tracks the entries added to the jar in it.
                Set addedFiles = new HashSet();

                FileFilter myFileFilter = new FileFilter() {
                    public boolean accept(File file) {
                        // Excludes every file or directory named CVS, at any depth.
                        return !file.getName().equals("CVS");
                    }
                };
                try {
                    // The empty prefix makes jar entries relative to the project's plugins
                    // directory.
                    ZipUtil.addDirToZipRecursively(jar, exportFile, ourPluginsDir, "", myFileFilter, addedFiles);
                } finally {
                    // The jar is closed even if zipping fails, and the IOException then reaches
                    // the catch below.
                    jar.close();
                }

                StartupActionScriptManager.DeleteCommand deletePluginsCommand = new StartupActionScriptManager.DeleteCommand(pluginsDir);
                StartupActionScriptManager.UnzipCommand unzipCommand = new StartupActionScriptManager.UnzipCommand(exportFile, pluginsDir, null);
                StartupActionScriptManager.DeleteCommand deleteTempFileCommand = new StartupActionScriptManager.DeleteCommand(exportFile);
                // Added in this order: delete the IDE plugins directory, unpack the jar into it,
                // then delete the temporary jar.
                StartupActionScriptManager.addActionCommand(deletePluginsCommand);
                StartupActionScriptManager.addActionCommand(unzipCommand);
                StartupActionScriptManager.addActionCommand(deleteTempFileCommand);
            }

            if (updateWorkspace) {

                AntConfiguration antConfiguration = AntConfiguration.getInstance(project);
                final AntBuildFile[] antBuildFiles = antConfiguration.getBuildFiles();
                for (int i = 0; i < antBuildFiles.length; i++) {
                    AntBuildFile antBuildFile = antBuildFiles[i];
                    logger.info("AntBuildFile: " + antBuildFile);
                    AntBuildTarget buildTarget = antBuildFile.getModel().findTarget("load-workspace");
                    logger.info("Build target = " + buildTarget);

                    if (buildTarget != null) {
                        buildTarget.run(new DataContext() {
                            @Nullable
                            public Object getData(@NonNls String dataId) {
                                logger.info("getData(" + dataId + ")");
                                return null;
                            }
                        }, new AntBuildListener() {
                            // The workspace load result is only logged.
                            public void buildFinished(int state, int errorCount) {
                                logger.info("buildFinished(" + state + "," + errorCount + ")");

                            }
                        });
                    }
                }
            }

            // Settings and plugin changes need a restart; a workspace-only change just reports the
            // reload.
            if (updateSettings || updatePlugins) {

                // For example all three flags give "Settings, Plugins and Workspace".
                String changedItems = getChangedItemsString(updateSettings, updatePlugins, updateWorkspace);
                String message = changedItems + " have changed.  You need to restart to activate the new items.  Shutdown IDEA now?";
                int result = Messages.showOkCancelDialog(message, changedItems + " have changed", Messages.getQuestionIcon());
                // 0 is the OK button, which exits the application.
                if (result == 0) {
                    ApplicationManager.getApplication().exit();
                }
            } else {
                Messages.showInfoMessage("Workspace has changed and has been reloaded", "Workspace has changed");
            }
        } catch (IOException e) {
            Messages.showErrorDialog("Error reading settings file or plugins: " + e.getMessage(), "Error Reading Settings");
        }
    }


    private String getChangedItemsString(boolean updateSettings, boolean updatePlugins, boolean updateWorkspace) {
        List changed = new ArrayList();
        if (updateSettings) {
            changed.add("Settings");
        }
        if (updatePlugins) {
            changed.add("Plugins");
        }
        if (updateWorkspace) {
            changed.add("Workspace");
        }
        return prettyPrintString(changed);
    }

    /**
     * Joins items with ", " and puts " and " before the last, e.g. ["Settings", "Plugins"] gives
     * "Settings and Plugins". The list must not be empty, since get(0) runs before any size check;
     * the only caller passes a list holding Settings or Plugins.
     */
    private String prettyPrintString(List changed) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;


        for (; ;) {
            String s = (String) changed.get(pos++);
            sb.append(s);  // if it's the last item, there's no comma after
            if (pos == changed.size()) {
                break;
            } else if (pos == changed.size() - 1) {
                sb.append(" and ");
            } else {
                sb.append(", ");
            }
        }
        return sb.toString();

    }


    public String getComponentName() {
        return "SettingsListener";
    }

    public void initComponent() {
        logger.info("initComponent");
    }

    public void disposeComponent() {
        logger.info("disposeComponent");
    }


    public void projectOpened() {
        // Looking up the file refreshes the virtual file system, which is done inside a write
        // action.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            public void run() {

                settingsVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(getSettingsFile()));
                // Creates the listener objects, which must exist before they are registered on the
                // next lines.
                setUpListeners();
                ((VirtualFileManagerEx) VirtualFileManagerEx.getInstance()).addVirtualFileManagerListener(virtualFileManagerListener);
                VirtualFileManager.getInstance().addVirtualFileListener(virtualFileListener);

            }
        });


    }

    /**
     * Unregisters the same listener instances that projectOpened added.
     */
    public void projectClosed() {
        ((VirtualFileManagerEx) VirtualFileManagerEx.getInstance()).removeVirtualFileManagerListener(virtualFileManagerListener);
        VirtualFileManager.getInstance().removeVirtualFileListener(virtualFileListener);

    }

    public static SettingsChecker getInstance(Project project) {
        return project.getComponent(SettingsChecker.class);
    }

    /**
     * For a project file /work/app/app.ipr this is /work/app/config/intellij/settings.jar.
     */
    public String getSettingsFile() {
        return getConfigDirectory() + File.separatorChar + "settings.jar";
    }

    public String getConfigDirectory() {
        return getProjectPath() + "config" + File.separatorChar + "intellij";
    }

    /**
     * Opens a 10,000 ms window in which processChange ignores file events.
     */
    public void manualChange() {
        manualChange = System.currentTimeMillis() + 10000;
    }

    public String getPluginsDirectory() {
        return getConfigDirectory() + File.separatorChar + "plugins";
    }


    private void setUpListeners() {


        virtualFileManagerListener = new VirtualFileManagerListener() {
            public void beforeRefreshStart(boolean asynchronous) {
                refreshing = true;
            }

            // Flags collected during a refresh are dispatched once the refresh ends.
            public void afterRefreshFinish(boolean asynchronous) {
                refreshing = false;
                checkForChanges();
            }
        };
        virtualFileListener = new VirtualFileAdapter() {


            // Creation, deletion, moves and content changes are all handled by processChange.
            public void fileCreated(VirtualFileEvent virtualFileEvent) {
                processChange(virtualFileEvent);
            }

            public void fileDeleted(VirtualFileEvent virtualFileEvent) {
                processChange(virtualFileEvent);
            }

            public void fileMoved(VirtualFileMoveEvent virtualFileMoveEvent) {
                processChange(virtualFileMoveEvent);
            }

            public void contentsChanged(VirtualFileEvent virtualFileEvent) {
                processChange(virtualFileEvent);
            }
        };
    }

    private void checkForChanges() {
        logger.info("checkingForChanges=" + " updates:" + updateInProgress + " settings:" + settingsChanged + " plugins:" + pluginsChanged + " workspace: " + workspaceChanged);

        // While an update is in progress nothing is sent; the flags keep collecting until
        // updateInProgress(false) calls this method again.
        if (!updateInProgress && (settingsChanged || pluginsChanged || workspaceChanged)) {
            // The flags are copied into finals before they are cleared, so the queued task sees
            // the values from this moment.
            final boolean updateSettings = settingsChanged;
            final boolean updatePlugins = pluginsChanged;
            final boolean updateWorkspace = workspaceChanged;
            // NON_MODAL runs the task only when no modal dialog is showing.
            ApplicationManager.getApplication().invokeLater(new Runnable() {
                public void run() {
                    settingsChanged(updateSettings, updatePlugins, updateWorkspace);
                }
            }, ModalityState.NON_MODAL);
            // Cleared right after queuing, so the same change is not reported by the next check.
            settingsChanged = false;
            pluginsChanged = false;
            workspaceChanged = false;
        }
    }


    private void processChange(VirtualFileEvent virtualFileEvent) {
        if (System.currentTimeMillis() < manualChange) {
            return;
        }
        VirtualFile virtualFile = virtualFileEvent.getFile();
        // The settings file counts only during an update; plugin files count at any time.
        if (updateInProgress && virtualFile.equals(settingsVirtualFile)) {
            logger.info("settings file change detected: " + virtualFile);
            settingsChanged = true;
        } else if (virtualFile.getPath().indexOf(CONFIG_INTELLIJ_PLUGINS) != -1) {
            // make sure it's not the CVS directory.
            if (virtualFile.getPath().indexOf("/CVS/") == -1 && !virtualFile.isDirectory()) {
                logger.info("plugins file change detected: " + virtualFile);
                pluginsChanged = true;
            }
        } else if (updateInProgress && virtualFile.getPath().indexOf(CONFIG_INTELLIJ) != -1 && virtualFile.getExtension() != null && virtualFile.getExtension().equals("iws")) {
            logger.info("workspace file change detected: " + virtualFile);
            workspaceChanged = true;
        }
    }

    private String getProjectPath() {
        String projectFilePath = project.getProjectFilePath();

        // Keeps everything up to and including the last separator, e.g. "/work/app/app.ipr" gives
        // "/work/app/"; a path with no separator gives "".
        return projectFilePath.substring(0, projectFilePath.lastIndexOf(File.separatorChar) + 1);
    }


    /**
     * Called with true when reloading is blocked and false when it is unblocked.
     */
    public void updateInProgress(boolean inProgress) {
        if (inProgress) {
            updateInProgress = true;
            logger.info("Update in progress");
        } else {
            updateInProgress = false;
            logger.info("Update completed");
            // Ending an update sends any changes gathered while it was running.
            checkForChanges();
        }
    }
}
