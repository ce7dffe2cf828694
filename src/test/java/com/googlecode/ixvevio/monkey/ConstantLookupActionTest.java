/*
 * Checks the ConstantLookup action on string literals through scripted carets and dialog answers.
 * Several public constants with the literal's value are offered as rows of a choice dialog. A
 * single non-public one is offered behind a Yes/No question. A literal with no matching constant,
 * a caret off a string literal, and a constant's own initializer each produce an error message.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Replace literal with constant: a constant holding the literal's value, chosen from a list when several are public. */
public class ConstantLookupActionTest {
    /**
     * Fresh temporary root per test; the project folder is created inside it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void severalPublicConstantsAreOfferedInAList() throws Exception {
        // "hello" is held by two public constants, Consts.HELLO and Other.HI, and by the
        // package-private Consts.GREETING.
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/app/Consts.java", "package app;\n\npublic class Consts {\n    public static final String HELLO = \"hello\";\n"
                        + "    static final String GREETING = \"hello\";\n}\n",
                "src/main/java/app/Other.java", "package app;\n\npublic class Other {\n    public static final String HI = \"hello\";\n}\n",
                "src/main/java/app/Use.java", "package app;\n\npublic class Use {\n    String a = \"hello\";\n}\n");
        // In "    String a = \"hello\";", column 16 is the opening quote, so 4:17 is inside the
        // literal. The queued answer picks the Other.HI row and presses OK.
        String out = HostSession.run(project, "caret src/main/java/app/Use.java:4:17", "answer Other.HI|OK", "action Monkey.ConstantLookup");
        // Only the two public constants become rows; GREETING is not listed while public matches
        // exist.
        assertTrue(out, out.contains("dialog: Replace with Constant\n  There are multiple matches for the literal \"hello\".\nPlease choose a constant to use.\n"
                + "  row: Consts.HELLO\n  row: Other.HI\n"));
        // Use is in the same package as Other, so the replacement is the class-qualified name
        // alone.
        assertEquals("package app;\n\npublic class Use {\n    String a = Other.HI;\n}\n", HostSession.read(new File(project, "src/main/java/app/Use.java")));
    }

    @Test
    public void aNonPublicConstantAsksFirstAndTheErrorsSaySo() throws Exception {
        // "bye" has only the package-private Consts.BYE, "none" has no constant, and "hi" has a
        // public constant in the other package lib.
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/app/Consts.java", "package app;\n\npublic class Consts {\n    static final String BYE = \"bye\";\n}\n",
                "src/main/java/lib/Words.java", "package lib;\n\npublic class Words {\n    public static final String HI = \"hi\";\n}\n",
                "src/main/java/app/Use.java", "package app;\n\npublic class Use {\n    String b = \"bye\";\n    String c = \"none\";\n    String d = \"hi\";\n}\n");
        // 4:17, 5:17 and 6:17 fall inside the "bye", "none" and "hi" literals, while 5:5 is on the
        // String type. In Consts, 4:32 is the first character of BYE's own initializer "bye",
        // after the quote at column 31.
        String out = HostSession.run(project, "caret src/main/java/app/Use.java:4:17", "answer Yes", "action Monkey.ConstantLookup",
                "caret src/main/java/app/Use.java:5:17", "action Monkey.ConstantLookup", "caret src/main/java/app/Use.java:5:5", "action Monkey.ConstantLookup",
                "caret src/main/java/app/Use.java:6:17", "action Monkey.ConstantLookup", "caret src/main/java/app/Consts.java:4:32", "action Monkey.ConstantLookup");
        // With no public match, the single private constant is offered by name, and the queued Yes
        // accepts it.
        assertTrue(out, out.contains("message: There are no public constants for the literal \"bye\"\n but there was one private constant Consts.BYE\n"
                + "Would you like to use this constant?\n  pressed: Yes\n"));
        // The constant's own initializer is not offered itself.
        assertEquals(out, 2, out.split("message: Can't find an existing constant!\n", -1).length - 1);
        // Reported for the caret on the String type, which is not a string literal.
        assertTrue(out, out.contains("message: Can only lookup constants for string literals\n"));
        // The constant from another package is written fully qualified, and Use gets no import;
        // "none" is left as it was.
        assertEquals("package app;\n\npublic class Use {\n    String b = Consts.BYE;\n    String c = \"none\";\n    String d = lib.Words.HI;\n}\n",
                HostSession.read(new File(project, "src/main/java/app/Use.java")));
    }
}
