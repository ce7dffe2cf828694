/*
 * Turns a call on a mock, such as a call through a mock field or through a
 * getMockInstanceProvider() result, into a single expectOneCallTo(...) statement with a with(...)
 * clause of argument matchers and a will(...) result clause. isAvailable inspects the statement
 * around the caret and stores what it finds in instance fields: the call, its statement, the mock
 * expression, and the name and type the result goes into. invoke reads those fields, so it must
 * follow an isAvailable call for the same caret. invoke may rename the mock field and may declare
 * a result variable before the statement, then replaces the whole statement with the generated
 * text.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.util.IncorrectOperationException;

public class MockExpectsIntention implements IntentionAction {
    private Logger logger = Logger.getInstance(getClass().getName());

    /**
     * This field and those after it are written by isAvailable and read by invoke.
     */
    private PsiMethodCallExpression methodCallExpression;
    private PsiStatement statement;
    /**
     * Stays null unless the statement declares a local variable; invoke then falls back to the
     * called method's return type.
     */
    private PsiType returnType;
    /**
     * The expression the expectation is set on; for a local made by a Mock proxy() call it is
     * switched to that Mock's own qualifier.
     */
    private PsiExpression qualifierExpression;
    /**
     * Name the expected result is returned into: the assignment target's text, the declared
     * local's name, or a name generated from the call's type.
     */
    String returnTypeName;
    /**
     * True when invoke must declare returnTypeName before the statement; false for assignments,
     * whose target already exists.
     */
    boolean createReturnType;

    public MockExpectsIntention() {
    }

    /**
     * @return a descriptive name for this intention.
     */
    public String getText() {
        return "Convert to an expectation";
    }

    /**
     * @return the group to which this intention belongs.
     */
    public String getFamilyName() {
        return "PurpleMonkeyDishwasher";
    }

    /**
     * Determines whether or not this intention should be active at the caret.
     *
     * @return true if the caret is on a call to a mock that can be turned into an expectation.
     */
    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
        int offset = editor.getCaretModel().getOffset();
        PsiElement element = file.findElementAt(offset);
        // A caret at the end of a line lands on whitespace, so the element before it is used to
        // still reach the statement.
        if (element instanceof PsiWhiteSpace) {
            element = element.getPrevSibling();
        }
        statement = getStatement(element);
        if (statement == null) return false;
        // Cleared on every check so values from an earlier statement cannot carry over to this
        // one.
        createReturnType = false;
        returnType = null;
        returnTypeName = null;
        PsiExpression mainExpression = null;
        if (statement instanceof PsiExpressionStatement) {
            PsiExpressionStatement exp = (PsiExpressionStatement) statement;
            mainExpression = exp.getExpression();
            if (mainExpression instanceof PsiAssignmentExpression) {
                PsiAssignmentExpression assignment = (PsiAssignmentExpression) mainExpression;
                PsiExpression lExpression = assignment.getLExpression();
                returnTypeName = lExpression.getText();
                createReturnType = false;
                mainExpression = assignment.getRExpression();
            } else {
                // A bare call such as mockList.size(); has no target, so a variable named after
                // the result type, here intValue, will be declared.
                createReturnType = true;
                returnTypeName = generateVariable(mainExpression);
            }
        } else if (statement instanceof PsiDeclarationStatement) {
            PsiDeclarationStatement dec = (PsiDeclarationStatement) statement;
            PsiElement[] declaredElements = dec.getDeclaredElements();
            if (declaredElements.length == 1) {
                PsiElement declaredElement = declaredElements[0];
                if (declaredElement instanceof PsiLocalVariable) {
                    PsiLocalVariable loc = (PsiLocalVariable) declaredElement;
                    mainExpression = loc.getInitializer();
                    // The declared type is kept rather than the method's return type, so Foo f =
                    // (Foo) mock.get(); returns into a Foo.
                    returnType = loc.getType();
                    returnTypeName = loc.getName();
                    createReturnType = true;
                }
            }
        }
        // A cast around the call, as in (Foo) mock.get(), is looked through to reach the call
        // itself.
        if (mainExpression instanceof PsiTypeCastExpression) {
            mainExpression = ((PsiTypeCastExpression) mainExpression).getOperand();
        }

        if (mainExpression instanceof PsiMethodCallExpression) {
            methodCallExpression = ((PsiMethodCallExpression) mainExpression);
            PsiReferenceExpression methodExpression = methodCallExpression.getMethodExpression();
            qualifierExpression = methodExpression.getQualifierExpression();
            // A call whose method does not resolve has no parameters to match.
            if (methodExpression.resolve() == null) return false;
            // Compares source text, so only a qualifier written exactly as
            // getMockInstanceProvider() qualifies, not this.getMockInstanceProvider().
            if (qualifierExpression instanceof PsiMethodCallExpression) {
                PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) qualifierExpression;
                PsiReferenceExpression psiReferenceExpression = psiMethodCallExpression.getMethodExpression();
                if (psiReferenceExpression.getText().equals("getMockInstanceProvider"))
                    return true;
            } else if (qualifierExpression instanceof PsiReferenceExpression) {
                PsiReferenceExpression refExp = (PsiReferenceExpression) qualifierExpression;
                PsiElement psiElement = refExp.resolve();
                if (psiElement instanceof PsiField) {
                    PsiField psiField = (PsiField) psiElement;
                    PsiModifierList modifierList = psiField.getModifierList();
                    // A field qualifier is accepted only when it is neither static nor final.
                    return !modifierList.hasModifierProperty("static") && !modifierList.hasModifierProperty("final");
                } else if (psiElement instanceof PsiLocalVariable) {
                    PsiLocalVariable psiLocalVariable = (PsiLocalVariable) psiElement;
                    PsiExpression initializer = psiLocalVariable.getInitializer();
                    if (initializer instanceof PsiTypeCastExpression) {
                        PsiTypeCastExpression psiTypeCastExpression = (PsiTypeCastExpression) initializer;
                        PsiExpression operand = psiTypeCastExpression.getOperand();
                        if (operand instanceof PsiMethodCallExpression) {
                            PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) operand;
                            PsiReferenceExpression castMethodExpression = psiMethodCallExpression.getMethodExpression();
                            PsiElement castMethod = castMethodExpression.resolve();
                            if (castMethod instanceof PsiMethod) {
                                PsiMethod psiMethod = (PsiMethod) castMethod;
                                // For Foo foo = (Foo) fooMock.proxy(); a call foo.bar() becomes an
                                // expectation on fooMock, because the qualifier is replaced with
                                // the proxy call's own qualifier.
                                if ("proxy".equals(psiMethod.getName()) && "Mock".equals(psiMethod.getContainingClass().getName())) {
                                    qualifierExpression = castMethodExpression.getQualifierExpression();
                                    return true;
                                } else if ("mockObject".equals(psiMethod.getName())) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
        }
        // Reached for unqualified calls, qualifiers of other kinds, and statements whose main
        // expression is not a method call.
        return false;
    }

    private String generateVariable(PsiExpression mainExpression) {
        PsiType type = mainExpression.getType();
        // getType gives null when the expression's type cannot be determined; the name then falls
        // back to value.
        if (type == null) return "value";
        // Type arguments are dropped, so List<String> gives "list".
        return lcFirst(type.getPresentableText().replaceAll("<.*>", ""));
    }

    public PsiStatement getStatement(PsiElement element) {
        while (element != null && !(element instanceof PsiStatement)) {
            element = element.getParent();
        }
        return (PsiStatement) element;
    }

    /**
     * Prefixes mock and capitalises the first letter, e.g. service gives mockService.
     */
    private String getNewName(PsiField field) {
        return "mock" + ucFirst(field.getName());
    }

    private String ucFirst(String name) {
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Is called when the intention is selected in the editor.
     *
     * @throws com.intellij.util.IncorrectOperationException
     *          if the generated statements cannot be created or inserted.
     */
    public void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        // Relies on isAvailable having returned true at this caret, since every field read here
        // was set there.
        PsiReferenceExpression methodExpression = methodCallExpression.getMethodExpression();
        if (qualifierExpression instanceof PsiReferenceExpression) {
            PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) qualifierExpression;
            PsiElement psiElement = psiReferenceExpression.resolve();
            if (psiElement instanceof PsiField) {
                PsiField psiField = (PsiField) psiElement;
                String fieldName = psiField.getName();
                // A field not already named mock... is renamed together with its usages, e.g.
                // service becomes mockService, before the expectation text is built.
                if (fieldName != null && !fieldName.startsWith("mock")) {
                    RenameProcessor renameprocessor = new RenameProcessor(project, psiField, getNewName(psiField), false, false);
                    renameprocessor.run();
                }
            }
        }

        String referenceName = methodExpression.getReferenceName();

        // For String s = mockService.lookup(key); with a String parameter this builds
        // expectOneCallTo("lookup", mockService).with(eq(key)).will(returnValue(s)); and declares
        // String s; above it.
        StringBuffer sb = new StringBuffer();
        sb.append("expectOneCallTo(");
        sb.append('\"').append(referenceName).append("\", ");
        sb.append(qualifierExpression.getText());
        sb.append(")");
        // isAvailable returned false when this reference did not resolve, so a method is expected
        // here; its declared parameters, not the argument types, choose the matchers.
        PsiMethod psiMethod = (PsiMethod) methodExpression.resolve();
        PsiParameterList parameterList = psiMethod.getParameterList();
        PsiParameter[] parameters = parameterList.getParameters();

        // A method without parameters gets no with clause; with parameters but zero arguments, as
        // in an empty varargs call, an empty with() is written.
        if (parameters.length > 0) {
            sb.append(".with(");
            PsiExpressionList argumentList = methodCallExpression.getArgumentList();
            PsiExpression[] expressions = argumentList.getExpressions();
            // Each argument is matched to a declared parameter by position, and that parameter's
            // type picks the matcher; extra varargs arguments take the last parameter.
            for (int i = 0; i < expressions.length; i++) {
                PsiExpression expression = expressions[i];
                PsiParameter param = parameters[Math.min(i, parameters.length - 1)];
                PsiType type = param.getType();
                if (i > 0) sb.append(", ");
                appendComparison(sb, type, expression.getText());
            }
            sb.append(")");
        }
        PsiElementFactory elementFactory = statement.getManager().getElementFactory();

        // A declared local's type wins; otherwise the method's return type decides whether a will
        // clause is written.
        if (returnType == null) {
            returnType = psiMethod.getReturnType();
        }
        // Void calls get no will clause, so mockList.clear(); becomes just
        // expectOneCallTo("clear", mockList);
        if (returnType != PsiType.VOID) {
            sb.append(".will(");
            // When isAvailable recorded no name, the placeholder doThis is written instead of a
            // returnValue.
            if (returnTypeName == null) {
                sb.append("doThis");
            } else {
                if (createReturnType) {
                    // The declaration is added while the original statement still exists, as it is
                    // the anchor; for mockList.size(); this inserts int intValue; first.
                    PsiStatement statementFromText = elementFactory.createStatementFromText(returnType.getPresentableText() + " " + returnTypeName + ";", statement);
                    statement.getParent().addBefore(statementFromText, statement);
                }
                sb.append("returnValue(").append(returnTypeName).append(")");
            }
            sb.append(")");
        }
        sb.append(";");
        // The old statement serves as context for parsing the new text and is then replaced as a
        // whole.
        PsiStatement statementFromText = elementFactory.createStatementFromText(sb.toString(), statement);
        statement.replace(statementFromText);
    }

    /**
     * @return true, so that invoke() runs inside a write action.
     */
    public boolean startInWriteAction() {
        return true;
    }

    /**
     * Turns a type name into a variable name: String[] gives strings and Foo gives foo, while a
     * lower-case name such as int or int[] gets Value appended, giving intValue or intsValue, so a
     * keyword like int never becomes the name.
     */
    private String lcFirst(String text) {
        if (text == null) return null;
        if (text.endsWith("[]")) {
            text = text.substring(0, text.length() - 2) + "s";
        }
        if (text.length() == 0) {
            return "";
        } else if (text.charAt(0) >= 'a' && text.charAt(0) <= 'z') {
            return text + "Value";
        } else {
            return text.substring(0, 1).toLowerCase() + text.substring(1);
        }
    }

    /**
     * Class types other than String and Class get same(...) unless the argument text starts with
     * new; primitives, arrays, String, Class and new expressions get eq(...). For a Dao parameter,
     * dao gives same(dao) but new Dao() gives eq(new Dao()).
     */
    private void appendComparison(StringBuffer sb, PsiType type, String text) {
        if (type instanceof PsiClassType &&
                !type.getCanonicalText().equals("java.lang.String") &&
                !type.getCanonicalText().equals("java.lang.Class") &&
                !text.startsWith("new ")) {
            sb.append("same");
        } else {
            sb.append("eq");
        }
        sb.append("(");
        sb.append(text);
        sb.append(")");
    }
}
