package com.googlecode.ixvevio.monkey;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The class that knows how to inspect the ordering of methods/fields within a class.
 * <p/>
 * It places them into groups according to two determining factors.  First
 * factor, is the kind of element you're looking at (method vs. field vs. internal class.)
 * Second factor is the protection levels and if static (protected, public, package local, private.)
 */
public class ClassOrderingInspection extends LocalInspectionTool
{

    /**
     * The index in this array is the protection rank used by the sort, so protected members sort
     * first and private ones last. The strings are passed unchanged to hasModifierProperty.
     */
    private static final String[] LEVELS = {"protected", "public", "packageLocal", "private"};

    private Logger logger = Logger.getInstance(getClass().getName());

    public ClassOrderingInspection() {
    }

    /**
     * Run the inspection on the class.
     *
     * @param psiClass The class to inspect.
     * @param inspectionManager The manager that can give us the descriptor.
     * @param isOnTheFly Am I on the fly?
     *
     * @return The problems found for misplaced elements, or null if there are none.
     */
    public ProblemDescriptor[] checkClass(PsiClass psiClass, InspectionManager inspectionManager,
                                          boolean isOnTheFly) {

        List ret = new ArrayList();

        PsiElement[] methods = getElements(psiClass);
        PsiElement[] sortedMethods = getSortedMethods(methods);
        // Both arrays have the same length because the sorted one is a copy. A member is reported
        // whenever its source slot holds a different member than the sorted order puts there, so
        // one misplaced member can flag several neighbours.
        for (int i = 0; i < sortedMethods.length; i++) {
            PsiElement method = methods[i];
            PsiElement sortedMethod = sortedMethods[i];
            if (method != sortedMethod) {
                ret.add(inspectionManager.createProblemDescriptor(method, "This " +
                    getName(method) + " is in the incorrect position in the class",
                    new MethodOrderingQuickFix(),
                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING));
            }
        }

        // Callers get null rather than an empty array when everything is in order.
        if (ret.size() == 0) {
            return null;
        }
        return (ProblemDescriptor[]) ret.toArray(new ProblemDescriptor[ret.size()]);
    }

    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WARNING;
    }

    public String getShortName() {
        return "ClassOrderingInspection";
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    public String getGroupDisplayName() {
        return "PurpleMonkeyDishwasher";
    }

    public String getDisplayName() {
        return "Method Ordering";
    }

    public void setUpFixtures() {
    }

    private String getName(PsiElement method) {
        if (method instanceof PsiField) {
            return "field";
        }
        if (method instanceof PsiMethod) {
            return "method";
        }
        if (method instanceof PsiClass) {
            return "class";
        }
        return "element";
    }

    /**
     * Given a psiClass, return the list of fields/methods and inner classes
     * contained in it.
     *
     * @param psiClass The class of interrest
     *
     * @return The array of fields, methods and inner classes, in original order.
     */
    private PsiElement[] getElements(PsiClass psiClass) {

        List ret = new ArrayList();
        // Children that are not fields, methods or classes are skipped, so only members take part
        // in the ordering.
        PsiElement[] children = psiClass.getChildren();
        for (int i = 0; i < children.length; i++) {
            PsiElement child = children[i];
            if (child instanceof PsiField || child instanceof PsiMethod || child instanceof PsiClass) {
                ret.add(child);
            }
        }
        return (PsiElement[]) ret.toArray(new PsiElement[ret.size()]);
    }

    /**
     * Return a copy of the elements sorted into the expected order: fields, then
     * methods, then inner classes.  Within each kind, constructors come first,
     * then elements are grouped by static-ness (static fields first, static methods
     * and classes last) and by protection level in the order of LEVELS.  Fields with
     * an initializer come before those without, and mock fields come last.
     *
     * @param methods The original array of methods
     *
     * @return The resulting array
     */
    private PsiElement[] getSortedMethods(PsiElement[] methods) {

        PsiElement[] ret = new PsiElement[methods.length];
        System.arraycopy(methods, 0, ret, 0, methods.length);

        // Arrays.sort on objects is stable, so members that compare equal keep their source order
        // and are not reported.
        Arrays.sort(ret, new Comparator() {
            public int compare(Object o1, Object o2) {

                PsiElement element1 = (PsiElement) o1;
                PsiElement element2 = (PsiElement) o2;

                int typeLevel1 = getTypeLevel(element1);
                int typeLevel2 = getTypeLevel(element2);
                int ret = typeLevel1 - typeLevel2;

                if (ret == 0) {
                    // Equal type levels mean both elements are of the same kind, so casting the
                    // second element the same way holds.
                    if (element1 instanceof PsiMethod) {

                        PsiMethod method1 = (PsiMethod) element1;
                        PsiMethod method2 = (PsiMethod) element2;
                        if (ret == 0) {
                            // Constructors come before other methods.
                            ret = compareBoolean(method1.isConstructor(), method2.isConstructor());
                        }
                    }

                    boolean field = element1 instanceof PsiField;
                    if (ret == 0 && element1 instanceof PsiModifierListOwner) {
                        // Fields rank statics first, while methods and inner classes rank statics
                        // last. For example, a private static field gets 3 and a public instance
                        // field gets 1 + 4 = 5.
                        int level1 = getLevel(((PsiModifierListOwner) element1).getModifierList(), field);
                        int level2 = getLevel(((PsiModifierListOwner) element2).getModifierList(), field);

                        ret = level1 - level2;
                    }

                    if (field) {

                        PsiField field1 = (PsiField) element1;
                        PsiField field2 = (PsiField) element2;
                        if (ret == 0) {
                            ret = compareBoolean(field1.getInitializer() != null, field2.getInitializer() != null);
                        }
                        if (ret == 0) {
                            // The arguments are swapped so that names starting with "mock" sort
                            // after the rest.
                            ret = compareBoolean(field2.getName().startsWith("mock"), field1.getName().startsWith("mock"));
                        }
                    }
                }
                return ret;
            }
        });

        return ret;
    }

    /**
     * Compare two booleans so that true comes first.
     *
     * @param x Boolean 1.
     * @param y Boolean 2.
     *
     * @return Positive, negative, or 0 a la Comparable.
     */
    private int compareBoolean(boolean x, boolean y) {
        // True maps to 0 and false to 1, so compareBoolean(true, false) is -1 and true sorts
        // first.
        int a = x ? 0 : 1;
        int b = y ? 0 : 1;
        return a - b;
    }

    private int getTypeLevel(PsiElement element) {
        if (element instanceof PsiField) {
            return 0;
        }
        if (element instanceof PsiMethod) {
            return 1;
        }
        return 2;
    }

    private int getNameLevel(String name) {
        if (name.equals("setUp")) {
            return 0;
        }
        if (name.equals("tearDown")) {
            return 1;
        }
        if (name.equals("setUpFixtures")) {
            return 3;
        }
        return 2;
    }

    private int getLevel(PsiModifierList modifierList, boolean staticFirst) {
        int level = getProtectionLevel(modifierList);
        boolean isStatic = modifierList.hasModifierProperty("static");
        if ((staticFirst && !isStatic) || (!staticFirst && isStatic)) {
            // Adding the array length (4) puts every member of the non-preferred static-ness after
            // all members of the preferred one, whatever their protection.
            level += LEVELS.length;
        }
        return level;
    }

    private int getProtectionLevel(PsiModifierList modifierList) {

        // The first listed modifier found wins.
        for (int i = 0; i < LEVELS.length; i++) {
            if (modifierList.hasModifierProperty(LEVELS[i])) {
                return i;
            }
        }
        // With no matching keyword, a modifier list without text ranks as packageLocal (2). Any
        // other unmatched list throws, and the exception escapes from the sort.
        if (modifierList.getText() == null) {
            return 2;
        }
        throw new IllegalArgumentException("No level for " + modifierList.getText());
    }

    public class MethodOrderingQuickFix implements LocalQuickFix
    {

        public MethodOrderingQuickFix() {
        }

        public void applyFix(Project project, ProblemDescriptor problemdescriptor) {
            try {
                PsiElement psiElement = problemdescriptor.getPsiElement();
                PsiClass containingClass = PsiUtil.getContainingClass(psiElement);

                // The whole class is reordered, not only the flagged member.
                PsiElement[] methods = getElements(containingClass);
                PsiElement[] sortedMethods = getSortedMethods(methods);

                // Copies are taken before any replacement, so each slot receives a member's
                // original content even after earlier slots have been overwritten.
                PsiElement[] newSortedMethods = copyElements(sortedMethods);

                for (int i = 0; i < methods.length; i++) {
                    // Slots that already hold the right member are left untouched.
                    if (methods[i] != sortedMethods[i]) {
                        methods[i].replace(newSortedMethods[i]);
                    }
                }
            } catch (IncorrectOperationException e) {
                throw new RuntimeException(e);
            }
        }

        public String getFamilyName() {
            return "PurpleMonkeyDishwasher";
        }

        public String getName() {
            return "Reorder methods and fields in class";
        }

        private PsiElement[] copyElements(PsiElement[] elements) {
            PsiElement[] ret = new PsiElement[elements.length];
            for (int i = 0; i < elements.length; i++) {
                ret[i] = elements[i].copy();
            }
            return ret;
        }
    }

    public static void name() {
    }
}
