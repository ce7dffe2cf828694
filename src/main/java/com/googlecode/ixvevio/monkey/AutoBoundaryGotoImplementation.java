/*
 * Wraps a go-to-implementation action so that, for a class or method in a package under the
 * prefix, navigation jumps to the matching class or method in the package with the prefix removed;
 * otherwise the wrapped action runs unchanged. The selected PSI element feeds getRealClass, which
 * maps package and class name, then getRealMethod, which matches by name and parameter count, and
 * navigateTo opens whichever was found. The passthrough methods forward presentation calls so the
 * wrapper is enabled and shown just as the wrapped action is.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.util.EditSourceUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;

/*
Wraps a "go to implementation" action.
For a class in a package beginning with AUTOBOUNDARY_PREFIX, navigates to the corresponding "real" class
if it exists, instead of passing through to the wrapped action.
 */
class AutoBoundaryGotoImplementation extends AnAction {
    private Logger logger = Logger.getInstance(getClass().getName());
    private static final String AUTOBOUNDARY_PREFIX = "au.com.suncorp.easydoc.autoboundary.";
    private static final String FACTORY_SUFFIX = "Factory";
    /**
     * Passed to navigate so the opened editor takes focus.
     */
    private static final boolean REQUEST_FOCUS = true;

    private final AnAction implementationAction;

    public AutoBoundaryGotoImplementation(AnAction implementationAction) {
        this.implementationAction = implementationAction;
    }

    public void actionPerformed(AnActionEvent event) {
        DataContext dataContext = event.getDataContext();
        Project project = (Project) dataContext.getData("project");
        // Only a class or a method here can lead to a real class; any other element falls through
        // to the wrapped action.
        PsiElement boundaryElement = (PsiElement) dataContext.getData("psi.Element");
        actionPerformed(event, boundaryElement, project);
    }

    private void actionPerformed(AnActionEvent event, PsiElement boundaryElement, Project project) {
        PsiClass realClass = getRealClass(boundaryElement, project);
        // No mapping applies, so the wrapped action handles the event entirely.
        if (realClass == null) {
            implementationAction.actionPerformed(event);
            return;
        }

        PsiMethod realMethod = getRealMethod(boundaryElement, realClass);
        // A class was found but no method matches, so the class itself is opened.
        if (realMethod == null) {
            navigateTo(realClass);
        } else {
            navigateTo(realMethod);
        }
    }

    private PsiClass getRealClass(PsiElement boundaryElement, Project project) {
        PsiClass boundaryClass = getBoundaryClass(boundaryElement);
        if (boundaryClass != null) {
            PsiFile containingFile = boundaryClass.getContainingFile();
            if (containingFile instanceof PsiJavaFile) {
                PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
                String packageName = psiJavaFile.getPackageName();
                // Only packages under the prefix are mapped; because the prefix ends in a dot, the
                // package needs at least one segment after it.
                if (packageName.startsWith(AUTOBOUNDARY_PREFIX)) {
                    String boundaryClassName = boundaryClass.getName();

                    PsiClass realClass = findRealClass(project, boundaryClass.getManager(), packageName, boundaryClassName);
                    if (realClass != null) {
                        return realClass;
                    }

                    // Example: class WidgetFactory in the prefix plus a.b first tries
                    // a.b.WidgetFactory, then falls back to a.b.Widget.
                    if (boundaryClassName.endsWith(FACTORY_SUFFIX)) {
                        String shortenedBoundaryClassName = boundaryClassName.substring(0, boundaryClassName.length() - FACTORY_SUFFIX.length());
                        return findRealClass(project, boundaryClass.getManager(), packageName, shortenedBoundaryClassName);
                    }
                }
            }
        }
        return null;
    }

    private PsiMethod getRealMethod(PsiElement boundaryElement, PsiClass realClass) {
        PsiMethod boundaryMethod = getBoundaryMethod(boundaryElement);
        if (boundaryMethod == null) return null;

        PsiMethod realMethod = findRealMethod(realClass, boundaryMethod, boundaryMethod.getName());
        if (realMethod != null) return realMethod;

        // A method named new... may map to a constructor, which carries the class name, so
        // newWidget(x, y) matches a two-parameter Widget constructor.
        if (!boundaryMethod.getName().startsWith("new")) return null;
        return findRealMethod(realClass, boundaryMethod, realClass.getName());
    }

    private PsiClass getBoundaryClass(PsiElement boundaryElement) {
        PsiElement classElement = boundaryElement;
        if (boundaryElement instanceof PsiMethod) {
            // For a method the parent is its containing class; for a class the element is used as
            // is.
            classElement = boundaryElement.getParent();
        }
        return (classElement instanceof PsiClass)
                ? (PsiClass) classElement
                : null
                ;
    }

    private PsiMethod getBoundaryMethod(PsiElement boundaryElement) {
        return (boundaryElement instanceof PsiMethod)
                ? (PsiMethod) boundaryElement
                : null
                ;
    }

    private PsiClass findRealClass(Project project, PsiManager manager, String packageName, String boundaryClassName) {
        // Stripping the prefix gives the real package, so the prefix plus a.b yields a.b and the
        // lookup name a.b.Name.
        String realPackageName = packageName.substring(AUTOBOUNDARY_PREFIX.length());
        String realClassName = realPackageName + "." + boundaryClassName;
        GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
        return manager.findClass(realClassName, searchScope);
    }

    /**
     * Returns the first method in declaration order that matches; only name and parameter count
     * are compared, so among same-count overloads the first one wins.
     */
    private PsiMethod findRealMethod(PsiClass realClass, PsiMethod boundaryMethod, String methodNameToMatch) {
        PsiMethod[] realMethods = realClass.getMethods();
        for (int i = 0; i < realMethods.length; i++) {
            PsiMethod realMethod = realMethods[i];
            if (methodMatches(realMethod, boundaryMethod, methodNameToMatch)) return realMethod;
        }
        return null;
    }

    private boolean methodMatches(PsiMethod realMethod, PsiMethod boundaryMethod, String methodNameToMatch) {
        return realMethod.getName().equals(methodNameToMatch)
                && parameterCount(realMethod) == parameterCount(boundaryMethod);
    }

    private void navigateTo(PsiElement navElement) {
        // With no descriptor, or one that cannot navigate, nothing happens.
        Navigatable navigatable = EditSourceUtil.getDescriptor(navElement);

        if (navigatable != null && navigatable.canNavigate()) {
            navigatable.navigate(REQUEST_FOCUS);
        }
    }

    private int parameterCount(PsiMethod realMethod) {
        return realMethod.getParameterList().getParameters().length;
    }

    //==============Passthrough methods========================================================================

    public boolean displayTextInToolbar() {
        return implementationAction.displayTextInToolbar();
    }

    /**
     * Forwarded so the wrapped action's enabled state and presentation decide whether this action
     * is offered.
     */
    public void update(AnActionEvent event) {
        implementationAction.update(event);
    }

    public void setDefaultIcon(boolean isDefaultIconSet) {
        implementationAction.setDefaultIcon(isDefaultIconSet);
    }

    public boolean isDefaultIcon() {
        return implementationAction.isDefaultIcon();
    }
}
