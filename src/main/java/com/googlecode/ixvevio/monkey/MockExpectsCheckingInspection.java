/*
 * Checks mock expectation chains inside each method as an IntelliJ inspection. It finds calls
 * named expectOneCallTo, expectAtLeastOneCallTo and expectOneOrderedCallTo, then reads their
 * string-literal method name and mock argument, and resolves the mock's class. It reports when
 * that class has no method of that name. It also walks up the PSI tree to a chained with(...)
 * call, whose eq/same constraints give the argument types, and from there to a
 * will(returnValue(...)) call, which gives the returned value's type. It then reports when no
 * overload accepts those arguments, or when the value cannot be returned from the matched
 * overload.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiArrayInitializerExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.UsageSearchContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MockExpectsCheckingInspection extends LocalInspectionTool {

    protected Logger logger = Logger.getInstance(getClass().getName());
    String mockName;



    @NotNull
    public String getGroupDisplayName() {
        return "PurpleMonkeyDishwasher";
    }

    @NotNull
    public String getDisplayName() {
        return "Check expectOneCallTo calls";
    }

    @NotNull
    public String getShortName() {
        return "MockExpectsChecker";
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    @NotNull
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.ERROR;
    }

    /**
     * Runs the three expectation-method searches in order, collecting every problem into one
     * shared list, and returns an empty array when nothing is found.
     */
    @Override
    public ProblemDescriptor[] checkMethod(@NotNull PsiMethod method, @NotNull InspectionManager manager, boolean onTheFly) {
        List<ProblemDescriptor> problems = new ArrayList<ProblemDescriptor>();

        checkForMethodCalls(method.getManager(), "expectOneCallTo", method, problems, manager);
        checkForMethodCalls(method.getManager(), "expectAtLeastOneCallTo", method, problems, manager);
        checkForMethodCalls(method.getManager(), "expectOneOrderedCallTo", method, problems, manager);

        return problems.toArray(new ProblemDescriptor[problems.size()]);
    }

    /**
     * The search scope is limited to this method, and IN_CODE keeps matches in comments out. The
     * matches are only identifiers with the given text, so each one is filtered in
     * checkExpectation before use.
     */
    private void checkForMethodCalls(PsiManager psiManager, String methodName, PsiMethod method, List<ProblemDescriptor> problems, InspectionManager manager) {
        PsiIdentifier[] identifiers = psiManager.getSearchHelper().findIdentifiers(methodName, new LocalSearchScope(method), UsageSearchContext.IN_CODE);

        for (PsiIdentifier identifier : identifiers) {
            checkExpectation(identifier, psiManager, problems, manager);
        }
    }

    /**
     * Handles one identifier. It proceeds only when the identifier names the method of a call
     * expression. Any shape it does not recognise ends with a silent return rather than a report,
     * so only confirmed mismatches are flagged.
     */
    private void checkExpectation(PsiIdentifier identifier, PsiManager psiManager, List<ProblemDescriptor> problems, InspectionManager manager) {
        PsiElement element = identifier.getParent();
        if (!(element instanceof PsiReferenceExpression)) {
            return;
        }
        PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) element;
        PsiElement psiElement = psiReferenceExpression.getParent();
        if (!(psiElement instanceof PsiMethodCallExpression)) {
            return;
        }

        PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) psiElement;
        PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();

        System.out.println("methodExpression = " + methodExpression);

        PsiExpressionList list = psiMethodCallExpression.getArgumentList();

        System.out.println("list = " + Arrays.asList(list.getExpressions()));

        PsiExpression[] psiExpressions = list.getExpressions();
        // Only the two-argument form (method-name literal, mock object) is checked; for
        // expectOneCallTo("getName", mock) the method name becomes "getName".
        if (psiExpressions.length != 2) {
            return;
        }

        PsiExpression methodNameExpression = psiExpressions[0];
        PsiExpression mockObjectExpression = psiExpressions[1];

        if (!(methodNameExpression instanceof PsiLiteralExpression)) {
            return;
        }

        PsiLiteralExpression psiLiteralExpression = (PsiLiteralExpression) methodNameExpression;
        String methodName = (String) psiLiteralExpression.getValue();

        System.out.println("methodName = " + methodName);


        // The type is null when the mock expression cannot be resolved, and then nothing can be
        // checked.
        PsiType type = mockObjectExpression.getType();
        System.out.println("type = " + type);
        if (type == null) {
            return;
        }
        // The mock's static type is looked up by its canonical name, without type arguments, in
        // project and library scope; if it cannot be found, the expectation is skipped without a report.
        PsiClass mockClass = psiManager.findClass(type.getCanonicalText().replaceAll("<.*>", ""),  GlobalSearchScope.allScope(manager.getProject()));


        if (mockClass == null) {
            return;
        }

        // Passing true includes inherited methods, so a name declared only in a superclass or
        // interface still counts as present.
        PsiMethod[] psiMethods = mockClass.findMethodsByName(methodName, true);

        if (psiMethods.length == 0) {
            // The error is placed on the string literal itself, and the return skips the parameter
            // and return checks, since there is no method to compare against.
            problems.add(
                    manager.createProblemDescriptor(psiLiteralExpression, "Class " + type.getPresentableText() + " does not contain method " + methodName, (LocalQuickFix) null, ProblemHighlightType.GENERIC_ERROR_OR_WARNING));
            return;
        }

        Project project = manager.getProject();


        // For mock.expectOneCallTo(...).with(...), the expectation call's parent is the reference
        // expression for with, and that reference's parent is the with call. The same two steps up
        // from there reach a chained will call. When the chain is shorter, these elements are
        // something else, and the helpers return an empty array or null.
        PsiElement withCall = psiMethodCallExpression.getParent().getParent();
        PsiType[] params = getParameters(withCall);

        PsiElement willCall = withCall.getParent().getParent();
        PsiType returnType = getReturnType(willCall);
        System.out.println("willCall = " + willCall);
        System.out.println("returnType = " + returnType);


        PsiType methodReturnType = null;



        // The return type to compare is taken only from an overload matched by the with
        // constraints. With no constraints, methodReturnType stays null and the return check below
        // is skipped too. The first overload that matches wins.
        if (params.length > 0) {
            boolean foundMatch = false;

            for (int i = 0; i < psiMethods.length; i++) {
                PsiMethod psiMethod = psiMethods[i];

                PsiParameterList psiParameterList = psiMethod.getParameterList();
                PsiParameter[] parameters = psiParameterList.getParameters();

                foundMatch = checkParameters(parameters, params, project);
                if (foundMatch) {
                    methodReturnType = psiMethod.getReturnType();
                    break;
                }
            }

            if (!foundMatch) {
                // The cast holds because a non-empty params array is only produced when withCall
                // is a method call. The problem is attached to with's argument list.
                problems.add(manager.createProblemDescriptor(((PsiMethodCallExpression)withCall).getArgumentList(), getMessage(type, methodName, params), (LocalQuickFix) null, ProblemHighlightType.GENERIC_ERROR_OR_WARNING));
            }
        }

        // get the method return type and compare with the return value
        if (returnType != null && methodReturnType != null && !methodReturnType.isAssignableFrom(returnType)) {
            // The cast holds because returnType is only non-null when willCall is a method call.
            // For example, returnValue("x") against an int method yields "Cannot return
            // java.lang.String from int Foo.bar()".
            problems.add(manager.createProblemDescriptor(((PsiMethodCallExpression)willCall).getArgumentList(), getReturnMessage(type, methodName, methodReturnType, returnType), (LocalQuickFix) null, ProblemHighlightType.GENERIC_ERROR_OR_WARNING));
        }

    }

    /**
     * Recognises exactly will(returnValue(value)), each call with a single argument, and gives the
     * static type of value. Any other form, including another argument count, gives null, which
     * disables the return check.
     */
    private PsiType getReturnType(PsiElement returnValue) {
        if (returnValue instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression willExpression = (PsiMethodCallExpression) returnValue;

            PsiReferenceExpression psiReferenceExpression = willExpression.getMethodExpression();
            String name = psiReferenceExpression.getReferenceName();

            if ("will".equals(name)) { //todo centralise string constants
                PsiExpressionList list = willExpression.getArgumentList();
                PsiExpression[] psiExpressions = list.getExpressions();
                if (psiExpressions.length == 1) {
                    PsiExpression psiExpression = psiExpressions[0];

                    if (psiExpression instanceof PsiMethodCallExpression) {
                        PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) psiExpression;

                        PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();
                        String valueMethodName = methodExpression.getReferenceName();
                        if ("returnValue".equals(valueMethodName)) {
                            PsiExpressionList expressionList = psiMethodCallExpression.getArgumentList();
                            PsiExpression[] valueArguments = expressionList.getExpressions();
                            if (valueArguments.length == 1) {
                                return valueArguments[0].getType();
                            }
                        }
                    }
                }
            }

        }

        return null;
    }

    /**
     * Produces one entry per constraint in a with(...) call. The entry is the argument type for a
     * one-argument eq or same call, and null for any other constraint; checkParameters treats null
     * as matching anything. Anything other than a with call gives an empty array.
     */
    private PsiType[] getParameters(PsiElement parent) {

        List<PsiType> params = new ArrayList<PsiType>();

        if (parent instanceof PsiMethodCallExpression) {

            PsiMethodCallExpression withOrWillExpression = (PsiMethodCallExpression) parent;
            PsiReferenceExpression referenceExpression = withOrWillExpression.getMethodExpression();
            String nextMethodName = referenceExpression.getReferenceName();

            if ("with".equals(nextMethodName)) {
                PsiExpressionList list = withOrWillExpression.getArgumentList();

                PsiExpression[] psiExpressions = list.getExpressions();
                if (psiExpressions.length == 1) {
                    PsiExpression psiExpression = psiExpressions[0];

                    PsiType type = psiExpression.getType();
                    String typeText = type == null ? "" : type.getPresentableText();
                    // A single argument typed as a Constraint array is unpacked into its elements.
                    // This works for an inline new Constraint[]{...}, and for a local variable
                    // initialised with either form. For other sources, such as a field, the array
                    // stays one expression and yields a single null entry.
                    if (typeText.endsWith("Constraint[]")) { //todo centralize string constants
                        if (psiExpression instanceof PsiNewExpression) {
                            PsiNewExpression psiNewExpression = (PsiNewExpression) psiExpression;
                            PsiArrayInitializerExpression psiArrayInitializerExpression = psiNewExpression.getArrayInitializer();
                            if (psiArrayInitializerExpression != null) {
                                psiExpressions = psiArrayInitializerExpression.getInitializers();

                            }
                        } else if (psiExpression instanceof PsiReferenceExpression) {
                            PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) psiExpression;
                            PsiElement psiElement = psiReferenceExpression.resolve();
                            if (psiElement instanceof PsiLocalVariable) {
                                PsiLocalVariable psiLocalVariable = (PsiLocalVariable) psiElement;
                                PsiExpression expression = psiLocalVariable.getInitializer();
                                if (expression instanceof PsiArrayInitializerExpression) {
                                    PsiArrayInitializerExpression psiArrayInitializerExpression = (PsiArrayInitializerExpression) expression;
                                    psiExpressions = psiArrayInitializerExpression.getInitializers();
                                } else if (expression instanceof PsiNewExpression) {
                                    PsiNewExpression psiNewExpression = (PsiNewExpression) expression;
                                    PsiArrayInitializerExpression psiArrayInitializerExpression = psiNewExpression.getArrayInitializer();
                                    if (psiArrayInitializerExpression != null) {
                                        psiExpressions = psiArrayInitializerExpression.getInitializers();
                                    }
                                }
                            }
                        }
                    }
                }


                // Example: with(new Constraint[]{eq("a"), ANYTHING}) gives [java.lang.String,
                // null], so a two-parameter overload with a String-compatible first parameter is
                // required.
                for (PsiExpression psiExpression : psiExpressions) {
                    if (psiExpression instanceof PsiMethodCallExpression) {
                        PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) psiExpression;

                        String name = methodCallExpression.getMethodExpression().getReferenceName();
                        PsiExpression[] paramExpressions = methodCallExpression.getArgumentList().getExpressions();

                        if (paramExpressions.length == 1 && ("eq".equals(name) || "same".equals(name))) {
                            params.add(paramExpressions[0].getType());
                            continue;
                        }
                    }

                    params.add(null);
                }
            }

        }

        return params.toArray(new PsiType[params.size()]);
    }

    /**
     * The counts must be equal. Each known argument type must be assignable to the declared
     * parameter type, so an Object parameter accepts String but a String parameter rejects Object.
     * A null entry skips its position.
     */
    private boolean checkParameters(PsiParameter[] parameters, PsiType[] paramTypes, Project project) {
        if (parameters.length != paramTypes.length) {
            return false;
        }

        for (int i = 0; i < parameters.length; i++) {
            PsiParameter parameter = parameters[i];
            if (paramTypes[i] != null) {
                PsiType paramType = parameter.getType();
                if (!paramType.isAssignableFrom(paramTypes[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Formats the return-type error as the value's type, the method's return type and the
     * qualified method, with "unknown" for any null type.
     */
    private String getReturnMessage(PsiType type, String methodName, PsiType methodReturnType, PsiType returnType) {

        return "Cannot return " + getTypeName(returnType) + " from " + getTypeName(methodReturnType) + " " + type.getCanonicalText() + "." + methodName + "()";
    }


    /**
     * Only called with a non-empty array, so the else branch always lists at least two types. For
     * [String, null] it reads "Foo.bar() does not have a signature with types java.lang.String,
     * unknown".
     */
    private String getMessage(PsiType type, String methodName, PsiType[] paramTypes) {
        StringBuffer sb = new StringBuffer();

        sb.append(type.getCanonicalText()).append('.').append(methodName).append("()");
        sb.append(" does not have a");

        if (paramTypes.length == 1) {
            sb.append(" signature of type ").append(getTypeName(paramTypes[0]));
        } else {
            sb.append(" signature with types ");
            appendTypes(paramTypes, sb);
        }


        return sb.toString();
    }

    /**
     * Joins the type names with ", " and no trailing separator.
     */
    private void appendTypes(PsiType[] paramTypes, StringBuffer sb) {
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(getTypeName(paramTypes[i]));
        }
    }

    /**
     * Null stands for a wildcard constraint or an unresolved type, and is shown as "unknown" in
     * messages.
     */
    private String getTypeName(PsiType paramType) {
        return paramType == null ? "unknown" : paramType.getCanonicalText();
    }


    /**
     * Works out a type list from an expression. A reference is first replaced by the initializer
     * of the local variable or field it resolves to. When classes is true, only X.class operands
     * are taken, and other array elements are left null. When false, plain expression types are
     * taken, and a non-array new gives its constructed type. The result is null when no expression
     * remains, e.g. a variable without an initializer.
     */
    private PsiType[] getTypes(PsiExpression params, boolean classes) {
        PsiExpression expr = params;
        if (expr instanceof PsiReferenceExpression) {
            PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) expr;
            PsiElement psiElement = psiReferenceExpression.resolve();
            if (psiElement instanceof PsiLocalVariable) {
                PsiLocalVariable psiLocalVariable = (PsiLocalVariable) psiElement;

                expr = psiLocalVariable.getInitializer();
            } else if (psiElement instanceof PsiField) {
                PsiField psiField = (PsiField) psiElement;
                expr = psiField.getInitializer();
            }

        }

        // A lone class literal such as String.class yields a one-element array of that type.
        if (expr instanceof PsiClassObjectAccessExpression && classes) {
            PsiClassObjectAccessExpression psiClassObjectAccessExpression = (PsiClassObjectAccessExpression) expr;

            PsiType type = psiClassObjectAccessExpression.getOperand().getType();

            return new PsiType[]{type};
        }


        if (expr instanceof PsiNewExpression) {
            PsiNewExpression psiNewExpression = (PsiNewExpression) expr;

            expr = psiNewExpression.getArrayInitializer();
            // A new expression without an array initializer leaves expr null. With classes true it
            // then falls through to return null, whereas with classes false the constructed type
            // is used.
            if (expr == null && !classes) {
                PsiType[] types = new PsiType[1];
                types[0] = psiNewExpression.getType();
                return types;
            }
        }

        if (expr instanceof PsiArrayInitializerExpression) {
            PsiArrayInitializerExpression arrayInitializer = (PsiArrayInitializerExpression) expr;
            PsiExpression[] initializers = arrayInitializer.getInitializers();

            PsiType[] paramTypes = new PsiType[initializers.length];
            for (int k = 0; k < initializers.length; k++) {
                PsiExpression initializer = initializers[k];
                if (initializer instanceof PsiClassObjectAccessExpression && classes) {
                    PsiClassObjectAccessExpression psiClassObjectAccessExpression = (PsiClassObjectAccessExpression) initializer;
                    paramTypes[k] = psiClassObjectAccessExpression.getOperand().getType();
                } else {
                    if (!classes) {
                        paramTypes[k] = initializer.getType();
                    }
                }
            }

            return paramTypes;

        }
        // Any other remaining expression is treated as a single value and contributes its own
        // type.
        if (expr != null) {
            return new PsiType[]{expr.getType()};
        }

        return null;
    }

}
