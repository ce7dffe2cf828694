/*
 * Local inspection that reports private fields with no references in their use scope, marking each
 * field's name and offering a quick fix that deletes the field. The IDE calls checkClass for each
 * class; non-private fields are skipped, and each remaining field is searched for references, an
 * empty result producing one problem descriptor. It is enabled by default and reported at error
 * level.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnusedFieldInspection extends LocalInspectionTool {
    private String xxx;

    public String getGroupDisplayName() {
        return "PurpleMonkeyDishwasher";
    }

    public String getDisplayName() {
        return "Unused private fields";
    }

    public String getShortName() {
        return "UnusedFields";
    }

    /**
     * Returns one descriptor per unreferenced private field, or an empty array when every private
     * field is used or none exist.
     */
    public ProblemDescriptor[] checkClass(PsiClass psiClass, InspectionManager inspectionManager, boolean isOnTheFly) {
        System.out.println("UnusedFieldInspection.checkClass(" + psiClass + ")");
        List problems = new ArrayList();
        PsiField[] fields = psiClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            PsiField field = fields[i];
            System.out.println("field = " + field);
            // Only private fields are checked; other fields could be referenced from elsewhere, so
            // they are never flagged.
            if (field.getModifierList().hasModifierProperty(PsiModifier.PRIVATE)) {
                PsiSearchHelper searchHelper = field.getManager().getSearchHelper();
                SearchScope useScope = field.getUseScope();
                // Any single reference found in the field's use scope is enough to keep the field
                // from being reported.
                PsiReference[] references = searchHelper.findReferences(field, useScope, true);
                if (references.length == 0) {
                    System.out.println("no references - adding problem to " + field.getNameIdentifier());
                    // The problem is anchored on the name identifier, so only the field name is
                    // highlighted, and the quick fix is given the field it should delete.
                    problems.add(inspectionManager.createProblemDescriptor(field.getNameIdentifier(), "Private field '" + field.getName() + "' is never used",
                            new DeleteFieldQuickFix(field),
                            ProblemHighlightType.GENERIC_ERROR_OR_WARNING));
                } else {
                    System.out.println("references = " + Arrays.asList(references));
                }
            }
        }


        // The raw list is copied into the typed array that the inspection API expects.
        ProblemDescriptor[] problemDescriptors = (ProblemDescriptor[]) problems.toArray(new ProblemDescriptor[problems.size()]);
        System.out.println("Arrays.asList(problemDescriptors) = " + Arrays.asList(problemDescriptors));
        return problemDescriptors;
    }

    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.ERROR;
    }

    public boolean isEnabledByDefault() {
        return true;
    }
}
