// Part of the host stand-in for IntelliJ IDEA 7: the start. It does IDEA's part (application, plugin, project) and reads the user's typed commands.
package ideastub;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.codeInspection.InspectionToolProvider;
import com.intellij.ide.GeneralSettings;
import com.intellij.ide.startup.StartupActionScriptManager;
import com.intellij.ide.todo.TodoConfiguration;
import com.intellij.ide.todo.TodoFilter;
import com.intellij.ide.todo.TodoView;
import com.intellij.ide.ui.UISettings;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.peer.PeerFactory;
import com.intellij.psi.search.TodoPattern;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class Host {
    public interface Command {
        void run(String args) throws Exception;
    }

    public static PrintStream out = System.out;
    public static HostApplication application;
    public static HostProject project;
    public static HostEditor editor;
    /** The answers `answer` queued, each for the next dialog or chooser. */
    public static final Deque<List<String>> answers = new ArrayDeque<>();
    public static final Map<String, Command> commands = new LinkedHashMap<>();
    /** What the editor's DataContext gives, by data id. */
    public static final Map<String, Supplier<Object>> data = new HashMap<>();
    /** Lines the `settings` command prints, by part. */
    public static final List<Supplier<String>> settings = new ArrayList<>();
    static final Map<KeyStroke, String> keymap = new HashMap<>();
    static final Map<HostFile, HostDocument> documents = new HashMap<>();
    static final Set<HostDocument> changedDocuments = new LinkedHashSet<>();
    static final List<BaseComponent> applicationComponents = new ArrayList<>();
    static final List<ProjectComponent> projectComponents = new ArrayList<>();
    static ClassLoader pluginLoader;
    static HostProjectManager projectManager;

    public static void println(String line) {
        out.println(line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Host PROJECT_FOLDER  (plugin jar in -Dplugin.jar)");
            System.exit(2);
        }
        try {
            run(new File(args[0]), new File(System.getProperty("plugin.jar")), System.in);
        } catch (Throwable e) {
            // The plugin's timer thread would keep a failed start alive.
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Starts IDEA with the plugin on a project folder, runs the typed commands, then closes it all. */
    public static void run(File folder, File pluginJar, InputStream input) throws Exception {
        folder = folder.getAbsoluteFile();
        String home = System.getProperty("host.idea.home", new File(folder.getParentFile(), folder.getName() + ".idea-home").getPath());
        System.setProperty("idea.config.path", new File(home, "config").getPath());
        System.setProperty("idea.system.path", new File(home, "system").getPath());
        System.setProperty("idea.plugins.path", new File(home, "plugins").getPath());
        for (String part : new String[]{"config", "system", "plugins"}) new File(home, part).mkdirs();
        Logger.setFactory(new HostLogger(""));
        StartupActionScriptManager.executeActionScript();
        startApplication(pluginJar);
        openProject(folder);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while (!application.exitRequested && (line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            if (line.equals("exit")) break;
            println("> " + line);
            String name = line.split("\\s+", 2)[0];
            Command command = commands.get(name);
            try {
                if (command == null) throw new IllegalArgumentException("unknown command: " + name + " (known: " + commands.keySet() + ")");
                command.run(line.substring(name.length()).trim());
                runLater();
            } catch (Throwable e) {
                println("error: " + e);
                e.printStackTrace();
            }
        }
        closeAll();
    }

    static void startApplication(File pluginJar) throws Exception {
        application = Stub.of(HostApplication.class);
        new ApplicationManager() {
            {
                ourApplication = application;
            }
        };
        application.registerComponent(ActionManager.class, Stub.of(HostActionManager.class));
        application.registerComponent(CommandProcessor.class, Stub.of(HostCommandProcessor.class));
        application.registerComponent(PeerFactory.class, Stub.of(HostDialogPeer.Peers.class));
        application.registerComponent(ProjectManager.class, projectManager = Stub.of(HostProjectManager.class));
        application.registerComponent(LocalFileSystem.class, Stub.of(HostFileSystem.class));
        application.registerComponent(VirtualFileManager.class, Stub.of(HostFileManager.class));
        application.registerComponent(IntentionManager.class, Stub.of(HostIntentionManager.class));
        GeneralSettings general = new GeneralSettings();
        general.setBrowserPath(System.getProperty("host.browser", ""));
        application.registerComponent(GeneralSettings.class, general);
        // Read by the API jar's list scrolling (PopupChooserBuilder's lists on screen).
        application.registerComponent(UISettings.class, new UISettings());
        HostMessages.install();
        HostActions.register();
        installCommands();

        pluginLoader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, Host.class.getClassLoader());
        FileTemplateManager.pluginLoaders.add(pluginLoader);
        Element plugin;
        try (InputStream in = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, null).getResourceAsStream("META-INF/plugin.xml")) {
            if (in == null) throw new IllegalStateException("no META-INF/plugin.xml in " + pluginJar);
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        println("plugin: " + text(plugin, "name"));
        for (Element component : elements(plugin, "application-components", "component")) {
            Class type = pluginLoader.loadClass(text(component, "implementation-class"));
            String key = text(component, "interface-class");
            BaseComponent instance = (BaseComponent) type.getConstructor().newInstance();
            application.registerComponent(key == null ? type : pluginLoader.loadClass(key), instance);
            applicationComponents.add(instance);
        }
        registerActions(plugin);
        for (BaseComponent component : applicationComponents) component.initComponent();
        for (Element component : elements(plugin, "project-components", "component")) {
            projectComponentClasses.add(pluginLoader.loadClass(text(component, "implementation-class")));
        }
    }

    static final List<Class> projectComponentClasses = new ArrayList<>();

    static void registerActions(Element plugin) throws Exception {
        ActionManager manager = ActionManager.getInstance();
        for (Element element : elements(plugin, "actions", "action")) {
            AnAction action = (AnAction) pluginLoader.loadClass(element.getAttribute("class")).getConstructor().newInstance();
            action.getTemplatePresentation().setText(element.getAttribute("text"));
            action.getTemplatePresentation().setDescription(element.getAttribute("description"));
            String id = element.getAttribute("id");
            manager.registerAction(id, action);
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (!(children.item(i) instanceof Element)) continue;
                Element child = (Element) children.item(i);
                // Any anchor or relative-to-action on add-to-group is ignored and the action is
                // always appended at the end of the group, whereas IDEA places it first, last,
                // before or after another action as asked.
                if (child.getTagName().equals("add-to-group")) {
                    String groupId = child.getAttribute("group-id");
                    AnAction group = manager.getAction(groupId);
                    if (group == null) manager.registerAction(groupId, group = new DefaultActionGroup(groupId, true));
                    ((DefaultActionGroup) group).add(action);
                } else if (child.getTagName().equals("keyboard-shortcut")) {
                    // Only first-keystroke is read: the keymap and second-keystroke attributes
                    // that IDEA honours are ignored, so every shortcut lands in one keymap and a
                    // two-stroke shortcut is bound by its first stroke alone.
                    KeyStroke stroke = KeyStroke.getKeyStroke(child.getAttribute("first-keystroke"));
                    if (stroke == null) throw new IllegalArgumentException("bad keystroke in plugin.xml: " + child.getAttribute("first-keystroke"));
                    keymap.put(stroke, id);
                }
            }
        }
    }

    static void openProject(File folder) throws Exception {
        project = Stub.of(HostProject.class, folder);
        projectManager.open.add(project);
        project.registerComponent(VcsConfiguration.class, new VcsConfiguration(project));
        project.registerComponent(TodoView.class, new TodoView());
        HostProjectParts.register(project);
        for (Class type : projectComponentClasses) {
            ProjectComponent component;
            // Only a constructor taking the Project or one taking nothing is tried; IDEA's
            // component container can also inject other registered components as constructor
            // arguments.
            try {
                component = (ProjectComponent) type.getConstructor(Project.class).newInstance(project);
            } catch (NoSuchMethodException e) {
                component = (ProjectComponent) type.getConstructor().newInstance();
            }
            project.registerComponent(type, component);
            projectComponents.add(component);
        }
        for (ProjectComponent component : projectComponents) component.initComponent();
        project.open = true;
        for (ProjectComponent component : projectComponents) component.projectOpened();
        println("project opened: " + project.getName());
    }

    static void closeAll() {
        for (ProjectComponent component : projectComponents) component.projectClosed();
        project.open = false;
        for (ProjectComponent component : projectComponents) component.disposeComponent();
        projectManager.open.remove(project);
        for (BaseComponent component : applicationComponents) component.disposeComponent();
        println("closed");
        println("actions: NewFromTemplate=" + Stub.name(ActionManager.getInstance().getAction("NewFromTemplate"))
                + " GotoImplementation=" + Stub.name(ActionManager.getInstance().getAction("GotoImplementation"))
                + " CodeCompletion=" + Stub.name(ActionManager.getInstance().getAction("CodeCompletion"))
                + " ProjectManager=" + Stub.name(ProjectManager.getInstance()));
    }

    static void runLater() {
        while (!application.later.isEmpty()) application.later.remove(0).run();
    }

    // ----- documents and editors

    public static HostDocument document(HostFile file) {
        return documents.computeIfAbsent(file, f -> {
            try {
                return Stub.of(HostDocument.class, f, new String(f.contentsToByteArray(), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The document of a file that was read, if any; a file nobody read has none. */
    public static HostDocument cachedDocument(HostFile file) {
        return documents.get(file);
    }

    static void documentChanged(HostDocument document) {
        if (document.file != null) changedDocuments.add(document);
    }

    /** When a command ends, IDEA saves the documents it changed. */
    static void commandFinished() {
        for (Runnable listener : commandListeners) listener.run();
        for (HostDocument document : changedDocuments) {
            try {
                Files.write(document.file.file.toPath(), document.getText().getBytes(StandardCharsets.UTF_8));
                document.file.stamp = document.file.file.lastModified();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            document.changed = false;
        }
        changedDocuments.clear();
    }

    /** Run first when a command ends, for example to write changed PSI into its documents. */
    public static final List<Runnable> commandListeners = new ArrayList<>();

    public static HostEditor open(File file) {
        HostFile vfile = HostFileSystem.file(file);
        if (!file.isFile()) throw new IllegalArgumentException("no such file: " + file);
        // A single editor exists here: opening another file replaces it, whereas IDEA keeps an
        // editor per open file; reopening the current file keeps the same editor and its caret.
        if (editor == null || editor.document.file != vfile) editor = Stub.of(HostEditor.class, document(vfile));
        println("opened: " + relative(file));
        return editor;
    }

    public static File file(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(project.folder, path);
    }

    public static String relative(File file) {
        String base = project.folder.getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        return path.startsWith(base) ? path.substring(base.length()) : path;
    }

    // ----- actions

    public static DataContext dataContext() {
        // Only project and editor are built in; any other id answers only if a supplier was put
        // into data and gives null otherwise, whereas IDEA fills many more ids, such as the file
        // and element at the caret, itself.
        return new DataContext() {
            public Object getData(String id) {
                if (id.equals("project")) return project;
                if (id.equals("editor")) return editor;
                Supplier<Object> supplier = data.get(id);
                return supplier == null ? null : supplier.get();
            }
        };
    }

    static AnActionEvent event(AnAction action, InputEvent input) {
        Presentation presentation = (Presentation) action.getTemplatePresentation().clone();
        return new AnActionEvent(input, dataContext(), "MainMenu", presentation, ActionManager.getInstance(), input == null ? 0 : input.getModifiers());
    }

    /** Runs an action as IDEA does: update() first, then actionPerformed() when it leaves the action visible and enabled. */
    public static void perform(String id, InputEvent input) {
        AnAction action = ActionManager.getInstance().getAction(id);
        if (action == null) throw new IllegalArgumentException("no action " + id);
        AnActionEvent event = event(action, input);
        action.beforeActionPerformedUpdate(event);
        if (!event.getPresentation().isVisible()) {
            println("action " + id + " is hidden");
        } else if (!event.getPresentation().isEnabled()) {
            println("action " + id + " is disabled");
        } else {
            action.actionPerformed(event);
        }
    }

    static void installCommands() {
        commands.put("open", args -> open(file(args)));
        commands.put("caret", args -> {
            String[] parts = args.split(":");
            HostEditor e = open(file(parts[0]));
            int line = Integer.parseInt(parts[1]) - 1;
            int column = Integer.parseInt(parts[2]) - 1;
            e.offset = e.document.getLineStartOffset(line) + column;
            println("caret: " + parts[0] + ":" + parts[1] + ":" + parts[2]);
        });
        commands.put("action", args -> {
            String[] parts = args.split("\\s+", 2);
            KeyEvent key = parts.length > 1 ? keyEvent(KeyStroke.getKeyStroke(parts[1])) : null;
            perform(parts[0], key);
        });
        commands.put("key", args -> {
            KeyStroke stroke = KeyStroke.getKeyStroke(args);
            if (stroke == null) throw new IllegalArgumentException("not a keystroke: " + args);
            String id = keymap.get(stroke);
            if (id == null) throw new IllegalArgumentException("no action is bound to " + stroke);
            perform(id, keyEvent(stroke));
        });
        commands.put("group", args -> {
            ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction(args);
            if (group == null) throw new IllegalArgumentException("no group " + args);
            AnActionEvent event = event(group, null);
            group.update(event);
            println("group " + args + (event.getPresentation().isVisible() ? "" : " (hidden)") + ":");
            for (AnAction child : group.getChildren(event)) {
                AnActionEvent childEvent = event(child, null);
                child.update(childEvent);
                String text = childEvent.getPresentation().getText();
                println("  " + (text == null ? child.getClass().getName() : text)
                        + (childEvent.getPresentation().isVisible() ? "" : " (hidden)")
                        + (childEvent.getPresentation().isEnabled() ? "" : " (disabled)"));
            }
        });
        HostIdeView.install();
        commands.put("answer", args -> answers.add(new ArrayList<>(Arrays.asList(args.split("\\|", -1)))));
        commands.put("cat", args -> {
            File file = file(args);
            HostDocument document = documents.get(HostFileSystem.file(file));
            println("--- " + args);
            out.print(document != null && document.changed ? document.getText() : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            println("---");
        });
        commands.put("write", args -> {
            String[] parts = args.split("\\s+", 2);
            File file = file(parts[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (parts.length > 1 ? parts[1].replace("\\n", "\n") : "").getBytes(StandardCharsets.UTF_8));
        });
        commands.put("delete", args -> com.intellij.openapi.util.io.FileUtil.delete(file(args)));
        commands.put("block-reload", args -> ProjectManagerEx.getInstanceEx().blockReloadingProjectOnExternalChanges());
        commands.put("unblock-reload", args -> ProjectManagerEx.getInstanceEx().unblockReloadingProjectOnExternalChanges());
        commands.put("wait", args -> Thread.sleep((long) (Double.parseDouble(args) * 1000)));
        commands.put("settings", args -> {
            for (Supplier<String> part : settings) println(part.get());
        });
        settings.add(() -> "vcs last commit message: " + VcsConfiguration.getInstance(project).getLastNonEmptyCommitMessage());
        settings.add(() -> {
            StringBuilder s = new StringBuilder("live templates:");
            for (TemplateImpl t : TemplateSettings.getInstance().getTemplates()) s.append("\n  ").append(t);
            return s.toString();
        });
        settings.add(() -> {
            StringBuilder s = new StringBuilder("todo patterns:");
            for (TodoPattern p : TodoConfiguration.getInstance().getTodoPatterns()) s.append("\n  ").append(p.getPattern().pattern());
            s.append("\ntodo filters:");
            for (TodoFilter f : TodoConfiguration.getInstance().getTodoFilters()) s.append("\n  ").append(f);
            return s.append("\ntodo view selected filters: ").append(((TodoView) project.getComponent(TodoView.class)).getSelectedFilters()).toString();
        });
        settings.add(() -> {
            StringBuilder s = new StringBuilder("intentions:");
            for (IntentionAction a : IntentionManager.getInstance(project).getIntentionActions()) s.append("\n  ").append(a.getClass().getName());
            s.append("\ninspections:");
            for (BaseComponent c : applicationComponents) {
                if (c instanceof InspectionToolProvider) {
                    for (Class type : ((InspectionToolProvider) c).getInspectionClasses()) s.append("\n  ").append(type.getName());
                }
            }
            return s.toString();
        });
    }

    static KeyEvent keyEvent(KeyStroke stroke) {
        return new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), stroke.getModifiers(), stroke.getKeyCode(), KeyEvent.CHAR_UNDEFINED);
    }

    // ----- plugin.xml

    static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    static List<Element> elements(Element root, String section, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList sections = root.getElementsByTagName(section);
        for (int s = 0; s < sections.getLength(); s++) {
            NodeList list = ((Element) sections.item(s)).getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
        }
        return result;
    }
}
