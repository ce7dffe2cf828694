/*
 * Flags calls to the newInstance methods of an InstanceProvider class when the class literal
 * passed as the first argument names a class with no public constructor matching the supplied
 * arguments. checkMethod locates the provider class by its fully qualified name and collects
 * references to each newInstance overload inside the inspected method. It hands each such call to
 * checkNewInstanceCall, which derives the argument types with getTypes. createProblemDescriptor
 * then compares those types against every public constructor through checkParameters, and
 * getMessage builds the error text when none fits. If the provider class cannot be found, the
 * inspection reports nothing.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiArrayInitializerExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to let you know if there are any runtime errors in your code for classes you're calling newInstance() on.
 */
public class InstanceProviderCheckingInspection extends LocalInspectionTool {
    /**
     * Used only to note failed class lookups, each of which ends the check without a problem.
     */
    protected Logger logger = Logger.getInstance(getClass().getName());

    @Override
    public String getGroupDisplayName() {
        return "PurpleMonkeyDishwasher";
    }

    @Override
    public String getDisplayName() {
        return "Check InstanceProvider calls";
    }

    @Override
    public String getShortName() {
        return "InstanceProviderChecker";
    }

    @Override
    public boolean isEnabledByDefault() {
        return true;
    }

    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        // Mismatches are shown as errors unless the user changes the level.
        return HighlightDisplayLevel.ERROR;
    }

    @Override
    public ProblemDescriptor[] checkMethod(PsiMethod method, InspectionManager manager, boolean isOnTheFly) {
        PsiManager psiManager = method.getManager();
        Project project = manager.getProject();
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        PsiClass instanceProviderClass = psiManager.findClass("au.com.suncorp.easydoc.util.instance.InstanceProvider", scope);
        if (instanceProviderClass == null) {
            logger.info("Can't find instanceProvider");
            return null;
        }

        PsiMethod[] methods = instanceProviderClass.getMethods();
        List<ProblemDescriptor> problems = new ArrayList();
        for (int i = 0; i < methods.length; i++) {
            PsiMethod providerMethod = methods[i];
            if (providerMethod.getName().equals("newInstance")) {
                // Each overload named newInstance is searched separately, limited to the inspected
                // method.
                PsiReference[] refs = psiManager.getSearchHelper().findReferences(providerMethod, new LocalSearchScope(method), true);
                for (int j = 0; j < refs.length; j++) {
                    PsiReference psiReference = refs[j];
                    if (psiReference instanceof PsiReferenceExpression) {
                        PsiReferenceExpression reference = (PsiReferenceExpression) psiReference;
                        // Only references used directly as the callee of a call are checked; other
                        // uses are ignored.
                        PsiElement expression = reference.getParent();
                        if (expression instanceof PsiMethodCallExpression) {
                            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) expression;
                            ProblemDescriptor descriptor = checkNewInstanceCall(methodCallExpression, manager, project);
                            if (descriptor != null) {
                                problems.add(descriptor);
                            }
                        }
                    }
                }
            }
        }
        return problems.toArray(new ProblemDescriptor[problems.size()]);
    }

    /**
     * Supports two forms: the one-argument form, treated as a call needing a no-argument
     * constructor, and the two-argument form, whose second argument supplies the constructor
     * arguments. Any other arity, or a second argument whose types cannot be derived, goes
     * unchecked.
     */
    private ProblemDescriptor checkNewInstanceCall(PsiMethodCallExpression methodCallExpression, InspectionManager manager, Project project) {
        PsiManager psiManager = methodCallExpression.getManager();
        PsiExpressionList list = methodCallExpression.getArgumentList();
        PsiExpression[] expressions = list.getExpressions();
        PsiType[] paramsType = null;
        if (expressions.length == 2) {
            paramsType = getTypes(expressions[1], false);
        } else if (expressions.length == 1) {
            paramsType = new PsiType[0];
        }
        if (paramsType != null) {
            PsiExpression classExpression = expressions[0];
            return createProblemDescriptor(classExpression, psiManager, project, paramsType, methodCallExpression, manager);
        }
        return null;
    }

    /**
     * Only a literal such as Foo.class as the first argument is checked; a Class held in a
     * variable returns null. A class that declares no constructors passes when no arguments are
     * given and is reported otherwise. Non-public constructors never satisfy the check, and the
     * problem marks the whole call expression.
     */
    private ProblemDescriptor createProblemDescriptor(PsiExpression classExpression, PsiManager psiManager, Project project, PsiType[] paramsType, PsiMethodCallExpression methodCallExpression, InspectionManager manager) {
        if (classExpression instanceof PsiClassObjectAccessExpression) {
            PsiClassObjectAccessExpression coae = (PsiClassObjectAccessExpression) classExpression;
            PsiTypeElement typeElement = coae.getOperand();
            PsiType type = typeElement.getType();
            PsiClass clazz = psiManager.findClass(type.getCanonicalText(), GlobalSearchScope.allScope(project));
            if (clazz == null) {
                logger.info("Can't find class " + type.getCanonicalText());
                return null;
            }
            PsiMethod[] constructors = clazz.getConstructors();
            if (constructors.length == 0 && paramsType.length == 0) {
                return null;
            }
            for (int k = 0; k < constructors.length; k++) {
                PsiMethod constructor = constructors[k];
                if (constructor.getModifierList().hasModifierProperty(PsiModifier.PUBLIC)) {
                    PsiParameterList paramList = constructor.getParameterList();
                    PsiParameter[] parameters = paramList.getParameters();
                    if (checkParameters(parameters, paramsType, project)) {
                        return null;
                    }
                }
            }
            String message = getMessage(type, paramsType);
            return manager.createProblemDescriptor(methodCallExpression, message,
                    (LocalQuickFix) null, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        }
        return null;
    }

    /**
     * Matches when the arity is equal and each constructor parameter type is assignable from the
     * argument type at the same position. Primitive parameters are boxed first, so an int
     * parameter accepts a java.lang.Integer argument. An argument whose type is unknown fails the
     * match.
     */
    private boolean checkParameters(PsiParameter[] parameters, PsiType[] paramsType, Project project) {
        if (parameters.length == paramsType.length) {
            for (int i = 0; i < parameters.length; i++) {
                PsiParameter parameter = parameters[i];
                PsiType paramType = parameter.getType();
                if (paramType instanceof PsiPrimitiveType) {
                    PsiPrimitiveType psiPrimitiveType = (PsiPrimitiveType) paramType;
                    paramType = getBoxedType(psiPrimitiveType, parameter.getManager(), project);
                }
                if (paramType != null && paramsType[i] != null && paramType.isAssignableFrom(paramsType[i])) {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Produces text such as com.x.Foo does not have an empty constructor. for no arguments, or
     * does not have a constructor of type java.lang.String for one argument, or does not have a
     * constructor with types A, B for several; unknown types print as unknown.
     */
    private String getMessage(PsiType type, PsiType[] paramsType) {
        StringBuffer sb = new StringBuffer();
        sb.append(type.getCanonicalText());
        sb.append(" does not have a");
        if (paramsType.length == 0) {
            sb.append("n empty constructor.");
        } else if (paramsType.length == 1) {
            sb.append(" constructor of type ").append(getTypeName(paramsType[0]));
        } else {
            sb.append(" constructor with types ");
            appendTypes(paramsType, sb);
        }
        return sb.toString();
    }

    private void appendTypes(PsiType[] paramsType, StringBuffer sb) {
        for (int i = 0; i < paramsType.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(getTypeName(paramsType[i]));
        }
    }

    private String getTypeName(PsiType paramType) {
        return paramType == null ? "unknown" : paramType.getCanonicalText();
    }

    /**
     * Derives the constructor argument types from the second newInstance argument. A reference to
     * a local variable or field is replaced by its initializer; one without an initializer yields
     * null, so the call goes unchecked. References to anything else, such as a parameter, keep
     * their own type.
     */
    private PsiType[] getTypes(PsiExpression params, boolean classes) {
        PsiElement expression = params;
        if (expression instanceof PsiReferenceExpression) {
            PsiReferenceExpression ref = (PsiReferenceExpression) expression;
            PsiElement element = ref.resolve();
            if (element instanceof PsiLocalVariable) {
                PsiLocalVariable local = (PsiLocalVariable) element;
                expression = local.getInitializer();
            } else if (element instanceof PsiField) {
                PsiField field = (PsiField) element;
                expression = field.getInitializer();
            }
        }
        // The classes mode reads types from class literals instead of expression types;
        // checkNewInstanceCall always passes false.
        if (expression instanceof PsiClassObjectAccessExpression && classes) {
            PsiClassObjectAccessExpression coae = (PsiClassObjectAccessExpression) expression;
            PsiType classType = coae.getOperand().getType();
            return new PsiType[]{classType};
        } else if (expression instanceof PsiNewExpression) {
            PsiNewExpression newExpression = (PsiNewExpression) expression;
            expression = newExpression.getArrayInitializer();
            if (expression == null && !classes) {
                return new PsiType[]{newExpression.getType()};
            }
        }
        // For new Object[]{"a", name} this gives [java.lang.String, type of name]; with classes
        // set, only class-literal elements are filled and the others stay null.
        if (expression instanceof PsiArrayInitializerExpression) {
            PsiArrayInitializerExpression aie = (PsiArrayInitializerExpression) expression;
            PsiExpression[] initializers = aie.getInitializers();
            PsiType[] types = new PsiType[initializers.length];
            for (int k = 0; k < initializers.length; k++) {
                PsiExpression initializer = initializers[k];
                if (initializer instanceof PsiClassObjectAccessExpression && classes) {
                    PsiClassObjectAccessExpression coae = (PsiClassObjectAccessExpression) initializer;
                    types[k] = coae.getOperand().getType();
                } else if (!classes) {
                    types[k] = initializer.getType();
                }
            }
            return types;
        } else if (expression != null) {
            return new PsiType[]{((PsiExpression) expression).getType()};
        }
        return null;
    }

    /**
     * Maps a primitive to its java.lang wrapper by name. int and char are special-cased and other
     * names are capitalized, so long becomes java.lang.Long and boolean becomes java.lang.Boolean.
     */
    private PsiType getBoxedType(PsiPrimitiveType psiPrimitiveType, PsiManager manager, Project project) {
        String primitiveName = psiPrimitiveType.getCanonicalText();
        String wrappedType = "java.lang." + (primitiveName.equals("int") ? "Integer" : primitiveName.equals("char") ? "Character" : primitiveName.substring(0, 1).toUpperCase() + primitiveName.substring(1));
        return manager.getElementFactory().createTypeByFQClassName(wrappedType, GlobalSearchScope.allScope(project));
    }
}
