/*
 * Tests drive the plugin through HostSession: each builds a project folder from path and text
 * pairs, sends the host caret, action and completion commands, then checks the rewritten sources
 * and the printed lines. The first test runs CreateAutoboundary from four callers of shop.Order.
 * This yields an interface for instances and a factory interface for construction and statics
 * under BOUNDARY, and it rewrites each caller to go through an orderFactory field.
 * GotoImplementation then leads from a boundary method back to the real class. The second test
 * checks that completion after a qualifier typed by the boundary interface lists the real class's
 * members, while other qualifiers are left as they are.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Create Autoboundary, then going to the implementation from what it made, and completion through a boundary. */
public class AutoboundaryTest {
    /**
     * Gives each test a fresh root; HostSession.project makes the "project" folder inside it, and
     * HostSession.run writes stderr.txt beside that folder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Project-relative folder where the generated interfaces land; its package ends in shop,
     * matching the package of the real class.
     */
    static final String BOUNDARY = "src/main/java/au/com/suncorp/easydoc/autoboundary/shop/";
    /**
     * The real class holds one member of each kind the tool treats differently. A public constant
     * is copied into the instance interface, and the constructor becomes newOrder on the factory.
     * The instance method stays on the instance interface, the static method becomes a factory
     * method, and the private field is left out of both.
     */
    static final String ORDER = "package shop;\n\npublic class Order {\n    public static final int MAX = 10;\n    private int n;\n\n"
            + "    public Order(int n) {\n        this.n = n;\n    }\n\n    public int total(int a) {\n        return n * a;\n    }\n\n"
            + "    public static void reset() {\n    }\n}\n";

    @Test
    public void boundariesAreMadeOnceAndUsedAndLeadBackToTheRealClass() throws Exception {
        // The four callers use Order in different ways: Shop uses every member, Till constructs
        // and calls total, Stock only constructs, and Limit only reads MAX.
        File project = HostSession.project(temp.getRoot(), "src/main/java/shop/Order.java", ORDER,
                "src/main/java/app/Shop.java", "package app;\n\nimport shop.Order;\n\npublic class Shop {\n    public int buy() {\n"
                        + "        Order o = new Order(3);\n        Order.reset();\n        return o.total(2) + Order.MAX;\n    }\n}\n",
                "src/main/java/app/Till.java", "package app;\n\nimport shop.Order;\n\npublic class Till {\n    int ring() {\n"
                        + "        return new Order(1).total(1);\n    }\n}\n",
                "src/main/java/app/Stock.java", "package app;\n\nimport shop.Order;\n\npublic class Stock {\n    Order make() {\n"
                        + "        Order o = new Order(2);\n        return o;\n    }\n}\n",
                "src/main/java/app/Limit.java", "package app;\n\nimport shop.Order;\n\npublic class Limit {\n    int max() {\n"
                        + "        return Order.MAX;\n    }\n}\n");
        // Each caret names the file as earlier commands left it. The first Shop caret sits on the
        // type name in "Order o", and the Till caret sits on Order inside "new Order(1)". The
        // second action on Shop hits the existing boundary. Shop 12:19 falls inside "total" in the
        // rewritten line "return o.total(2) ...", so GotoImplementation starts from a boundary
        // method.
        String out = HostSession.run(project, "caret src/main/java/app/Shop.java:7:9", "action Monkey.CreateAutoboundary",
                "caret src/main/java/app/Till.java:7:20", "action Monkey.CreateAutoboundary",
                "caret src/main/java/app/Shop.java:7:9", "action Monkey.CreateAutoboundary",
                "caret src/main/java/app/Shop.java:12:19", "action GotoImplementation",
                "caret src/main/java/app/Stock.java:7:9", "action Monkey.CreateAutoboundary",
                "caret src/main/java/app/Limit.java:7:16", "action Monkey.CreateAutoboundary");
        // Shop's import of shop.Order is swapped for the two boundary types, and an orderFactory
        // field is added. "new Order(3)" becomes orderFactory.newOrder(3), and the static reset()
        // call goes through the same field.
        assertEquals("package app;\n\nimport au.com.suncorp.easydoc.autoboundary.shop.Order;\nimport au.com.suncorp.easydoc.autoboundary.shop.OrderFactory;\n\n"
                        + "public class Shop {\n    OrderFactory orderFactory;\n\n    public int buy() {\n        Order o = orderFactory.newOrder(3);\n"
                        + "        orderFactory.reset();\n        return o.total(2) + orderFactory.MAX;\n    }\n}\n",
                HostSession.read(new File(project, "src/main/java/app/Shop.java")));
        // The instance interface keeps MAX by initialising it from the real shop.Order.MAX, and
        // declares total with its parameter. The private field n, the constructor and the static
        // reset are absent.
        assertEquals("package au.com.suncorp.easydoc.autoboundary.shop;\n\npublic interface Order {\n    int MAX = shop.Order.MAX;\n\n    int total(int a);\n}\n",
                HostSession.read(new File(project, BOUNDARY + "Order.java")));
        // The factory interface turns the constructor into newOrder with the same parameter list
        // and declares the static reset as a plain interface method.
        assertEquals("package au.com.suncorp.easydoc.autoboundary.shop;\n\npublic interface OrderFactory {\n    Order newOrder(int n);\n\n    void reset();\n}\n",
                HostSession.read(new File(project, BOUNDARY + "OrderFactory.java")));
        // Only the first action creates files, and it opens the instance interface before the
        // factory.
        assertTrue(out, out.contains("opened: " + BOUNDARY + "Order.java\nopened: " + BOUNDARY + "OrderFactory.java\n"));
        // Till's rewrite reuses the interfaces made for Shop; the constructor call is routed
        // through the factory and the chained total call is kept.
        assertTrue(HostSession.read(new File(project, "src/main/java/app/Till.java")).contains("return orderFactory.newOrder(1).total(1);"));
        // Running the action again on Shop, whose caller is already rewritten, only prints this
        // message.
        assertTrue(out, out.contains("Class au.com.suncorp.easydoc.autoboundary.shop.OrderFactory is already in autoboundary!"));
        assertTrue(out, out.contains("navigate: src/main/java/shop/Order.java:11:16"));
        // Only constructed, or only its constant read: the file still gets the instance boundary.
        String imports = "import au.com.suncorp.easydoc.autoboundary.shop.Order;\n";
        // Stock only constructs Order, yet it still imports the instance interface.
        assertTrue(out, HostSession.read(new File(project, "src/main/java/app/Stock.java")).contains(imports));
        // The Order import is followed directly by the blank line and the class header, so the
        // Order import is the last import line in Limit.
        assertTrue(out, HostSession.read(new File(project, "src/main/java/app/Limit.java")).contains(imports + "\npublic class Limit {\n"));
    }

    /**
     * In Till, "order" is typed by the boundary interface through a single-type import, and "pr"
     * is a shop.Pricing. Desk reaches the same interface through a wildcard import and also holds
     * an unknown qualifier, "nosuch".
     */
    @Test
    public void completionAfterABoundaryTypedQualifierSeesTheRealClassAndLeavesOtherQualifiersAlone() throws Exception {
        File project = HostSession.project(temp.getRoot(), "src/main/java/shop/Order.java", ORDER,
                "src/main/java/shop/Pricing.java", "package shop;\n\npublic class Pricing {\n    public int price;\n}\n",
                BOUNDARY + "Order.java", "package au.com.suncorp.easydoc.autoboundary.shop;\n\npublic interface Order {\n    int total(int a);\n}\n",
                "src/main/java/app/Till.java", "package app;\n\nimport au.com.suncorp.easydoc.autoboundary.shop.Order;\n\n"
                        + "public class Till {\n    Order order;\n    shop.Pricing pr;\n\n    public void ring() {\n        order.\n    }\n\n"
                        + "    public void add() {\n        order.to\n    }\n\n    public void price() {\n        pr.\n    }\n}\n",
                "src/main/java/app/Desk.java", "package app;\n\nimport au.com.suncorp.easydoc.autoboundary.shop.*;\n\n"
                        + "public class Desk {\n    Order order;\n\n    public void ring() {\n        order.\n        nosuch.\n    }\n}\n");
        // Carets sit just after the dot or the typed prefix. Till 18:12 follows "pr.", 10:15
        // follows "order.", and 14:17 follows "order.to"; Desk 9:15 follows "order." and 10:16
        // follows "nosuch.". Desk 1:1 is the start of the file. Till 18:12 is completed both
        // before and after the boundary completions.
        String out = HostSession.run(project, "caret src/main/java/app/Till.java:18:12", "action CodeCompletion",
                "caret src/main/java/app/Till.java:10:15", "action CodeCompletion", "caret src/main/java/app/Till.java:14:17",
                "action CodeCompletion", "caret src/main/java/app/Till.java:18:12", "action CodeCompletion",
                "caret src/main/java/app/Desk.java:9:15", "action CodeCompletion", "caret src/main/java/app/Desk.java:10:16",
                "action CodeCompletion", "caret src/main/java/app/Desk.java:1:1", "action CodeCompletion");
        StringBuilder seen = new StringBuilder();
        // Only completion and error lines are kept, so other host output such as opened files or
        // prompts cannot disturb the exact comparison.
        for (String line : out.split("\n")) if (line.startsWith("completion") || line.startsWith("error")) seen.append(line).append('\n');
        // Pricing's list appears twice, once before and once after the boundary completions. This
        // shows that mapping "order" to the real class does not leak into other qualifiers.
        String pricing = "completion in shop.Pricing: clone, equals, finalize, getClass, hashCode, notify, notifyAll, price, toString, wait\n";
        // Lists are sorted by name and include Object's methods. For Till's "order." the list
        // shows the real class's private n, static MAX and reset. The "to" prefix narrows it to
        // toString and total. The wildcard-imported Desk gets only the interface's own total plus
        // Object's methods. "nosuch." yields no suggestions, and the file start has nothing to
        // complete.
        assertEquals(out, pricing + "completion in shop.Order: MAX, clone, equals, finalize, getClass, hashCode, n, notify, notifyAll, reset, toString, total, wait\n"
                + "completion in shop.Order: toString, total\n" + pricing
                + "completion in au.com.suncorp.easydoc.autoboundary.shop.Order: clone, equals, finalize, getClass, hashCode, notify, notifyAll, toString, total, wait\n"
                + "completion: no suggestions\ncompletion: nothing to complete\n", seen.toString());
        // Completion only lists members; Till's import of the boundary interface is still there
        // afterwards.
        assertTrue(HostSession.read(new File(project, "src/main/java/app/Till.java")).contains("import au.com.suncorp.easydoc.autoboundary.shop.Order;"));
    }
}
