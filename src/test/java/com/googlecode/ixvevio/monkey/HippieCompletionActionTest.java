/*
 * Types Alt+/ and Alt+Shift+K after a word prefix in a small Java file and checks which word
 * completes it. Repeated forward keystrokes cycle through the matching words found below the
 * caret. The K keystroke takes the nearest match above the caret.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HippieCompletionActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both "int x = fo;" and "int y = fo;" contain the prefix "fo", with foo and foobar declared
     * between them.
     */
    private File project() throws Exception {
        return HostSession.project(temp.getRoot(), "src/main/java/app/A.java",
                "class A {\n    int x = fo;\n    int foo;\n    int foobar;\n    int y = fo;\n}\n");
    }

    @Test
    public void forwardKeystrokeCyclesThroughTheWordsBelow() throws Exception {
        File project = project();
        // In "    int x = fo;" column 15 follows "fo". The first Alt+/ gives foo, printed through
        // cat, and the second replaces it with foobar.
        String out = HostSession.run(project, "caret src/main/java/app/A.java:2:15", "key alt SLASH", "cat src/main/java/app/A.java",
                "key alt SLASH");
        assertTrue(out, out.contains("int x = foo;"));
        assertEquals("class A {\n    int x = foobar;\n    int foo;\n    int foobar;\n    int y = fo;\n}\n",
                HostSession.read(new File(project, "src/main/java/app/A.java")));
    }

    @Test
    public void theKKeystrokeSearchesBackward() throws Exception {
        File project = project();
        // On the last field line, 5:15 also follows "fo". Searching upward, the nearest match is
        // foobar, declared just above.
        HostSession.run(project, "caret src/main/java/app/A.java:5:15", "key alt shift K");
        assertTrue(HostSession.read(new File(project, "src/main/java/app/A.java")).contains("int y = foobar;"));
    }
}
