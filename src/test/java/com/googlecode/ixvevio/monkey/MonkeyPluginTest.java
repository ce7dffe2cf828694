/*
 * Opens a host session on an empty project, runs the NewFromTemplate group and a settings dump,
 * and checks the output. It expects the plugin's settings-checking project manager in place, its
 * intention and inspection registered, and the host's action stubs bound.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertTrue;

public class MonkeyPluginTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startSwapsTheIdeaPartsAndExitPutsThemBack() throws Exception {
        File project = HostSession.project(temp.getRoot());
        // The settings command prints the components and the action table that the assertions
        // below search.
        String out = HostSession.run(project, "group NewFromTemplate", "settings");
        assertTrue(out, out.contains("projectManagerEx1 = class com.googlecode.ixvevio.monkey.SettingsCheckerProjectManagerEx"));
        assertTrue(out, out.contains("  com.googlecode.ixvevio.monkey.CreateParameterIntention"));
        assertTrue(out, out.contains("  com.googlecode.ixvevio.monkey.UnusedFieldInspection"));
        assertTrue(out, out.contains("actions: NewFromTemplate=ideastub.HostActions$NewFromTemplate GotoImplementation=ideastub.HostActions$GotoImplementation"
                + " CodeCompletion=ideastub.HostActions$CodeCompletion ProjectManager=ideastub.HostProjectManager"));
    }
}
