/*
 * Drives HostSession through scripted commands to check how changes under config/intellij are
 * handled. Changed plugin files and a changed settings.jar are queued as startup commands once the
 * restart prompt is answered OK. A changed .iws while reloading is blocked reloads the workspace
 * through Ant's load-workspace target, and the other changes tried give no prompt and no Ant run.
 * Tests that queue work run the project a second time with no commands, so that the queue is
 * carried out at start. The IDEA home used for plugins and config is project.idea-home in the
 * temporary root.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsCheckerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The end of the restart prompt, its OK answer and the exit; the tests put the changed kinds
     * in front, such as "Plugins" or "Settings and Workspace".
     */
    private static final String RESTART = " have changed.  You need to restart to activate the new items.  Shutdown IDEA now?\n"
            + "  pressed: OK\nexit: IDEA shuts down\nclosed\n";

    private File home() {
        return new File(temp.getRoot(), "project.idea-home");
    }

    /**
     * Writes a zip holding one UTF-8 entry, creating the parent folders first, so settings.jar has
     * real content to unzip at start.
     */
    private static void zip(File file, String name, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A changed plugin file (CVS ones aside) queues delete, unzip, delete; OK exits and the next start carries them out in that order. */
    @Test
    public void changedPluginsAreInstalledAtTheNextStart() throws Exception {
        // The CVS/Entries file is there to check that CVS files never reach the installed plugins
        // folder.
        File project = HostSession.project(temp.getRoot(), "config/intellij/plugins/foo.txt", "one", "config/intellij/plugins/CVS/Entries", "e");
        // A plugin already in the home must last until restart and then vanish, since the whole
        // plugins folder is deleted before the unzip.
        HostSession.write(new File(home(), "plugins/old/x.jar"), "old");
        // The OK answer is queued ahead of the refresh that raises the prompt.
        String out = HostSession.run(project, "write config/intellij/plugins/foo.txt two", "answer OK", "refresh", "settings");
        assertTrue(out, out.contains("> refresh\nmessage: Plugins" + RESTART));
        // Nothing is installed during the first session: the old plugin is still in place.
        assertTrue(new File(home(), "plugins/old/x.jar").exists());
        // A run with no commands only starts up, so its output begins with the queued startup
        // lines.
        out = HostSession.run(project);
        File plugins = new File(home(), "plugins");
        File jar = new File(home(), "system/plugins/plugins.jar");
        // The order is: delete the plugins folder, unzip system/plugins/plugins.jar into it, then
        // delete the jar; only after that comes plugin output.
        assertTrue(out, out.startsWith("startup: delete " + plugins + "\nstartup: unzip " + jar + " into " + plugins
                + "\nstartup: delete " + jar + "\nplugin: "));
        assertEquals("two", HostSession.read(new File(plugins, "foo.txt")));
        assertFalse(new File(plugins, "old").exists());
        assertFalse(new File(plugins, "CVS").exists());
        assertFalse(jar.exists());
    }

    /** While reloading is blocked, a changed .iws under config/intellij reloads the workspace; a changed settings.jar is unzipped at the next start. */
    @Test
    public void changesWhileBlockedReloadTheWorkspaceAndQueueTheSettings() throws Exception {
        // load-workspace copies project.iws to loaded.iws on each run, so loaded.iws shows which
        // workspace was loaded last.
        File project = HostSession.project(temp.getRoot(), "build.xml", "<project name='p'><target name='load-workspace'><echo>loading workspace</echo>"
                + "<copy file='config/intellij/project.iws' tofile='loaded.iws' overwrite='true'/></target></project>");
        // The project's settings.jar and the home's options/a.xml both start as <old/>; the
        // incoming jar holding <new/> is copied over it later, while reloading is blocked.
        zip(new File(project, "config/intellij/settings.jar"), "options/a.xml", "<old/>");
        zip(new File(project, "incoming/settings.jar"), "options/a.xml", "<new/>");
        HostSession.write(new File(home(), "config/options/a.xml"), "<old/>");
        // Two blocked rounds: the first changes only the .iws, and the second changes settings.jar
        // and the .iws, so the second prompt names both.
        String out = HostSession.run(project, "block-reload", "write config/intellij/project.iws <w1/>", "refresh", "unblock-reload",
                "block-reload", "copy incoming/settings.jar config/intellij/settings.jar", "write config/intellij/project.iws <w2/>", "refresh",
                "answer OK", "unblock-reload", "settings");
        assertTrue(out, out.contains("> unblock-reload\nproject reloading unblocked\nant: build.xml load-workspace\n"));
        // Without -1 the split still gives three pieces for two echoes, because output follows the
        // last one; that is one load for each of the two unblocks.
        assertEquals(out, 3, out.split("\\[echo\\] loading workspace\n", -1).length);
        assertTrue(out, out.contains("message: Workspace has changed and has been reloaded\n"));
        assertTrue(out, out.contains("message: Settings and Workspace" + RESTART));
        assertEquals("<w2/>", HostSession.read(new File(project, "loaded.iws")));
        // Settings are not applied during the session: options/a.xml stays <old/> until the next
        // start.
        assertEquals("<old/>", HostSession.read(new File(home(), "config/options/a.xml")));
        out = HostSession.run(project);
        // Only the settings unzip is queued, into the home's config folder.
        assertTrue(out, out.startsWith("startup: unzip " + new File(project, "config/intellij/settings.jar") + " into " + new File(home(), "config") + "\n"));
        assertEquals("<new/>", HostSession.read(new File(home(), "config/options/a.xml")));
    }

    /** CVS files never count; settings.jar and .iws files count only while blocked, and only under config/intellij. */
    @Test
    public void otherChangesAreIgnored() throws Exception {
        // Both a settings.jar and a load-workspace target exist, so a wrongly counted change would
        // show as a message: or ant: line.
        File project = HostSession.project(temp.getRoot(), "config/intellij/settings.jar", "jar", "config/intellij/plugins/CVS/Entries", "e",
                "build.xml", "<project name='p'><target name='load-workspace'/></project>");
        // Before blocking, settings.jar and .iws changes are written; while blocked, the .iws sits
        // at the project root and notes.txt is neither kind, so none count.
        String out = HostSession.run(project, "write config/intellij/plugins/CVS/Entries changed", "write config/intellij/settings.jar changed",
                "write config/intellij/project.iws <w/>", "refresh", "block-reload", "write project.iws <w/>", "write config/intellij/notes.txt x",
                "refresh", "unblock-reload");
        assertFalse(out, out.contains("message:"));
        assertFalse(out, out.contains("ant:"));
    }
}
