/*
 * Exports the IDE configuration into a jar at the path SettingsChecker gives, then mirrors the
 * plugins directory into the checker's plugins directory. Settings are saved first so the files on
 * disk hold current values. Config files are zipped recursively, skipping .key files and anything
 * under the plugins path. After the success dialog, a write action notifies the checker of the
 * manual change and refreshes the virtual file system for the jar and the plugins copy. An
 * IOException anywhere in this shows an error dialog instead.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarOutputStream;

public class ExportAllSettingsAction extends AnAction {
    private Logger logger = Logger.getInstance(getClass().getName());

    public void actionPerformed(AnActionEvent e) {
        Project project = (Project) e.getDataContext().getData("project");
        logger.info("project = " + project);

        // Flushes in-memory settings to the config directory so the jar written below reflects
        // them.
        ApplicationManager.getApplication().saveSettings();

        final SettingsChecker checker = SettingsChecker.getInstance(project);
        final File pluginsDir = new File(PathManager.getPluginsPath());
        logger.info("checker = " + checker.getSettingsFile());

        final File exportFile = new File(checker.getSettingsFile());
        try {
            JarOutputStream jarOutputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(exportFile)));

            File configDir = new File(PathManager.getConfigPath());
            // ZipUtil records the entries it has written in this set.
            Set addedFiles = new HashSet();
            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    if (file.getName().endsWith(".key")) {
                        // never add key files
                        return false;
                    }

                    try {
                        // don't add plugins into the settings export
                        return !FileUtil.isAncestor(pluginsDir, file, false);
                    } catch (IOException exception) {
                        logger.error(exception);
                        return false;
                    }
                }
            };
            // The finally block closes the jar even if zipping fails, and closing always comes
            // before the plugins sync.
            try {
                ZipUtil.addDirToZipRecursively(jarOutputStream, exportFile, configDir, "", fileFilter, addedFiles);
            } finally {
                jarOutputStream.close();
            }

            // sync the plugins directory over to the external plugin directory.
            final File dest = new File(checker.getPluginsDirectory());
            new DirectorySync().sync(new File(PathManager.getPluginsPath()), dest);

            Messages.showMessageDialog("Settings exported successfully.", IdeBundle.message("title.export.successful"), Messages.getInformationIcon());

            // The checker update and the refreshes run together in one write action after the user
            // has seen the success message.
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                public void run() {
                    checker.manualChange();

                    refreshFile(exportFile, false);
                    refreshFile(dest, true);
                }

            });
        } catch (IOException ioException) {
            Messages.showErrorDialog(IdeBundle.message("error.writing.settings", ioException.toString()), IdeBundle.message("title.error.writing.exportFile"));
        }
    }

    /**
     * Locates the virtual file for the path, refreshing if needed, and then refreshes it
     * synchronously. The recursive flag is set for the plugins directory so newly copied files
     * inside it are seen.
     */
    private void refreshFile(File exportFile, boolean recursive) {
        VirtualFile fileByIoFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(exportFile);
        if (fileByIoFile != null) {
            fileByIoFile.refresh(false, recursive);
        } else {
            logger.info("Can't find file " + exportFile);
        }
    }
}
