/*
 * Runs CreateFactory on several classes and interfaces, with carets on their names and scripted
 * dialog answers, then checks the factory interface, implementation and test that it writes. The
 * cases are a single constructor with one parameter moved into the factory, an interface with a
 * default implementation, and a class with two constructors where one is chosen. An interface
 * without an implementation and a class with only a private constructor produce messages and no
 * files. Everything is compiled at the end with CreateComponentActionTest.assertCompiles.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CreateFactoryActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void factoriesForAConstructorAChosenOneAndAnInterfacesDefaultImplementation() throws Exception {
        // Widget has one three-parameter constructor, and Part is implemented by DefaultPart(int).
        // Gadget has no implementation, Secret has only a private constructor, and Order has a
        // no-argument and an int constructor.
        File project = HostSession.project(temp.getRoot(),
                "src/main/java/app/Widget.java", "package app;\n\nimport java.util.List;\n\npublic class Widget {\n"
                        + "    public Widget(String name, int size, List parts) {\n    }\n}\n",
                "src/main/java/app/Part.java", "package app;\n\npublic interface Part {\n}\n",
                "src/main/java/app/DefaultPart.java", "package app;\n\npublic class DefaultPart implements Part {\n    public DefaultPart(int size) {\n    }\n}\n",
                "src/main/java/app/Gadget.java", "package app;\n\npublic interface Gadget {\n}\n",
                "src/main/java/app/Secret.java", "package app;\n\npublic class Secret {\n    private Secret() {\n    }\n}\n",
                "src/main/java/shop/Order.java", "package shop;\n\npublic class Order {\n    public Order() {\n    }\n\n    public Order(int n) {\n    }\n}\n",
                "src/test/java/shop/OrderTest.java", "package shop;\n\npublic class OrderTest {\n}\n");
        // Each caret is on the type name in its header. "String name|OK" picks the parameters that
        // become fields of the factory. For Part, Yes accepts DefaultPart and OK picks no
        // parameter. For Order, "answer 1" picks the constructor and "int n|OK" moves n into the
        // factory.
        String out = HostSession.run(project,
                "caret src/main/java/app/Widget.java:5:15", "answer String name|OK", "action Monkey.CreateFactory",
                "caret src/main/java/app/Part.java:3:20", "answer Yes", "answer OK", "action Monkey.CreateFactory",
                "caret src/main/java/shop/Order.java:3:15", "answer 1", "answer int n|OK", "action Monkey.CreateFactory",
                "caret src/main/java/app/Gadget.java:3:20", "action Monkey.CreateFactory",
                "caret src/main/java/app/Secret.java:3:15", "action Monkey.CreateFactory");
        // The chosen parameter, name, leaves create's parameter list, and the others keep their
        // order and types; the import of List is kept.
        assertEquals("package app;\n\nimport java.util.List;\n\npublic interface WidgetFactory {\n    Widget create(int size, List parts);\n}\n",
                HostSession.read(new File(project, "src/main/java/app/WidgetFactory.java")));
        // The chosen parameter becomes a final field set through the implementation's constructor
        // and is passed back in its original first position.
        assertEquals("package app;\n\nimport java.util.List;\n\npublic class DefaultWidgetFactory implements WidgetFactory {\n"
                        + "    private final String name;\n\n    public DefaultWidgetFactory(String name) {\n        this.name = name;\n    }\n\n"
                        + "    public Widget create(int size, List parts) {\n        return new Widget(name, size, parts);\n    }\n}\n",
                HostSession.read(new File(project, "src/main/java/app/DefaultWidgetFactory.java")));
        // The test names the factory field after the interface, widgetFactory, and adds a field
        // for the constructor parameter.
        assertTrue(HostSession.read(new File(project, "src/test/java/app/DefaultWidgetFactoryTest.java")).contains(
                "public class DefaultWidgetFactoryTest {\n    DefaultWidgetFactory widgetFactory;\n    String name;\n}"));
        // For an interface the tool proposes the class implementing it and asks before using it.
        assertTrue(out, out.contains("message: You have chosen to create a Factory for an interface.\n"
                + "Would you like to construct instances of the default implementation\napp.DefaultPart?\n  pressed: Yes"));
        // The factory for the interface returns the interface type but builds DefaultPart, passing
        // the remaining parameter size through.
        assertTrue(HostSession.read(new File(project, "src/main/java/app/DefaultPartFactory.java")).contains(
                "    public Part create(int size) {\n        return new DefaultPart(size);\n    }"));
        // The answers select Order(int n), as the generated body shows. With n moved into a field,
        // create takes no arguments.
        assertTrue(HostSession.read(new File(project, "src/main/java/shop/DefaultOrderFactory.java")).contains(
                "    public Order create() {\n        return new Order(n);\n    }"));
        // Gadget has no implementing class, so this message appears and no factory file is
        // written.
        assertTrue(out, out.contains("No default implementations could be found."));
        assertFalse(new File(project, "src/main/java/app/GadgetFactory.java").exists());
        // Secret's only constructor is private, so nothing is generated for it.
        assertTrue(out, out.contains("message: This class has no public constructors"));
        // The generated factories and tests must compile against the given classes.
        CreateComponentActionTest.assertCompiles(project, temp.newFolder("classes"));
    }
}
