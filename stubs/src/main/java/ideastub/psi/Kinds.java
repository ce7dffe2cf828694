// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: the kinds of elements, each shaped like IDEA's and implementing its PSI interface.
package ideastub.psi;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayCreationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.LiteralStringValueExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import ideastub.HostFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Imitates the kinds of IntelliJ's Java PSI elements over JavaParser nodes, each kind answering
 * from the node it wraps; a few answers are narrower than IntelliJ's, as noted at those members.
 */
public class Kinds {
    static PsiElement[] els(List<? extends Node> nodes, Tree tree, PsiElement[] into) {
        List<PsiElement> out = new ArrayList<>();
        for (Node n : nodes) out.add(Psi.of(tree, n));
        return out.toArray(into);
    }

    /** As IDEA: a class's own methods, then every method of the classes above it, each once. */
    static PsiMethod[] allMethods(PsiClass c) {
        java.util.Set<PsiMethod> out = new java.util.LinkedHashSet<>(Arrays.asList(c.getMethods()));
        for (PsiClass s : c.getSupers()) out.addAll(Arrays.asList(s.getAllMethods()));
        return out.toArray(PsiMethod.EMPTY_ARRAY);
    }

    static PsiMethod[] methodsNamed(PsiClass c, String name, boolean checkBases) {
        List<PsiMethod> out = new ArrayList<>();
        for (PsiMethod m : checkBases ? c.getAllMethods() : c.getMethods()) if (m.getName().equals(name)) out.add(m);
        return out.toArray(PsiMethod.EMPTY_ARRAY);
    }

    // ----- leaves

    public abstract static class Leaf extends El {
        private int[] at;

        public Leaf(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        void at(int from, int to) {
            at = new int[]{from, to};
            tree.marks.add(at);
        }

        int[] range() {
            return node != null ? super.range() : at;
        }

        boolean leaf() {
            return true;
        }
    }

    public abstract static class JWhiteSpace extends Leaf implements PsiWhiteSpace {
        public JWhiteSpace(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }
    }

    public abstract static class JComment extends Leaf implements PsiComment {
        public JComment(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }
    }

    public abstract static class JToken extends Leaf implements PsiJavaToken {
        public JToken(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public IElementType getTokenType() {
            return tokenType(getText());
        }
    }

    /**
     * Unlike IntelliJ, every token starting with a digit is typed INTEGER_LITERAL here, even 1L or
     * 1.5, which IntelliJ types LONG_LITERAL or DOUBLE_LITERAL. A symbol missing from the table,
     * such as == or *, gets null instead of IntelliJ's EQEQ or ASTERISK.
     */
    static IElementType tokenType(String t) {
        char c = t.charAt(0);
        if (c == '"') return JavaTokenType.STRING_LITERAL;
        if (c == '\'') return JavaTokenType.CHARACTER_LITERAL;
        if (Character.isDigit(c)) return JavaTokenType.INTEGER_LITERAL;
        String[] names = {"{", "LBRACE", "}", "RBRACE", "(", "LPARENTH", ")", "RPARENTH", "[", "LBRACKET", "]", "RBRACKET",
                ";", "SEMICOLON", ",", "COMMA", ".", "DOT", "=", "EQ", "+", "PLUS", "-", "MINUS", "<", "LT", ">", "GT"};
        String name = Character.isJavaIdentifierStart(c) ? t.toUpperCase() + "_KEYWORD" : null;
        for (int i = 0; i < names.length; i += 2) if (names[i].equals(t)) name = names[i + 1];
        try {
            return name == null ? null : (IElementType) JavaTokenType.class.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            return JavaTokenType.IDENTIFIER;
        }
    }

    /** A name: a leaf whose parent is the declaration or reference it names. */
    public abstract static class JIdentifier extends Leaf implements PsiIdentifier {
        public JIdentifier(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public IElementType getTokenType() {
            return JavaTokenType.IDENTIFIER;
        }
    }

    /** A modifier keyword, inside its modifier list. */
    public abstract static class JKeyword extends Leaf implements PsiKeyword {
        public JKeyword(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public IElementType getTokenType() {
            return tokenType(getText());
        }
    }

    // ----- files, classes and members

    public abstract static class JFile extends El implements PsiJavaFile {
        final HostFile vfile;
        private long stamp = -1;

        public JFile(HostFile vfile) {
            super(null, null, null);
            this.vfile = vfile;
        }

        /** Parses the file again when its document (or, unread, the file on disk) changed since. */
        JFile fresh() {
            ideastub.HostDocument document = ideastub.Host.cachedDocument(vfile);
            long now = document != null ? -document.getModificationStamp() - 2 : vfile.getIoFile().lastModified();
            if (tree == null || now != stamp) {
                try {
                    String text = document != null ? document.getText() : new String(vfile.contentsToByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                    Tree old = tree;
                    tree = new Tree(this, text);
                    node = tree.root = Tree.parse(com.github.javaparser.ParseStart.COMPILATION_UNIT, text);
                    tree.index(node, text, 0);
                    tree.incomplete();
                    stamp = now;
                    if (old != null) {
                        old.rebind(tree);
                        Psi.renew();
                    }
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return this;
        }

        /** After the tree's text went into the document, the file is parsed again: the symbol solver sees edits in full only in a new parse. */
        void synced(ideastub.HostDocument document) {
            tree.dirty = false;
        }

        CompilationUnit cu() {
            return (CompilationUnit) node;
        }

        int[] range() {
            return new int[]{0, tree.text.length()};
        }

        List<El> kids() {
            List<El> out = new ArrayList<>();
            cu().getPackageDeclaration().ifPresent(p -> out.add(Psi.of(tree, p)));
            out.add(getImportList());
            for (TypeDeclaration<?> t : cu().getTypes()) out.add(Psi.of(tree, t));
            return out;
        }

        El container(El child) {
            return child.node instanceof com.github.javaparser.ast.ImportDeclaration ? getImportList() : null;
        }

        private JImportList imports;

        public JImportList getImportList() {
            if (imports == null || imports.tree != tree) imports = ideastub.Stub.of(JImportList.class, tree, null, this);
            return imports;
        }

        public PsiDirectory getParent() {
            return getContainingDirectory();
        }

        public PsiDirectory getContainingDirectory() {
            return Psi.manager.findDirectory(vfile.getParent());
        }

        public PsiFile getContainingFile() {
            return this;
        }

        public boolean isValid() {
            return vfile.isValid();
        }

        public String getName() {
            return vfile.getName();
        }

        public VirtualFile getVirtualFile() {
            return vfile;
        }

        public PsiClass[] getClasses() {
            return (PsiClass[]) els(cu().getTypes(), tree, PsiClass.EMPTY_ARRAY);
        }

        public String getPackageName() {
            return cu().getPackageDeclaration().map(p -> p.getNameAsString()).orElse("");
        }

        public PsiFile[] getPsiRoots() {
            return new PsiFile[]{this};
        }

        public String toString() {
            return "PsiJavaFile:" + getName();
        }
    }

    public abstract static class JImportList extends El implements PsiImportList {
        public JImportList(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        NodeList imports() {
            return ((CompilationUnit) owner.node).getImports();
        }

        int[] range() {
            NodeList<Node> imports = imports();
            if (!imports.isEmpty()) return new int[]{tree.start(imports.get(0)), tree.end(imports.get(imports.size() - 1))};
            int at = ((CompilationUnit) owner.node).getPackageDeclaration().map(p -> tree.end(p)).orElse(0);
            return new int[]{at, at};
        }

        List<El> kids() {
            List<El> out = new ArrayList<>();
            for (Object n : imports()) out.add(Psi.of(tree, (Node) n));
            return out;
        }

        NodeList<Node> list() {
            return imports();
        }

        public PsiImportStatement findSingleClassImportStatement(String name) {
            for (Object n : imports()) {
                com.github.javaparser.ast.ImportDeclaration i = (com.github.javaparser.ast.ImportDeclaration) n;
                if (!i.isStatic() && !i.isAsterisk() && i.getNameAsString().equals(name)) return (PsiImportStatement) Psi.of(tree, i);
            }
            return null;
        }

        /** An import goes after the last one, or after the package statement. */
        El insert(PsiElement element, El anchor, boolean before) {
            El what = detached(element);
            Node n = what.structNode();
            NodeList<Node> list = imports();
            int at = range()[1];
            String prefix = list.isEmpty() ? (at == 0 ? "" : "\n\n") : "\n";
            String suffix = list.isEmpty() && at == 0 ? "\n\n" : "";
            tree.splice(at, at, prefix + what.tree.text + suffix);
            list.add(n);
            tree.adopt(what.tree, at + prefix.length());
            return Psi.of(tree, n);
        }
    }

    public abstract static class JImport extends El implements PsiImportStatement {
        public JImport(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        com.github.javaparser.ast.ImportDeclaration imp() {
            return (com.github.javaparser.ast.ImportDeclaration) node;
        }

        public String getQualifiedName() {
            return imp().getNameAsString();
        }

    }

    /** What every modifier list owner shares: its list and IDEA's reading of its modifiers. */
    public abstract static class Owner extends El implements PsiModifierListOwner {
        private JModifierList modifiers;

        public Owner(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        /** The JavaParser node holding the modifiers. */
        Node modifierNode() {
            return structNode();
        }

        public JModifierList getModifierList() {
            if (modifiers == null || modifiers.tree != tree) modifiers = ideastub.Stub.of(JModifierList.class, tree, null, this);
            return modifiers;
        }

        public boolean hasModifierProperty(String name) {
            return getModifierList().hasModifierProperty(name);
        }

        El container(El child) {
            return child.node instanceof Modifier || child.node instanceof AnnotationExpr ? getModifierList() : null;
        }

        boolean inInterface() {
            return false;
        }

        public PsiIdentifier getNameIdentifier() {
            return (PsiIdentifier) Psi.of(tree, ((com.github.javaparser.ast.nodeTypes.NodeWithSimpleName<?>) node).getName());
        }

        public String getName() {
            return ((com.github.javaparser.ast.nodeTypes.NodeWithSimpleName<?>) node).getNameAsString();
        }

        public PsiElement setName(String name) {
            rename(((com.github.javaparser.ast.nodeTypes.NodeWithSimpleName<?>) node).getName(), name);
            return this;
        }

        public int getTextOffset() {
            return ((El) getNameIdentifier()).start();
        }

        public PsiClass getContainingClass() {
            PsiElement p = getParent();
            return p instanceof PsiClass ? (PsiClass) p : null;
        }
    }

    public abstract static class JModifierList extends El implements PsiModifierList {
        static final List<String> ORDER = Arrays.asList("public", "protected", "private", "abstract", "static", "final",
                "transient", "volatile", "synchronized", "native", "strictfp");

        public JModifierList(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        NodeList<Modifier> modifiers() {
            return ((NodeWithModifiers<?>) ((Owner) owner).modifierNode()).getModifiers();
        }

        List<El> kids() {
            List<El> out = new ArrayList<>();
            for (Modifier m : modifiers()) out.add(Psi.of(tree, m));
            Node n = ((Owner) owner).modifierNode();
            if (n instanceof com.github.javaparser.ast.nodeTypes.NodeWithAnnotations) {
                for (AnnotationExpr a : ((com.github.javaparser.ast.nodeTypes.NodeWithAnnotations<?>) n).getAnnotations()) out.add(Psi.of(tree, a));
            }
            return out;
        }

        int[] range() {
            List<El> kids = kids();
            if (kids.isEmpty()) {
                int at = tree.skip(tree.start(((Owner) owner).modifierNode()));
                return new int[]{at, at};
            }
            int s = Integer.MAX_VALUE, e = 0;
            for (El k : kids) {
                s = Math.min(s, k.start());
                e = Math.max(e, k.end());
            }
            return new int[]{s, e};
        }

        private boolean has(String name) {
            for (Modifier m : modifiers()) if (m.getKeyword().asString().equals(name)) return true;
            return false;
        }

        /** As IDEA: "packageLocal" without an access keyword, and members of an interface implicitly public (its fields static final too). */
        public boolean hasModifierProperty(String name) {
            boolean member = ((Owner) owner).inInterface();
            if (name.equals(PsiModifier.PACKAGE_LOCAL)) return !member && !has("public") && !has("protected") && !has("private");
            if (member && name.equals("public")) return true;
            if (member && owner instanceof JField && (name.equals("static") || name.equals("final"))) return true;
            if (member && owner instanceof JMethod && name.equals("abstract") && ((JMethod) owner).getBody() == null) return true;
            return has(name);
        }

        /** Drops the keyword (and the space after it), or puts it in at its place in the usual order. */
        public void setModifierProperty(String name, boolean value) throws IncorrectOperationException {
            NodeList<Modifier> mods = modifiers();
            if (!value) {
                for (Modifier m : mods) {
                    if (m.getKeyword().asString().equals(name)) {
                        int s = tree.start(m), e = tree.end(m);
                        while (e < tree.text.length() && Character.isWhitespace(tree.text.charAt(e))) e++;
                        tree.splice(s, e, "");
                        tree.forget(m);
                        mods.remove(m);
                        return;
                    }
                }
                return;
            }
            if (has(name)) return;
            Modifier added = new Modifier(Modifier.Keyword.valueOf(name.toUpperCase()));
            int index = mods.size(), at;
            for (int i = 0; i < mods.size(); i++) {
                if (ORDER.indexOf(mods.get(i).getKeyword().asString()) > ORDER.indexOf(name)) {
                    index = i;
                    break;
                }
            }
            if (index < mods.size()) {
                at = tree.start(mods.get(index));
                tree.splice(at, at, name + " ");
            } else if (!mods.isEmpty()) {
                at = tree.end(mods.get(mods.size() - 1)) + 1;
                tree.splice(at - 1, at - 1, " " + name);
            } else {
                at = range()[0];
                tree.splice(at, at, name + " ");
            }
            mods.add(index, added);
            tree.pos.put(added, new int[]{at, at + name.length()});
        }

    }

    public abstract static class JClass extends Owner implements PsiClass {
        public JClass(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        TypeDeclaration<?> type() {
            return (TypeDeclaration<?>) node;
        }

        boolean inInterface() {
            return getContainingClass() != null && getContainingClass().isInterface();
        }

        public String getQualifiedName() {
            return type().getFullyQualifiedName().orElse(null);
        }

        public boolean isInterface() {
            return node instanceof ClassOrInterfaceDeclaration && ((ClassOrInterfaceDeclaration) node).isInterface();
        }

        private List<Node> members(Class<?>... kinds) {
            List<Node> out = new ArrayList<>();
            for (Node m : type().getMembers()) {
                for (Class<?> k : kinds) {
                    if (k.isInstance(m)) {
                        if (m instanceof FieldDeclaration) out.addAll(((FieldDeclaration) m).getVariables());
                        else out.add(m);
                    }
                }
            }
            return out;
        }

        public PsiField[] getFields() {
            return (PsiField[]) els(members(FieldDeclaration.class), tree, PsiField.EMPTY_ARRAY);
        }

        public PsiMethod[] getMethods() {
            return (PsiMethod[]) els(members(MethodDeclaration.class, ConstructorDeclaration.class), tree, PsiMethod.EMPTY_ARRAY);
        }

        public PsiMethod[] getConstructors() {
            return (PsiMethod[]) els(members(ConstructorDeclaration.class), tree, PsiMethod.EMPTY_ARRAY);
        }

        public PsiClass[] getInnerClasses() {
            return (PsiClass[]) els(members(TypeDeclaration.class), tree, PsiClass.EMPTY_ARRAY);
        }

        /** The classes and interfaces this one extends (java.lang.Object when none) or implements, as far as they resolve. */
        public PsiClass[] getSupers() {
            List<PsiClass> out = new ArrayList<>();
            if (node instanceof ClassOrInterfaceDeclaration) {
                ClassOrInterfaceDeclaration c = (ClassOrInterfaceDeclaration) node;
                if (c.getExtendedTypes().isEmpty()) out.add(Psi.manager.findClass("java.lang.Object", null));
                List<ClassOrInterfaceType> types = new ArrayList<>(c.getExtendedTypes());
                types.addAll(c.getImplementedTypes());
                for (ClassOrInterfaceType t : types) {
                    PsiType type = Types.of(t);
                    PsiClass s = type instanceof PsiClassType ? ((PsiClassType) type).resolve() : null;
                    if (s != null) out.add(s);
                }
            }
            return out.toArray(PsiClass.EMPTY_ARRAY);
        }

        public boolean isInheritor(PsiClass base, boolean deep) {
            for (PsiClass s : getSupers()) if (s == base || deep && s.isInheritor(base, true)) return true;
            return false;
        }

        public PsiMethod[] findMethodsByName(String name, boolean checkBases) {
            return methodsNamed(this, name, checkBases);
        }

        /** The method of the same name and parameter types, the bases' too when checkBases. */
        public PsiMethod findMethodBySignature(PsiMethod pattern, boolean checkBases) {
            for (PsiMethod m : findMethodsByName(pattern.getName(), checkBases)) {
                PsiParameter[] a = m.getParameterList().getParameters();
                PsiParameter[] b = pattern.getParameterList().getParameters();
                boolean same = a.length == b.length;
                for (int i = 0; same && i < a.length; i++) same = a[i].getType().equals(b[i].getType());
                if (same) return m;
            }
            return null;
        }

        public PsiMethod[] getAllMethods() {
            return allMethods(this);
        }

        public PsiField[] getAllFields() {
            List<PsiField> out = new ArrayList<>(Arrays.asList(getFields()));
            // Unlike IntelliJ, which gathers the fields of every superclass and interface, a super
            // that is not a JClass adds no fields here.
            for (PsiClass s : getSupers()) if (s instanceof JClass) out.addAll(Arrays.asList(s.getAllFields()));
            return out.toArray(PsiField.EMPTY_ARRAY);
        }

        int lbrace() {
            int i = tree.end(type().getName());
            while (tree.text.charAt(i) != '{') i = tree.skip(i + 1);
            return i;
        }

        public PsiJavaToken getLBrace() {
            return (PsiJavaToken) leafAt(lbrace());
        }

        public PsiJavaToken getRBrace() {
            return (PsiJavaToken) leafAt(end() - 1);
        }

        @SuppressWarnings("unchecked")
        NodeList<Node> list() {
            return (NodeList<Node>) (NodeList<?>) type().getMembers();
        }

        /** As IDEA, a field added without an anchor goes after the class's last field, anything else to the end. */
        int defaultIndex(El what) {
            if (what instanceof JField) {
                NodeList<Node> list = list();
                for (int i = list.size() - 1; i >= 0; i--) if (list.get(i) instanceof FieldDeclaration) return i + 1;
                return 0;
            }
            return list().size();
        }
    }

    /** A field, or a local variable: one declarator of a declaration (with the declaration's text when it is the only one). */
    public abstract static class JVariable extends Owner implements PsiVariable {
        public JVariable(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        VariableDeclarator var() {
            return (VariableDeclarator) node;
        }

        Node structNode() {
            return single(node);
        }

        Node modifierNode() {
            return node.getParentNode().get();
        }

        List<El> kids() {
            List<El> out = new ArrayList<>();
            Node decl = modifierNode();
            for (Node c : decl.getChildNodes()) if (!(c instanceof VariableDeclarator)) collect(c, out);
            for (Node c : var().getChildNodes()) collect(c, out);
            return out;
        }

        public PsiType getType() {
            return Types.of(var().getType());
        }

        public PsiExpression getInitializer() {
            return (PsiExpression) var().getInitializer().map(i -> Psi.of(tree, i)).orElse(null);
        }

    }

    public abstract static class JField extends JVariable implements PsiField {
        public JField(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        boolean inInterface() {
            return getContainingClass() != null && getContainingClass().isInterface();
        }

        public PsiIdentifier getNameIdentifier() {
            return super.getNameIdentifier();
        }
    }

    public abstract static class JLocalVariable extends JVariable implements PsiLocalVariable {
        public JLocalVariable(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiIdentifier getNameIdentifier() {
            return super.getNameIdentifier();
        }
    }

    public abstract static class JParameter extends Owner implements PsiParameter {
        public JParameter(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiType getType() {
            return Types.of(((Parameter) node).getType());
        }

        public PsiExpression getInitializer() {
            return null;
        }

        public PsiIdentifier getNameIdentifier() {
            return super.getNameIdentifier();
        }
    }

    public abstract static class JMethod extends Owner implements PsiMethod {
        private JParameterList parameters;

        public JMethod(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        CallableDeclaration<?> callable() {
            return (CallableDeclaration<?>) node;
        }

        boolean inInterface() {
            return getContainingClass() != null && getContainingClass().isInterface();
        }

        El container(El child) {
            return child.node instanceof Parameter ? getParameterList() : super.container(child);
        }

        public boolean isConstructor() {
            return node instanceof ConstructorDeclaration;
        }

        public PsiType getReturnType() {
            return isConstructor() ? null : Types.of(((MethodDeclaration) node).getType());
        }

        public JParameterList getParameterList() {
            if (parameters == null || parameters.tree != tree) parameters = ideastub.Stub.of(JParameterList.class, tree, null, this);
            return parameters;
        }

        public PsiCodeBlock getBody() {
            Node body = node instanceof MethodDeclaration ? ((MethodDeclaration) node).getBody().orElse(null) : ((ConstructorDeclaration) node).getBody();
            return (PsiCodeBlock) Psi.of(tree, body);
        }

        /** The methods of the classes above this one's, the JDK's included, that it overrides: same name and parameter types. */
        public PsiMethod[] findSuperMethods() {
            List<PsiMethod> out = new ArrayList<>();
            PsiClass c = getContainingClass();
            if (c != null && !isConstructor()) supers(c, out);
            return out.toArray(PsiMethod.EMPTY_ARRAY);
        }

        private void supers(PsiClass c, List<PsiMethod> out) {
            for (PsiClass s : c.getSupers()) {
                for (PsiMethod m : s.findMethodsByName(getName(), false)) if (sameParameters(m, this) && !out.contains(m)) out.add(m);
                supers(s, out);
            }
        }

        static boolean sameParameters(PsiMethod a, PsiMethod b) {
            PsiParameter[] pa = a.getParameterList().getParameters(), pb = b.getParameterList().getParameters();
            if (pa.length != pb.length) return false;
            for (int i = 0; i < pa.length; i++) if (!pa[i].getType().getCanonicalText().equals(pb[i].getType().getCanonicalText())) return false;
            return true;
        }
    }

    public abstract static class JParameterList extends El implements PsiParameterList {
        public JParameterList(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        int[] range() {
            int open = tree.skip(tree.end(((JMethod) owner).callable().getName()));
            return new int[]{open, tree.close(open)};
        }

        List<El> kids() {
            return new ArrayList<>(Arrays.asList((El[]) els(((JMethod) owner).callable().getParameters(), tree, new El[0])));
        }

        public PsiParameter[] getParameters() {
            return (PsiParameter[]) els(((JMethod) owner).callable().getParameters(), tree, PsiParameter.EMPTY_ARRAY);
        }

        public int getParametersCount() {
            return ((JMethod) owner).callable().getParameters().size();
        }

    }

    // ----- statements

    public abstract static class JCodeBlock extends El implements PsiCodeBlock {
        public JCodeBlock(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiStatement[] getStatements() {
            return (PsiStatement[]) els(((BlockStmt) node).getStatements(), tree, PsiStatement.EMPTY_ARRAY);
        }

        int lbrace() {
            return start();
        }

        public PsiJavaToken getLBrace() {
            return (PsiJavaToken) leafAt(start());
        }

        public PsiJavaToken getRBrace() {
            return (PsiJavaToken) leafAt(end() - 1);
        }

        @SuppressWarnings("unchecked")
        NodeList<Node> list() {
            return (NodeList<Node>) (NodeList<?>) ((BlockStmt) node).getStatements();
        }
    }

    public abstract static class JStatement extends El implements PsiStatement {
        public JStatement(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }
    }

    public abstract static class JExpressionStatement extends JStatement implements PsiExpressionStatement {
        public JExpressionStatement(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiExpression getExpression() {
            return (PsiExpression) Psi.of(tree, ((ExpressionStmt) node).getExpression());
        }
    }

    public abstract static class JDeclarationStatement extends JStatement implements PsiDeclarationStatement {
        public JDeclarationStatement(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        List<El> kids() {
            return new ArrayList<>(Arrays.asList((El[]) getDeclaredElements()));
        }

        public PsiElement[] getDeclaredElements() {
            return els(((VariableDeclarationExpr) ((ExpressionStmt) node).getExpression()).getVariables(), tree, new El[0]);
        }
    }

    public abstract static class JReturnStatement extends JStatement implements PsiReturnStatement {
        public JReturnStatement(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiExpression getReturnValue() {
            return (PsiExpression) ((ReturnStmt) node).getExpression().map(e -> Psi.of(tree, e)).orElse(null);
        }
    }

    // ----- expressions

    public abstract static class JExpression extends El implements PsiExpression {
        public JExpression(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiType getType() {
            return Types.typeOf((Expression) node);
        }
    }

    public abstract static class JExpressionList extends El implements PsiExpressionList {
        public JExpressionList(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        NodeList<Expression> args() {
            return ((com.github.javaparser.ast.nodeTypes.NodeWithArguments<?>) owner.node).getArguments();
        }

        int[] range() {
            Node before = owner.node instanceof MethodCallExpr ? ((MethodCallExpr) owner.node).getName() : ((ObjectCreationExpr) owner.node).getType();
            int open = tree.skip(tree.end(before));
            return new int[]{open, tree.close(open)};
        }

        List<El> kids() {
            return new ArrayList<>(Arrays.asList((El[]) els(args(), tree, new El[0])));
        }

        public PsiExpression[] getExpressions() {
            return (PsiExpression[]) els(args(), tree, PsiExpression.EMPTY_ARRAY);
        }

    }

    /** A call: its method expression (qualifier and name) and its argument list are elements of their own. */
    public abstract static class JMethodCall extends JExpression implements PsiMethodCallExpression {
        private JReference method;
        private JExpressionList arguments;

        public JMethodCall(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        MethodCallExpr call() {
            return (MethodCallExpr) node;
        }

        El container(El child) {
            if (child.node == call().getName() || call().getScope().orElse(null) == child.node) return getMethodExpression();
            return call().getArguments().contains(child.node) ? getArgumentList() : null;
        }

        List<El> kids() {
            return new ArrayList<>(Arrays.asList(getMethodExpression(), getArgumentList()));
        }

        public JReference getMethodExpression() {
            if (method == null || method.tree != tree) method = ideastub.Stub.of(JReference.class, tree, null, this);
            return method;
        }

        public JExpressionList getArgumentList() {
            if (arguments == null || arguments.tree != tree) arguments = ideastub.Stub.of(JExpressionList.class, tree, null, this);
            return arguments;
        }

    }

    /** A reference expression: a name, a qualified name, or a call's method expression (then synthesized by the call). */
    public abstract static class JReference extends JExpression implements PsiReferenceExpression {
        public JReference(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        Node ref() {
            return node != null ? node : owner.node;
        }

        SimpleName name() {
            Node r = ref();
            return r instanceof NameExpr ? ((NameExpr) r).getName() : r instanceof FieldAccessExpr ? ((FieldAccessExpr) r).getName() : ((MethodCallExpr) r).getName();
        }

        Expression qualifier() {
            Node r = ref();
            return r instanceof FieldAccessExpr ? ((FieldAccessExpr) r).getScope() : r instanceof MethodCallExpr ? ((MethodCallExpr) r).getScope().orElse(null) : null;
        }

        int[] range() {
            if (node != null) return super.range();
            return new int[]{tree.start(owner.node), tree.end(name())};
        }

        List<El> kids() {
            List<El> out = new ArrayList<>();
            if (qualifier() != null) out.add(Psi.of(tree, qualifier()));
            out.add(Psi.of(tree, name()));
            return out;
        }

        public PsiType getType() {
            return node == null ? null : super.getType();
        }

        public PsiExpression getQualifierExpression() {
            return (PsiExpression) Psi.of(tree, qualifier());
        }

        public String getReferenceName() {
            return name().getIdentifier();
        }

        public int getTextOffset() {
            return tree.start(name());
        }

        public PsiElement resolve() {
            return Psi.resolve(ref());
        }

        public PsiElement handleElementRename(String newName) {
            rename(name(), newName);
            return this;
        }

    }

    public abstract static class JNew extends JExpression implements PsiNewExpression {
        private JExpressionList arguments;

        public JNew(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        El container(El child) {
            return node instanceof ObjectCreationExpr && ((ObjectCreationExpr) node).getArguments().contains(child.node) ? (El) getArgumentList() : null;
        }

        public PsiJavaCodeReferenceElement getClassReference() {
            return node instanceof ObjectCreationExpr ? (PsiJavaCodeReferenceElement) Psi.of(tree, ((ObjectCreationExpr) node).getType()) : null;
        }

        public PsiExpressionList getArgumentList() {
            if (!(node instanceof ObjectCreationExpr)) return null;
            if (arguments == null || arguments.tree != tree) arguments = ideastub.Stub.of(JExpressionList.class, tree, null, this);
            return arguments;
        }

        public PsiArrayInitializerExpression getArrayInitializer() {
            return node instanceof ArrayCreationExpr ? (PsiArrayInitializerExpression) ((ArrayCreationExpr) node).getInitializer().map(i -> Psi.of(tree, i)).orElse(null) : null;
        }

        public PsiMethod resolveConstructor() {
            return node instanceof ObjectCreationExpr ? (PsiMethod) Psi.resolve(node) : null;
        }

    }

    /** The class named in a new expression. */
    public abstract static class JCodeReference extends El implements PsiJavaCodeReferenceElement {
        public JCodeReference(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiElement resolve() {
            PsiType t = Types.of((Type) node);
            return t instanceof PsiClassType ? ((PsiClassType) t).resolve() : null;
        }

    }

    public abstract static class JLiteral extends JExpression implements PsiLiteralExpression {
        public JLiteral(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        List<El> kids() {
            return new ArrayList<>();
        }

        public Object getValue() {
            Node n = node;
            if (n instanceof com.github.javaparser.ast.expr.StringLiteralExpr) return ((com.github.javaparser.ast.expr.StringLiteralExpr) n).asString();
            if (n instanceof com.github.javaparser.ast.expr.IntegerLiteralExpr) return ((com.github.javaparser.ast.expr.IntegerLiteralExpr) n).asNumber();
            if (n instanceof com.github.javaparser.ast.expr.LongLiteralExpr) return ((com.github.javaparser.ast.expr.LongLiteralExpr) n).asNumber();
            // A float literal such as 1.5f gives a Double here, where IntelliJ gives a Float.
            if (n instanceof com.github.javaparser.ast.expr.DoubleLiteralExpr) return ((com.github.javaparser.ast.expr.DoubleLiteralExpr) n).asDouble();
            if (n instanceof com.github.javaparser.ast.expr.CharLiteralExpr) return ((com.github.javaparser.ast.expr.CharLiteralExpr) n).asChar();
            if (n instanceof com.github.javaparser.ast.expr.BooleanLiteralExpr) return ((com.github.javaparser.ast.expr.BooleanLiteralExpr) n).getValue();
            return n instanceof LiteralStringValueExpr ? ((LiteralStringValueExpr) n).getValue() : null;
        }
    }

    public abstract static class JAssignment extends JExpression implements PsiAssignmentExpression {
        public JAssignment(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiExpression getLExpression() {
            return (PsiExpression) Psi.of(tree, ((AssignExpr) node).getTarget());
        }

        public PsiExpression getRExpression() {
            return (PsiExpression) Psi.of(tree, ((AssignExpr) node).getValue());
        }
    }

    public abstract static class JTypeCast extends JExpression implements PsiTypeCastExpression {
        public JTypeCast(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiExpression getOperand() {
            return (PsiExpression) Psi.of(tree, ((CastExpr) node).getExpression());
        }

    }

    public abstract static class JBinary extends JExpression implements PsiBinaryExpression {
        public JBinary(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiExpression getLOperand() {
            return (PsiExpression) Psi.of(tree, ((BinaryExpr) node).getLeft());
        }

        public PsiExpression getROperand() {
            return (PsiExpression) Psi.of(tree, ((BinaryExpr) node).getRight());
        }
    }

    public abstract static class JArrayInitializer extends JExpression implements PsiArrayInitializerExpression {
        public JArrayInitializer(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiExpression[] getInitializers() {
            return (PsiExpression[]) els(((ArrayInitializerExpr) node).getValues(), tree, PsiExpression.EMPTY_ARRAY);
        }
    }

    public abstract static class JClassObjectAccess extends JExpression implements PsiClassObjectAccessExpression {
        public JClassObjectAccess(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiTypeElement getOperand() {
            return (PsiTypeElement) Psi.of(tree, ((ClassExpr) node).getType());
        }
    }

    public abstract static class JTypeElement extends El implements PsiTypeElement {
        public JTypeElement(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }

        public PsiType getType() {
            return Types.of((Type) node);
        }
    }

    /** Any other element the plugin only walks through. */
    public abstract static class JGeneric extends El {
        public JGeneric(Tree tree, Node node, El owner) {
            super(tree, node, owner);
        }
    }
}
