/*
 * Drives a host session through the plugin's intentions. Each test builds a temporary project from
 * the shared mock sources, a Foo and a Person, plus files of its own. It then moves the caret,
 * lists the intentions offered there and runs one by its number. Finally it checks the printed
 * list and the rewritten file text. Commands run in order within one session, so a caret given
 * after an edit must use the line numbers of the edited file.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The intentions MonkeyProjectPlugin registers: listed at the caret by `intentions`, run by `intention N`. */
public class IntentionsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static final String PERSON = "src/main/java/app/Person.java";

    /** The mock base classes and Repo of InspectionsTest, a Foo and a Person, then the given files. */
    private File project(String... more) throws Exception {
        // Entries alternate path and content. The first six come from SOURCES, slots 6 to 9 hold
        // Foo and Person, and the caller's files, also given as path and content pairs, fill slot
        // 10 onward; with two extra files the array has 14 entries.
        String[] all = Arrays.copyOf(InspectionsTest.SOURCES, 6 + 4 + more.length);
        all[6] = "src/main/java/app/Foo.java";
        all[7] = "package app;\npublic class Foo {\n    public Foo(int n, String s) {\n    }\n}\n";
        all[8] = PERSON;
        all[9] = "package app;\n\nimport java.util.List;\n\npublic class Person {\n    private static final int MAX_SIZE = 3;\n\n"
                + "    public Person(String name, int age, List tags) {\n    }\n\n"
                + "    public int size() {\n        return MAX_SIZE;\n    }\n\n"
                + "    public void greet(String greeting, int times) {\n    }\n\n"
                + "    public Object make() {\n        Foo f = new Foo(1, \"x\");\n        return f;\n    }\n}\n";
        System.arraycopy(more, 0, all, 10, more.length);
        return HostSession.project(temp.getRoot(), all);
    }

    @Test
    public void callOnAMockBecomesAnExpectationAndTheFieldIsRenamedMock() throws Exception {
        File project = project("src/test/java/app/FindTest.java", "package app;\n\npublic class FindTest extends MockTestCase {\n    Repo repo;\n"
                + "    Store mockStore;\n\n    public void testFind() {\n        String id = \"a\";\n        String name = repo.find(id);\n    }\n\n"
                + "    public void testMore() {\n        mockStore.names();\n        mockStore.tag(\"a\", \"b\");\n        mockStore.nosuch();\n    }\n}\n",
                "src/main/java/app/Store.java", "package app;\n\nimport java.util.List;\n\npublic class Store {\n    public List<String> names() {\n"
                        + "        return null;\n    }\n\n    public void tag(String... tags) {\n    }\n}\n");
        String out = HostSession.run(project, "caret src/test/java/app/FindTest.java:15:20", "intentions", "caret src/test/java/app/FindTest.java:14:20",
                "intentions", "intention 1", "caret src/test/java/app/FindTest.java:13:20", "intentions", "intention 1",
                "caret src/test/java/app/FindTest.java:9:27", "intentions", "intention 1");
        assertTrue(out, out.contains("1 Convert to an expectation\n2 Create fields for parameters\n"));
        // A call that resolves to no method is not offered.
        assertTrue(out, out.contains("> intentions\n1 Create fields for parameters\n> caret"));
        // The declaration of name is split into a bare local plus an expectation that returns it.
        // The void tag call gets no will clause, and its two varargs become two eq matchers.
        // names() gets a new List<String> local for its result, and repo is renamed mockRepo.
        assertEquals("package app;\n\npublic class FindTest extends MockTestCase {\n    Repo mockRepo;\n    Store mockStore;\n\n    public void testFind() {\n"
                        + "        String id = \"a\";\n        String name;\n        expectOneCallTo(\"find\", mockRepo).with(eq(id)).will(returnValue(name));\n    }\n\n"
                        + "    public void testMore() {\n        List<String> list;\n        expectOneCallTo(\"names\", mockStore).will(returnValue(list));\n"
                        + "        expectOneCallTo(\"tag\", mockStore).with(eq(\"a\"), eq(\"b\"));\n        mockStore.nosuch();\n    }\n}\n",
                HostSession.read(new File(project, "src/test/java/app/FindTest.java")));
    }

    @Test
    public void constructorCallBecomesAnInstanceProviderCallWithBoxedArguments() throws Exception {
        File project = project("src/main/java/app/Box.java", "package app;\n\npublic class Box<T> {\n    public Box(int n) {\n    }\n}\n",
                "src/main/java/app/Gen.java", "package app;\n\npublic class Gen {\n    Object make() {\n        Box<String> b = new Box<String>(3);\n"
                        + "        Box<String> c = new Box<>(4);\n        return b;\n    }\n}\n");
        String out = HostSession.run(project, "caret " + PERSON + ":19:18", "intentions", "intention 1",
                "caret src/main/java/app/Gen.java:5:25", "intentions", "intention 1", "caret src/main/java/app/Gen.java:6:25", "intentions", "intention 1");
        assertTrue(out, out.contains("1 Convert to an InstanceProvider call\n"));
        // The two arguments are boxed into an Object array, 1 as new Integer(1) and the String as
        // it is. The single-argument Box calls below pass their boxed value without an array.
        assertTrue(HostSession.read(new File(project, PERSON)).contains(
                "        Foo f = (Foo)getInstanceProvider().newInstance(Foo.class, new Object[]{new Integer(1), \"x\"});\n        return f;\n"));
        // Type arguments, the diamond too, are left out of the cast and the class literal.
        assertTrue(out, HostSession.read(new File(project, "src/main/java/app/Gen.java")).contains(
                "        Box<String> b = (Box)getInstanceProvider().newInstance(Box.class, new Integer(3));\n"
                        + "        Box<String> c = (Box)getInstanceProvider().newInstance(Box.class, new Integer(4));\n"));
    }

    @Test
    public void nullChecksAndFieldsForAConstructorOnlyNullChecksForAMethod() throws Exception {
        File project = project("src/main/java/app/Pair.java", "package app;\n\npublic class Pair {\n    private int x, y;\n\n    public Pair(String name) {\n    }\n}\n");
        String out = HostSession.run(project, "caret " + PERSON + ":8:20", "intentions", "intention 1",
                "caret " + PERSON + ":22:20", "intentions", "intention 1", "caret src/main/java/app/Pair.java:6:12", "intentions", "intention 1");
        assertTrue(out, out.contains("1 Add Null Checks and Fields to Constructor\n"));
        assertTrue(out, out.contains("1 Add Null Checks to Method\n"));
        String text = HostSession.read(new File(project, PERSON));
        // Every parameter becomes a private final field placed after MAX_SIZE and is assigned in
        // the body. nullCheck lists only the reference parameters name and tags and skips the int
        // age.
        assertTrue(text, text.contains("    private static final int MAX_SIZE = 3;\n    private final String name;\n    private final int age;\n"
                + "    private final List tags;\n\n    public Person(String name, int age, List tags) {\n        nullCheck(name, tags);\n"
                + "        this.name = name;\n        this.age = age;\n        this.tags = tags;\n    }\n"));
        // The method variant adds only the null check, again leaving out the int parameter times.
        assertTrue(text, text.contains("    public void greet(String greeting, int times) {\n        nullCheck(greeting);\n    }\n"));
        // Each variable of `int x, y` is a field; the new field goes after the declaration.
        assertTrue(out, HostSession.read(new File(project, "src/main/java/app/Pair.java")).contains("    private int x, y;\n    private final String name;\n\n"
                + "    public Pair(String name) {\n        nullCheck(name);\n        this.name = name;\n    }\n"));
    }

    @Test
    public void constantBecomesAFieldAndBackRenamedWithItsUsages() throws Exception {
        File project = project();
        // The second intentions command comes with no new caret, so it runs at the same caret on
        // the converted file; cat prints that file in between.
        String out = HostSession.run(project, "caret " + PERSON + ":6:31", "intentions", "intention 1", "cat " + PERSON, "intentions", "intention 1");
        assertTrue(out, out.contains("1 Convert Constant to Field\n"));
        // MAX_SIZE becomes the instance field maxSize without static and final, and its use in
        // size() is renamed with it.
        assertTrue(out, out.contains("    private int maxSize = 3;\n"));
        assertTrue(out, out.contains("        return maxSize;\n"));
        assertTrue(out, out.contains("1 Convert Field to Constant\n"));
        String text = HostSession.read(new File(project, PERSON));
        assertTrue(text, text.contains("    private static final int MAX_SIZE = 3;\n") && text.contains("        return MAX_SIZE;\n"));
    }

    @Test
    public void mockPrefixIsDroppedFromAFieldAndItsUsages() throws Exception {
        // RunTest does not extend MockTestCase; the caret at 4:12 sits on the field name mockRepo.
        File project = project("src/test/java/app/RunTest.java", "package app;\n\npublic class RunTest {\n    Repo mockRepo;\n\n"
                + "    public void testRun() {\n        mockRepo.find(\"a\");\n    }\n}\n");
        String out = HostSession.run(project, "caret src/test/java/app/RunTest.java:4:12", "intentions", "intention 1");
        assertTrue(out, out.contains("1 Rename mock field to repo\n"));
        assertEquals("package app;\n\npublic class RunTest {\n    Repo repo;\n\n    public void testRun() {\n        repo.find(\"a\");\n    }\n}\n",
                HostSession.read(new File(project, "src/test/java/app/RunTest.java")));
    }

    @Test
    public void callGetsAnArgumentPerParameterAndFieldsForNamesThatResolveToNothing() throws Exception {
        // Crap's existing field two matches crap's second parameter, so only one, three and four
        // have nothing to resolve to.
        File project = project("src/main/java/app/Crap.java", "package app;\n\npublic class Crap {\n    int two;\n\n"
                + "    public void crap(int one, int two) {\n    }\n\n    public void use() {\n        Crap test = new Crap();\n        test.crap();\n    }\n\n"
                + "    public void more(Box<String> box) {\n        crap();\n        box.put();\n        new Empty(1);\n        new Nowhere(2);\n        int[] a = new int[2];\n    }\n}\n",
                "src/main/java/app/Box.java", "package app;\n\npublic class Box<T> {\n    public void put(int three, int four) {\n    }\n}\n",
                "src/main/java/app/Empty.java", "package app;\n\npublic class Empty {\n}\n");
        String out = HostSession.run(project, "caret src/main/java/app/Crap.java:19:21", "intentions", "caret src/main/java/app/Crap.java:17:14", "intentions",
                "intention 2", "caret src/main/java/app/Crap.java:18:14", "intentions", "intention 2", "caret src/main/java/app/Crap.java:16:14", "intentions", "intention 1", "caret src/main/java/app/Crap.java:17:10", "intentions",
                "intention 1", "caret src/main/java/app/Crap.java:14:15", "intentions", "intention 1");
        assertTrue(out, out.contains("1 Create fields for parameters\n"));
        // An array creation names no class, so it is not offered there; a class without constructors, or unknown, changes nothing.
        assertTrue(out, out.contains("> intentions\n1 Convert to an InstanceProvider call\n> caret"));
        assertFalse(out, out.contains("error:"));
        // New fields are appended after the last field, so one follows three and four. test.crap
        // gets no new field because one and two both exist by then. The array creation and the
        // Empty and Nowhere constructions are left unchanged.
        assertEquals(out, "package app;\n\npublic class Crap {\n    int two;\n    private int three;\n    private int four;\n    private int one;\n\n"
                        + "    public void crap(int one, int two) {\n    }\n\n    public void use() {\n        Crap test = new Crap();\n        test.crap(one, two);\n    }\n\n"
                        + "    public void more(Box<String> box) {\n        crap(one, two);\n        box.put(three, four);\n        new Empty(1);\n        new Nowhere(2);\n        int[] a = new int[2];\n    }\n}\n",
                HostSession.read(new File(project, "src/main/java/app/Crap.java")));
    }
}
