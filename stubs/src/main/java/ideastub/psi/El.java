// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: the element every PSI element of the host is, over a JavaParser node or synthesized around some.
package ideastub.psi;

import com.github.javaparser.ParseStart;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.Statement;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;
import ideastub.Host;
import ideastub.HostEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PSI element: over a JavaParser node (node != null), synthesized by the element holding it (owner != null, such as
 * a call's method expression or a modifier list), or a leaf found in the text between children (whitespace, tokens).
 * Each kind is an abstract subclass implementing its PSI interface; Stub makes it concrete.
 */
public abstract class El implements PsiElement, Navigatable {
    Tree tree;
    Node node;
    final El owner;
    private Map<Integer, El> leaves = new HashMap<>();
    private int leavesMod = -1;

    protected El(Tree tree, Node node, El owner) {
        this.tree = tree;
        this.node = node;
        this.owner = owner;
        if (owner != null && tree != null && !leaf()) tree.made.add(this);
    }

    // ----- shape

    /** The node whose text range and place in its parent's list this element takes. */
    Node structNode() {
        return node;
    }

    int[] range() {
        return tree.pos.get(structNode());
    }

    final int start() {
        return range()[0];
    }

    final int end() {
        return range()[1];
    }

    boolean leaf() {
        return false;
    }

    /** The child elements other than the leaves between them, in any order. */
    List<El> kids() {
        List<El> out = new ArrayList<>();
        for (Node c : structNode().getChildNodes()) collect(c, out);
        return out;
    }

    void collect(Node c, List<El> out) {
        El e = Psi.of(tree, c);
        if (e == this) {
            for (Node cc : c.getChildNodes()) collect(cc, out);
            return;
        }
        if (e == null) return;
        El k = container(e);
        if (k == null) k = e;
        if (!out.contains(k)) out.add(k);
    }

    /** The synthesized child of this element that holds child, if any. */
    El container(El child) {
        return null;
    }

    public PsiElement getParent() {
        if (owner != null) return owner;
        for (Node a = structNode().getParentNode().orElse(null); a != null; a = a.getParentNode().orElse(null)) {
            El p = Psi.of(tree, a);
            if (p != null && p != this) {
                El c = p.container(this);
                return c != null ? c : p;
            }
        }
        return null;
    }

    public PsiElement[] getChildren() {
        if (leaf()) return PsiElement.EMPTY_ARRAY;
        List<El> kids = kids();
        kids.sort((a, b) -> a.start() - b.start());
        List<El> all = new ArrayList<>();
        int[] r = range();
        int at = r[0];
        for (El k : kids) {
            if (k.start() > at) lex(at, k.start(), all);
            all.add(k);
            at = Math.max(at, k.end());
        }
        if (at < r[1]) lex(at, r[1], all);
        return all.toArray(new PsiElement[0]);
    }

    /** The leaves of text[from, to): whitespace, comments and tokens, one object per place until the text changes. */
    private void lex(int from, int to, List<El> out) {
        if (leavesMod != tree.mod) {
            leaves = new HashMap<>();
            leavesMod = tree.mod;
        }
        StringBuilder t = tree.text;
        for (int i = from; i < to; ) {
            char c = t.charAt(i);
            int j = i + 1;
            Class<? extends El> kind = Kinds.JToken.class;
            if (Character.isWhitespace(c)) {
                while (j < to && Character.isWhitespace(t.charAt(j))) j++;
                kind = Kinds.JWhiteSpace.class;
            } else if (tree.at(i, "//") || tree.at(i, "/*")) {
                j = Math.min(to, tree.skip(i));
                while (j > i && Character.isWhitespace(t.charAt(j - 1))) j--;
                kind = Kinds.JComment.class;
            } else if (c == '"' || c == '\'') {
                while (j < to && t.charAt(j) != c) j += t.charAt(j) == '\\' ? 2 : 1;
                j = Math.min(to, j + 1);
            } else if (Character.isJavaIdentifierPart(c)) {
                while (j < to && (Character.isJavaIdentifierPart(t.charAt(j)) || Character.isDigit(c) && t.charAt(j) == '.')) j++;
            } else {
                for (String op : new String[]{">>>=", "<<=", ">>=", "...", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/="}) {
                    if (tree.at(i, op) && i + op.length() <= to) {
                        j = i + op.length();
                        break;
                    }
                }
            }
            El leaf = leaves.get(i);
            if (leaf == null || leaf.getClass().getSuperclass() != kind) {
                leaf = ideastub.Stub.of(kind, tree, null, this);
                ((Kinds.Leaf) leaf).at(i, j);
                leaves.put(i, leaf);
            }
            out.add(leaf);
            i = j;
        }
    }

    /** The leaf starting at offset, as found among this element's children. */
    El leafAt(int offset) {
        for (PsiElement c : getChildren()) if (((El) c).start() == offset && ((El) c).leaf()) return (El) c;
        return null;
    }

    private PsiElement sibling(int step) {
        PsiElement parent = getParent();
        if (parent == null) return null;
        PsiElement[] c = parent.getChildren();
        for (int i = 0; i < c.length; i++) if (c[i] == this) return i + step >= 0 && i + step < c.length ? c[i + step] : null;
        return null;
    }

    public PsiElement getPrevSibling() {
        return sibling(-1);
    }

    public PsiElement findElementAt(int offset) {
        El e = this;
        offset += start();
        while (!e.leaf()) {
            El next = null;
            for (PsiElement c : e.getChildren()) {
                El k = (El) c;
                if (k.start() <= offset && offset < k.end()) next = k;
            }
            if (next == null) return null;
            e = next;
        }
        return e;
    }

    // ----- text and place

    public String getText() {
        int[] r = range();
        return tree.text.substring(r[0], r[1]);
    }

    public int getTextOffset() {
        return start();
    }

    public PsiFile getContainingFile() {
        return tree.file;
    }

    public PsiManager getManager() {
        return Psi.manager;
    }

    public Project getProject() {
        return Host.project;
    }

    public boolean isValid() {
        if (owner != null) return owner.isValid();
        return tree.file == null ? tree.psi.get(node) == this : tree.file.tree == tree && tree.psi.get(node) == this;
    }

    public boolean isWritable() {
        return true;
    }

    /** As IDEA: a private member is used within its top-level class, a local or parameter within its method, anything else anywhere. */
    public SearchScope getUseScope() {
        if (this instanceof Kinds.JLocalVariable || this instanceof Kinds.JParameter) {
            PsiElement e = getParent();
            while (e != null && !(e instanceof Kinds.JMethod) && !(e instanceof Kinds.JClass)) e = e.getParent();
            return new LocalSearchScope(e == null ? getContainingFile() : e);
        }
        if (this instanceof com.intellij.psi.PsiModifierListOwner && ((com.intellij.psi.PsiModifierListOwner) this).hasModifierProperty("private")) {
            PsiElement top = this;
            for (PsiElement e = this; e != null && !(e instanceof PsiFile); e = e.getParent()) if (e instanceof Kinds.JClass) top = e;
            return new LocalSearchScope(top);
        }
        return GlobalSearchScope.allScope(getProject());
    }

    public String toString() {
        Class<?>[] kinds = getClass().getSuperclass().getInterfaces();
        String kind = kinds.length > 0 ? kinds[0].getSimpleName() : "PsiElement";
        String text = getText();
        return kind + ":" + (text.length() > 40 ? text.substring(0, 40) + "..." : text);
    }

    // ----- navigation (EditSourceUtil hands elements out as their own Navigatable)

    public void navigate(boolean requestFocus) {
        HostEditor editor = Host.open(tree.file.vfile.getIoFile());
        int offset = getTextOffset();
        editor.getCaretModel().moveToOffset(offset);
        int line = tree.text.substring(0, offset).split("\n", -1).length;
        int column = offset - tree.lineStart(offset) + 1;
        Host.println("navigate: " + Host.relative(tree.file.vfile.getIoFile()) + ":" + line + ":" + column);
    }

    public boolean canNavigate() {
        return tree.file != null;
    }

    // ----- edits

    /** This element's text parsed anew as a detached element of the same kind. */
    public PsiElement copy() {
        Node n = structNode();
        ParseStart<? extends Node> start = n instanceof BodyDeclaration ? ParseStart.CLASS_BODY : n instanceof Statement ? ParseStart.STATEMENT
                : n instanceof Expression ? ParseStart.EXPRESSION : null;
        if (start == null) throw new UnsupportedOperationException("not in the IDEA stand-in: copying " + this);
        Tree fragment = Tree.fragment(start, getText());
        return Psi.of(fragment, fragment.root);
    }

    /** A detached element to put in: the element itself when detached, else its copy. */
    static El detached(PsiElement e) {
        El el = (El) e;
        return el.tree.file == null && el.structNode() == el.tree.root ? el : (El) el.copy();
    }

    public PsiElement replace(PsiElement with) throws IncorrectOperationException {
        El w = detached(with);
        Tree fragment = w.tree;
        Node old = structNode();
        Node replacement = w.structNode();
        int s = start(), e = end();
        tree.splice(s, e, fragment.text.toString());
        tree.forget(old);
        if (!old.replace(replacement)) throw new IncorrectOperationException("cannot replace " + this + " with " + w);
        tree.adopt(fragment, s);
        return Psi.of(tree, replacement);
    }

    /** Deletes the element; one standing alone on its lines takes its lines along, a variable's initializer its '='. */
    public void delete() throws IncorrectOperationException {
        Node n = structNode();
        int s = start(), e = end();
        Node parent = n.getParentNode().orElse(null);
        if (parent instanceof VariableDeclarator && ((VariableDeclarator) parent).getInitializer().orElse(null) == n) {
            s = tree.end(((VariableDeclarator) parent).getName());
        } else {
            int ls = tree.lineStart(s), le = tree.lineEnd(e);
            if (tree.blank(ls, s) && tree.blank(e, le)) {
                s = ls;
                e = Math.min(le + 1, tree.text.length());
                boolean blankBefore = s > 0 && tree.blank(tree.lineStart(s - 1), s - 1);
                if (blankBefore && e < tree.text.length() && tree.blank(e, tree.lineEnd(e))) e = Math.min(tree.lineEnd(e) + 1, tree.text.length());
            } else {
                while (e < tree.text.length() && tree.text.charAt(e) == ' ') e++;
            }
        }
        tree.splice(s, e, "");
        tree.forget(n);
        if (!n.remove()) throw new IncorrectOperationException("cannot delete " + this);
    }

    /** The JavaParser list holding this container's children (class members, block statements). */
    NodeList<Node> list() {
        throw new UnsupportedOperationException("not in the IDEA stand-in: adding to " + this);
    }

    /** The offsets of the container's braces. */
    int lbrace() {
        throw new UnsupportedOperationException("not in the IDEA stand-in: adding to " + this);
    }

    public PsiElement add(PsiElement element) throws IncorrectOperationException {
        return insert(element, null, false);
    }

    public PsiElement addBefore(PsiElement element, PsiElement anchor) throws IncorrectOperationException {
        return insert(element, (El) anchor, true);
    }

    public PsiElement addAfter(PsiElement element, PsiElement anchor) throws IncorrectOperationException {
        return insert(element, (El) anchor, false);
    }

    /** The index in list() where add() puts an element with no anchor: at the end. */
    int defaultIndex(El what) {
        return list().size();
    }

    /** Puts a (copy of the) element into this container before or after the anchor, on its own line at the siblings' indent. */
    El insert(PsiElement element, El anchor, boolean before) {
        El what = detached(element);
        Tree fragment = what.tree;
        Node n = what.structNode();
        NodeList<Node> list = list();
        int index;
        if (anchor == null) index = defaultIndex(what);
        else if (anchor.leaf()) index = anchor.start() == lbrace() ? 0 : list.size();
        else index = indexIn(list, anchor.structNode()) + (before ? 0 : 1);
        String text = fragment.text.toString();
        int base;
        if (list.isEmpty()) {
            int open = lbrace(), close = tree.close(open) - 1;
            String outer = tree.indent(open);
            String prefix = "\n" + outer + "    ";
            tree.splice(open + 1, close, prefix + text + "\n" + outer);
            base = open + 1 + prefix.length();
        } else if (index > 0) {
            Node prev = list.get(index - 1);
            boolean gap = n instanceof MethodDeclaration || n instanceof ConstructorDeclaration || prev instanceof MethodDeclaration || prev instanceof ConstructorDeclaration;
            String prefix = "\n" + (gap ? "\n" : "") + tree.indent(tree.start(prev));
            tree.splice(tree.end(prev), tree.end(prev), prefix + text);
            base = tree.end(prev) + prefix.length();
        } else {
            Node next = list.get(0);
            int at = tree.start(next), ls = tree.lineStart(at);
            String indent = tree.indent(at);
            boolean gap = next instanceof MethodDeclaration || next instanceof ConstructorDeclaration;
            if (tree.blank(ls, at)) {
                tree.splice(ls, ls, indent + text + "\n" + (gap ? "\n" : ""));
                base = ls + indent.length();
            } else {
                tree.splice(at, at, text + " ");
                base = at;
            }
        }
        list.add(index, n);
        tree.adopt(fragment, base);
        return Psi.of(tree, n);
    }

    static int indexIn(NodeList<Node> list, Node n) {
        // A variable of a declaration with several stands in the list as that declaration.
        for (int i = 0; i < list.size(); i++) if (list.get(i) == n || n instanceof VariableDeclarator && n.getParentNode().orElse(null) == list.get(i)) return i;
        throw new IllegalArgumentException("anchor is not a child here");
    }

    /** Renames the declaration or reference whose name is the given SimpleName. */
    void rename(SimpleName name, String newName) {
        tree.splice(tree.start(name), tree.end(name), newName);
        name.setIdentifier(newName);
    }

    static Node single(Node declarator) {
        Node parent = declarator.getParentNode().orElse(null);
        if (parent instanceof FieldDeclaration && ((FieldDeclaration) parent).getVariables().size() == 1) return parent;
        if (parent instanceof com.github.javaparser.ast.expr.VariableDeclarationExpr
                && ((com.github.javaparser.ast.expr.VariableDeclarationExpr) parent).getVariables().size() == 1) return parent;
        return declarator;
    }
}
