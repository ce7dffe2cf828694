/*
 * Lists the NewFromTemplate group with two extra file templates placed in the home's fileTemplates
 * folder. It checks that the group shows only templates outside the plugin's own set, in the order
 * printed.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertTrue;

public class HiddenTemplatesActionGroupTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void newFromTemplateHidesThePluginsSevenTemplatesAndShowsTheRest() throws Exception {
        File project = HostSession.project(temp.getRoot());
        // Servlet is not one of the plugin's templates, so it must appear in the list.
        HostSession.write(new File(temp.getRoot(), "project.idea-home/config/fileTemplates/Servlet.java.ft"), "class $NAME {}\n");
        // "data" differs from a plugin template name only in case, so it stays visible.
        HostSession.write(new File(temp.getRoot(), "project.idea-home/config/fileTemplates/data.java.ft"), "class $NAME {}\n");
        // The group command prints the group's entries indented under its name, and the host
        // prints "closed" on exit.
        String out = HostSession.run(project, "group NewFromTemplate");
        // The plugin's seven (Component, ..., FactoryInterface) are hidden; the match is case-sensitive.
        assertTrue(out, out.contains("group NewFromTemplate:\n  Servlet\n  data\nclosed\n"));
    }
}
