/*
 * An editor intention that, with the caret in a call, rewrites that call with one argument per
 * parameter of the target method or constructor, then adds a field to the enclosing class for each
 * argument name that resolves to nothing. isAvailable only checks that a call encloses the caret.
 * invoke resolves the callee, or else takes the first same-named method or constructor that has
 * parameters. It builds the new call text, replaces the call, and then scans the new arguments.
 * Argument names come from existing fields whose type matches and is neither primitive nor in a
 * java.* package, or else from the parameter's own name.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CreateParameterIntention extends BaseIntention {
    private Test sausage;
    private int c;

    private int b;

    private int two;

    private String name2;

    private int age;

    private String name;

    private void xxx() {
        Test test = new Test(name, age);
        int one = 4;
        test.crap(one, two);

        test.crap(one, two);

        int two = 3;
        test.crap(one, two);
    }

    private void yyy() {
        int two = 4;
    }


    @NotNull
    public String getText() {
        return "Create fields for parameters";
    }

    @NotNull
    public String getFamilyName() {
        return "PurpleMonkeyDishwasher";
    }

    /**
     * Offered whenever the caret is inside any call expression, including calls that already
     * resolve, but not an array creation, which names no class.
     */
    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
        PsiElement element = getElement(editor, file);
        PsiElement callExpression = getContainingElement(element, PsiCallExpression.class);
        return callExpression != null && !(callExpression instanceof PsiNewExpression && ((PsiNewExpression) callExpression).getClassReference() == null);
    }

    public void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        try {
            PsiElement element = getElement(editor, file);
            // If no call encloses the caret this is null, neither branch below runs, and method
            // stays null, so the guard before the rewrite returns without changes.
            PsiCallExpression callExpression = (PsiCallExpression) getContainingElement(element, PsiCallExpression.class);
            String text = null;

            PsiMethod method = null;
            PsiMethod[] possibleMethods = null;

            // The innermost class at the caret has three roles: it supplies field names for
            // arguments, it receives new fields, and it is where unqualified calls are looked up.
            PsiClass psiClass = (PsiClass) getContainingElement(element, PsiClass.class);
            if (callExpression instanceof PsiMethodCallExpression) {
                PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) callExpression;
                PsiReferenceExpression psiReferenceExpression = methodCallExpression.getMethodExpression();
                // resolve gives null when no existing method matches the call as written, for
                // example when the argument count fits no overload.
                method = (PsiMethod) psiReferenceExpression.resolve();
                System.out.println("method = " + method);

                if (method == null) {
                    // this is null if the method doesn't currently exist
                    PsiExpression qualifierExpression = psiReferenceExpression.getQualifierExpression();
                    System.out.println("qualifierExpression = " + qualifierExpression);

                    // An unqualified call looks in the class at the caret; a qualifier of class type
                    // gives its class, and any other qualifier no candidates.
                    PsiType type = qualifierExpression == null ? null : qualifierExpression.getType();
                    PsiClass aClass = qualifierExpression == null ? psiClass : type instanceof PsiClassType ? ((PsiClassType) type).resolve() : null;
                    if (aClass != null) {
                        // Passing true includes inherited methods with that name.
                        possibleMethods = aClass.findMethodsByName(psiReferenceExpression.getReferenceName(), true);
                    }
                }

                // The qualifier is kept, so a call on test rebuilds as test.crap(one, two) rather
                // than crap(one, two).
                text = methodCallExpression.getMethodExpression().getText();
            }
            else if (callExpression instanceof PsiNewExpression) {
                PsiNewExpression psiNewExpression = (PsiNewExpression) callExpression;
                // This is null when the class itself does not resolve; the check below then leaves
                // no candidates.
                PsiClass constructorClass = (PsiClass) psiNewExpression.getClassReference().resolve();

                PsiExpressionList list = psiNewExpression.getArgumentList();
                System.out.println("list = " + list);
                PsiExpression[] psiExpressions = list.getExpressions();
                System.out.println("psiExpressions = " + Arrays.asList(psiExpressions));

                // Null when no constructor of the class accepts the arguments as written.
                method = psiNewExpression.resolveConstructor();
                System.out.println("method = " + method);

                if (method == null && constructorClass != null) {
                    // this is null if the constructor doesn't currently exist; an unresolved class
                    // gives no candidates
                    possibleMethods = constructorClass.getConstructors();
                }

                // Gives the prefix of the rebuilt call, e.g. new Test, to which the argument list
                // is appended.
                text = "new " + psiNewExpression.getClassReference().getText();
            }

            // if the method is not resolved, take the first candidate that has any parameters
            if (method == null && possibleMethods != null) {
                // Candidates are tried in the order returned. For the nested Test, a new Test(...)
                // that matches no constructor picks Test(Test a, int c, int b) if that comes
                // first, since both constructors have parameters.
                for (int i = 0; i < possibleMethods.length; i++) {
                    PsiMethod candidate = possibleMethods[i];
                    if (candidate.getParameterList().getParametersCount() > 0) {
                        method = candidate;
                        break;
                    }
                }
            }
            // Without a method or a candidate with parameters nothing is changed.
            if (method == null) {
                return;
            }

            PsiField[] psiFields = psiClass.getFields();

            // Maps field type to field name. With two fields of one type, the later field's name
            // wins. Here only sausage, of type Test, qualifies, because int and java.lang.String
            // are left out.
            Map map = new HashMap();
            for (int i = 0; i < psiFields.length; i++) {
                PsiField psiField = psiFields[i];
                PsiType type = psiField.getType();
                if (!(type instanceof PsiPrimitiveType) && !type.getCanonicalText().startsWith("java.")) {
                    map.put(type, psiField.getName());
                }
            }

            PsiElementFactory elementFactory = element.getManager().getElementFactory();

            // create the parameter list
            PsiParameterList parameterList = method.getParameterList();
            PsiParameter[] parameters = parameterList.getParameters();
            StringBuffer sb = new StringBuffer();
            sb.append(text).append('(');
            for (int i = 0; i < parameters.length; i++) {
                PsiParameter parameter = parameters[i];
                if (i > 0) sb.append(", ");
                // The lookup relies on PsiType equality. Worked through for Test(Test a, int c,
                // int b): a maps to sausage, and c and b fall back to their parameter names,
                // giving new Test(sausage, c, b).
                String name = (String) map.get(parameter.getType());
                if (name == null) {
                    name = getParameterName(parameter);
                }
                sb.append(name);
            }
            sb.append(")");
            System.out.println("text = " + sb.toString());

            // replace the call with the full parameter list.
            PsiExpression psiExpression = callExpression.getManager().getElementFactory().createExpressionFromText(sb.toString(), callExpression);
            // replace returns the inserted copy, and the old callExpression is no longer in the
            // tree, so everything after this reads the new call.
            PsiCallExpression newCallExpression = (PsiCallExpression) callExpression.replace(psiExpression);
            PsiExpressionList expressionList = newCallExpression.getArgumentList();
            PsiExpression[] argumentExpressions = expressionList.getExpressions();
            // find which ones need fields
            for (int i = 0; i < argumentExpressions.length; i++) {
                PsiExpression expression = argumentExpressions[i];
                System.out.println("expression = " + expression);
                // Only bare names are checked. A name that already resolves, to a local, a
                // parameter or a field such as sausage, needs no new field.
                if (expression instanceof PsiReferenceExpression) {
                    PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) expression;
                    PsiElement psiElement = psiReferenceExpression.resolve();
                    if (psiElement == null) {
                        // create a new field
                        PsiParameter parameter = parameters[i];
                        // The field gets the parameter-derived name and the parameter's type. For
                        // example, if the class had no field c, an int field named c would be
                        // added for the argument c.
                        PsiField psiField = elementFactory.createField(getParameterName(parameter), parameter.getType());
                        psiClass.add(psiField);
                    }
                    System.out.println("psiElement = " + psiElement);
                }
            }
        } catch (Exception e) {
            // Any failure, including IncorrectOperationException, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the instance field name as its working variable, so every call overwrites it. A
     * parameter without a name falls back to its type's short name with a lower-case first letter,
     * e.g. Test gives test.
     */
    private String getParameterName(PsiParameter parameter) {
        name = parameter.getName();
        if (name == null) {
            // derive one from the parameter's type name.
            name = StringUtil.lcFirst(parameter.getType().getPresentableText());
        }
        return name;
    }

    private class Test {
        public Test(Test a, int c, int b) {
        }

        public Test(String name, int age) {
        }

        public void crap(int one, int two) {
            throw new UnsupportedOperationException();
        }

        public void crap(String name, int age) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returning true asks the platform to run invoke inside a write action, which the replace and
     * add calls above modify the PSI under.
     */
    public boolean startInWriteAction() {
        return true;
    }
}
