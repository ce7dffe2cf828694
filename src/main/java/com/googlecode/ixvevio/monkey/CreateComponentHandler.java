/*
 * Creates a component's source files from file templates and opens them in editors. It runs as a
 * Runnable given a base directory and a property set built by its caller. run first resolves a
 * production directory and a test directory through setUpTestAndSourceDirectories. It then picks
 * up to three templates named after TEMPLATE_TYPE: the type itself, its "Interface" variant and
 * its "UnitTest" variant. The interface and main class go into the production directory and the
 * unit test into the test directory. Because run creates files, the caller in this document runs
 * it inside a write action.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;
import com.intellij.refactoring.PackageWrapper;
import com.intellij.refactoring.move.moveClassesOrPackages.MoveClassesOrPackagesUtil;
import com.intellij.refactoring.util.RefactoringUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CreateComponentHandler implements Runnable {
    private Project project;
    private PsiDirectory baseDirectory;
    private Properties properties;
    /**
     * Set by setUpTestAndSourceDirectories at the start of run and read only later in the same
     * call; the same holds for testDirectory.
     */
    private PsiDirectory componentDirectory;
    private PsiDirectory testDirectory;

    public CreateComponentHandler(Project project, PsiDirectory baseDirectory, Properties properties) {
        this.baseDirectory = baseDirectory;
        this.project = project;
        this.properties = properties;
    }

    public void run() {
        ProjectRootManager projectRootManager = ProjectRootManager.getInstance(this.project);
        ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
        Module module = fileIndex.getModuleForFile(this.baseDirectory.getVirtualFile());
        // The module and the test or production status of the base directory decide where the
        // counterpart directory is looked for.
        boolean inTestSource = fileIndex.isInTestSourceContent(this.baseDirectory.getVirtualFile());
        setUpTestAndSourceDirectories(fileIndex, module, inTestSource);
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance();
        fileTemplateManager.addRecentName("Component");

        String interfaceName = (String)properties.get("INTERFACE_NAME");

        String componentBase = (String)properties.get("TEMPLATE_TYPE");
        // Only the exact value "Data" skips interface creation.
        boolean dataElement = componentBase.equals("Data");
        FileTemplate fileTemplate = fileTemplateManager.getTemplate(componentBase);
        // Template names are built by suffix; for example, TEMPLATE_TYPE "Factory" selects
        // "Factory", "FactoryUnitTest" and "FactoryInterface".
        FileTemplate testFileTemplate = fileTemplateManager.getTemplate(componentBase + "UnitTest");

        FileTemplate interfaceFileTemplate = fileTemplateManager.getTemplate(componentBase + "Interface");

        // Single-slot out-array shared by every createFromTemplate call; slot 0 is read after each
        // call as the created element.
        PsiElement[] createdElements = new PsiElement[1];
        try {
            // Data types get no interface. An interface file already present in the component
            // directory is left untouched.
            if (!dataElement) {
                // don't process if there is an interface file already
                VirtualFile virtualFile = componentDirectory.getVirtualFile().findChild(interfaceName + "." + StdFileTypes.JAVA.getDefaultExtension());
                if (virtualFile == null) {
                    if (interfaceFileTemplate != null) {
                        FileTemplateUtil.createFromTemplate(createdElements, interfaceFileTemplate, null, properties, project, componentDirectory);
                        if (createdElements[0] != null) {
                            openFileContainingElement(createdElements[0]);
                        }
                    }
                    else {
                        // Without an interface template, a bare interface named INTERFACE_NAME is
                        // created directly in the component directory.
                        PsiClass interfaceClass = componentDirectory.createInterface(interfaceName);
                        if (interfaceClass != null) {
                            openFileContainingElement(interfaceClass);
                        }
                    }
                }
            }

            System.out.println("properties = " + properties);
            // The main class always goes into the component directory, whether or not the
            // interface step ran.
            FileTemplateUtil.createFromTemplate(createdElements, fileTemplate, null, properties, project, componentDirectory);
            if (createdElements[0] != null) {
                openFileContainingElement(createdElements[0]);
            }
            // The unit test goes into testDirectory, which equals componentDirectory when no
            // counterpart directory was found.
            FileTemplateUtil.createFromTemplate(createdElements, testFileTemplate, null, properties, project, testDirectory);
        }
        catch (Exception e) {
            e.printStackTrace();
            Messages.showMessageDialog(this.project, e.getMessage(), "Cannot Create Component", Messages.getErrorIcon());
        }

        if (createdElements[0] != null) {
            openFileContainingElement(createdElements[0]);
        }

    }

    /**
     * Opens the file containing the element and gives it focus.
     */
    private void openFileContainingElement(PsiElement createdElement) {
        VirtualFile virtualFile = createdElement.getContainingFile().getVirtualFile();
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        fileEditorManager.openFile(virtualFile, true);
    }

    /**
     * Starts with both directories equal to the base directory and replaces the one of the
     * opposite kind. When the base lies in test sources, the counterpart becomes
     * componentDirectory; otherwise it becomes testDirectory. A base directory without a package
     * leaves both as the base.
     */
    private void setUpTestAndSourceDirectories(ProjectFileIndex fileIndex, Module module, boolean inTestSource) {
        this.componentDirectory = baseDirectory;
        this.testDirectory = baseDirectory;
        PsiPackage psiPackage = this.baseDirectory.getPackage();
        if (psiPackage == null) {
            return;
        }
        PsiDirectory[] directories = psiPackage.getDirectories();

        // First tries existing directories of the same package in the same module; when several
        // are of the opposite kind, the last one listed wins. Example: a base in a production root
        // for com.x, with com.x also under a test root of that module, makes testDirectory that
        // test copy.
        for (PsiDirectory psiDirectory : directories) {
            VirtualFile virtualFile = psiDirectory.getVirtualFile();
            Module newModule = fileIndex.getModuleForFile(virtualFile);
            if (newModule == module) {
                boolean testSourceContent = fileIndex.isInTestSourceContent(virtualFile);
                if (testSourceContent != inTestSource) {
                    if (inTestSource) {
                        this.componentDirectory = psiDirectory;
                    }
                    else {
                        this.testDirectory = psiDirectory;
                    }
                }
            }
        }

        // Reference equality holds only when the loop found no counterpart, because both fields
        // started as baseDirectory.
        if (this.componentDirectory == this.testDirectory) {
            PackageWrapper packageWrapper = new PackageWrapper(psiPackage);
            // look through the module's source roots for ones of the other kind (test or production)
            ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
            VirtualFile[] moduleSourceRoots = moduleRootManager.getSourceRoots();

            List sourceRoots = new ArrayList();
            for (int i = 0; i < moduleSourceRoots.length; i++) {
                boolean testSourceContent = fileIndex.isInTestSourceContent(moduleSourceRoots[i]);
                if (inTestSource != testSourceContent) {
                    sourceRoots.add(moduleSourceRoots[i]);
                }
            }
            // No source root of the opposite kind means both files go into the base directory.
            if (sourceRoots.size() == 0) {
                return;
            }
            VirtualFile targetRoot = null;
            if (sourceRoots.size() == 1) {
                targetRoot = (VirtualFile)sourceRoots.get(0);
            }
            else {
                // With several candidate roots, the first one named "java" is taken. Otherwise the
                // user is asked to choose, and a null result leaves both directories as the base.
                for (Iterator iterator = sourceRoots.iterator(); iterator.hasNext(); ) {
                    VirtualFile virtualFile = (VirtualFile)iterator.next();
                    if (virtualFile.getName().equals("java")) {
                        targetRoot = virtualFile;
                        break;
                    }
                }
                if (targetRoot == null) {
                    VirtualFile[] sourceRootArray = (VirtualFile[])sourceRoots.toArray(new VirtualFile[sourceRoots.size()]);
                    targetRoot = MoveClassesOrPackagesUtil.chooseSourceRoot(packageWrapper, sourceRootArray, testDirectory);
                }
            }
            System.out.println("virtualfile = " + targetRoot);
            if (targetRoot == null) {
                return;
            }

            try {
                // Creates the package's directory path under the chosen root and uses it as the
                // counterpart directory.
                PsiDirectory packageDirectoryInSourceRoot = RefactoringUtil.createPackageDirectoryInSourceRoot(packageWrapper, targetRoot);
                System.out.println("packageDirectoryInSourceRoot = " + packageDirectoryInSourceRoot);
                if (inTestSource) {
                    this.componentDirectory = packageDirectoryInSourceRoot;
                }
                else {
                    this.testDirectory = packageDirectoryInSourceRoot;
                }
            }
            catch (IncorrectOperationException e) {
                // The failure is rethrown unchecked. setUpTestAndSourceDirectories runs before
                // run's try block, so the exception leaves run instead of reaching the error
                // dialog.
                throw new RuntimeException(e);
            }
        }
    }
}
