// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: the text of a Java file (or of a detached fragment) with its JavaParser tree and each node's place in the text.
package ideastub.psi;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParseStart;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Providers;
import com.github.javaparser.ast.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The text is the model's truth for offsets: every edit splices the text and moves the offsets of the nodes after it,
 * and mirrors itself in the JavaParser tree, so elements keep their identity and the symbol solver sees the edit.
 */
final class Tree {
    final StringBuilder text;
    final Kinds.JFile file;
    Node root;
    final Map<Node, int[]> pos = new IdentityHashMap<>();
    final Map<Node, El> psi = new IdentityHashMap<>();
    /** The places of the leaves handed out, moved along with the nodes. */
    final List<int[]> marks = new ArrayList<>();
    /** The elements synthesized by others (modifier lists, parameter lists, ...), which move with their owners. */
    final List<El> made = new ArrayList<>();
    int mod;
    boolean dirty;

    Tree(Kinds.JFile file, String text) {
        this.file = file;
        this.text = new StringBuilder(text);
    }

    static final ParserConfiguration CONFIG = new ParserConfiguration().setAttributeComments(false)
            .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17);

    /** Parses text as a whole unit of the given kind. */
    static <N extends Node> N parse(ParseStart<N> start, String text) {
        ParseResult<N> result = new JavaParser(CONFIG).parse(start, Providers.provider(text));
        if (!result.getResult().isPresent() || !result.isSuccessful() && start != ParseStart.COMPILATION_UNIT) {
            throw new IllegalArgumentException("cannot parse: " + text + " " + result.getProblems());
        }
        return result.getResult().get();
    }

    /** A detached tree holding one parsed fragment. */
    static Tree fragment(ParseStart<? extends Node> start, String text) {
        Tree tree = new Tree(null, text);
        tree.root = parse(start, text);
        tree.index(tree.root, text, 0);
        return tree;
    }

    /** Records the offsets of node and all below it, parsed from text that starts at base in this tree. */
    void index(Node node, String source, int base) {
        List<Integer> lines = new ArrayList<>();
        lines.add(0);
        for (int i = 0; i < source.length(); i++) if (source.charAt(i) == '\n') lines.add(i + 1);
        for (Node n : node.findAll(Node.class)) {
            n.getRange().ifPresent(r -> pos.put(n, new int[]{
                    base + lines.get(r.begin.line - 1) + r.begin.column - 1,
                    base + lines.get(r.end.line - 1) + r.end.column}));
            // As in IDEA, a member's doc comment is its first child.
            int[] r = pos.get(n);
            int i = r == null ? 0 : r[0];
            while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) i--;
            int doc = text.lastIndexOf("/**", i - 3);
            if (n instanceof com.github.javaparser.ast.body.BodyDeclaration && doc >= 0 && at(i - 2, "*/") && text.indexOf("*/", doc + 2) == i - 2) r[0] = doc;
        }
    }

    private static final java.util.regex.Pattern QUALIFIED = java.util.regex.Pattern.compile("([A-Za-z_$][\\w$]*(?:\\s*\\.\\s*[A-Za-z_$][\\w$]*)*)\\s*\\.\\s*([A-Za-z_$][\\w$]*)?\\s*");

    /** Code being typed such as `order.` or `order.to` becomes, as in IDEA's tolerant parser, an expression statement holding a reference expression with that qualifier and name. */
    void incomplete() {
        for (com.github.javaparser.ast.stmt.UnparsableStmt u : root.findAll(com.github.javaparser.ast.stmt.UnparsableStmt.class)) {
            int s = start(u);
            // JavaParser's recovery leaves the qualifier out of the statement when a name follows the dot.
            while (s > 0 && (Character.isJavaIdentifierPart(text.charAt(s - 1)) || text.charAt(s - 1) == '.' || Character.isWhitespace(text.charAt(s - 1)))) s--;
            s = skip(s);
            java.util.regex.Matcher m = QUALIFIED.matcher(text.substring(s, end(u)));
            if (!m.matches()) continue;
            com.github.javaparser.ast.expr.Expression qualifier = parse(ParseStart.EXPRESSION, m.group(1));
            com.github.javaparser.ast.expr.SimpleName name = m.group(2) == null ? new com.github.javaparser.ast.expr.SimpleName() : new com.github.javaparser.ast.expr.SimpleName(m.group(2));
            com.github.javaparser.ast.expr.FieldAccessExpr reference = new com.github.javaparser.ast.expr.FieldAccessExpr(qualifier, null, name);
            com.github.javaparser.ast.stmt.ExpressionStmt statement = new com.github.javaparser.ast.stmt.ExpressionStmt(reference);
            u.replace(statement);
            pos.put(statement, new int[]{s, end(u)});
            pos.put(reference, new int[]{s, end(u)});
            index(qualifier, m.group(1), s);
            int dot = text.indexOf(".", s + m.end(1)) + 1;
            pos.put(name, m.group(2) == null ? new int[]{dot, dot} : new int[]{s + m.start(2), s + m.end(2)});
        }
    }

    int start(Node n) {
        return pos.get(n)[0];
    }

    int end(Node n) {
        return pos.get(n)[1];
    }

    /** Replaces text[from, to) with s, moving the nodes after it and stretching those around it. */
    void splice(int from, int to, String s) {
        text.replace(from, to, s);
        int delta = s.length() - (to - from);
        List<int[]> all = new ArrayList<>(pos.values());
        all.addAll(marks);
        for (int[] r : all) {
            if (r[0] >= to && (from < to || r[0] >= from)) {
                r[0] += delta;
                r[1] += delta;
            } else if (r[0] <= from && r[1] >= to && (from < to || r[1] > from)) {
                r[1] += delta;
            }
        }
        if (file != null && ideastub.Host.editor != null && ((ideastub.HostDocument) ideastub.Host.editor.getDocument()).file() == file.vfile) {
            com.intellij.openapi.editor.CaretModel caret = ideastub.Host.editor.getCaretModel();
            int c = caret.getOffset();
            caret.moveToOffset(c >= to ? c + delta : c > from ? Math.min(c, from + s.length()) : c);
        }
        mod++;
        dirty = true;
        Psi.clearCaches();
    }

    /** Takes in a fragment's nodes and elements, its text now standing at offset base of this tree. */
    void adopt(Tree fragment, int base) {
        for (Map.Entry<Node, int[]> e : fragment.pos.entrySet()) pos.put(e.getKey(), new int[]{e.getValue()[0] + base, e.getValue()[1] + base});
        for (Map.Entry<Node, El> e : fragment.psi.entrySet()) {
            psi.put(e.getKey(), e.getValue());
            e.getValue().tree = this;
        }
        fragment.pos.clear();
        fragment.psi.clear();
    }

    /** After a new parse, as IDEA keeps the elements of unchanged text: each element whose node is parsed again at the same place, as the same kind of node over the same text, moves to the new tree. */
    void rebind(Tree fresh) {
        // The leaves found in the old tree are stale in the new one.
        fresh.mod = mod + 1;
        Map<String, Node> at = new java.util.HashMap<>();
        for (Map.Entry<Node, int[]> e : fresh.pos.entrySet()) at.put(e.getKey().getClass() + " " + e.getValue()[0] + " " + e.getValue()[1], e.getKey());
        for (Map.Entry<Node, El> e : psi.entrySet()) {
            int[] r = pos.get(e.getKey());
            Node n = r == null ? null : at.get(e.getKey().getClass() + " " + r[0] + " " + r[1]);
            if (n == null || !text.substring(r[0], r[1]).equals(fresh.text.substring(r[0], r[1]))) continue;
            e.getValue().node = n;
            e.getValue().tree = fresh;
            fresh.psi.put(n, e.getValue());
        }
        for (El e : made) {
            if (e.owner.tree != fresh) continue;
            e.tree = fresh;
            fresh.made.add(e);
        }
    }

    /** Forgets a node cut from the tree, and all below it. */
    void forget(Node node) {
        for (Node n : node.findAll(Node.class)) {
            pos.remove(n);
            psi.remove(n);
        }
    }

    // ----- reading the text

    /** The offset of the first character at or after i that is neither whitespace nor inside a comment. */
    int skip(int i) {
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) i++;
            else if (at(i, "//")) i = lineEnd(i);
            else if (at(i, "/*")) i = text.indexOf("*/", i + 2) < 0 ? text.length() : text.indexOf("*/", i + 2) + 2;
            else break;
        }
        return i;
    }

    /** The offset just after the bracket that closes the one at open. */
    int close(int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                for (i++; i < text.length() && text.charAt(i) != c; i++) if (text.charAt(i) == '\\') i++;
            } else if (at(i, "//") || at(i, "/*")) {
                i = skip(i) - 1;
            } else if (c == '(' || c == '{' || c == '[') depth++;
            else if ((c == ')' || c == '}' || c == ']') && --depth == 0) return i + 1;
        }
        return text.length();
    }

    boolean at(int i, String s) {
        return i + s.length() <= text.length() && text.substring(i, i + s.length()).equals(s);
    }

    int lineStart(int i) {
        while (i > 0 && text.charAt(i - 1) != '\n') i--;
        return i;
    }

    int lineEnd(int i) {
        int end = text.indexOf("\n", i);
        return end < 0 ? text.length() : end;
    }

    /** The whitespace that starts the line holding offset i. */
    String indent(int i) {
        int s = lineStart(i), e = s;
        while (e < text.length() && (text.charAt(e) == ' ' || text.charAt(e) == '\t')) e++;
        return text.substring(s, e);
    }

    boolean blank(int from, int to) {
        for (int i = from; i < to; i++) if (!Character.isWhitespace(text.charAt(i))) return false;
        return true;
    }
}
