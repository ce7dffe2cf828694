/*
 * Rewrites a constructor call such as new Foo(a, b) into a cast call through
 * getInstanceProvider().newInstance with the class literal and the arguments. isAvailable finds
 * the statement at the caret and accepts it when its value is a new expression. That value can be
 * a bare expression statement, the right side of an assignment, the initializer of a single local
 * declaration, or a return value. The statement and the new expression are stored in fields, so
 * invoke relies on isAvailable having run first for the same caret position. invoke builds the
 * replacement as text, boxing primitive arguments, and swaps it in for the new expression only,
 * leaving the surrounding statement intact.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.IncorrectOperationException;

public class InstanceProviderIntention implements IntentionAction {
    boolean createReturnType;
    String returnTypeName;
    private Logger logger = Logger.getInstance(getClass().getName());
    private PsiStatement statement;
    private PsiNewExpression newExpression;

    public String getText() {
        return "Convert to an InstanceProvider call";
    }

    public String getFamilyName() {
        return "PurpleMonkeyDishwasher";
    }

    public boolean isAvailable(Project project, Editor editor, PsiFile psiFile) {
        int offset = editor.getCaretModel().getOffset();
        PsiElement element = psiFile.findElementAt(offset);
        // With the caret just after a statement, the element there is whitespace, so its previous
        // sibling is used instead.
        if (element instanceof PsiWhiteSpace) {
            element = element.getPrevSibling();
        }
        statement = getStatement(element);
        if (statement == null) {
            return false;
        }
        PsiExpression rExpression = null;
        if (statement instanceof PsiExpressionStatement) {
            PsiExpressionStatement es = (PsiExpressionStatement) statement;
            PsiExpression expression = es.getExpression();
            rExpression = expression;
            if (expression instanceof PsiAssignmentExpression) {
                PsiAssignmentExpression ae = (PsiAssignmentExpression) expression;
                PsiExpression lExpression = ae.getLExpression();
                returnTypeName = lExpression.getText();
                createReturnType = false;
                rExpression = ae.getRExpression();
            } else {
                createReturnType = true;
                returnTypeName = null;
            }
        } else if (statement instanceof PsiDeclarationStatement) {
            PsiDeclarationStatement ds = (PsiDeclarationStatement) statement;
            PsiElement[] elements = ds.getDeclaredElements();
            // Declarations of several variables, or of anything other than a local, leave the
            // value null and are not offered the intention.
            if (elements.length == 1) {
                PsiElement e = elements[0];
                if (e instanceof PsiLocalVariable) {
                    PsiLocalVariable local = (PsiLocalVariable) e;
                    rExpression = local.getInitializer();
                    returnTypeName = local.getName();
                    createReturnType = true;
                }
            }
        } else if (statement instanceof PsiReturnStatement) {
            PsiReturnStatement rs = (PsiReturnStatement) statement;
            rExpression = rs.getReturnValue();
            returnTypeName = null;
            createReturnType = false;
        }
        if (rExpression instanceof PsiNewExpression) {
            newExpression = (PsiNewExpression) rExpression;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks up the parents to the nearest enclosing statement, or returns null when the element is
     * not inside one.
     */
    public PsiStatement getStatement(PsiElement element) {
        while (element != null && !(element instanceof PsiStatement)) {
            element = element.getParent();
        }
        return (PsiStatement) element;
    }

    public void invoke(Project project, Editor editor, PsiFile psiFile) throws IncorrectOperationException {
        PsiJavaCodeReferenceElement classReference = newExpression.getClassReference();
        // Nothing is changed when the created type has no class reference or the reference does
        // not resolve to a class.
        if (classReference == null) {
            return;
        }
        PsiElement resolvedElement = classReference.resolve();
        if (!(resolvedElement instanceof PsiClass)) {
            return;
        }
        PsiExpressionList argList = newExpression.getArgumentList();
        PsiExpression[] args = argList.getExpressions();
        // Type arguments are dropped, since the cast and the class literal take the raw class.
        String className = classReference.getText().replaceAll("<.*>", "");
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        buf.append(className).append(")getInstanceProvider().newInstance(");
        buf.append(className + ".class");
        // No arguments give newInstance(Foo.class), one argument is passed as is, and two or more
        // are wrapped in an Object array. For example, new Foo(3, "x") becomes
        // (Foo)getInstanceProvider().newInstance(Foo.class, new Object[]{new Integer(3), "x"}).
        if (args.length > 0) {
            buf.append(", ");
            if (args.length > 1) {
                buf.append("new Object[]{");
            }
            for (int i = 0; i < args.length; i++) {
                PsiExpression arg = args[i];
                if (i > 0) {
                    buf.append(", ");
                }
                final PsiType type = arg.getType();
                if (type instanceof PsiPrimitiveType) {
                    PsiPrimitiveType pt = (PsiPrimitiveType) type;
                    buf.append(getWrapper(pt.getPresentableText(), arg.getText()));
                } else {
                    buf.append(arg.getText());
                }
            }
            if (args.length > 1) {
                buf.append("}");
            }
        }
        buf.append(")");

        PsiElementFactory factory = statement.getManager().getElementFactory();
        // The statement is the parsing context, so names in the generated text resolve as they
        // would there; only the new expression is replaced.
        PsiExpression expressionFromText = factory.createExpressionFromText(buf.toString(), statement);
        newExpression.replace(expressionFromText);
    }

    /**
     * invoke edits the syntax tree, which must happen inside a write action.
     */
    public boolean startInWriteAction() {
        return true;
    }

    /**
     * Boolean literals become the constants Boolean.TRUE and Boolean.FALSE, and other boolean
     * expressions go through Boolean.valueOf. Every other primitive is wrapped with a constructor,
     * so a long n gives new Long(n).
     */
    private String getWrapper(String type, String value) {
        String wrappedType = getWrappedType(type);
        if ("boolean".equals(type)) {
            if ("true".equals(value)) {
                return "Boolean.TRUE";
            } else if ("false".equals(value)) {
                return "Boolean.FALSE";
            }
            return "Boolean.valueOf(" + value + ")";
        }
        return "new " + wrappedType + "(" + value + ")";
    }

    /**
     * The int and char wrappers differ from the primitive name; the rest are the name with its
     * first letter upper-cased, such as double to Double.
     */
    private String getWrappedType(String type) {
        if ("int".equals(type)) {
            return "Integer";
        }
        if ("char".equals(type)) {
            return "Character";
        }
        return type.substring(0, 1).toUpperCase() + type.substring(1);
    }
}
