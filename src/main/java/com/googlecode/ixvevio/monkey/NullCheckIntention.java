/*
 * Intention offered on a method or constructor header that writes a null check for the
 * non-primitive parameters and, for a constructor, a this.x = x; assignment per parameter plus a
 * private final field for each parameter the class lacks. isAvailable stores whether the method is
 * a constructor in a field that getText and invoke read, so they depend on it having run first.
 * invoke deletes earlier nullCheck statements and, in constructors, self-assignments before
 * writing new ones, so running it again after the parameters change replaces the generated code
 * instead of duplicating it. createNullCheckStatement builds the same text for both the check and
 * the insertion.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiStatement;
import com.intellij.util.IncorrectOperationException;

import java.util.HashSet;
import java.util.Set;

public class NullCheckIntention extends BaseIntention implements IntentionAction {

    /**
     * Set by isAvailable and read by getText and invoke.
     */
    private boolean constructor;

    /**
     * @return a descriptive name for this intention.
     */
    public String getText() {
        return constructor ? "Add Null Checks and Fields to Constructor" : "Add Null Checks to Method";
    }

    /**
     * Determines whether or not this intention should be active at the caret.
     *
     * @return true if the caret is in a method header whose null checks or field assignments are missing.
     */
    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
        PsiElement element = getElement(editor, file);
        PsiMethod method = getContainingMethodIfInHeader(element);
        if (method == null) return false;
        constructor = method.isConstructor();
        PsiParameterList parameterList = method.getParameterList();
        PsiParameter[] parameters = parameterList.getParameters();
        PsiCodeBlock body = method.getBody();
        if (body == null) return false;
        PsiStatement[] statements = body.getStatements();
        // The check is expected as the first statement, or the second when a constructor starts
        // with this(...) or super(...).
        int nullCheckIndex = 0;
        if (constructor && statements.length > 0) {
            String text = statements[0].getText();
            if (text.startsWith("this(") || text.startsWith("super(")) nullCheckIndex++;
        }
        // For (String name, int count) the expected text is nullCheck(name); so a body whose first
        // statement differs makes the intention available.
        String nullCheckStatementString = createNullCheckStatement(parameters);
        // Offered when the expected null check is absent or differs from what the current
        // parameters produce, or a constructor has fewer statements than parameters past
        // nullCheckIndex.
        return (nullCheckStatementString != null && (statements.length <= nullCheckIndex || !statements[nullCheckIndex].getText().equals(nullCheckStatementString))) ||
                (constructor && statements.length < nullCheckIndex + parameters.length);
    }

    /**
     * Returns null as soon as the walk up from the caret passes a code block, so a caret inside
     * the body offers nothing; only the header, such as the name or parameter list, qualifies.
     */
    private PsiMethod getContainingMethodIfInHeader(PsiElement element) {
        while (element != null && !(element instanceof PsiMethod)) {
            element = element.getParent();
            if (element instanceof PsiCodeBlock) {
                return null;
            }
        }
        return (PsiMethod) element;
    }

    /**
     * Is called when the intention is selected in the editor.
     *
     * @throws com.intellij.util.IncorrectOperationException
     *          if the generated statements or fields cannot be created or inserted.
     */
    public void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        PsiElement element = getElement(editor, file);
        // Uses the plain enclosing method, relying on isAvailable to have confirmed that the caret
        // is in its header and that it has a body.
        PsiMethod method = (PsiMethod) getContainingElement(element, PsiMethod.class);
        PsiManager manager = method.getManager();
        PsiElementFactory elementFactory = manager.getElementFactory();
        PsiCodeBlock body = method.getBody();
        PsiStatement[] statements = body.getStatements();
        // Insertion point for the new null check: after the opening brace, or after a leading
        // this(...) or super(...) call.
        PsiElement firstPoint = body.getLBrace();

        for (int i = 0; i < statements.length; i++) {
            PsiStatement statement = statements[i];
            String text = statement.getText();
            if (i == 0 && text.startsWith("this(") || text.startsWith("super(")) firstPoint = statement;
            // Removes earlier generated code: any statement starting with nullCheck, which
            // includes nullCheckMany, and in constructors an assignment naming the same identifier
            // on both sides, such as this.name = name;. The array was taken before the loop, so
            // the deletions do not disturb it.
            if (text.startsWith("nullCheck") || constructor && statement.getText().matches("this.([^=\\s]+)\\s*=\\s*\\1;")) {
                statement.delete();
            }
        }


        PsiClass psiClass = method.getContainingClass();
        PsiField[] fields = psiClass.getFields();
        // Existing field names, so a field is declared only for a parameter that has none.
        Set fieldNames = new HashSet();
        for (int i = 0; i < fields.length; i++) {
            fieldNames.add(fields[i].getName());
        }
        // New fields go after the last existing field, or right after the class's opening brace
        // when there is none; the anchor moves with each addition so the new fields keep parameter
        // order.
        PsiElement lastField = fields.length > 0 ? fields[fields.length - 1] : psiClass.getLBrace();
        PsiParameter[] parameters = method.getParameterList().getParameters();
        if (constructor) {
            for (int i = 0; i < parameters.length; i++) {
                String paramName = parameters[i].getName();
                PsiStatement fieldAssignmentStatement = elementFactory.createStatementFromText("this." + paramName + " = " + paramName + ";", method);
                // Every parameter, primitive or not, gets an assignment at the end of the body, in
                // parameter order.
                body.addBefore(fieldAssignmentStatement, body.getRBrace());
                if (!fieldNames.contains(paramName)) {
                    // The declaration takes the parameter's type and name, e.g. "String name" gives
                    // "private final String name;".
                    PsiField fieldFromText = elementFactory.createFieldFromText("private final " + parameters[i].getType().getPresentableText() + " " + paramName + ";", psiClass);
                    lastField = psiClass.addAfter(fieldFromText, lastField);
                }
            }
        }
        String nullCheckStatementString = createNullCheckStatement(parameters);

        if (nullCheckStatementString != null) {
            PsiStatement nullCheckStatement = elementFactory.createStatementFromText(nullCheckStatementString, body);
            // Placed after firstPoint, so the check comes before the assignments added above.
            body.addAfter(nullCheckStatement, firstPoint);
        }

    }

    /**
     * Lists the non-primitive parameters in order; arrays count, as they are not primitive types.
     * Up to five use nullCheck(a, b); six or more use nullCheckMany(new Object[]{a, b, c, d, e,
     * f}); none gives null, and then nothing is inserted.
     */
    private String createNullCheckStatement(PsiParameter[] parameters) {
        int nullCheckParameters = 0;
        for (int i = 0; i < parameters.length; i++) {
            PsiParameter parameter = parameters[i];
            if (!(parameter.getType() instanceof PsiPrimitiveType)) {
                nullCheckParameters++;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (nullCheckParameters > 5) {
            sb.append("nullCheckMany(new Object[]{");
        } else if (nullCheckParameters > 0) {
            sb.append("nullCheck(");
        }
        boolean needComma = false;
        for (int i = 0; i < parameters.length; i++) {
            String paramName = parameters[i].getName();
            if (!(parameters[i].getType() instanceof PsiPrimitiveType)) {
                if (needComma) sb.append(", ");
                sb.append(paramName);
                needComma = true;
            }
        }
        if (nullCheckParameters > 0) {
            if (nullCheckParameters > 5) {
                sb.append("}");
            }
            sb.append(");");

            return sb.toString();
        }
        return null;
    }

}
