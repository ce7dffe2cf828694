/*
 * Reports the private modifier on any field in a file whose name ends in Test.java and offers a
 * quick fix that clears that modifier. The descriptor is anchored on the field's modifier list.
 * The quick fix casts the element back to a modifier list, so the two must stay in step.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiModifierList;
import com.intellij.util.IncorrectOperationException;

public class RemovePrivateFieldInspection extends LocalInspectionTool {

	public String getGroupDisplayName() {
		return "PurpleMonkeyDishwasher";
	}

	public String getDisplayName() {
		return "Remove Private Field";
	}

	public String getShortName() {
		return "RemovePrivateField";
	}

	public ProblemDescriptor[] checkField(PsiField field, InspectionManager manager, boolean isOnTheFly) {

		if(!checkIsTest(field.getContainingFile())){
			return null;
		}

		PsiModifierList modifierList = field.getModifierList();

		// Other modifiers such as static or final do not affect the check.
		if (modifierList.hasModifierProperty("private")) {

			return new ProblemDescriptor[]{
				manager.createProblemDescriptor(
					modifierList,
					"The private modifier is no longer required",
					new RemovePrivateFieldQuickFix(),
					ProblemHighlightType.LIKE_DEPRECATED)
				};
		}
		return null;
	}

	private boolean checkIsTest(PsiFile containingFile) {
		return containingFile.getName().endsWith("Test.java");

	}

	private class RemovePrivateFieldQuickFix implements LocalQuickFix {
		public String getName() {
			return "Remove private modifier";
		}

		public void applyFix(Project project, ProblemDescriptor problemDescriptor) {
			PsiModifierList modifierList=(PsiModifierList)problemDescriptor.getPsiElement();
			try {
				// Clearing the property removes only private, which leaves the field
				// package-private with its other modifiers intact.
				modifierList.setModifierProperty("private", false);
			} catch (IncorrectOperationException e) {
				throw new RuntimeException(e);
			}
		}

		public String getFamilyName() {
			return "Remove private modifier";
		}
	}
}
