// Part of the host stand-in for IntelliJ IDEA 7: the project services around the Java PSI (documents, roots, inspections, editors, popups), the editor's psi.File and psi.Element, and the typed commands inspect, fix, intentions, intention.
package ideastub.psi;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionToolProvider;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.QuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.util.IncorrectOperationException;
import ideastub.Host;
import ideastub.HostDocument;
import ideastub.HostFile;
import ideastub.HostFileSystem;
import ideastub.Stub;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Services {
    static final List<ProblemDescriptor> problems = new ArrayList<>();
    static final List<IntentionAction> intentions = new ArrayList<>();

    static void register(ideastub.HostProject project) {
        project.registerComponent(PsiDocumentManager.class, Stub.of(Documents.class));
        project.registerComponent(ProjectRootManager.class, Stub.of(Roots.class));
        project.registerComponent(InspectionManager.class, Stub.of(Inspections.class));
        project.registerComponent(FileEditorManager.class, Stub.of(Editors.class));
        Host.application.registerComponent(JBPopupFactory.class, Stub.of(Popups.class));
        if (Host.application.getComponent(com.intellij.openapi.fileTypes.FileTypeManager.class) == null) {
            Host.application.registerComponent(com.intellij.openapi.fileTypes.FileTypeManager.class, Stub.of(FileTypes.class));
        }
        Host.data.put("psi.File", () -> Host.editor == null ? null : Psi.manager.findFile(((HostDocument) Host.editor.getDocument()).file()));
        Host.data.put("psi.Element", Services::elementAtCaret);
        Host.commands.put("inspect", Services::inspect);
        Host.commands.put("fix", args -> {
            ProblemDescriptor problem = problems.get(Integer.parseInt(args) - 1);
            PsiDocumentManager.getInstance(Host.project).commitAllDocuments();
            if (!problem.getPsiElement().isValid()) throw new IllegalStateException("problem " + args + " is out of date: inspect again");
            QuickFix[] fixes = problem.getFixes();
            if (fixes == null || fixes.length == 0 || fixes[0] == null) throw new IllegalArgumentException("problem " + args + " has no quick fix");
            Host.println("fix: " + fixes[0].getName());
            inCommand(fixes[0].getName(), true, () -> ((LocalQuickFix) fixes[0]).applyFix(Host.project, problem));
        });
        Host.commands.put("intentions", args -> {
            intentions.clear();
            PsiFile file = editorFile();
            for (IntentionAction a : IntentionManager.getInstance(Host.project).getIntentionActions()) {
                if (a.isAvailable(Host.project, Host.editor, file)) {
                    intentions.add(a);
                    Host.println(intentions.size() + " " + a.getText());
                }
            }
            if (intentions.isEmpty()) Host.println("no intentions here");
        });
        Host.commands.put("intention", args -> {
            IntentionAction a = intentions.get(Integer.parseInt(args) - 1);
            PsiFile file = editorFile();
            if (!a.isAvailable(Host.project, Host.editor, file)) throw new IllegalStateException("no longer available: " + a.getText());
            Host.println("intention: " + a.getText());
            inCommand(a.getText(), a.startInWriteAction(), () -> {
                try {
                    a.invoke(Host.project, Host.editor, file);
                } catch (IncorrectOperationException e) {
                    throw new RuntimeException(e);
                }
            });
        });
    }

    static PsiFile editorFile() {
        if (Host.editor == null) throw new IllegalStateException("no editor is open");
        PsiDocumentManager.getInstance(Host.project).commitAllDocuments();
        return PsiDocumentManager.getInstance(Host.project).getPsiFile(Host.editor.getDocument());
    }

    /** As IDEA runs fixes and intentions: inside a command, in a write action when asked. */
    static void inCommand(String name, boolean write, Runnable r) {
        CommandProcessor.getInstance().executeCommand(Host.project, () -> {
            if (write) ApplicationManager.getApplication().runWriteAction(r);
            else r.run();
        }, name, null);
    }

    /** The declaration at the caret, or what the reference at the caret resolves to (just before the caret too, as IDEA). */
    static Object elementAtCaret() {
        if (Host.editor == null) return null;
        PsiFile file = editorFile();
        int offset = Host.editor.getCaretModel().getOffset();
        for (int at : new int[]{offset, offset - 1}) {
            PsiElement leaf = at < 0 ? null : file.findElementAt(at);
            if (!(leaf instanceof Kinds.JIdentifier)) continue;
            PsiElement parent = leaf.getParent();
            if (parent instanceof Kinds.Owner && ((Kinds.Owner) parent).getNameIdentifier() == leaf) return parent;
            if (parent instanceof PsiReference) return ((PsiReference) parent).resolve();
            if (parent instanceof Kinds.JTypeElement) {
                PsiType type = ((Kinds.JTypeElement) parent).getType();
                return type instanceof PsiClassType ? ((PsiClassType) type).resolve() : null;
            }
            return null;
        }
        return null;
    }

    /** Runs every inspection the plugin provides over a file as IDEA's local pass does, and prints the problems by place. */
    static void inspect(String path) throws Exception {
        problems.clear();
        PsiDocumentManager.getInstance(Host.project).commitAllDocuments();
        Kinds.JFile file = (Kinds.JFile) Psi.manager.findFile(HostFileSystem.file(Host.file(path)));
        if (file == null) throw new IllegalArgumentException("not a Java file: " + path);
        InspectionManager manager = InspectionManager.getInstance(Host.project);
        List<Object> providers = new ArrayList<>(Host.application.getPicoContainer().getComponentInstancesOfType(InspectionToolProvider.class));
        List<PsiClass> classes = new ArrayList<>();
        for (PsiClass c : file.getClasses()) classes(c, classes);
        for (Object provider : providers) {
            for (Class type : ((InspectionToolProvider) provider).getInspectionClasses()) {
                LocalInspectionTool tool = (LocalInspectionTool) type.getConstructor().newInstance();
                List<ProblemDescriptor> found = new ArrayList<>();
                for (PsiClass c : classes) {
                    add(found, tool.checkClass(c, manager, false));
                    for (PsiMethod m : c.getMethods()) add(found, tool.checkMethod(m, manager, false));
                    for (com.intellij.psi.PsiField f : c.getFields()) add(found, tool.checkField(f, manager, false));
                }
                for (ProblemDescriptor p : found) ((Problem) p).tool = tool.getShortName();
                problems.addAll(found);
            }
        }
        problems.sort((a, b) -> ((El) a.getPsiElement()).start() - ((El) b.getPsiElement()).start());
        Host.println(problems.size() + " problem(s) in " + path);
        for (int i = 0; i < problems.size(); i++) {
            Problem p = (Problem) problems.get(i);
            El e = (El) p.getPsiElement();
            int offset = e.start();
            int line = e.tree.text.substring(0, offset).split("\n", -1).length;
            StringBuilder s = new StringBuilder((i + 1) + " " + path + ":" + line + ":" + (offset - e.tree.lineStart(offset) + 1)
                    + " [" + p.tool + "] " + p.getDescriptionTemplate());
            for (QuickFix f : p.getFixes()) if (f != null) s.append(" (fix: ").append(f.getName()).append(")");
            Host.println(s.toString());
        }
    }

    private static void classes(PsiClass c, List<PsiClass> out) {
        out.add(c);
        for (PsiClass inner : c.getInnerClasses()) classes(inner, out);
    }

    private static void add(List<ProblemDescriptor> out, ProblemDescriptor[] found) {
        if (found != null) for (ProblemDescriptor p : found) out.add(p);
    }

    /** The file types: the host knows Java's, which the API jar's JavaTokenType is made of; the IDE's others it lacks. */
    public abstract static class FileTypes extends com.intellij.openapi.fileTypes.FileTypeManager {
        private JavaFileType java;

        public com.intellij.openapi.fileTypes.LanguageFileType getLanguageStdFileType(String name) {
            if (!name.equals("JAVA")) return null;
            if (java == null) java = Stub.of(JavaFileType.class, new JavaLanguage());
            return java;
        }

        public com.intellij.openapi.fileTypes.FileType getStdFileType(String name) {
            return null;
        }
    }

    static class JavaLanguage extends com.intellij.lang.Language {
        JavaLanguage() {
            super("JAVA");
        }
    }

    public abstract static class JavaFileType extends com.intellij.openapi.fileTypes.LanguageFileType {
        public JavaFileType(com.intellij.lang.Language language) {
            super(language);
        }

        public String getName() {
            return "JAVA";
        }

        public String getDefaultExtension() {
            return "java";
        }
    }

    public abstract static class Documents extends PsiDocumentManager {
        public void commitAllDocuments() {
            for (Kinds.JFile f : Psi.manager.javaFiles()) f.fresh();
        }

        public void commitDocument(Document document) {
            getPsiFile(document);
        }

        public PsiFile getPsiFile(Document document) {
            return Psi.manager.findFile(((HostDocument) document).file());
        }

        public Document getDocument(PsiFile file) {
            if (file instanceof Packages.Fragment) return ((Packages.Fragment) file).document;
            return Host.document((HostFile) file.getVirtualFile());
        }
    }

    /** The project's roots: src/main/java holds production sources, src/test/java test sources. */
    public abstract static class Roots extends ProjectRootManager {
        private final ProjectFileIndex index = Stub.of(FileIndex.class);

        public ProjectFileIndex getFileIndex() {
            return index;
        }

        public VirtualFile[] getContentSourceRoots() {
            List<VirtualFile> out = new ArrayList<>();
            for (File root : Psi.manager.roots()) if (root.isDirectory()) out.add(HostFileSystem.file(root));
            return out.toArray(VirtualFile.EMPTY_ARRAY);
        }
    }

    public abstract static class FileIndex implements ProjectFileIndex {
        private static String root(VirtualFile file) {
            for (File root : Psi.manager.roots()) {
                String path = root.getPath().replace(File.separatorChar, '/');
                if ((file.getPath() + "/").startsWith(path + "/")) return path;
            }
            return null;
        }

        public boolean isInSourceContent(VirtualFile file) {
            return root(file) != null;
        }

        public boolean isInTestSourceContent(VirtualFile file) {
            String root = root(file);
            return root != null && root.endsWith("src/test/java");
        }

        public boolean isJavaSourceFile(VirtualFile file) {
            return file.getName().endsWith(".java") && isInSourceContent(file);
        }

        public VirtualFile getSourceRootForFile(VirtualFile file) {
            String root = root(file);
            return root == null ? null : HostFileSystem.file(new File(root));
        }

        public Module getModuleForFile(VirtualFile file) {
            return file.getPath().startsWith(Host.project.getBaseDir().getPath() + "/") ? Packages.MODULE : null;
        }
    }

    public abstract static class Inspections extends InspectionManager {
        public Project getProject() {
            return Host.project;
        }

        public ProblemDescriptor createProblemDescriptor(PsiElement element, String message, LocalQuickFix fix, ProblemHighlightType type) {
            return Stub.of(Problem.class, element, message, new LocalQuickFix[]{fix}, type);
        }

        public ProblemDescriptor createProblemDescriptor(PsiElement element, String message, LocalQuickFix[] fixes, ProblemHighlightType type) {
            return Stub.of(Problem.class, element, message, fixes == null ? new LocalQuickFix[0] : fixes, type);
        }
    }

    public abstract static class Problem implements ProblemDescriptor {
        private final PsiElement element;
        private final String message;
        private final LocalQuickFix[] fixes;
        private final ProblemHighlightType type;
        String tool;

        public Problem(PsiElement element, String message, LocalQuickFix[] fixes, ProblemHighlightType type) {
            this.element = element;
            this.message = message;
            this.fixes = fixes;
            this.type = type;
        }

        public PsiElement getPsiElement() {
            return element;
        }

        public PsiElement getStartElement() {
            return element;
        }

        public PsiElement getEndElement() {
            return element;
        }

        public String getDescriptionTemplate() {
            return message;
        }

        public QuickFix[] getFixes() {
            return fixes;
        }

        public ProblemHighlightType getHighlightType() {
            return type;
        }
    }

    public abstract static class Editors extends FileEditorManager {
        /**
         * This only hands the file to the host and returns no editors, unlike IDEA's manager,
         * which returns the editors it opened for the file; focusEditor is ignored.
         */
        public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
            Host.open(((HostFile) file).getIoFile());
            return new FileEditor[0];
        }
    }

    /** Popups print their rows and take the row to choose from `answer`; with none queued they are shown on screen, or cancelled without a display. */
    public abstract static class Popups extends JBPopupFactory {
        public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent focused) {
            return Stub.of(Builder.class, content, focused);
        }
    }

    public abstract static class Builder implements ComponentPopupBuilder {
        final JComponent content;
        final JComponent focused;
        String title = "";

        public Builder(JComponent content, JComponent focused) {
            this.content = content;
            this.focused = focused;
        }

        public ComponentPopupBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * This setter and the others below, except setTitle, ignore their argument and return the
         * builder as it is, while IDEA's builder applies each one to the popup it creates.
         */
        public ComponentPopupBuilder setResizable(boolean b) {
            return this;
        }

        public ComponentPopupBuilder setMovable(boolean b) {
            return this;
        }

        public ComponentPopupBuilder setRequestFocus(boolean b) {
            return this;
        }

        public ComponentPopupBuilder setDimensionServiceKey(Project project, String key, boolean useForXYLocation) {
            return this;
        }

        public ComponentPopupBuilder setCancelCallback(com.intellij.openapi.util.Computable<Boolean> callback) {
            return this;
        }

        public ComponentPopupBuilder setAlpha(float alpha) {
            return this;
        }

        public ComponentPopupBuilder setCancelKeyEnabled(boolean b) {
            return this;
        }

        public ComponentPopupBuilder setFocusOwners(Component[] owners) {
            return this;
        }

        public JBPopup createPopup() {
            return Stub.of(Popup.class, this);
        }
    }

    public abstract static class Popup implements JBPopup {
        private final Builder builder;
        private javax.swing.JDialog window;

        public Popup(Builder builder) {
            this.builder = builder;
        }

        /**
         * The editor is ignored and the rows are printed and chosen through show, where IDEA
         * places the popup next to the editor's caret.
         */
        public void showInBestPositionFor(Editor editor) {
            show();
        }

        /** Prints the rows as the list renders them; the answer's row is selected and chosen as with Enter. */
        void show() {
            List<Component> all = new ArrayList<>();
            collect(builder.content, all);
            JList list = null;
            String title = builder.title;
            for (Component c : all) {
                if (c instanceof JList && list == null) list = (JList) c;
                if (c instanceof JLabel && (title == null || title.isEmpty()) && ((JLabel) c).getText() != null) title = ((JLabel) c).getText();
            }
            Host.println("popup: " + title);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                Component c = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
                rows.add(c instanceof JLabel ? ((JLabel) c).getText() : String.valueOf(list.getModel().getElementAt(i)));
                Host.println("  row: " + rows.get(i));
            }
            List<String> answer = Host.answers.poll();
            if (answer == null) {
                if (GraphicsEnvironment.isHeadless()) {
                    Host.println("  (no answer queued and no display: cancelled)");
                } else {
                    // The chooser's own mouse and key listeners choose a row, as in IDEA: they cancel the popup, then run its callback.
                    window = new javax.swing.JDialog((java.awt.Frame) null, title, true);
                    window.setContentPane(builder.content);
                    window.addWindowListener(new java.awt.event.WindowAdapter() {
                        public void windowOpened(java.awt.event.WindowEvent e) {
                            builder.focused.requestFocus();
                        }
                    });
                    window.pack();
                    window.setVisible(true);
                }
                return;
            }
            int row = rows.indexOf(answer.get(0));
            if (row < 0) throw new IllegalArgumentException("no row " + answer.get(0));
            list.setSelectedIndex(row);
            Host.println("  chosen: " + rows.get(row));
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            java.awt.event.ActionListener choose = builder.focused.getActionForKeyStroke(enter);
            (choose != null ? choose : list.getActionForKeyStroke(enter)).actionPerformed(new ActionEvent(list, 0, null));
        }

        private static void collect(Component c, List<Component> all) {
            all.add(c);
            if (c instanceof java.awt.Container && !(c instanceof JList)) for (Component child : ((java.awt.Container) c).getComponents()) collect(child, all);
        }

        /** Closes the window once the event that cancelled it (and the callback run after) is done, so the command ends after both. */
        public void cancel() {
            // With no window shown this does nothing, and a shown window closes later on the event
            // queue, while IDEA's popup closes during the call.
            if (window != null) javax.swing.SwingUtilities.invokeLater(window::dispose);
        }
    }
}
