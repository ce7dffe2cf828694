package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChangeCardActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final String ABC_13 = "vcs last commit message: ABC-13\n"
            + "live templates:\n"
            + "  j (user) \"// FIX ABC-12 \" Insert a Java fix comment for ABC-12. variables=[] segments=[] context=JAVA_CODE\n"
            + "  x (user) \"<!-- FIX ABC-12 $COMMENT$ -->\" Insert a XML fix comment for ABC-12. variables=[COMMENT] segments=[COMMENT] context=XML\n"
            + "  j (user) \"// FIX ABC-13 \" Insert a Java fix comment for ABC-13. variables=[] segments=[] context=JAVA_CODE\n"
            + "  x (user) \"<!-- FIX ABC-13 $COMMENT$ -->\" Insert a XML fix comment for ABC-13. variables=[COMMENT] segments=[COMMENT] context=XML\n"
            + "todo patterns:\n  \\btodo\\b.*\n  \\bfixme\\b.*\n  \\bFIX \\QABC-13\\E\\b.*\n"
            + "todo filters:\n  ABC-13 [ \\bFIX \\QABC-13\\E\\b.* ]\n"
            + "todo view selected filters: ABC-13, ABC-13\n";

    /** The first card appends its FIX pattern, the next replaces it and drops the emptied filter; blank text and Cancel change nothing. */
    @Test
    public void aNewCardSetsCommitMessageTemplatesAndTodosBlankOrCancelKeepThem() throws Exception {
        // Each "answer" is queued before the action whose dialog it fills: the field text, then
        // the button after "|". "answer |OK" submits an empty field, and "answer Cancel" presses
        // Cancel without text.
        String out = HostSession.run(HostSession.project(temp.getRoot()),
                "answer ABC-12|OK", "action Monkey.ChangeCard", "settings",
                "answer ABC-13|OK", "action Monkey.ChangeCard", "settings",
                "answer |OK", "action Monkey.ChangeCard", "answer Cancel", "action Monkey.ChangeCard", "settings");
        // The first dialog shows an empty field because no card has been set yet.
        assertTrue(out, out.contains("dialog: Change Storycard\n  Please type the new Storycard ID\n  field: \n"));
        assertTrue(out, out.contains("todo patterns:\n  \\btodo\\b.*\n  \\bfixme\\b.*\n  \\bFIX \\QABC-12\\E\\b.*\n"
                + "todo filters:\n  ABC-12 [ \\bFIX \\QABC-12\\E\\b.* ]\ntodo view selected filters: ABC-12, ABC-12\n"));
        // The next dialog is prefilled with the previous card, ABC-12.
        assertTrue(out, out.contains("  field: ABC-12\n"));
        // Three settings commands split the output into four pieces. Piece 0 is everything before
        // the first dump, and pieces 1 to 3 each begin with one dump.
        String[] settings = out.split("> settings\n");
        assertEquals(4, settings.length);
        // Piece 2 begins with the dump after ABC-13. Piece 3 follows the blank and Cancel
        // attempts, so equal prefixes show those attempts changed nothing.
        assertTrue(out, settings[2].startsWith(ABC_13));
        assertTrue(out, settings[3].startsWith(ABC_13));
        // The Cancel dialog still shows ABC-13, proving the blank OK before it did not clear the
        // card.
        assertTrue(out, settings[2].contains("  field: ABC-13\n  buttons: [OK] [Cancel]\n  pressed: Cancel\n"));
    }
}
