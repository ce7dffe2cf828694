/*
 * A "Component" entry action that is shown and enabled only when the IDE view's directories all
 * belong to packages. When invoked, it settles on one directory and shows CreateComponentDialog
 * for its package. If the user confirms, it passes the dialog's Properties to
 * CreateComponentHandler, which runs as one undoable command inside a write action.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.IdeView;
import com.intellij.ide.util.PackageUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;
import com.intellij.util.Icons;

import java.util.Properties;

public class CreateComponentAction extends AnAction {
  private Logger logger = Logger.getInstance(getClass().getName());

  public CreateComponentAction() {
    super("Component", "Component", Icons.JUNIT_TEST_CLASS_ICON);
  }

  /**
   * Enabled and visible are set together, so the entry is hidden rather than greyed out when the
   * selection does not fit.
   */
  public void update(AnActionEvent anActionEvent) {
    super.update(anActionEvent);
    Presentation presentation = anActionEvent.getPresentation();
    boolean validAction = checkIfActionIsValid(anActionEvent);
    presentation.setEnabled(validAction);
    presentation.setVisible(validAction);
  }

  public void actionPerformed(AnActionEvent anActionEvent) {
    DataContext dataContext = anActionEvent.getDataContext();
    IdeView ideView = (IdeView) dataContext.getData("IDEView");
    if (ideView == null) {
      return;
    }
    Project project = (Project) dataContext.getData("project");
    // A null result, such as when no directory is settled on, ends the action without changes.
    PsiDirectory psiDirectory = PackageUtil.getOrChooseDirectory(ideView);
    if (psiDirectory == null) {
      return;
    }
    PsiPackage psiPackage = psiDirectory.getPackage();

    CreateComponentDialog dialog = new CreateComponentDialog(project, psiPackage);
    dialog.show();
    // Cancelling the dialog leaves the project untouched.
    if (!dialog.isOK()) return;

    Properties properties = dialog.getProperties();

    CreateComponentHandler handler = new CreateComponentHandler(project, psiDirectory, properties);

    // The handler runs in a write action because it changes the project, and the command makes
    // those changes one undoable step named "Create Component".
    CommandProcessor.getInstance().executeCommand(
        project,
        new Runnable() {
          public void run() {
            ApplicationManager.getApplication().runWriteAction(handler);
          }
        },
        "Create Component",
        null);
  }

  /**
   * Returns false for a null event, for a missing IDE view or an empty directory list, and when
   * any directory lacks a package; a single such directory is enough to hide the action.
   */
  private boolean checkIfActionIsValid(AnActionEvent anActionEvent) {
    if (anActionEvent == null) return false;
    DataContext dataContext = anActionEvent.getDataContext();
    IdeView ideView = (IdeView) dataContext.getData("IDEView");
    if (ideView == null) return false;
    PsiDirectory[] psiDirectories = ideView.getDirectories();
    if (psiDirectories.length == 0) return false;
    for (int i = 0; i < psiDirectories.length; i++) {
      PsiDirectory psiDirectory = psiDirectories[i];
      if (psiDirectory.getPackage() == null) return false;
    }
    return true;
  }
}
