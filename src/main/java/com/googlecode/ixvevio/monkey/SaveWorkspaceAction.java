/*
 * Runs when the user triggers the action. It takes the project from the event's data context and
 * looks in each of the project's Ant build files for a target named "save-workspace". For every
 * file that has one, it tells the project's SettingsChecker that a change is being made by hand,
 * saves the project, and starts the target with a success message on a clean finish.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.lang.ant.config.AntBuildFile;
import com.intellij.lang.ant.config.AntBuildListener;
import com.intellij.lang.ant.config.AntBuildTarget;
import com.intellij.lang.ant.config.AntConfiguration;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class SaveWorkspaceAction extends AnAction {
    private Logger logger = Logger.getInstance(getClass().getName());

    public void actionPerformed(AnActionEvent e) {
        DataContext dataContext = e.getDataContext();

        // The project is fetched from the data context under the key "project".
        Project project = (Project) dataContext.getData("project");

        logger.info("project = " + project);

        AntConfiguration antConfiguration = AntConfiguration.getInstance(project);
        final AntBuildFile[] antBuildFiles = antConfiguration.getBuildFiles();
        for (int i = 0; i < antBuildFiles.length; i++) {
            AntBuildFile antBuildFile = antBuildFiles[i];
            logger.info("AntBuildFile: " + antBuildFile);
            // Files without this target are passed over; several files with the target each get it
            // run.
            AntBuildTarget buildTarget = antBuildFile.getModel().findTarget("save-workspace");
            logger.info("Build target = " + buildTarget);

            if (buildTarget != null) {
                // The SettingsChecker is this project's component, fetched through the project.
                SettingsChecker settingsChecker = SettingsChecker.getInstance(project);

                // Comes before the save and the target run, so for the next 10 seconds
                // SettingsChecker.processChange ignores the file events these steps raise and does
                // not treat them as outside changes.
                settingsChecker.manualChange();
                // The project is written to disk before the target starts.
                project.save();
                // The data context answers null for every key and only logs the request. The
                // listener logs the result and tells of success, once per matching build file,
                // only when the target finished without errors.
                buildTarget.run(new DataContext() {
                    @Nullable
                    public Object getData(@NonNls String dataId) {
                        logger.info("getData(" + dataId + ")");
                        return null;
                    }
                }, new AntBuildListener() {
                    public void buildFinished(int state, int errorCount) {
                        logger.info("buildFinished(" + state + "," + errorCount + ")");
                        if (state == AntBuildListener.FINISHED_SUCCESSFULLY && errorCount == 0) {
                            Messages.showInfoMessage("Workspace exported sucessfully.", "Workspace Exported.");
                        }
                    }
                });

            }
        }
    }

}
