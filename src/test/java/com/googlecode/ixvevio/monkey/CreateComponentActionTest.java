/*
 * Runs CreateComponent with a selection and scripted dialog answers, then checks the generated
 * interface, implementation and test classes. The last step compiles every source of the project
 * with javac through assertCompiles, which CreateFactoryActionTest also uses. The answers are the
 * interface name, the implementation name, then type and name pairs for fields, ending with the
 * button.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CreateComponentActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void newComponentAndDataInTheSelectedPackageWithTheirTestsCompile() throws Exception {
        // The shop package already has an Order interface and its test class, so selecting the
        // test folder later finds an interface on the production side.
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/shop/Order.java", "package shop;\n\npublic interface Order {\n}\n",
                "src/test/java/shop/OrderTest.java", "package shop;\n\npublic class OrderTest {\n}\n");
        // The project only writes files, so the empty app package folder has to be made here to be
        // selectable.
        new File(project, "src/main/java/app").mkdirs();
        // A selection of two entries hides the action. "int[]" is given without a field name. The
        // Address answer contains an empty pair, and the last two selections are the source root
        // with no package and a test package.
        String out = HostSession.run(project, "select src/main/java/app src", "action Monkey.CreateComponent",
                "select src/main/java/app",
                "answer Widget|DefaultWidget|String|string|shop.Order|order|java.util.List|list|int[]|OK", "action Monkey.CreateComponent",
                "answer Gadget|DefaultGadget|OK", "action Monkey.CreateComponent",
                "answer Data|Address|String|street|||int|number|OK", "action Monkey.CreateComponent",
                "select src/main/java", "answer Tool|DefaultTool|String|name|OK", "action Monkey.CreateComponent",
                "select src/test/java/shop", "answer Order|DefaultOrder|OK", "action Monkey.CreateComponent");
        // The action is not offered while two entries are selected.
        assertTrue(out, out.contains("action Monkey.CreateComponent is hidden"));
        assertTrue(out, out.contains("opened: src/main/java/app/Widget.java\n"));
        assertEquals("package app;\n\npublic interface Widget {\n}\n", HostSession.read(new File(project, "src/main/java/app/Widget.java")));
        // The int[] type given without a name gets the field name intsValue; the other fields keep
        // the names typed.
        assertEquals("package app;\n\nimport shop.Order;import java.util.List;\n\npublic class DefaultWidget implements Widget {\n"
                        + "    String string;\n    Order order;\n    List list;\n    int[] intsValue;\n}\n",
                HostSession.read(new File(project, "src/main/java/app/DefaultWidget.java")));
        // The test names the implementation's field after the interface, widget. Fields of the
        // project type and the JDK interface get a "mock" prefix, while String and int[] fields
        // keep their names.
        assertTrue(HostSession.read(new File(project, "src/test/java/app/DefaultWidgetTest.java")).contains(
                "public class DefaultWidgetTest {\n    DefaultWidget widget;\n    String string;\n    Order mockOrder;\n    List mockList;\n    int[] intsValue;\n}"));
        // A component with no fields still gets its test class.
        assertTrue(new File(project, "src/test/java/app/DefaultGadgetTest.java").isFile());
        // With Data as the first answer no interface file is written, and Address becomes a class
        // with getters for its fields.
        assertFalse(new File(project, "src/main/java/app/Data.java").exists());
        assertTrue(HostSession.read(new File(project, "src/main/java/app/Address.java")).contains("    public int getNumber() {\n        return number;\n    }\n"));
        assertTrue(new File(project, "src/test/java/app/AddressTest.java").isFile());
        // Selecting the source root puts both classes in the default package, so the text starts
        // at the class header with no package line.
        assertEquals("public class DefaultTool implements Tool {\n    String name;\n}\n", HostSession.read(new File(project, "src/main/java/DefaultTool.java")));
        assertTrue(HostSession.read(new File(project, "src/test/java/DefaultToolTest.java")).startsWith("public class DefaultToolTest {"));
        // From the test side, the interface already in the production package is kept.
        assertTrue(out, new File(project, "src/main/java/shop/DefaultOrder.java").isFile() && new File(project, "src/test/java/shop/DefaultOrderTest.java").isFile());
        // The generated main and test sources must all compile together with the existing classes.
        assertCompiles(project, temp.newFolder("classes"));
    }

    /** Every Java file of the project compiles with javac. */
    static void assertCompiles(File project, File classes) throws Exception {
        // Compiled classes go to the given folder, away from the project sources.
        List<String> args = new ArrayList<>(List.of("-d", classes.getPath()));
        // Walks both main and test trees, so test classes compile against the production classes
        // they reference; the stream is closed by try-with-resources.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(project, "src").toPath())) {
            args.addAll(files.map(Object::toString).filter(p -> p.endsWith(".java")).collect(Collectors.toList()));
        }
        // The system compiler's run returns 0 only when compilation succeeds. The null streams
        // make it use the standard input, output and error streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }
}
