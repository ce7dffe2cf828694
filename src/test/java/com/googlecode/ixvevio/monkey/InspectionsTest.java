/*
 * Runs the host's inspect command on a test class built to trip each of the plugin's inspections,
 * then applies quick fixes with "fix N" and checks the printed problems and the file text.
 * Problems are numbered by the inspect command that came just before. fix sets the project field,
 * and text then reads the test file from it. Other tests use their own small sources for the
 * constructor checks on InstanceProvider calls, JDK classes, moving doc comments and rereading a
 * file after refresh.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plugin's inspections over a test file, as `inspect` lists them, and their quick fixes through `fix N`. */
public class InspectionsTest {
    /**
     * Fresh root per test, so every project starts from SOURCES.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * MockTestCase and Expectation provide the calls the mock inspections look for:
     * expectOneCallTo, with, will, eq, returnValue and resolveFieldsByType. Repo offers
     * find(String) and a static getInstance. Each RepoTest field is built to raise certain
     * problems. repo is uninitialised, read by holder's initialiser and passed to an expectation,
     * and mockStore already has the mock prefix. cached uses getInstance and is private, SHARED is
     * a static constant, uniqueName has an initialiser, holder is listed in resolveFieldsByType,
     * and unused is never read.
     */
    static final String[] SOURCES = {
            "src/test/java/app/MockTestCase.java", "package app;\n" +
            "\n" +
            "public class MockTestCase {\n" +
            "    public Expectation expectOneCallTo(String name, Object mock) {\n" +
            "        return new Expectation();\n" +
            "    }\n" +
            "\n" +
            "    public Object eq(Object value) {\n" +
            "        return value;\n" +
            "    }\n" +
            "\n" +
            "    public Object returnValue(Object value) {\n" +
            "        return value;\n" +
            "    }\n" +
            "\n" +
            "    public void resolveFieldsByType(String[] names) {\n" +
            "    }\n" +
            "}\n",
            "src/test/java/app/Expectation.java", "package app;\n" +
            "\n" +
            "public class Expectation {\n" +
            "    public Expectation with(Object constraint) {\n" +
            "        return this;\n" +
            "    }\n" +
            "\n" +
            "    public Expectation will(Object stub) {\n" +
            "        return this;\n" +
            "    }\n" +
            "}\n",
            "src/main/java/app/Repo.java", "package app;\n" +
            "\n" +
            "public class Repo {\n" +
            "    public String find(String id) {\n" +
            "        return id;\n" +
            "    }\n" +
            "\n" +
            "    public static Repo getInstance() {\n" +
            "        return new Repo();\n" +
            "    }\n" +
            "}\n",
            "src/test/java/app/RepoTest.java", "package app;\n" +
            "\n" +
            "public class RepoTest extends MockTestCase {\n" +
            "    Repo repo;\n" +
            "    Repo mockStore;\n" +
            "    private Repo cached = Repo.getInstance();\n" +
            "    private static final Repo SHARED = new Repo();\n" +
            "    String uniqueName = \"u\";\n" +
            "    Holder holder = new Holder(repo);\n" +
            "    private int unused;\n" +
            "\n" +
            "    public void setUpFixtures() {\n" +
            "        resolveFieldsByType(new String[]{\"holder\"});\n" +
            "    }\n" +
            "\n" +
            "    public void testFind() {\n" +
            "        expectOneCallTo(\"find\", repo).will(returnValue(SHARED.find(holder.toString())));\n" +
            "        expectOneCallTo(\"nosuch\", mockStore);\n" +
            "        expectOneCallTo(\"find\", mockStore).with(eq(new Integer(1)));\n" +
            "        expectOneCallTo(\"find\", mockStore).with(eq(\"a\")).will(returnValue(new Integer(2)));\n" +
            "        cached.find(\"b\");\n" +
            "    }\n" +
            "}\n",
            "src/test/java/app/Holder.java", "package app;\n" +
            "\n" +
            "public class Holder {\n" +
            "    public Holder(Repo repo) {\n" +
            "    }\n" +
            "}\n"
    };

    /**
     * Project-relative path of the test class every inspection run targets.
     */
    static final String TEST = "src/test/java/app/RepoTest.java";

    /**
     * Set by fix and by tests that build their own project, so text reads the right folder.
     */
    private File project;

    /** Inspects the test file, applies the quick fixes of the problems numbered, in a row, and hands back the printed lines. */
    private String fix(int... numbers) throws Exception {
        // Every call builds a new project, so each test starts from the unchanged SOURCES.
        project = HostSession.project(temp.getRoot(), SOURCES);
        // One inspect comes first, then one "fix N" per number, so all numbers refer to that
        // single listing even after earlier quick fixes change the file.
        String[] commands = new String[numbers.length + 1];
        commands[0] = "inspect " + TEST;
        for (int i = 0; i < numbers.length; i++) commands[i + 1] = "fix " + numbers[i];
        return HostSession.run(project, commands);
    }

    /**
     * Reads the file after the host has exited, so it shows every applied quick fix.
     */
    private String text() throws Exception {
        return HostSession.read(new File(project, TEST));
    }

    @Test
    public void instanceProviderCallsNeedAMatchingPublicConstructorWithBoxedPrimitives() throws Exception {
        // InstanceProvider is placed in the package and class name the checker looks for, and
        // Foo's only constructor takes (String, int).
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/au/com/suncorp/easydoc/util/instance/InstanceProvider.java", "package au.com.suncorp.easydoc.util.instance;\n" +
                        "public class InstanceProvider {\n    public Object newInstance(Class c) { return null; }\n" +
                        "    public Object newInstance(Class c, Object[] args) { return null; }\n}\n",
                "src/main/java/app/Foo.java", "package app;\npublic class Foo {\n    public Foo(String s, int n) {\n    }\n}\n",
                "src/main/java/app/Main.java", "package app;\nimport au.com.suncorp.easydoc.util.instance.InstanceProvider;\npublic class Main {\n" +
                        "    InstanceProvider provider;\n    void make() {\n        provider.newInstance(Foo.class);\n" +
                        "        provider.newInstance(Foo.class, new Object[]{\"a\", new Integer(1)});\n" +
                        "        provider.newInstance(Foo.class, new Object[]{\"a\", \"b\"});\n    }\n}\n");
        // The three calls pass no arguments, (String, Integer) and (String, String).
        String out = HostSession.run(project, "inspect src/main/java/app/Main.java");
        // Only two problems appear, so the boxed Integer was accepted for the int parameter.
        assertTrue(out, out.contains("2 problem(s) in src/main/java/app/Main.java"));
        // The call without arguments is flagged at its start, column 9, because Foo has no empty
        // constructor.
        assertTrue(out, out.contains("1 src/main/java/app/Main.java:6:9 [InstanceProviderChecker] app.Foo does not have an empty constructor."));
        // The (String, String) call is flagged with the argument types it tried.
        assertTrue(out, out.contains("2 src/main/java/app/Main.java:8:9 [InstanceProviderChecker] app.Foo does not have a constructor with types java.lang.String, java.lang.String"));
    }

    @Test
    public void jdkClassesAnswerTheirConstructorsAndMethodsAndEveryClassInheritsObject() throws Exception {
        File project = HostSession.project(temp.getRoot(), SOURCES);
        // Replaces the InstanceProvider file with a version holding only the one-argument
        // newInstance.
        HostSession.write(new File(project, "src/main/java/au/com/suncorp/easydoc/util/instance/InstanceProvider.java"),
                "package au.com.suncorp.easydoc.util.instance;\npublic class InstanceProvider {\n    public Object newInstance(Class c) { return null; }\n}\n");
        // ArrayList has a public no-argument constructor, while AbstractList's is protected.
        // List.get takes int, so an Integer argument should match, and hashCode comes from Object
        // for any mocked class.
        HostSession.write(new File(project, "src/test/java/app/JdkTest.java"), "package app;\nimport au.com.suncorp.easydoc.util.instance.InstanceProvider;\n" +
                "public class JdkTest extends MockTestCase {\n    InstanceProvider provider;\n    java.util.List mockList;\n    Repo mockRepo;\n\n" +
                "    public void testJdk() {\n        provider.newInstance(java.util.ArrayList.class);\n        provider.newInstance(java.util.AbstractList.class);\n" +
                "        expectOneCallTo(\"get\", mockList).with(eq(new Integer(1)));\n        expectOneCallTo(\"nosuch\", mockList);\n" +
                "        expectOneCallTo(\"hashCode\", mockRepo);\n    }\n}\n");
        String out = HostSession.run(project, "inspect src/test/java/app/JdkTest.java");
        // Two problems only: ArrayList, get with an Integer and hashCode on Repo all pass.
        assertTrue(out, out.contains("2 problem(s) in src/test/java/app/JdkTest.java"));
        assertTrue(out, out.contains("1 src/test/java/app/JdkTest.java:10:9 [InstanceProviderChecker] java.util.AbstractList does not have an empty constructor."));
        // The position is the opening quote of "nosuch", column 25, after eight spaces,
        // expectOneCallTo and its parenthesis. The message uses the short name of the mocked type.
        assertTrue(out, out.contains("2 src/test/java/app/JdkTest.java:12:25 [MockExpectsChecker] Class List does not contain method nosuch"));
    }

    @Test
    public void orderingFixSortsStaticThenAccessThenInitialisedThenMocks() throws Exception {
        // Problem 1 is the first misplaced field, repo, and its quick fix reorders the whole
        // class.
        String out = fix(1);
        assertTrue(out, out.contains("1 " + TEST + ":4:5 [ClassOrderingInspection] This field is in the incorrect position in the class (fix: Reorder methods and fields in class)"));
        // holder is flagged as misplaced, but unused on the next line is not.
        assertTrue(out, out.contains(TEST + ":9:5 [ClassOrderingInspection]"));
        assertFalse(out, out.contains(TEST + ":10:5 [ClassOrderingInspection]"));
        // SHARED, the one static field, comes first. Package-private fields come before private
        // ones. Within each group, initialised fields come first, then uninitialised ones, then
        // the mock. So uniqueName and holder, in source order, come before repo and then
        // mockStore, while cached comes before unused.
        assertTrue(text(), text().contains("{\n    private static final Repo SHARED = new Repo();\n    String uniqueName = \"u\";\n" +
                "    Holder holder = new Holder(repo);\n    Repo repo;\n    Repo mockStore;\n    private Repo cached = Repo.getInstance();\n" +
                "    private int unused;\n\n    public void setUpFixtures() {"));
    }

    @Test
    public void orderingFixMovesEachMemberWithItsDocComment() throws Exception {
        // A static method with a doc comment is declared before an instance method.
        project = HostSession.project(temp.getRoot(), "src/main/java/app/Shop.java", "package app;\n\npublic class Shop {\n    /** A static helper. */\n    public static int help() {\n        return 1;\n    }\n\n"
                + "    public void run() {\n    }\n}\n");
        // Problem 1 is the ordering problem; its quick fix is applied straight away.
        HostSession.run(project, "inspect src/main/java/app/Shop.java", "fix 1");
        // The static method now follows the instance method, and its doc comment moved with it.
        assertEquals("package app;\n\npublic class Shop {\n    public void run() {\n    }\n\n"
                + "    /** A static helper. */\n    public static int help() {\n        return 1;\n    }\n}\n", HostSession.read(new File(project, "src/main/java/app/Shop.java")));
    }

    @Test
    public void fieldPassedToAnExpectationIsRenamedMockWithItsUsages() throws Exception {
        // Problem 3 is at repo's name, column 10. The quick fix renames the field and both its
        // uses, in Holder's initialiser and in the expectation.
        String out = fix(3);
        assertTrue(out, out.contains("3 " + TEST + ":4:10 [RenameMockField] This field should be called mockRepo (fix: Rename field to mockRepo)"));
        assertTrue(text(), text().contains("    Repo mockRepo;\n"));
        assertTrue(text(), text().contains("Holder holder = new Holder(mockRepo);"));
        assertTrue(text(), text().contains("expectOneCallTo(\"find\", mockRepo).will("));
    }

    @Test
    public void resolveFieldsByTypeGoesWithItsMethodAndTheFieldsAreWired() throws Exception {
        // Problem 16 is the resolveFieldsByType call. Its quick fix deletes the whole
        // setUpFixtures method and renames the listed field holder to wiredHolder.
        String out = fix(16);
        assertTrue(out, out.contains("16 " + TEST + ":13:9 [RenameWiredField] This call could be removed by prefixing fields with 'wired'"));
        assertFalse(text(), text().contains("setUpFixtures"));
        // The renamed field keeps its initialiser, and the method removed from after unused leaves
        // testFind as the next member.
        assertTrue(text(), text().contains("    Holder wiredHolder = new Holder(repo);\n    private int unused;\n\n    public void testFind() {"));
        // The use in testFind follows the rename.
        assertTrue(text(), text().contains("SHARED.find(wiredHolder.toString())"));
    }

    @Test
    public void privateModifierOfATestFieldIsDroppedAndTheNextFixStillApplies() throws Exception {
        // Both numbers come from the one inspect. Problem 10 still applies after problem 6's quick
        // fix has edited the file.
        String out = fix(6, 10);
        assertTrue(out, out.contains("6 " + TEST + ":6:5 [RemovePrivateField] The private modifier is no longer required (fix: Remove private modifier)"));
        // cached loses its private modifier. SHARED, the constant on the next line, has become the
        // private field shared.
        assertTrue(text(), text().contains("\n    Repo cached = Repo.getInstance();\n    private Repo shared = new Repo();"));
    }

    @Test
    public void getInstanceInitializerIsRemovedAndUniqueFieldsMayHaveNone() throws Exception {
        // Problem 7 points at the start of Repo.getInstance(), column 27 in "    private Repo
        // cached = Repo.getInstance();".
        String out = fix(7);
        assertTrue(out, out.contains("7 " + TEST + ":6:27 [RemoveGetInstance] The initializer is no longer required (fix: Remove initializer)"));
        // Problem 12 points at the "u" literal of uniqueName. The message is followed directly by
        // a newline, so no quick fix is offered for it.
        assertTrue(out, out.contains("12 " + TEST + ":8:25 [RemoveGetInstance] Unique fields cannot have an initializer\n"));
        // Only the initialiser is removed; cached keeps its private modifier.
        assertTrue(text(), text().contains("\n    private Repo cached;\n"));
    }

    @Test
    public void testConstantBecomesAFieldRenamedWithItsUsages() throws Exception {
        // Problem 10 points at the name SHARED, column 31, after "private static final Repo ".
        String out = fix(10);
        assertTrue(out, out.contains("10 " + TEST + ":7:31 [RemoveTestConstant] This constant should be a field (fix: Convert constant to field)"));
        // static and final are dropped and the name is lower-cased, while private stays.
        assertTrue(text(), text().contains("\n    private Repo shared = new Repo();\n"));
        // The use inside testFind follows the new name.
        assertTrue(text(), text().contains("returnValue(shared.find("));
    }

    @Test
    public void uninitialisedFieldReadByAnotherFieldsInitialiserIsReported() throws Exception {
        // With no numbers, this only inspects and prints the problems.
        String out = fix();
        // repo has no initialiser but holder's initialiser reads it.
        assertTrue(out, out.contains("2 " + TEST + ":4:5 [CheckReferencedField] This field needs an initializer as it is referred to by other fields.\n"));
        // mockStore is also uninitialised but no other field reads it, so it is not reported.
        assertFalse(out, out.contains(":5:5 [CheckReferencedField]"));
    }

    @Test
    public void expectationsAreCheckedAgainstTheMockedClass() throws Exception {
        // Again inspect only, to check the expectation problems and the total.
        String out = fix();
        // "nosuch" is not a method of Repo; the problem points at the string's opening quote.
        assertTrue(out, out.contains("17 " + TEST + ":18:25 [MockExpectsChecker] Class Repo does not contain method nosuch\n"));
        // find takes a String, but the expectation's eq argument is an Integer.
        assertTrue(out, out.contains("18 " + TEST + ":19:48 [MockExpectsChecker] app.Repo.find() does not have a signature of type java.lang.Integer\n"));
        // find returns String, but the expectation stubs an Integer return value.
        assertTrue(out, out.contains("19 " + TEST + ":20:62 [MockExpectsChecker] Cannot return java.lang.Integer from java.lang.String app.Repo.find()\n"));
        // The full listing of RepoTest holds 19 problems, numbered 1 to 19.
        assertTrue(out, out.contains("19 problem(s)"));
    }

    @Test
    public void unusedPrivateFieldIsDeletedWithItsLineAndItsProblemIsThenOutOfDate() throws Exception {
        // The second "fix 15" refers to a problem whose field is gone, so the host throws and asks
        // for a new inspect.
        String out = fix(15, 15);
        assertTrue(out, out.contains("error: java.lang.IllegalStateException: problem 15 is out of date: inspect again"));
        assertTrue(out, out.contains("15 " + TEST + ":10:17 [UnusedFields] Private field 'unused' is never used (fix: Remove field 'unused')"));
        // The whole line of the field is deleted, so holder's line is followed directly by the
        // blank line before setUpFixtures.
        assertTrue(text(), text().contains("    Holder holder = new Holder(repo);\n\n    public void setUpFixtures() {"));
    }

    @Test
    public void aFileChangedOnDiskAfterAFixIsReadAnewAtRefresh() throws Exception {
        // Two unused private fields: problem 1 is a and problem 2 is b.
        String order = "src/main/java/app/Order.java";
        project = HostSession.project(temp.getRoot(), order, "package app;\n\npublic class Order {\n    private int a;\n    private int b;\n}\n");
        // The first quick fix removes a. The write command then replaces the file on disk with
        // fields c and d, sending escaped \n that the host turns into line breaks. refresh rereads
        // the file before the second inspect, whose problem 1 is c.
        String out = HostSession.run(project, "inspect " + order, "fix 1", "write " + order + " package app;\\n\\npublic class Order {\\n    private int c;\\n"
                + "    private int d;\\n}\\n", "refresh", "inspect " + order, "fix 1");
        assertTrue(out, out.contains("2 " + order + ":5:17 [UnusedFields] Private field 'd' is never used"));
        // Problem 1 of the new listing removed c, leaving only d.
        assertEquals("package app;\n\npublic class Order {\n    private int d;\n}\n", HostSession.read(new File(project, order)));
    }
}
