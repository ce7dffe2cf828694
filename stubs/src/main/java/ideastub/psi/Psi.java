// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: the PsiManager of the open project, its Java files parsed once each, and resolution through JavaParser's symbol solver.
package ideastub.psi;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.*;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.declarations.ResolvedDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.model.SymbolReference;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFactory;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserFieldDeclaration;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import ideastub.Host;
import ideastub.HostDocument;
import ideastub.HostFile;
import ideastub.HostFileSystem;
import ideastub.Stub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the PsiManager of the open project. register sets the shared static manager and a new
 * symbol solver, and must run before the other types read those statics; it also hooks sync onto
 * every finished command. Java files under the two source roots are found by a sorted folder walk,
 * kept as one JFile per host file, and parsed with JavaParser. Each AST node gets one element per
 * tree through of, which picks the element's kind from the node type. Names resolve through
 * JavaParser's symbol solver, which combines reflection over the JDK with the project's own
 * declarations; renew and sync swap in a new solver after edits.
 */
public abstract class Psi extends PsiManager {
    public static Psi manager;
    static TypeSolver solver;
    private final Map<HostFile, Kinds.JFile> files = new HashMap<>();
    private final Map<String, PsiClass> jdk = new HashMap<>();
    final File folder;

    public Psi(File folder) {
        this.folder = folder;
    }

    /** Puts the PSI, its services and its typed commands into the host for the project in folder. */
    public static void register(ideastub.HostProject project, File folder) {
        manager = Stub.of(Psi.class, folder);
        solver = newSolver();
        project.registerComponent(PsiManager.class, manager);
        Services.register(project);
        Host.commandListeners.add(Psi::sync);
    }

    public Project getProject() {
        return Host.project;
    }

    /** The production and test source roots. */
    List<File> roots() {
        List<File> roots = new ArrayList<>();
        roots.add(new File(folder, "src/main/java"));
        roots.add(new File(folder, "src/test/java"));
        return roots;
    }

    /** Every Java file under the source roots as it is now, each parsed when first read or changed. */
    List<Kinds.JFile> javaFiles() {
        List<Kinds.JFile> out = new ArrayList<>();
        for (File root : roots()) walk(root, out);
        return out;
    }

    private void walk(File dir, List<Kinds.JFile> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) walk(f, out);
            else if (f.getName().endsWith(".java")) out.add(file(HostFileSystem.file(f)));
        }
    }

    Kinds.JFile file(HostFile vfile) {
        return files.computeIfAbsent(vfile, f -> Stub.of(Kinds.JFile.class, f)).fresh();
    }

    /**
     * Unlike IntelliJ's PsiManager, which gives a PSI file for any valid file, this gives null for
     * every file whose name does not end in .java.
     */
    public PsiFile findFile(VirtualFile vfile) {
        return vfile != null && vfile.getName().endsWith(".java") && vfile.isValid() ? file((HostFile) vfile) : null;
    }

    private final Map<VirtualFile, Dir> dirs = new HashMap<>();

    public com.intellij.psi.PsiDirectory findDirectory(VirtualFile vfile) {
        return vfile == null || !vfile.isDirectory() ? null : dirs.computeIfAbsent(vfile, f -> Stub.of(Packages.Folder.class, f));
    }

    /** A directory of the project's files. */
    public abstract static class Dir implements com.intellij.psi.PsiDirectory {
        final VirtualFile vfile;

        public Dir(VirtualFile vfile) {
            this.vfile = vfile;
        }

        public VirtualFile getVirtualFile() {
            return vfile;
        }

        public String getName() {
            return vfile.getName();
        }

        public com.intellij.psi.PsiDirectory getParent() {
            return manager.findDirectory(vfile.getParent());
        }

        public com.intellij.psi.PsiDirectory getParentDirectory() {
            return getParent();
        }

        public boolean isDirectory() {
            return true;
        }

        public boolean isValid() {
            return vfile.isValid();
        }

        public PsiManager getManager() {
            return manager;
        }

        public Project getProject() {
            return Host.project;
        }

        public String toString() {
            return "PsiDirectory:" + vfile.getPath();
        }
    }

    public PsiClass findClass(String name) {
        return findClass(name, null);
    }

    /** A class of the project by its qualified name, else one of the JDK's. */
    public PsiClass findClass(String name, GlobalSearchScope scope) {
        // The scope argument is never read. A project class is found anywhere under the two source
        // roots, and a JDK class through the platform class loader, whereas IntelliJ limits the
        // search to the scope given.
        TypeDeclaration<?> t = declaration(name);
        if (t != null) return (PsiClass) of(((CompilationUnit) t.findRootNode()).getData(FILE).tree, t);
        if (!jdk.containsKey(name)) {
            try {
                jdk.put(name, Stub.of(Types.JdkClass.class, Class.forName(name, false, ClassLoader.getPlatformClassLoader())));
            } catch (ClassNotFoundException | LinkageError e) {
                jdk.put(name, null);
            }
        }
        return jdk.get(name);
    }

    static final com.github.javaparser.ast.DataKey<Kinds.JFile> FILE = new com.github.javaparser.ast.DataKey<Kinds.JFile>() {
    };

    TypeDeclaration<?> declaration(String name) {
        for (Kinds.JFile f : javaFiles()) {
            f.cu().setData(FILE, f);
            for (TypeDeclaration<?> t : f.cu().findAll(TypeDeclaration.class)) {
                if (name.equals(t.getFullyQualifiedName().orElse(null))) return t;
            }
        }
        return null;
    }

    public boolean areElementsEquivalent(PsiElement a, PsiElement b) {
        // IntelliJ also asks the elements themselves whether they are equivalent. Here only the
        // same object, or two JDK classes with one qualified name, count as equivalent.
        return a == b || a instanceof Types.JdkClass && b instanceof Types.JdkClass
                && ((PsiClass) a).getQualifiedName().equals(((PsiClass) b).getQualifiedName());
    }

    public com.intellij.psi.PsiElementFactory getElementFactory() {
        return Factory.INSTANCE;
    }

    public com.intellij.psi.search.PsiSearchHelper getSearchHelper() {
        return Search.INSTANCE;
    }

    public boolean isDisposed() {
        // This is always false, even after the project closes, whereas IntelliJ reports true once
        // the manager is disposed.
        return false;
    }

    /** When a command ends: the text of every file the PSI changed goes into its document, which the host then saves. */
    /** The JDK's classes, then the project's; the solver remembers what it found, so each command gets a new one. */
    static TypeSolver newSolver() {
        CombinedTypeSolver combined = new CombinedTypeSolver(new ReflectionTypeSolver(true));
        combined.add(new ProjectTypes());
        return combined;
    }

    /** After a file was parsed again: a new solver, and none of the types the old one kept on the nodes, which name the old parse's declarations. */
    static void renew() {
        solver = newSolver();
        clearCaches();
        for (Kinds.JFile f : manager.files.values()) {
            if (f.tree == null) continue;
            for (Node n : f.tree.root.findAll(Node.class)) {
                for (com.github.javaparser.ast.DataKey<?> key : new ArrayList<>(n.getDataKeys())) if (key != FILE) n.removeData(key);
            }
        }
    }

    static void sync() {
        solver = newSolver();
        for (Kinds.JFile f : manager.files.values()) {
            if (f.tree != null && f.tree.dirty) {
                HostDocument document = Host.document(f.vfile);
                document.setText(f.tree.text.toString());
                f.synced(document);
            }
        }
    }

    /** The first implementation in the project of a method (an overriding method with a body) or of a class (a subclass). */
    public static PsiElement implementation(PsiElement element) {
        if (!(element instanceof Kinds.JMethod) && !(element instanceof Kinds.JClass)) return null;
        PsiClass base = element instanceof PsiClass ? (PsiClass) element : ((Kinds.JMethod) element).getContainingClass();
        for (Kinds.JFile f : manager.javaFiles()) {
            for (TypeDeclaration<?> t : f.cu().findAll(TypeDeclaration.class)) {
                Kinds.JClass c = (Kinds.JClass) of(f.tree, t);
                if (!c.isInheritor(base, true)) continue;
                if (element instanceof PsiClass) return c;
                for (com.intellij.psi.PsiMethod m : c.findMethodsByName(((Kinds.JMethod) element).getName(), false)) {
                    if (m.getBody() != null && Kinds.JMethod.sameParameters(m, (Kinds.JMethod) element)) return m;
                }
            }
        }
        return null;
    }

    // ----- the element of a node

    /** The one element of a node: one object per node while its tree lives. */
    static El of(Tree tree, Node n) {
        if (n == null) return null;
        if (n instanceof CompilationUnit && tree.file != null) return tree.file;
        El e = tree.psi.get(n);
        if (e != null) return e;
        Node parent = n.getParentNode().orElse(null);
        if (n instanceof FieldDeclaration) return of(tree, ((FieldDeclaration) n).getVariable(0));
        if (n instanceof VariableDeclarationExpr && parent instanceof ExpressionStmt) return of(tree, parent);
        Class<? extends El> kind = kind(n, parent);
        e = Stub.of(kind, tree, n, null);
        tree.psi.put(n, e);
        return e;
    }

    private static Class<? extends El> kind(Node n, Node parent) {
        if (n instanceof TypeDeclaration) return Kinds.JClass.class;
        if (n instanceof VariableDeclarator) return parent instanceof FieldDeclaration ? Kinds.JField.class : Kinds.JLocalVariable.class;
        if (n instanceof CallableDeclaration) return Kinds.JMethod.class;
        if (n instanceof Parameter) return Kinds.JParameter.class;
        if (n instanceof BlockStmt) return Kinds.JCodeBlock.class;
        if (n instanceof ExpressionStmt) return ((ExpressionStmt) n).getExpression() instanceof VariableDeclarationExpr ? Kinds.JDeclarationStatement.class : Kinds.JExpressionStatement.class;
        if (n instanceof ReturnStmt) return Kinds.JReturnStatement.class;
        if (n instanceof Statement) return Kinds.JStatement.class;
        if (n instanceof MethodCallExpr) return Kinds.JMethodCall.class;
        if (n instanceof NameExpr || n instanceof FieldAccessExpr) return Kinds.JReference.class;
        if (n instanceof ObjectCreationExpr || n instanceof ArrayCreationExpr) return Kinds.JNew.class;
        if (n instanceof ArrayInitializerExpr) return Kinds.JArrayInitializer.class;
        if (n instanceof LiteralExpr) return Kinds.JLiteral.class;
        if (n instanceof AssignExpr) return Kinds.JAssignment.class;
        if (n instanceof CastExpr) return Kinds.JTypeCast.class;
        if (n instanceof BinaryExpr) return Kinds.JBinary.class;
        if (n instanceof ClassExpr) return Kinds.JClassObjectAccess.class;
        if (n instanceof Expression) return Kinds.JExpression.class;
        if (n instanceof ClassOrInterfaceType && parent instanceof ObjectCreationExpr && ((ObjectCreationExpr) parent).getType() == n) return Kinds.JCodeReference.class;
        if (n instanceof Type) return Kinds.JTypeElement.class;
        if (n instanceof SimpleName) return Kinds.JIdentifier.class;
        if (n instanceof Modifier) return Kinds.JKeyword.class;
        if (n instanceof ImportDeclaration) return Kinds.JImport.class;
        return Kinds.JGeneric.class;
    }

    // ----- resolution

    static JavaParserFacade facade() {
        return JavaParserFacade.get(solver);
    }

    /** Forgets what the symbol solver worked out, after an edit. */
    static void clearCaches() {
        JavaParserFacade.clearInstances();
    }

    /** What a reference node (name, field access, call, new) refers to, as a PSI element; null when unresolved or outside the project. */
    static PsiElement resolve(Node ref) {
        try {
            SymbolReference<? extends ResolvedDeclaration> r = null;
            if (ref instanceof MethodCallExpr) r = facade().solve((MethodCallExpr) ref);
            else if (ref instanceof ObjectCreationExpr) r = facade().solve((ObjectCreationExpr) ref);
            else if (ref instanceof NameExpr) r = facade().solve((NameExpr) ref);
            else if (ref instanceof FieldAccessExpr) r = facade().solve((FieldAccessExpr) ref);
            if (r != null && r.isSolved()) return element(r.getCorrespondingDeclaration());
        } catch (RuntimeException | StackOverflowError e) {
            // not a value: it may name a class
        }
        try {
            String name = ref instanceof NameExpr ? ((NameExpr) ref).getNameAsString() : ref instanceof FieldAccessExpr ? ref.toString() : null;
            if (name == null) return null;
            SymbolReference<? extends ResolvedDeclaration> t = JavaParserFactory.getContext(ref, solver).solveType(name);
            return t.isSolved() ? element(t.getCorrespondingDeclaration()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The element of a declaration the symbol solver found: the same object the file holds. */
    static PsiElement element(ResolvedDeclaration d) {
        Node n = d instanceof JavaParserFieldDeclaration ? ((JavaParserFieldDeclaration) d).getVariableDeclarator() : d.toAst().orElse(null);
        if (n == null) {
            if (d instanceof ResolvedMethodDeclaration) return Types.jdkMethod((ResolvedMethodDeclaration) d);
            return d instanceof ResolvedReferenceTypeDeclaration ? manager.findClass(((ResolvedReferenceTypeDeclaration) d).getQualifiedName(), null) : null;
        }
        if (n instanceof VariableDeclarationExpr) {
            for (VariableDeclarator v : ((VariableDeclarationExpr) n).getVariables()) if (v.getNameAsString().equals(d.getName())) n = v;
        }
        return n.findRootNode() instanceof CompilationUnit ? of(treeOf(n), n) : null;
    }

    /** The tree of the file holding a node. */
    static Tree treeOf(Node n) {
        Node root = n.findRootNode();
        for (Kinds.JFile f : manager.files.values()) if (f.tree != null && f.tree.root == root) return f.tree;
        throw new IllegalStateException("not in a file of the project: " + n);
    }

    /** The project's classes for the symbol solver, from the files as parsed here. */
    static class ProjectTypes implements TypeSolver {
        private TypeSolver parent;

        public TypeSolver getParent() {
            return parent;
        }

        public void setParent(TypeSolver parent) {
            this.parent = parent;
        }

        public SymbolReference<ResolvedReferenceTypeDeclaration> tryToSolveType(String name) {
            TypeDeclaration<?> t = manager.declaration(name);
            return t == null ? SymbolReference.unsolved() : SymbolReference.solved(JavaParserFacade.get(getRoot()).getTypeDeclaration(t));
        }

        public SymbolReference<ResolvedReferenceTypeDeclaration> tryToSolveTypeInModule(String module, String name) {
            return tryToSolveType(name);
        }
    }
}
