/*
 * Inspects methods named setUpFixtures and flags the first top-level statement that calls a method
 * resolving to the name resolveFieldsByType. RenameWiredFieldsQuickFix handles that call when it
 * has one argument, an array creation with an initializer. It removes the statement and then
 * renames each field of the enclosing class that a string literal in the array names, adding a
 * "wired" prefix unless the literal already starts with it.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiArrayInitializerExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.util.IncorrectOperationException;

public class RenameWiredFieldInspection extends LocalInspectionTool {

    public RenameWiredFieldInspection() {
    }

    public String getGroupDisplayName() {
        return "PurpleMonkeyDishwasher";
    }

    public String getDisplayName() {
        return "Rename test wired fields";
    }

    public String getShortName() {
        return "RenameWiredField";
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    public ProblemDescriptor[] checkMethod(PsiMethod method, InspectionManager inspectionManager, boolean isOnTheFly) {
        // Returning null reports no problem for this method.
        if (!method.getName().equals("setUpFixtures")) return null;

        PsiCodeBlock body = method.getBody();
        if (body == null) return null;

        PsiStatement[] statements = body.getStatements();
        // Only statements directly in the body are scanned, so a call nested in a block or a
        // larger expression is not flagged.
        for (int i = 0; i < statements.length; i++) {
            PsiStatement statement = statements[i];
            if (statement instanceof PsiExpressionStatement) {
                PsiExpressionStatement psiExpressionStatement = (PsiExpressionStatement) statement;
                PsiExpression psiExpression = psiExpressionStatement.getExpression();
                if (psiExpression instanceof PsiMethodCallExpression) {
                    PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) psiExpression;
                    PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();
                    PsiMethod psiMethod = (PsiMethod) methodExpression.resolve();
                    // The method is matched by its resolved name only, so any method with that
                    // name on any class is flagged; a call that does not resolve is skipped.
                    if (psiMethod != null && psiMethod.getName().equals("resolveFieldsByType")) {
                        // Returns at the first match, so at most one problem is reported per
                        // method.
                        return new ProblemDescriptor[]{inspectionManager.createProblemDescriptor(psiMethodCallExpression, "This call could be removed by prefixing fields with 'wired'", new RenameWiredFieldsQuickFix(), ProblemHighlightType.LIKE_DEPRECATED)};
                    }
                }
            }
        }
        return null;

    }

    /**
     * Uppercases only the first character, e.g. "userDao" gives "UserDao"; an empty string would
     * throw at substring(0, 1).
     */
    private String ucFirst(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Inner class so it can use ucFirst.
     */
    private class RenameWiredFieldsQuickFix implements LocalQuickFix {
        public RenameWiredFieldsQuickFix() {

        }

        public String getName() {
            return "Remove resolveFieldsByType() call by renaming fields";
        }

        public String getFamilyName() {
            return "PurpleMonkeyDishwasher";
        }

        public void applyFix(Project project, ProblemDescriptor problemDescriptor) {
            // This is the call expression that checkMethod registered with the problem descriptor.
            PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) problemDescriptor.getPsiElement();

            PsiClass containingClass = PsiUtil.getContainingClass(psiMethodCallExpression);
            // The fields are read before any change, and their names are matched against the
            // literals after the statement is deleted.
            PsiField[] fields = containingClass.getFields();

            PsiExpressionList argumentList = psiMethodCallExpression.getArgumentList();
            PsiExpression[] expressions = argumentList.getExpressions();
            // The checks below leave the code unchanged unless the single argument looks like new
            // String[]{"userDao", "mailer"}.
            if (expressions.length != 1) return;
            if (!(expressions[0] instanceof PsiNewExpression)) return;
            PsiNewExpression exp = (PsiNewExpression) expressions[0];
            PsiArrayInitializerExpression psiArrayInitializerExpression = exp.getArrayInitializer();
            if (psiArrayInitializerExpression == null) return;
            // The literals are collected here, before the call is deleted.
            PsiExpression[] initializers = psiArrayInitializerExpression.getInitializers();

            try {
                PsiElement statement = psiMethodCallExpression.getParent();
                // The statement's parent is expected to be a code block; the cast throws
                // otherwise.
                PsiCodeBlock codeBlock = (PsiCodeBlock) statement.getParent();
                // When the call is the block's only statement, the block's parent is deleted
                // instead, which for a method body removes the whole setUpFixtures method.
                if (codeBlock.getStatements().length == 1) {
                    codeBlock.getParent().delete();
                } else {
                    psiMethodCallExpression.getParent().delete();
                }
            } catch (IncorrectOperationException e) {
                // The checked PSI exception is rethrown unchecked because applyFix cannot declare
                // it.
                throw new RuntimeException(e);
            }
            for (int j = 0; j < initializers.length; j++) {
                PsiExpression initializer = initializers[j];
                if (initializer instanceof PsiLiteralExpression) {
                    PsiLiteralExpression psiLiteralExpression = (PsiLiteralExpression) initializer;
                    String value = (String) psiLiteralExpression.getValue();
                    System.out.println("value = " + value);
                    // Names already prefixed are skipped, so running the correction again does not
                    // produce "wiredWired..." names.
                    if (value != null && !value.startsWith("wired")) {
                        for (int i = 0; i < fields.length; i++) {
                            PsiField field = fields[i];

                            // Only fields declared on the containing class are compared, by exact
                            // name.
                            if (value.equals(field.getName())) {
                                // For example "userDao" gives "wiredUserDao".
                                String newName = "wired" + ucFirst(value);

                                // Each match gets its own rename run, which also updates the
                                // field's references.
                                RenameProcessor renameProcessor = new RenameProcessor(project, field, newName, false, false);
                                renameProcessor.run();
                            }

                        }

                    }
                }
            }

        }
    }
}
