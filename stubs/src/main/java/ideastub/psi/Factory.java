// Part of the host stand-in for IntelliJ IDEA 7's Java PSI: the PsiElementFactory, making detached elements from text.
package ideastub.psi;

import com.github.javaparser.ParseStart;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;
import ideastub.Stub;

/**
 * Parses text with JavaParser into a detached fragment and wraps its root as a PSI element; unlike
 * IntelliJ, which resolves against them, the context given to the FromText methods and the search
 * scope are ignored.
 */
public abstract class Factory implements PsiElementFactory {
    static final Factory INSTANCE = Stub.of(Factory.class);

    private static El parse(ParseStart<? extends com.github.javaparser.ast.Node> start, String text) throws IncorrectOperationException {
        try {
            Tree fragment = Tree.fragment(start, text.trim());
            return Psi.of(fragment, fragment.root);
        } catch (IllegalArgumentException e) {
            throw new IncorrectOperationException(e.getMessage());
        }
    }

    public PsiExpression createExpressionFromText(String text, PsiElement context) throws IncorrectOperationException {
        return (PsiExpression) parse(ParseStart.EXPRESSION, text);
    }

    public PsiStatement createStatementFromText(String text, PsiElement context) throws IncorrectOperationException {
        return (PsiStatement) parse(ParseStart.STATEMENT, text);
    }

    public PsiField createFieldFromText(String text, PsiElement context) throws IncorrectOperationException {
        return (PsiField) parse(ParseStart.CLASS_BODY, text);
    }

    public PsiMethod createMethodFromText(String text, PsiElement context) throws IncorrectOperationException {
        return (PsiMethod) parse(ParseStart.CLASS_BODY, text);
    }

    /** As IDEA: a private field of that type. */
    public PsiField createField(String name, PsiType type) throws IncorrectOperationException {
        return createFieldFromText("private " + type.getPresentableText() + " " + name + ";", null);
    }

    public PsiImportStatement createImportStatement(PsiClass aClass) throws IncorrectOperationException {
        return (PsiImportStatement) parse(ParseStart.IMPORT_DECLARATION, "import " + aClass.getQualifiedName() + ";");
    }

    public PsiClassType createTypeByFQClassName(String name) {
        return Types.classType(name);
    }

    public PsiClassType createTypeByFQClassName(String name, GlobalSearchScope scope) {
        return Types.classType(name);
    }

    public PsiClassType createType(PsiClass aClass) {
        return Types.classType(aClass.getQualifiedName());
    }

    public com.intellij.psi.PsiFile createFileFromText(String name, String text) {
        return Stub.of(Packages.NewFile.class, name, text);
    }

    /** The context is the package whose classes the typed names resolve against. */
    public com.intellij.psi.PsiTypeCodeFragment createTypeCodeFragment(String text, PsiElement context, boolean isVoidValid, boolean isClassesAccepted) {
        // Unlike IntelliJ, which takes any context element, a context that is not a PsiPackage
        // fails the cast here, and isVoidValid and isClassesAccepted are ignored.
        return Stub.of(Packages.Fragment.class, text, ((com.intellij.psi.PsiPackage) context).getQualifiedName());
    }
}
