/*
 * An IDE action that takes the class selected in the editor (or the class of a selected
 * constructor) and generates interfaces in a mirrored package that declare only what the current
 * file uses from that class, then rewires the file to go through them. actionPerformed commits
 * documents and resolves the selection. process refuses classes already in the prefixed package
 * and runs createAutoboundary as one undoable command inside a write action. createAutoboundary
 * finds the used members and splits them into instance methods, constructors and static methods.
 * It looks up or creates an instance interface and a factory interface, copies the used fields and
 * declares the methods. When a factory exists, it adds a factory-typed field to the file and
 * routes static calls and `new` expressions through it, then swaps imports and opens the
 * interfaces.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.PackageWrapper;
import com.intellij.refactoring.util.RefactoringUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateAutoboundaryAction extends AnAction {
  /**
   * Prepended to the original package name to form the boundary package; process rejects any class
   * whose package already starts with it.
   */
  private static final String AUTOBOUNDARY_PREFIX = "au.com.suncorp.easydoc.autoboundary.";

  public void actionPerformed(AnActionEvent anActionEvent) {
    DataContext dataContext = anActionEvent.getDataContext();
    Project project = (Project) dataContext.getData("project");
    if (project == null) {
      System.out.println("no project");
      return;
    }

    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    // Committing first makes the PSI match unsaved editor text, so the reference searches below
    // see what the user sees.
    psiDocumentManager.commitAllDocuments();

    PsiElement element = (PsiElement) dataContext.getData("psi.Element");
    PsiFile psiFile = (PsiFile) dataContext.getData("psi.File");
    // A selected constructor is treated as a selection of its class, so invoking the action on
    // either one works the same way.
    if (element instanceof PsiMethod) {
      PsiMethod psiMethod = (PsiMethod) element;
      if (psiMethod.isConstructor()) {
        element = psiMethod.getParent();
      }
    }
    System.out.println("element = " + element);
    System.out.println("psiFile = " + psiFile);

    // Anything other than a class, or a missing file, ends the action silently.
    if (element instanceof PsiClass && (psiFile != null)) {
      process(project, (PsiClass) element, psiFile);
    }
  }

  private void process(Project project, PsiClass psiClass, PsiFile psiFile) {
    PsiFile containingFile = psiClass.getContainingFile();
    if (containingFile instanceof PsiJavaFile) {
      PsiJavaFile psiJavaFile = (PsiJavaFile) containingFile;
      final String packageName = psiJavaFile.getPackageName();
      if (packageName.startsWith(AUTOBOUNDARY_PREFIX)) {
        Messages.showErrorDialog("Class " + packageName + "." + psiClass.getName() + " is already in autoboundary!", "AutoBoundary");
        return;
      }

      // Kept as a separate Runnable so the write action can wrap it; PSI changes must happen
      // inside a write action.
      Runnable runnable = new Runnable() {
        public void run() {
          createAutoboundary(packageName, psiFile, psiClass, project);
        }
      };

      // Wrapping in a command makes every edit below a single undoable step labelled "Create
      // Autoboundary".
      CommandProcessor.getInstance().executeCommand(
              project, new Runnable() {
                public void run() {
                  ApplicationManager.getApplication().runWriteAction(runnable);
                }
              }, "Create Autoboundary", null);
    }
  }

  private void createAutoboundary(final String packageName, PsiFile psiFile, PsiClass originalClass, Project project) {
    // Mirrors the original package, e.g. "org.foo" becomes "au.com.suncorp.easydoc.autoboundary.org.foo".
    String newPackage = AUTOBOUNDARY_PREFIX + packageName;

    PsiManager manager = psiFile.getManager();
    PackageWrapper packageWrapper = new PackageWrapper(manager, newPackage);

    ProjectRootManager rootManager = ProjectRootManager.getInstance(project);

    VirtualFile virtualFile = psiFile.getVirtualFile();

    // get all the methods used by the baseclass, then pull constructors and static methods into their own lists
    List methods = getCalledMethods(originalClass, manager, psiFile);
    List staticMethods = new ArrayList();
    List constructors = new ArrayList();
    // iterator.remove drops constructors and statics from methods, so after the loop methods holds
    // only instance methods; a method that is both a constructor and static goes to constructors.
    for (Iterator iterator = methods.iterator(); iterator.hasNext();) {
      PsiMethod method = (PsiMethod) iterator.next();
      boolean isConstructor = method.isConstructor();
      boolean isStatic = method.getModifierList().hasModifierProperty("static");
      if (isConstructor) {
        constructors.add(method);
        iterator.remove();
      } else if (isStatic) {
        staticMethods.add(method);
        iterator.remove();
      }
    }

    // if the boundary class already exists we will use it, if not we will create it
    PsiClass boundaryClass = null;
    // The instance boundary exists unless only static methods are used, when the factory takes
    // the plain class name.
    if (methods.size() + constructors.size() > 0 || staticMethods.isEmpty()) {
      boundaryClass = getBoundaryClass(project, manager, newPackage, rootManager, virtualFile, packageWrapper, originalClass.getName());
    }

    // constructors and static methods go into a factory boundary
    PsiClass boundaryFactoryClass = null;
    // Example: if the file uses only statics of Foo (methods 0, constructors 0, statics 2), there
    // is no instance boundary and the factory is named Foo. If it uses one instance method and one
    // static, the boundary is Foo and the factory is FooFactory. If it uses only a constructor,
    // both Foo and FooFactory exist.
    if (constructors.size() + staticMethods.size() > 0) {
      String className = originalClass.getName();
      if (methods.size() + constructors.size() > 0) {
        className = className + "Factory";
      }
      boundaryFactoryClass = getBoundaryClass(project, manager, newPackage, rootManager, virtualFile, packageWrapper, className);
    }

    // copy over all the fields that the base class refers to
    String oldClassName = packageName + "." + originalClass.getName();
    // Fields go to the instance boundary when there is one, otherwise to the factory; at least one
    // of the two is always non-null here.
    PsiClass fieldDestinationBoundary = boundaryClass != null ? boundaryClass : boundaryFactoryClass;
    addFieldsToBoundary(originalClass, fieldDestinationBoundary, manager, psiFile, oldClassName);

    // now copy over all the method declarations
    addMethodsToBoundary(methods, boundaryClass);
    addMethodsToBoundary(constructors, boundaryFactoryClass);
    addMethodsToBoundary(staticMethods, boundaryFactoryClass);

    // if we have a boundary factory then we will need to add a factory class field ...
    if (boundaryFactoryClass != null) {
      // The field is added or reused before rewriting, because replaceStaticCalls inserts its name
      // into the file.
      PsiField psiField = addField(psiFile, boundaryFactoryClass.getName());
      replaceStaticCalls(psiFile, psiField, originalClass);
    }

    // fix the import if need be
    removeImport(psiFile, oldClassName);
    addBoundaryImport(psiFile, boundaryClass);
    addBoundaryImport(psiFile, boundaryFactoryClass);

    // open files so they can be easily seen
    openFileContainingElement(boundaryClass, project);
    openFileContainingElement(boundaryFactoryClass, project);
  }

  /**
   * Only two reference forms are rewritten: a class name used as an expression, such as the
   * qualifier in Foo.bar(), becomes the field name, giving f.bar(). A class name directly inside a
   * `new` expression becomes a factory call. Other references, such as declared types, are left
   * alone.
   */
  private void replaceStaticCalls(PsiFile psiFile, PsiField psiField, PsiClass originalClass) {
    SearchScope searchScope = GlobalSearchScope.fileScope(psiFile);
    PsiManager manager = psiField.getManager();

    PsiReference[] references = manager.getSearchHelper().findReferences(originalClass, searchScope, true);
    for (int i = 0; i < references.length; i++) {
      PsiReference reference = references[i];
      System.out.println("reference = " + reference);
      if (reference instanceof PsiReferenceExpression) {
        PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) reference;
        try {
          // Created in the context of psiField so the new expression resolves against the class
          // that holds the field.
          PsiExpression expressionFromText = manager.getElementFactory().createExpressionFromText(psiField.getName(), psiField);
          psiReferenceExpression.replace(expressionFromText);
        } catch (IncorrectOperationException e) {
          throw new RuntimeException(e);
        }
      } else if (reference instanceof PsiJavaCodeReferenceElement) {
        PsiJavaCodeReferenceElement psiJavaCodeReferenceElement = (PsiJavaCodeReferenceElement) reference;
        PsiElement parent = psiJavaCodeReferenceElement.getParent();
        if (parent instanceof PsiNewExpression) {
          PsiNewExpression psiNewExpression = (PsiNewExpression) parent;
          try {
            // turns "new Foo(...)" into "field.newFoo(...)"
            PsiExpression expressionFromText =
                    manager.getElementFactory().createExpressionFromText(psiField.getName() + ".new" + psiNewExpression.getText().substring(4), psiNewExpression);
            psiNewExpression.replace(expressionFromText);
          } catch (IncorrectOperationException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  /**
   * Works on the file's first top-level class only. An existing field whose type text equals the
   * boundary name is reused, so repeated runs add no second field. A new field goes after the last
   * field, or right after the opening brace when there are none.
   */
  private PsiField addField(PsiFile psiFile, String boundaryClassName) {
    PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
    PsiClass psiClass = psiJavaFile.getClasses()[0];

    PsiField[] fields = psiClass.getFields();
    for (int i = 0; i < fields.length; i++) {
      PsiField field = fields[i];
      if (field.getType().getPresentableText().equals(boundaryClassName)) return field;
    }

    String fieldName = StringUtil.lcFirst(boundaryClassName);
    String fieldText = boundaryClassName + " " + fieldName + ";";
    try {
      PsiField fieldFromText = psiClass.getManager().getElementFactory().createFieldFromText(fieldText, psiClass);
      if (fields.length == 0) {
        return (PsiField) psiClass.addAfter(fieldFromText, psiClass.getLBrace());
      } else {
        return (PsiField) psiClass.addAfter(fieldFromText, fields[fields.length - 1]);
      }
    } catch (IncorrectOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private void addMethodsToBoundary(List methods, PsiClass boundaryClass) {
    for (Iterator iterator = methods.iterator(); iterator.hasNext();) {
      PsiMethod psiMethod = (PsiMethod) iterator.next();
      addMethod(psiMethod, boundaryClass);
    }
  }

  /**
   * Reuses a boundary type if one already exists under that name in the project, so running the
   * action again extends it instead of duplicating it.
   */
  private PsiClass getBoundaryClass(Project project, PsiManager manager, String newPackage, ProjectRootManager rootManager, VirtualFile virtualFile, PackageWrapper packageWrapper, String className) {
    PsiClass boundaryClass = lookupClass(project, manager, newPackage, className);
    if (boundaryClass == null) {
      boundaryClass = createClass(rootManager, virtualFile, packageWrapper, className);
    }
    return boundaryClass;
  }

  /**
   * getAllMethods includes inherited methods, so a used superclass method is also declared on the
   * boundary. A method counts as used if it has at least one reference within this file.
   */
  private List getCalledMethods(PsiClass originalClass, PsiManager manager, PsiFile psiFile) {
    List list = new ArrayList();
    PsiMethod[] allMethods = originalClass.getAllMethods();
    for (int i = 0; i < allMethods.length; i++) {
      PsiMethod method = allMethods[i];
      PsiReference[] references = manager.getSearchHelper().findReferences(method, GlobalSearchScope.fileScope(psiFile), false);
      if (references.length > 0) {
        list.add(method);
      }
    }
    return list;
  }

  /**
   * Each field of the original class referenced in the file becomes a declaration initialised from
   * the original. For example, int MAX in org.foo.Foo gives "int MAX = org.foo.Foo.MAX;", and in a
   * generated interface such fields are implicitly constants. A field whose name already exists on
   * the boundary is skipped.
   */
  private void addFieldsToBoundary(PsiClass originalClass, PsiClass boundaryClass, PsiManager manager, PsiFile psiFile, String originalClassName) {
    PsiField[] allFields = originalClass.getAllFields();
    for (int i = 0; i < allFields.length; i++) {
      PsiField field = allFields[i];
      PsiReference[] references = manager.getSearchHelper().findReferences(field, GlobalSearchScope.fileScope(psiFile), false);
      if (references.length > 0) {
        try {
          PsiField fieldFromText = manager.getElementFactory().createFieldFromText(
                  field.getType().getPresentableText() + " " + field.getName() + " = " + originalClassName + "." + field.getName() + ";", boundaryClass);
          // Fetched again on every pass so fields added earlier in the loop count for the
          // duplicate check and for placement.
          PsiField[] fields = boundaryClass.getFields();
          if (!checkForMatchingField(fields, field)) {
            if (fields.length == 0) {
              boundaryClass.addAfter(fieldFromText, boundaryClass.getLBrace());
            } else {
              boundaryClass.addAfter(fieldFromText, fields[fields.length - 1]);
            }
          }
        } catch (IncorrectOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Matches by name only; the type is ignored, so a same-named field of another type still counts
   * as present.
   */
  private boolean checkForMatchingField(PsiField[] fields, PsiField field) {
    for (int j = 0; j < fields.length; j++) {
      PsiField psiField = fields[j];
      if (psiField.getName().equals(field.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a bodyless declaration from the original signature, copying the parameter list text
   * verbatim. A constructor becomes a factory method returning the class: Foo(int a) gives "Foo
   * newFoo(int a);". Other methods keep their return type and name.
   */
  private void addMethod(PsiMethod method, PsiClass boundaryClass) {
    String newMethod;
    if (method.isConstructor()) {
      newMethod = method.getName() + " new" + method.getName();
    } else {
      newMethod = method.getReturnType().getPresentableText() + " " + method.getName();
    }
    String methodText = newMethod + method.getParameterList().getText() + ";";
    try {
      PsiMethod methodFromText = boundaryClass.getManager().getElementFactory().createMethodFromText(methodText, boundaryClass);
      addIfNotExists(boundaryClass, methodFromText);
    } catch (IncorrectOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private void addIfNotExists(PsiClass boundaryClass, PsiMethod methodFromText) throws IncorrectOperationException {
    // The true argument also checks inherited methods; an existing match is only printed, never
    // replaced.
    PsiMethod methodBySignature = boundaryClass.findMethodBySignature(methodFromText, true);
    if (methodBySignature == null) {
      boundaryClass.add(methodFromText);
    } else {
      System.out.println("methodBySignature = " + methodBySignature);
    }
  }

  /**
   * Removes only a single-class import of the original. Wildcard imports are untouched, and a file
   * without an import list is left as is.
   */
  private void removeImport(PsiFile psiFile, String oldClassName) {
    if (psiFile instanceof PsiJavaFile) {
      PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
      PsiImportList importList = psiJavaFile.getImportList();
      if (importList == null) return;
      PsiImportStatement singleClassImportStatement = importList.findSingleClassImportStatement(oldClassName);
      if (singleClassImportStatement != null) {
        try {
          singleClassImportStatement.delete();
        } catch (IncorrectOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  private void addBoundaryImport(PsiFile psiFile, PsiClass boundaryClass) {
    // A missing boundary (null) adds nothing, and an import that is already present is not added
    // twice.
    if (boundaryClass == null) return;
    PsiElementFactory elementFactory = psiFile.getManager().getElementFactory();
    try {
      PsiImportStatement importStatement = elementFactory.createImportStatement(boundaryClass);
      PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
      PsiImportList importList = psiJavaFile.getImportList();

      PsiImportStatement singleClassImportStatement = importList.findSingleClassImportStatement(importStatement.getQualifiedName());
      if (singleClassImportStatement == null) {
        importList.add(importStatement);
      }
    } catch (IncorrectOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The package directory is created or found under the same source root as the edited file, and
   * the new type is always an interface.
   */
  private PsiClass createClass(ProjectRootManager rootManager, VirtualFile virtualFile, PackageWrapper packageWrapper, String className) {
    try {
      ProjectFileIndex fileIndex = rootManager.getFileIndex();
      VirtualFile sourceRootForFile = fileIndex.getSourceRootForFile(virtualFile);
      PsiDirectory packageDirectoryInSourceRoot = RefactoringUtil.createPackageDirectoryInSourceRoot(packageWrapper, sourceRootForFile);
      return packageDirectoryInSourceRoot.createInterface(className);
    } catch (IncorrectOperationException e) {
      throw new RuntimeException(e);
    }
  }

  private PsiClass lookupClass(Project project, PsiManager manager, String boundaryPackage, String newClassName) {
    GlobalSearchScope globalSearchScope = GlobalSearchScope.allScope(project);
    // The all-project scope includes libraries, so a boundary type already present there is found
    // and reused.
    return manager.findClass(boundaryPackage + "." + newClassName, globalSearchScope);
  }

  private void openFileContainingElement(PsiElement createdElement, Project project) {
    // Skipped for a boundary that was not needed (null); true gives the opened editor focus.
    if (createdElement == null) return;
    PsiFile containingFile = createdElement.getContainingFile();
    VirtualFile virtualFile = containingFile.getVirtualFile();
    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    fileEditorManager.openFile(virtualFile, true);
  }
}
