// Part of the host stand-in for IntelliJ IDEA 7: the IDE's own actions the plugin replaces (NewFromTemplate, GotoImplementation, CodeCompletion).
package ideastub;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class HostActions {
    static void register() {
        ActionManager manager = ActionManager.getInstance();
        manager.registerAction("NewFromTemplate", new NewFromTemplate());
        manager.registerAction("GotoImplementation", new GotoImplementation());
        manager.registerAction("CodeCompletion", new CodeCompletion());
    }

    /** IDEA's group with one child per file template. */
    public static class NewFromTemplate extends ActionGroup {
        public AnAction[] getChildren(AnActionEvent e) {
            String[] names = FileTemplateManager.getInstance().getTemplateNames();
            AnAction[] children = new AnAction[names.length];
            for (int i = 0; i < names.length; i++) children[i] = new FromTemplate(names[i]);
            return children;
        }
    }

    public static class FromTemplate extends AnAction {
        public FromTemplate(String name) {
            super(name);
        }

        public void actionPerformed(AnActionEvent e) {
            throw new UnsupportedOperationException("not in the IDEA stand-in: creating a file from template " + getTemplatePresentation().getText());
        }
    }

    /** IDEA's Go to Implementation: navigates to the first implementation of the method or class at the caret. */
    public static class GotoImplementation extends AnAction {
        public void actionPerformed(AnActionEvent e) {
            Object element = e.getDataContext().getData("psi.Element");
            com.intellij.psi.PsiElement target = element == null ? null : ideastub.psi.Psi.implementation((com.intellij.psi.PsiElement) element);
            if (target == null) Host.println("no implementation found");
            else ((com.intellij.pom.Navigatable) target).navigate(true);
        }
    }

    public static class CodeCompletion extends AnAction {
        public void actionPerformed(AnActionEvent e) {
            throw new UnsupportedOperationException("not in the IDEA stand-in yet: CodeCompletion");
        }
    }
}
