/*
 * Runs the ExportAllSettings action in the host, followed by a refresh, and checks its results.
 * The home's config is packed into config/intellij/settings.jar without idea.key. The home's
 * plugins are mirrored into the project's plugins folder, keeping CVS folders and deleting stale
 * files. No question about changed plugins is printed.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExportAllSettingsActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The export's own writes, refreshed within its ten seconds of manualChange, do not count as changed plugins. */
    @Test
    public void configIsJarredWithoutKeysAndPluginsAreMirroredWithoutARestartQuestion() throws Exception {
        // Before the export, the project's copy of foo.jar holds outdated text, stale.jar has no
        // counterpart in the home, and a CVS folder sits among the plugins.
        File project = HostSession.project(temp.getRoot(), "config/intellij/plugins/foo/lib/foo.jar", "old",
                "config/intellij/plugins/stale.jar", "stale", "config/intellij/plugins/CVS/Entries", "cvs");
        // Folder beside the project whose config and plugins the export reads, as the assertions
        // on the jar and the mirrored plugins show.
        File home = new File(temp.getRoot(), "project.idea-home");
        HostSession.write(new File(home, "config/options/editor.xml"), "<editor/>");
        // The key file sits in config but must not reach the jar.
        HostSession.write(new File(home, "config/idea.key"), "secret");
        HostSession.write(new File(home, "plugins/foo/lib/foo.jar"), "newer");
        // The refresh right after the export picks up the files it wrote, which is when a
        // changed-plugins prompt could appear.
        String out = HostSession.run(project, "action Monkey.ExportAllSettings", "refresh");
        assertTrue(out, out.contains("settings saved\nmessage: Settings exported successfully.\n"));
        // No changed-plugins question is printed after the export's own writes are refreshed.
        assertFalse(out, out.contains("have changed"));
        List<String> entries = new ArrayList<>();
        try (JarFile jar = new JarFile(new File(project, "config/intellij/settings.jar"))) {
            jar.stream().forEach(e -> entries.add(e.getName()));
        }
        Collections.sort(entries);
        // Entry names are sorted before comparing, since jar order is not fixed. Only the options
        // folder and its file are present, with no idea.key.
        assertEquals("[options/, options/editor.xml]", entries.toString());
        // The home's newer foo.jar replaced the project copy, stale.jar was removed, and the CVS
        // folder was kept.
        assertEquals("newer", HostSession.read(new File(project, "config/intellij/plugins/foo/lib/foo.jar")));
        assertFalse(new File(project, "config/intellij/plugins/stale.jar").exists());
        assertTrue(new File(project, "config/intellij/plugins/CVS/Entries").exists());
    }
}
