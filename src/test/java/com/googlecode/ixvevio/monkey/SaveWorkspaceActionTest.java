/*
 * Runs the Monkey.SaveWorkspace action through HostSession over a project of three build files,
 * then checks the console output, the file the Ant target copies and a line in stderr.txt.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveWorkspaceActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savesTheProjectAndRunsSaveWorkspaceOfTheBuildFilesThatHaveIt() throws Exception {
        // Two of the three build files have a save-workspace target: the root one echoes and
        // copies project.ipr over config/intellij/project.iws, and broken/build.xml fails;
        // tools/build.xml has none.
        File project = HostSession.project(temp.getRoot(),
                "build.xml", "<project name='p'><target name='save-workspace'><echo>saving workspace</echo>"
                        + "<copy file='project.ipr' tofile='config/intellij/project.iws'/></target></project>",
                "tools/build.xml", "<project name='tools'><target name='compile'><echo>compiling</echo></target></project>",
                "broken/build.xml", "<project name='broken'><target name='save-workspace'><fail message='no workspace'/></target></project>");
        String out = HostSession.run(project, "action Monkey.SaveWorkspace");
        // The project save and then build.xml's target must appear as two adjacent lines, which
        // pins that order.
        assertTrue(out, out.contains("project saved: project\nant: build.xml save-workspace\n"));
        assertTrue(out, out.contains("     [echo] saving workspace\n"));
        assertTrue(out, out.contains("BUILD SUCCESSFUL\n"));
        // The failing save-workspace of broken/build.xml tells of no success.
        assertEquals(out, 1, out.split("message: Workspace exported sucessfully.\n", -1).length - 1);
        // The target copied project.ipr, so this shows the saved project file was already on disk,
        // as an empty version 4 project, when Ant ran.
        assertEquals("<project version=\"4\"/>\n", HostSession.read(new File(project, "config/intellij/project.iws")));
        // stderr.txt lies in the temporary root, beside the project; this line shows the action
        // heard the build finish.
        assertTrue(HostSession.read(new File(temp.getRoot(), "stderr.txt")).contains("SaveWorkspaceAction: buildFinished(0,0)"));
    }
}
