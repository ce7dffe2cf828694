/*
 * A quick fix bound to one field, labelled Remove field followed by that field's name in quotes.
 * Applying it deletes that field from its class, and an IncorrectOperationException from the
 * deletion is rethrown unchecked.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiField;
import com.intellij.util.IncorrectOperationException;

class DeleteFieldQuickFix implements LocalQuickFix {
    private PsiField field;

    public DeleteFieldQuickFix(PsiField field) {
        this.field = field;
    }

    public String getName() {
        return "Remove field '" + field.getName() + "'";
    }

    public void applyFix(Project project, ProblemDescriptor problemDescriptor) {
        try {
            field.delete();
        } catch (IncorrectOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public String getFamilyName() {
        return "PurpleMonkeyDishwasher";
    }

}
