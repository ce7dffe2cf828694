/*
 * Offers, on a field whose name starts with "mock" and has at least one more character, to rename
 * it without that prefix and with the next letter lowercased, using the IDE's rename refactoring.
 * isAvailable computes the new name and stores it in a field that getText and invoke read, so
 * invoke relies on an earlier isAvailable call for the same field.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.util.IncorrectOperationException;

public class RenameMockIntention extends BaseIntention {
    /**
     * Set only by isAvailable; null until the intention has been checked once.
     */
    private String newName;

    public RenameMockIntention() {
    }

    public String getText() {
        return "Rename mock field to " + newName;
    }


    public boolean isAvailable(Project project, Editor editor, PsiFile file) {
        PsiField field = (PsiField) getContainingElement(getElement(editor, file), PsiField.class);
        if (field != null) {
            String name = field.getName();
            // The length check makes sure substring(4, 5) below has a character to take, so a
            // field named just "mock" is not offered.
            if (name.startsWith("mock") && name.length() > 4) {
                // For example "mockUserDao" becomes "userDao".
                this.newName = name.substring(4, 5).toLowerCase() + name.substring(5);
                return true;

            }
        }
        return false;
    }

    public void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
        // The field is looked up again from the caret, so the stored name and this field match
        // only if the caret has not moved since isAvailable.
        final PsiField field = (PsiField) getContainingElement(getElement(editor, file), PsiField.class);
        RenameProcessor renameProcessor = new RenameProcessor(project, field, newName, false, false);
        renameProcessor.run();
    }
}
