/*
 * Runs navigation actions in a host session and checks the files opened and the positions
 * navigated to. Go to implementation on a method in the boundary package jumps to the class with
 * the same name outside that package. Find Caller lists callers, in a popup when there is more
 * than one; each answer command chooses the row in advance.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Go to implementation from a boundary and Find Caller, which navigate by the element at the caret. */
public class NavigationTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The boundary interfaces live under this prefix, and their real classes sit in the same
     * subpackage directly under src/main/java.
     */
    static final String BOUNDARY = "src/main/java/au/com/suncorp/easydoc/autoboundary/shop/";

    @Test
    public void boundaryMethodsLeadToTheRealClassOtherwiseTheIdesOwnActionRuns() throws Exception {
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/shop/Order.java", "package shop;\n\npublic class Order {\n    public Order() {\n    }\n\n    public Order(int n) {\n    }\n\n"
                        + "    public int total(int a) {\n        return a;\n    }\n}\n",
                BOUNDARY + "Order.java", "package au.com.suncorp.easydoc.autoboundary.shop;\n\npublic interface Order {\n    int total(int a);\n}\n",
                BOUNDARY + "OrderFactory.java", "package au.com.suncorp.easydoc.autoboundary.shop;\n\npublic interface OrderFactory {\n    Order newOrder(int n);\n}\n",
                "src/main/java/app/Job.java", "package app;\n\npublic interface Job {\n    void work();\n}\n",
                "src/main/java/app/Worker.java", "package app;\n\npublic class Worker implements Job {\n    public void work() {\n    }\n}\n");
        // The first caret is on total in the boundary Order, the second on newOrder in the
        // factory, and the third on work in an interface outside the boundary.
        String out = HostSession.run(project, "caret " + BOUNDARY + "Order.java:4:10", "action GotoImplementation",
                "caret " + BOUNDARY + "OrderFactory.java:4:12", "action GotoImplementation",
                "caret src/main/java/app/Job.java:4:11", "action GotoImplementation");
        assertTrue(out, out.contains("> action GotoImplementation\nopened: src/main/java/shop/Order.java\nnavigate: src/main/java/shop/Order.java:10:16\n"));
        assertTrue(out, out.contains("> action GotoImplementation\nopened: src/main/java/shop/Order.java\nnavigate: src/main/java/shop/Order.java:7:12\n"));
        // Job is not under the boundary prefix, so the host's own action finds Worker.work.
        assertTrue(out, out.contains("> action GotoImplementation\nopened: src/main/java/app/Worker.java\nnavigate: src/main/java/app/Worker.java:4:17\n"));
    }

    @Test
    public void callersOfAMethodAndOfWhatItOverridesInItsOwnKindOfSource() throws Exception {
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/pkg/Job.java", "package pkg;\n\npublic interface Job {\n    void work();\n}\n",
                "src/main/java/pkg/Worker.java", "package pkg;\n\npublic class Worker implements Job {\n    public void work() {\n    }\n\n"
                        + "    public void rest() {\n    }\n}\n",
                "src/main/java/pkg/Task.java", "package pkg;\n\npublic class Task implements Runnable {\n    public void run() {\n    }\n}\n",
                "src/main/java/pkg/User.java", "package pkg;\n\npublic class User {\n    void direct() {\n        new Task().run();\n    }\n\n"
                        + "    void viaRunnable() {\n        Runnable r = new Task();\n        r.run();\n    }\n}\n",
                "src/main/java/pkg/B.java", "package pkg;\n\npublic class B {\n    void go(Job job) {\n        job.work();\n    }\n}\n",
                "src/main/java/pkg/A.java", "package pkg;\n\npublic class A {\n    void run() {\n        new Worker().work();\n        new Worker().rest();\n    }\n}\n",
                "src/test/java/pkg/WorkerTest.java", "package pkg;\n\npublic class WorkerTest {\n    void testWork() {\n        new Worker().work();\n"
                        + "        new Worker().rest();\n        check();\n    }\n\n    void check() {\n    }\n}\n");
        // Carets sit on Worker.work, Worker.rest, WorkerTest.check, Job.work and Task.run. The
        // answers choose B.go for the first popup and User.viaRunnable for the last.
        String out = HostSession.run(project, "caret src/main/java/pkg/Worker.java:4:18", "answer B.go (pkg)", "action Monkey.FindCaller",
                "caret src/main/java/pkg/Worker.java:7:18", "action Monkey.FindCaller",
                "caret src/test/java/pkg/WorkerTest.java:10:10", "action Monkey.FindCaller", "caret src/main/java/pkg/Job.java:4:10", "action Monkey.FindCaller",
                "caret src/main/java/pkg/Task.java:4:17", "answer User.viaRunnable (pkg)", "action Monkey.FindCaller");
        // The plugin's renderer prints its own debugging lines between the rows.
        for (String line : new String[]{"popup: Choose caller to open", "  row: A.run (pkg)", "  row: B.go (pkg)", "  chosen: B.go (pkg)",
                "opened: src/main/java/pkg/B.java\nnavigate: src/main/java/pkg/B.java:5:13"}) {
            assertTrue(out, out.contains(line + "\n"));
        }
        assertTrue(out, out.indexOf("  row: A.run (pkg)") < out.indexOf("  row: B.go (pkg)"));
        // rest has one caller in main source, A.run, so A opens at the call without a popup.
        assertTrue(out, out.contains("> action Monkey.FindCaller\nopened: src/main/java/pkg/A.java\nnavigate: src/main/java/pkg/A.java:6:22\n"));
        assertTrue(out, out.contains("navigate: src/test/java/pkg/WorkerTest.java:7:9\n"));
        // testWork calls work but lies in test source, so it never appears among the callers of a
        // main-source method.
        assertFalse(out, out.contains("WorkerTest.testWork"));
        // Job.java, parsed again once opened, is still what B's call resolves to.
        assertTrue(out, out.contains("caret: src/main/java/pkg/Job.java:4:10\n> action Monkey.FindCaller\nopened: src/main/java/pkg/B.java\nnavigate: src/main/java/pkg/B.java:5:13\n"));
        // A call through the JDK interface Task implements is a caller too.
        assertTrue(out, out.contains("  row: User.direct (pkg)\n"));
        assertTrue(out, out.contains("  chosen: User.viaRunnable (pkg)\nopened: src/main/java/pkg/User.java\nnavigate: src/main/java/pkg/User.java:10:11\n"));
    }
}
