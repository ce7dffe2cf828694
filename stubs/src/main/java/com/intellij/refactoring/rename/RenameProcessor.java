// Stands in for IntelliJ IDEA 7's RenameProcessor: renames an element and every reference to it in the project.
package com.intellij.refactoring.rename;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;

public class RenameProcessor implements Runnable {
    private final Project project;
    private final PsiElement element;
    private final String newName;

    /**
     * Both search flags are ignored, so only code references get renamed; IDEA also renames
     * matches in comments and plain text when they are set.
     */
    public RenameProcessor(Project project, PsiElement element, String newName, boolean searchInComments, boolean searchTextOccurrences) {
        this.project = project;
        this.element = element;
        this.newName = newName;
    }

    public void run() {
        final PsiReference[] references = PsiManager.getInstance(project).getSearchHelper()
                .findReferences(element, GlobalSearchScope.projectScope(project), false);
        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    public void run() {
                        try {
                            for (PsiReference reference : references) reference.handleElementRename(newName);
                            ((PsiNamedElement) element).setName(newName);
                        } catch (IncorrectOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }, "Rename", null);
    }
}
