package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Replace literal with constant (J6): the public constants holding the literal's value, chosen from a list when several. */
public class ConstantLookupActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void severalPublicConstantsAreOfferedInAList() throws Exception {
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/app/Consts.java", "package app;\n\npublic class Consts {\n    public static final String HELLO = \"hello\";\n"
                        + "    static final String GREETING = \"hello\";\n}\n",
                "src/main/java/app/Other.java", "package app;\n\npublic class Other {\n    public static final String HI = \"hello\";\n}\n",
                "src/main/java/app/Use.java", "package app;\n\npublic class Use {\n    String a = \"hello\";\n}\n");
        String out = HostSession.run(project, "caret src/main/java/app/Use.java:4:17", "answer Other.HI|OK", "action Monkey.ConstantLookup");
        assertTrue(out, out.contains("dialog: Replace with Constant\n  There are multiple matches for the literal \"hello\".\nPlease choose a constant to use.\n"
                + "  row: Consts.HELLO\n  row: Other.HI\n"));
        assertEquals("package app;\n\npublic class Use {\n    String a = Other.HI;\n}\n", HostSession.read(new File(project, "src/main/java/app/Use.java")));
    }
}
