// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: the PsiSearchHelper (references, identifiers, string literals) and the project's search scopes.
package ideastub.psi;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;
import ideastub.Stub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class Search implements PsiSearchHelper {
    static final Search INSTANCE = Stub.of(Search.class);

    /** The trees to search: a local scope's elements, or every project file a global scope contains. */
    static List<Node> roots(SearchScope scope) {
        List<Node> out = new ArrayList<>();
        if (scope instanceof LocalSearchScope) {
            for (PsiElement e : ((LocalSearchScope) scope).getScope()) {
                El el = (El) e;
                out.add(el.node != null ? el.structNode() : el.owner.node);
            }
        } else {
            for (Kinds.JFile f : Psi.manager.javaFiles()) if (((GlobalSearchScope) scope).contains(f.vfile)) out.add(f.node);
        }
        return out;
    }

    /** The references (name and method expressions, classes of new expressions) in scope that resolve to the element. */
    public PsiReference[] findReferences(PsiElement element, SearchScope scope, boolean ignoreAccessScope) {
        // Only name, field-access and method-call expressions and the classes of new expressions
        // are matched here, and ignoreAccessScope is ignored, while IDEA's helper also finds type
        // references in declarations, casts and imports.
        String name = ((PsiNamedElement) element).getName();
        List<PsiReference> out = new ArrayList<>();
        for (Node root : roots(scope)) {
            Tree tree = Psi.treeOf(root);
            for (Node n : root.findAll(Node.class)) {
                PsiReference ref = null;
                if (n instanceof NameExpr && ((NameExpr) n).getNameAsString().equals(name)
                        || n instanceof FieldAccessExpr && ((FieldAccessExpr) n).getNameAsString().equals(name)) {
                    ref = (Kinds.JReference) Psi.of(tree, n);
                } else if (n instanceof MethodCallExpr && ((MethodCallExpr) n).getNameAsString().equals(name)) {
                    ref = ((Kinds.JMethodCall) Psi.of(tree, n)).getMethodExpression();
                } else if (n instanceof ClassOrInterfaceType && Psi.of(tree, n) instanceof Kinds.JCodeReference
                        && ((ClassOrInterfaceType) n).getNameAsString().equals(name)) {
                    ref = (PsiReference) Psi.of(tree, n);
                }
                // The class named in a new expression refers to the class and to the constructor it calls.
                PsiElement target = ref instanceof Kinds.JCodeReference && element instanceof com.intellij.psi.PsiMethod
                        ? ((com.intellij.psi.PsiNewExpression) ((Kinds.JCodeReference) ref).getParent()).resolveConstructor() : ref == null ? null : ref.resolve();
                if (ref != null && target == element) out.add(ref);
            }
        }
        return out.toArray(PsiReference.EMPTY_ARRAY);
    }

    /**
     * The searchContext argument is ignored in this stub, so every simple name spelled as name in
     * the scope is returned, where IDEA's helper keeps only the hits in the code, comments or
     * strings the context selects.
     */
    public PsiIdentifier[] findIdentifiers(String name, SearchScope scope, short searchContext) {
        List<PsiIdentifier> out = new ArrayList<>();
        for (Node root : roots(scope)) {
            Tree tree = Psi.treeOf(root);
            for (SimpleName n : root.findAll(SimpleName.class)) if (n.getIdentifier().equals(name)) out.add((PsiIdentifier) Psi.of(tree, n));
        }
        return out.toArray(PsiIdentifier.EMPTY_ARRAY);
    }

    /** The string literals in scope holding the identifier as a whole word. */
    public PsiLiteralExpression[] findStringLiteralsContainingIdentifier(String identifier, SearchScope scope) {
        List<PsiLiteralExpression> out = new ArrayList<>();
        for (Node root : roots(scope)) {
            Tree tree = Psi.treeOf(root);
            for (StringLiteralExpr n : root.findAll(StringLiteralExpr.class)) {
                if (java.util.Arrays.asList(n.asString().split("[^\\w$]+")).contains(identifier)) out.add((PsiLiteralExpression) Psi.of(tree, n));
            }
        }
        return out.toArray(new PsiLiteralExpression[0]);
    }

    /** The project's scopes: everything (with the JDK), or the project's source files. */
    public abstract static class Scope extends GlobalSearchScope {
        private final boolean all;

        public Scope(Boolean all) {
            this.all = all;
        }

        public boolean contains(VirtualFile file) {
            if (all) return true;
            String path = file.getPath() + "/";
            for (File root : Psi.manager.roots()) if (path.startsWith(root.getPath().replace(File.separatorChar, '/') + "/")) return true;
            return false;
        }

        public int compare(VirtualFile a, VirtualFile b) {
            return 0;
        }

        public boolean isSearchInModuleContent(Module module) {
            return true;
        }

        public boolean isSearchInLibraries() {
            return all;
        }

        public String getDisplayName() {
            return all ? "All Places" : "Project Files";
        }
    }
}
