/*
 * Wraps another action so that, when the caret follows a qualified reference whose qualifier's
 * type lies under the prefix package, the file's import of that type is swapped for the same-named
 * class without the prefix while the wrapped action runs, then swapped back. actionPerformed takes
 * the project, file and editor from the event's data context. passthroughActionPerformed inspects
 * the code before the caret, records originalClass and newClass, and does the forward swap.
 * switchImports does each replacement inside an undoable write command, and the swap back depends
 * on newClass, which each call resets before looking.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;

public class AutoBoundaryCompletion extends AnAction {
    /**
     * Action run between the two swaps; null when built with the no-argument constructor, in which
     * case the swap is made and at once reversed.
     */
    private AnAction delegateAction;
    /**
     * Matched against the qualifier's full type name and stripped off to get newClass; since it
     * ends with a dot, what remains is a plain qualified name.
     */
    private static final String AUTOBOUNDARY_PREFIX = "au.com.suncorp.easydoc.autoboundary.";
    /**
     * Set when a prefixed type is found and cleared at the start of each call, so the swap back after
     * the wrapped action undoes only this call's swap.
     */
    private String originalClass;
    /**
     * Prefix-free name the import is switched to; non-null after the inspection means a swap was
     * attempted and must be reversed, and if the forward swap changed nothing the reverse finds no
     * import of newClass and also does nothing.
     */
    private String newClass;

    public AutoBoundaryCompletion() {
    }

    public AutoBoundaryCompletion(AnAction delegate) {
        this.delegateAction = delegate;
    }

    public void actionPerformed(AnActionEvent event) {
        Project project = (Project) event.getDataContext().getData("project");
        PsiFile psiFile = (PsiFile) event.getDataContext().getData("psi.File");
        // Reset first so a swap recorded by an earlier call is not reversed again here.
        newClass = null;

        // The inspection needs a file, a name and an editor; without them the wrapped action still
        // runs, with imports unchanged.
        if (psiFile != null) {
            String name = psiFile.getName();
            if (name != null) {
                Editor editor = (Editor) event.getDataContext().getData("editor");
                if (editor != null) {
                    passthroughActionPerformed(event, editor, project, psiFile);
                }
            }
        }
        if (delegateAction != null) {
            delegateAction.actionPerformed(event);
        }
        // This reverses this call's swap, if it made one, by replacing the import of newClass with originalClass.
        if (newClass != null) {
            switchImports(psiFile, project, newClass, originalClass);
        }
    }


    private void passthroughActionPerformed(AnActionEvent event, Editor editor, Project project, PsiFile psiFile) {
        // The element at the caret is usually what follows the typed text, so the code of interest
        // is its previous sibling; with no element or no sibling nothing is swapped.
        int offset = editor.getCaretModel().getOffset();

        PsiElement psiElement = psiFile.findElementAt(offset);
        System.out.println("psiElement = " + psiElement);
        if (psiElement == null || psiElement.getPrevSibling() == null) {
            return;
        }

        PsiElement element = psiElement.getPrevSibling();
        System.out.println("element = " + element + ":" + element.getText());
        PsiElement elementBefore = element.getPrevSibling();
        System.out.println("elementBefore = " + elementBefore + ":" + (elementBefore == null ? null : elementBefore.getText()));
        // Only a bare statement such as foo.bar is handled, and the type of the qualifier foo
        // decides whether to swap.
        if (element instanceof PsiExpressionStatement) {
            PsiExpressionStatement psiExpressionStatement = (PsiExpressionStatement) element;
            PsiExpression psiExpression = psiExpressionStatement.getExpression();
            if (psiExpression instanceof PsiReferenceExpression) {
                PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) psiExpression;
                PsiExpression qualifierExpression = psiReferenceExpression.getQualifierExpression();
                System.out.println("qualifierExpression = " + qualifierExpression);
                PsiType type = qualifierExpression == null ? null : qualifierExpression.getType();
                System.out.println("type = " + type);
                if (type != null && type.getCanonicalText().startsWith(AUTOBOUNDARY_PREFIX)) {
                    originalClass = type.getCanonicalText();
                    // Example: a canonical text made of the prefix followed by x.Y gives newClass
                    // x.Y.
                    newClass = originalClass.substring(AUTOBOUNDARY_PREFIX.length());
                    switchImports(psiFile, project, originalClass, newClass);
                }


                String name = psiReferenceExpression.getReferenceName();
                System.out.println("name = " + name);
            }
            System.out.println("psiExpression = " + psiExpression);
        }
    }

    /**
     * Replaces the single-class import of originalImport with an import of the class found for
     * newImport. Only Java files are touched, and only when both the import and the class are found.
     */
    private void switchImports(PsiFile psiFile, Project project, String originalImport, String newImport) {
        if (psiFile instanceof PsiJavaFile) {
            PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
            PsiImportList psiImportList = psiJavaFile.getImportList();
            final PsiImportStatement originalImportStatement = psiImportList.findSingleClassImportStatement(originalImport);
            PsiManager psiManager = psiFile.getManager();
            final PsiClass aClass = psiManager.findClass(newImport, GlobalSearchScope.allScope(project));
            // Either lookup failing leaves the file untouched; this is also how a reverse swap
            // ends when no forward swap took place.
            if (originalImportStatement == null || aClass == null) {
                return;
            }
            final PsiElementFactory psiElementFactory = psiManager.getElementFactory();
            final Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        PsiImportStatement psiImportStatement = psiElementFactory.createImportStatement(aClass);
                        originalImportStatement.replace(psiImportStatement);
                    } catch (IncorrectOperationException e) {
                        // Rethrown unchecked because Runnable.run cannot declare the checked
                        // exception.
                        throw new RuntimeException(e);
                    }
                }
            };
            // PSI changes must run inside a write action, and the command wrapper makes the
            // replacement one undoable step named Create Autoboundary.
            CommandProcessor.getInstance().executeCommand(project, new Runnable() {
                public void run() {
                    ApplicationManager.getApplication().runWriteAction(runnable);
                }
            }, "Create Autoboundary", null);
        }

    }

}
