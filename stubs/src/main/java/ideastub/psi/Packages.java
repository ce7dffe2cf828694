// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: a directory's package, files created in a directory, the project's one module, and type code fragments.
package ideastub.psi;

import com.github.javaparser.ParseStart;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.type.Type;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCodeFragment;
import com.intellij.util.IncorrectOperationException;
import ideastub.Host;
import ideastub.HostDocument;
import ideastub.HostFileSystem;
import ideastub.Stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Packages {
    /** A directory with its package (the path under its source root) and the files created in it. */
    public abstract static class Folder extends Psi.Dir {
        public Folder(VirtualFile vfile) {
            super(vfile);
        }

        /** Null outside the source roots; a source root holds the default package "". */
        public PsiPackage getPackage() {
            String path = vfile.getPath();
            for (File root : Psi.manager.roots()) {
                String r = root.getPath().replace(File.separatorChar, '/');
                if (path.equals(r)) return Stub.of(Pkg.class, "");
                if (path.startsWith(r + "/")) return Stub.of(Pkg.class, path.substring(r.length() + 1).replace('/', '.'));
            }
            return null;
        }

        public boolean isWritable() {
            return vfile.isWritable();
        }

        public void checkCreateFile(String name) throws IncorrectOperationException {
            if (vfile.findChild(name) != null) throw new IncorrectOperationException("File " + name + " already exists in " + vfile.getPath());
        }

        /** Writes a file made by the element factory into this directory; hands back the project's file. */
        public PsiElement add(PsiElement element) throws IncorrectOperationException {
            PsiFile file = (PsiFile) element;
            checkCreateFile(file.getName());
            try {
                VirtualFile created = vfile.createChildData(this, file.getName());
                created.setBinaryContent(file.getText().getBytes(StandardCharsets.UTF_8));
                return Psi.manager.findFile(created);
            } catch (IOException e) {
                throw new IncorrectOperationException(e.toString());
            }
        }

        public PsiClass createInterface(String name) throws IncorrectOperationException {
            String pkg = getPackage().getQualifiedName();
            String text = (pkg.length() == 0 ? "" : "package " + pkg + ";\n\n") + "public interface " + name + " {\n}\n";
            return ((PsiJavaFile) add(Stub.of(NewFile.class, name + ".java", text))).getClasses()[0];
        }
    }

    public abstract static class Pkg implements PsiPackage {
        final String name;

        public Pkg(String name) {
            this.name = name;
        }

        public String getQualifiedName() {
            return name;
        }

        /** Its folders under every source root. */
        public PsiDirectory[] getDirectories() {
            List<PsiDirectory> out = new ArrayList<>();
            for (File root : Psi.manager.roots()) {
                File folder = new File(root, name.replace('.', '/'));
                if (folder.isDirectory()) out.add(Psi.manager.findDirectory(HostFileSystem.file(folder)));
            }
            return out.toArray(PsiDirectory.EMPTY_ARRAY);
        }

        public PsiManager getManager() {
            return Psi.manager;
        }

        public String toString() {
            return "PsiPackage:" + name;
        }
    }

    /** A Java file the element factory made from text, not yet in any directory. */
    public abstract static class NewFile implements PsiFile {
        final String name;
        final String text;

        public NewFile(String name, String text) {
            this.name = name;
            this.text = text;
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }
    }

    /** The project is one module; its roots are the project's source roots. */
    public static final Module MODULE = Stub.of(HostModule.class);

    public abstract static class HostModule implements Module {
        private final ModuleRootManager roots = Stub.of(Roots.class);

        public Object getComponent(Class type) {
            return type == ModuleRootManager.class ? roots : null;
        }

        public Project getProject() {
            return Host.project;
        }

        public String getName() {
            return Host.project.getName();
        }
    }

    public abstract static class Roots extends ModuleRootManager {
        public VirtualFile[] getSourceRoots() {
            return ProjectRootManager.getInstance(Host.project).getContentSourceRoots();
        }
    }

    /** The text of a type typed in a text field, resolved as if written in a class of the context's package. */
    public abstract static class Fragment implements PsiTypeCodeFragment {
        final String pkg;
        final HostDocument document;

        public Fragment(String text, String pkg) {
            this.pkg = pkg;
            document = Stub.of(HostDocument.class, null, text);
        }

        public String getText() {
            return document.getText();
        }

        public PsiManager getManager() {
            return Psi.manager;
        }

        public PsiType getType() throws TypeSyntaxException, NoTypeException {
            String text = getText().trim();
            if (text.length() == 0) throw new NoTypeException();
            Type type;
            try {
                type = Tree.parse(ParseStart.TYPE, text);
            } catch (IllegalArgumentException e) {
                throw new TypeSyntaxException();
            }
            CompilationUnit unit = pkg.length() == 0 ? new CompilationUnit() : new CompilationUnit(pkg);
            unit.addClass("Fragment").addField(type, "fragment");
            return Types.of(type);
        }
    }
}
