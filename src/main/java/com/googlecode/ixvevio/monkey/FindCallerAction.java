/*
 * An action that collects the places referring to the selected element, adding for a method the
 * references to each method it overrides, and jumps to them. The search scope follows where the
 * element lives: an element in test sources is searched in the project's test scope, and any other
 * element in its production scope. Only references that are reference expressions are kept. One
 * result is opened directly. Several are sorted and offered in a popup list with speed search, and
 * each entry chosen there is opened.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.util.EditSourceUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;

public class FindCallerAction extends AnAction {
    public void actionPerformed(AnActionEvent anActionEvent) {
        DataContext datacontext = anActionEvent.getDataContext();
        Project project = (Project) datacontext.getData("project");
        if (project == null) {
            System.out.println("no project");
            return;
        }
        // Committing first makes the PSI match the editor text, so the search sees unsaved edits.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        PsiElement element = (PsiElement) datacontext.getData("psi.Element");
        if (element == null) {
            return;
        }
        Editor editor = (Editor) datacontext.getData("editor");
        List elements = new ArrayList();

        checkCaller(element, project, elements);

        // Calls made through a supertype resolve to the super method rather than to this override,
        // so those references are collected as well.
        if (element instanceof PsiMethod) {
            PsiMethod psiMethod = (PsiMethod) element;
            PsiMethod[] psiMethods = psiMethod.findSuperMethods();
            for (int i = 0; i < psiMethods.length; i++) {
                PsiMethod method = psiMethods[i];
                checkCaller(method, project, elements);
            }
        }

        // The list holds PsiReferenceExpression objects, which are also PsiElements, so they fit
        // this array and can be navigated to.
        navigate(editor, (PsiElement[]) elements.toArray(new PsiElement[0]));
    }

    private void checkCaller(PsiElement element, Project project, List elements) {
        boolean testSource = isTestSource(element);

        SearchScope searchScope = getSearchScope(testSource, project);

        PsiReference[] references = element.getManager().getSearchHelper().findReferences(element, searchScope, false);
        for (int i = 0; i < references.length; i++) {
            PsiReference psiReference = references[i];
            // Filtering on PsiReferenceExpression is what makes every collected item usable as a
            // PsiElement in navigate.
            if (psiReference instanceof PsiReferenceExpression) {
                elements.add(psiReference);
            }
        }
    }

    private SearchScope getSearchScope(boolean testSource, Project project) {
        if (testSource) {
            return GlobalSearchScope.projectTestScope(project, false);
        }
        return GlobalSearchScope.projectProductionScope(project, false);
    }

    private boolean isTestSource(PsiElement element) {
        // An element whose file has no virtual file, such as one held only in memory, is treated
        // as production code.
        PsiFile psiFile = element.getContainingFile();
        ProjectRootManager rootManager = ProjectRootManager.getInstance(psiFile.getProject());
        ProjectFileIndex fileIndex = rootManager.getFileIndex();
        VirtualFile virtualFile = psiFile.getVirtualFile();
        return virtualFile != null && fileIndex.isInTestSourceContent(virtualFile);
    }

    private static void navigate(Editor editor, PsiElement[] options) {
        // Nothing found means nothing happens, with no popup and no message.
        if (options != null && options.length != 0) {
            if (options.length == 1) {
                Navigatable navigatable = EditSourceUtil.getDescriptor(options[0]);
                if (navigatable != null && navigatable.canNavigate()) {
                    navigatable.navigate(true);
                }

            } else {
                ReferenceCellRenderer cellRenderer = new ReferenceCellRenderer();
                // Sorting uses the renderer's own comparator, so the order matches how the entries
                // are displayed.
                Arrays.sort(options, cellRenderer.getComparator());
                final JList jlist = new JList(options);
                jlist.setCellRenderer(cellRenderer);
                cellRenderer.installSpeedSearch(jlist);

                Runnable runnable = new Runnable() {
                    public void run() {
                        int[] selectedItems = jlist.getSelectedIndices();
                        if (selectedItems == null || selectedItems.length == 0) {
                            return;
                        }

                        // Every selected entry is opened in turn, so a multiple selection opens
                        // several locations.
                        int length = jlist.getSelectedValues().length;
                        for (int l = 0; l < length; l++) {
                            Object selected = jlist.getSelectedValues()[l];
                            Navigatable selectedNavigatable = EditSourceUtil.getDescriptor((PsiElement) selected);
                            if (selectedNavigatable != null && selectedNavigatable.canNavigate()) {
                                selectedNavigatable.navigate(true);
                            }
                        }
                    }
                };

                String title = "Choose caller to open";
                JBPopup popup = new PopupChooserBuilder(jlist).setTitle(title).setItemChoosenCallback(runnable).createPopup();
                // Without an editor, as from a tree view, the chooser is centred in the window.
                if (editor != null) {
                    popup.showInBestPositionFor(editor);
                } else {
                    popup.showCenteredInCurrentWindow(options[0].getProject());
                }
            }            
        }
    }
}
