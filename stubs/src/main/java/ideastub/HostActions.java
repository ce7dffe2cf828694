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
        /**
         * IDEA offers a choice when several implementations exist; here Psi.implementation yields
         * one target and the action jumps straight to it.
         */
        public void actionPerformed(AnActionEvent e) {
            Object element = e.getDataContext().getData("psi.Element");
            com.intellij.psi.PsiElement target = element == null ? null : ideastub.psi.Psi.implementation((com.intellij.psi.PsiElement) element);
            if (target == null) Host.println("no implementation found");
            else ((com.intellij.pom.Navigatable) target).navigate(true);
        }
    }

    /** IDEA's completion after a qualifier and a dot: the members of the qualifier's type that start with what is typed. */
    public static class CodeCompletion extends AnAction {
        /**
         * Unlike IDEA's completion, this only prints the sorted names and inserts nothing, offers
         * nothing without a qualifier and dot, and lists every method and field of the type,
         * private and static ones included, with no access check.
         */
        public void actionPerformed(AnActionEvent e) {
            com.intellij.psi.PsiFile file = (com.intellij.psi.PsiFile) e.getDataContext().getData("psi.File");
            String text = Host.editor.getDocument().getText();
            int caret = Host.editor.getCaretModel().getOffset();
            int dot = caret;
            while (dot > 0 && Character.isJavaIdentifierPart(text.charAt(dot - 1))) dot--;
            String prefix = text.substring(dot, caret);
            if (dot == 0 || text.charAt(dot - 1) != '.') {
                Host.println("completion: nothing to complete");
                return;
            }
            String before = text.substring(0, dot - 1);
            com.intellij.psi.PsiElement qualifier = file.findElementAt(dot - 2);
            while (qualifier != null && !(qualifier instanceof com.intellij.psi.PsiExpression)) qualifier = qualifier.getParent();
            while (qualifier != null && qualifier.getParent() instanceof com.intellij.psi.PsiExpression
                    && before.endsWith(qualifier.getParent().getText())) qualifier = qualifier.getParent();
            com.intellij.psi.PsiType type = qualifier == null ? null : ((com.intellij.psi.PsiExpression) qualifier).getType();
            com.intellij.psi.PsiClass aClass = type instanceof com.intellij.psi.PsiClassType ? ((com.intellij.psi.PsiClassType) type).resolve() : null;
            if (aClass == null) {
                Host.println("completion: no suggestions");
                return;
            }
            java.util.Set<String> names = new java.util.TreeSet<>();
            for (com.intellij.psi.PsiMethod m : aClass.getAllMethods()) if (!m.isConstructor() && m.getName().startsWith(prefix)) names.add(m.getName());
            for (com.intellij.psi.PsiField f : aClass.getAllFields()) if (f.getName().startsWith(prefix)) names.add(f.getName());
            Host.println(names.isEmpty() ? "completion: no suggestions" : "completion in " + aClass.getQualifiedName() + ": " + String.join(", ", names));
        }
    }
}
