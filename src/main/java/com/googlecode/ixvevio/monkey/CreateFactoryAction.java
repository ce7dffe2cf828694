/*
 * Generates a factory for the class selected when the action is invoked. actionPerformed commits
 * documents and passes a selected class and its file to process. process swaps an interface for
 * its Default-prefixed implementation after the user confirms, then picks a writable target
 * directory. createFactory chooses a public constructor and lets the user mark which parameters
 * the factory fixes at construction. It splits the parameters into property groups and hands the
 * properties to CreateComponentHandler inside a command and a write action. getProperties derives
 * all class, interface and instance names from the target class name.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.ListSelectionModel;

public class CreateFactoryAction extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        DataContext dataContext = anActionEvent.getDataContext();
        Project project = (Project)dataContext.getData(DataConstants.PROJECT);
        if (project == null) {
            System.out.println("no project");
            return;
        }

        // Commits pending editor text so the PSI read below matches what the user sees.
        PsiDocumentManager.getInstance(project).commitAllDocuments();

        PsiElement element = (PsiElement)dataContext.getData(DataConstants.PSI_ELEMENT);
        PsiFile psiFile = (PsiFile)dataContext.getData(DataConstants.PSI_FILE);
        System.out.println("element = " + element);
        System.out.println("psiFile = " + psiFile);
        // Only a class element with a containing file proceeds; anything else does nothing.
        if (element instanceof PsiClass && psiFile != null) {
            process(project, (PsiClass)element, psiFile);
        }
    }

    protected PsiElement getElement(Editor editor, PsiFile file) {
        int offset = editor.getCaretModel().getOffset();
        return file.findElementAt(offset);
    }


    private void process(Project project, PsiClass psiClass, PsiFile psiFile) {
        String msg = "You have chosen to create a Factory for an interface.";
        if (psiClass.isInterface()) {
            // An interface is replaced by its Default-prefixed class in the same package, e.g.
            // com.x.Foo becomes com.x.DefaultFoo.
            psiClass = findImplementation(psiClass);
            if (psiClass == null) {
                Messages.showErrorDialog(msg + "\nNo default implementations could be found.", "Create Factory");
                return;
            }

            int answer = Messages.showYesNoDialog(msg + "\nWould you like to construct instances of the default implementation\n" + psiClass.getQualifiedName() + "?",
                    "Create Factory",
                    Messages.getWarningIcon());
            // 0 is the Yes answer; any other answer stops.
            if (answer != 0) {
                return;
            }
        }

        // The factory is placed beside the class. When that directory is null or read-only, the
        // directory of the file the action came from is tried instead, and if that also fails
        // nothing is created.
        PsiDirectory psiFileContainingDirectory = psiClass.getContainingFile().getContainingDirectory();
        if (psiFileContainingDirectory == null || !psiFileContainingDirectory.isWritable()) {
            System.out.println("psidirectory null or not writable = " + psiFileContainingDirectory);
            psiFileContainingDirectory = psiFile.getContainingDirectory();
        }
        if (psiFileContainingDirectory == null || !psiFileContainingDirectory.isWritable()) {
            System.out.println("local psidirectory null or not writable = " + psiFileContainingDirectory);
            return;
        }
        createFactory(project, psiClass, psiFileContainingDirectory);
    }

    private PsiClass findImplementation(PsiClass psiClass) {
        String qname = psiClass.getQualifiedName();
        // With no dot in the name, i is -1 and the prefix is simply put in front: Foo becomes
        // DefaultFoo.
        int i = qname.lastIndexOf('.');
        System.out.println("qualifiedName = " + qname);
        qname = qname.substring(0, i + 1) + "Default" + qname.substring(i + 1);
        System.out.println("defaultName = " + qname);
        // The lookup covers the whole project plus libraries.
        GlobalSearchScope searchScope = GlobalSearchScope.allScope(psiClass.getProject());

        return psiClass.getManager().findClass(qname, searchScope);
    }

    private void createFactory(Project project, PsiClass psiClass, PsiDirectory psiFileContainingDirectory) {
        System.out.println("createFactory(" + psiClass + ")");
        PsiMethod[] constructors = psiClass.getConstructors();
        List publicConstructorList = new ArrayList();
        // Only public constructors are offered.
        for (int i = 0; i < constructors.length; i++) {
            PsiMethod constructor = constructors[i];
            if (constructor.getModifierList().hasModifierProperty(PsiModifier.PUBLIC)) {
                publicConstructorList.add(constructor);
            }
        }
        if (publicConstructorList.size() == 0) {
            Messages.showErrorDialog("This class has no public constructors", "No Constructors");
            return;
        }
        PsiMethod constructor = null;
        if (publicConstructorList.size() == 1) {
            constructor = (PsiMethod)publicConstructorList.get(0);
        }
        else {
            // Options are built in list order, so the chosen index maps straight back into
            // publicConstructorList; -1 means the dialog was cancelled.
            String[] options = createOptions(publicConstructorList);
            int result = Messages.showChooseDialog(
                    "This class has multiple constructors.\nPlease choose a constructor to add to the factory",
                    "Create Factory",
                    options,
                    options[0],
                    Messages.getQuestionIcon());

            if (result == -1) {
                return;
            }

            constructor = (PsiMethod)publicConstructorList.get(result);
        }

        PsiParameterList parameterList = constructor.getParameterList();

        PsiParameter[] parameters = parameterList.getParameters();

        // Parameter texts as written in source, such as "final int size", label the selection
        // list.
        String[] parameterTexts = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            PsiParameter parameter = parameters[i];
            parameterTexts[i] = parameter.getText();
        }

        List constructorParams = new ArrayList();
        List factoryParams = new ArrayList();
        List targetConstructorParams = new ArrayList();

        Properties properties = getProperties(psiClass, psiFileContainingDirectory);

        // A constructor with no parameters skips the dialog and adds no field properties, so the
        // templates see only the name properties.
        if (parameters.length > 0) {
            MessageDialog msgDlg = new MessageDialog(
                    "Create Factory",
                    "Please choose the static parameters for this class\tto add to the factory constructor.\nUnselected fields will be passed into the create method.",
                    null,
                    "OptionPane.questionIcon",
                    parameterTexts,
                    true,
                    null,
                    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            );

            msgDlg.show();
            if (!msgDlg.isOK()) {
                return;
            }

            int[] indexes = msgDlg.getSelectedListIndexes();
            // constructorParams mirrors parameters index for index, which the matches lookup below
            // relies on.
            for (int i = 0; i < parameters.length; i++) {
                ParameterInfo parameterInfo = new ParameterInfo(parameters[i].getType(), parameters[i].getName());
                constructorParams.add(parameterInfo);
            }


            boolean[] matches = new boolean[parameters.length];
            for (int i = 0; i < indexes.length; i++) {
                int index = indexes[i];
                matches[index] = true;
            }

            // Selected parameters are fixed in the factory, the rest go to the create method.
            // Example: for (A a, B b, C c) with a and c selected, FIELD gets a and c, PARAM gets
            // b, and TARGET_FIELD keeps all three in declaration order.
            for (int i = 0; i < parameters.length; i++) {
                if (matches[i]) {
                    targetConstructorParams.add(constructorParams.get(i));
                }
                else {
                    factoryParams.add(constructorParams.get(i));
                }
            }

            PsiManager psiManager = psiClass.getManager();
            // TARGET_FIELD describes the full constructor, FIELD the fixed parameters and PARAM
            // the ones the create method receives.
            PropertiesHelper.addFieldProperties("TARGET_FIELD", properties, constructorParams, psiManager, project);
            PropertiesHelper.addFieldProperties("FIELD", properties, targetConstructorParams, psiManager, project);
            PropertiesHelper.addFieldProperties("PARAM", properties, factoryParams, psiManager, project);
        }

        // The command makes the generation one named undoable step. The write action is needed
        // because the handler creates PSI files and directories.
        final Runnable runnable = new CreateComponentHandler(project, psiFileContainingDirectory, properties);

        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(runnable);
            }
        }, "Create Component", null);
    }

    /**
     * Names come from the target class minus a leading "Default". DefaultFoo gives
     * TARGET_INTERFACE_NAME Foo, INTERFACE_NAME FooFactory and CLASS_NAME DefaultFooFactory; a
     * class Bar gives Bar, BarFactory and DefaultBarFactory.
     */
    private Properties getProperties(PsiClass psiClass, PsiDirectory psiDirectory) {
        Properties defaultProperties = FileTemplateManager.getInstance().getDefaultProperties();
        Properties properties = new Properties(defaultProperties);
        String type = "Factory";
        properties.setProperty("TEMPLATE_TYPE", type);
        // PACKAGE_NAME follows the output directory rather than the class, since that directory
        // may be the fallback chosen in process.
        String packageName = psiDirectory.getPackage().getQualifiedName();
        String defaultPrefix = "Default";
        properties.setProperty("PACKAGE_NAME", packageName);
        String targetClassName = psiClass.getName();
        System.out.println("targetClassName = " + targetClassName);
        String targetInterfaceName = targetClassName;
        if (targetClassName.startsWith(defaultPrefix)) {
            targetInterfaceName = targetClassName.substring(defaultPrefix.length());
        }

        String interfaceName = targetInterfaceName + "Factory";

        properties.setProperty("CLASS_NAME", defaultPrefix + interfaceName);
        System.out.println("factoryName = " + interfaceName);
        properties.setProperty("INTERFACE_NAME", interfaceName);
        // Instance names are passed through StringUtil.lcFirst from this package, not the dialog's
        // own lcFirst.
        properties.setProperty("INSTANCE_NAME", StringUtil.lcFirst(interfaceName));
        properties.setProperty("TARGET_CLASS_NAME", targetClassName);
        properties.setProperty("TARGET_INTERFACE_NAME", targetInterfaceName);
        properties.setProperty("TARGET_INSTANCE_NAME", StringUtil.lcFirst(targetInterfaceName));

        return properties;

    }

    /**
     * Each label reads like a signature, e.g. "Foo(int a, String b)", one per constructor in list
     * order.
     */
    private String[] createOptions(List publicConstructors) {
        String[] options = new String[publicConstructors.size()];
        int cnt = 0;
        for (Iterator iterator = publicConstructors.iterator(); iterator.hasNext();) {
            PsiMethod psiMethod = (PsiMethod)iterator.next();
            options[cnt++] = psiMethod.getName() + psiMethod.getParameterList().getText();
        }
        return options;
    }
}
