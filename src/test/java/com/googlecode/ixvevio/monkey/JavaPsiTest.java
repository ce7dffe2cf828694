package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the host's Java PSI the jobs rest on: types and assignability, the tree around the caret, edits and their layout. */
public class JavaPsiTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static final String STORE_TEST = "src/test/java/app/StoreTest.java";

    private File project() throws Exception {
        String[] all = Arrays.copyOf(InspectionsTest.SOURCES, 10);
        all[6] = "src/main/java/app/Store.java";
        all[7] = "package app;\n\npublic class Store {\n    public int count(int n) {\n        return n;\n    }\n\n"
                + "    public Object keep(Object o) {\n        return o;\n    }\n\n    public Number size(long n) {\n        return null;\n    }\n}\n";
        all[8] = STORE_TEST;
        all[9] = "package app;\n\npublic class StoreTest extends MockTestCase {\n    Store mockStore;\n\n    public void testStore() {\n"
                + "        expectOneCallTo(\"count\", mockStore).with(eq(new Integer(1))).will(returnValue(new Integer(2)));\n"
                + "        expectOneCallTo(\"keep\", mockStore).with(eq(\"a\")).will(returnValue(\"b\"));\n"
                + "        expectOneCallTo(\"size\", mockStore).with(eq(new Long(1))).will(returnValue(new Integer(3)));\n"
                + "        expectOneCallTo(\"size\", mockStore).with(eq(\"x\"));\n"
                + "        expectOneCallTo(\"count\", mockStore).with(eq(new Integer(1))).will(returnValue(\"c\"));\n"
                + "        int n = mockStore.count(3);\n    }\n}\n";
        return HostSession.project(temp.getRoot(), all);
    }

    /** Unboxing to a primitive parameter, widening to Object and to a superclass pass; unrelated types do not. */
    @Test
    public void assignabilityUnboxesAndWidensByInheritance() throws Exception {
        String out = HostSession.run(project(), "inspect " + STORE_TEST);
        assertTrue(out, out.contains("2 problem(s) in " + STORE_TEST + "\n"));
        assertTrue(out, out.contains("1 " + STORE_TEST + ":10:48 [MockExpectsChecker] app.Store.size() does not have a signature of type java.lang.String\n"));
        assertTrue(out, out.contains("2 " + STORE_TEST + ":11:74 [MockExpectsChecker] Cannot return java.lang.String from int app.Store.count()\n"));
    }

    /** Whitespace after a statement has the statement as its previous sibling; a method header is not inside a call. */
    @Test
    public void whitespaceLeavesHaveRealSiblings() throws Exception {
        String out = HostSession.run(project(), "caret " + STORE_TEST + ":12:36", "intentions", "caret " + STORE_TEST + ":6:30", "intentions");
        assertTrue(out, out.contains("caret: " + STORE_TEST + ":12:36\n> intentions\n1 Convert to an expectation\n"));
        assertTrue(out, out.contains("caret: " + STORE_TEST + ":6:30\n> intentions\nno intentions here\n"));
    }

    /** A string literal's token is the caret's element; replacing the literal keeps the rest of the line. */
    @Test
    public void literalReplacedByItsOnlyPublicConstant() throws Exception {
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/app/Consts.java", "package app;\n\npublic class Consts {\n    public static final String HELLO = \"hello\";\n}\n",
                "src/main/java/app/Use.java", "package app;\n\npublic class Use {\n    String a = \"hello\" + \"hello world\";\n}\n");
        String out = HostSession.run(project, "caret src/main/java/app/Use.java:4:17", "action Monkey.ConstantLookup");
        assertFalse(out, out.contains("error"));
        assertEquals("package app;\n\npublic class Use {\n    String a = Consts.HELLO + \"hello world\";\n}\n",
                HostSession.read(new File(project, "src/main/java/app/Use.java")));
    }
}
