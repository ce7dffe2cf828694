/*
 * Suggests a mock prefix for fields used in expectation calls. checkField skips initialized fields
 * and names already starting with mock, then searches the field's references within its own file.
 * For the first reference whose grandparent is a call to a method named like expectOneCallTo or
 * expectCallsTo, it reports the name identifier. The report carries a rename quick fix holding the
 * computed new name.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.rename.RenameProcessor;

public class RenameMockFieldInspection extends LocalInspectionTool {
	public String getGroupDisplayName() {
		return "PurpleMonkeyDishwasher";
	}

	public String getDisplayName() {
		return "Rename test mock fields";
	}

	public String getShortName() {
		return "RenameMockField";
	}

	public boolean isEnabledByDefault() {
		return true;
	}

	public ProblemDescriptor[] checkField(PsiField field, InspectionManager manager, boolean isOnTheFly) {

		if(field.getInitializer()!=null ){
			return null;
		}

		if(field.getName()!=null && field.getName().startsWith("mock")){
			return null;

		}
		PsiReference[] references = field.getManager().getSearchHelper().findReferences(field, GlobalSearchScope.fileScope(field.getContainingFile()), true);

		for (int i = 0; i < references.length; i++) {
			PsiReference reference = references[i];
			if(reference instanceof PsiReferenceExpression){
				PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) reference;
				// Two parents up from the reference is a call either when the field is an
				// argument, through the argument list, or when it qualifies the called method,
				// through the method expression.
				PsiElement parent = psiReferenceExpression.getParent().getParent();
				if(parent instanceof PsiMethodCallExpression){
					PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) parent;

					PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();
					PsiMethod psiMethod = (PsiMethod)methodExpression.resolve();

					// The pattern must match the whole method name, so expectCallsTo and
					// expectOneCallTo qualify but expectCallsToX does not.
					if(psiMethod!=null && psiMethod.getName().matches("expect.*Calls?To")){
						String newName = getNewName(field);
						return new ProblemDescriptor[]{
							manager.createProblemDescriptor(
								field.getNameIdentifier(),
								"This field should be called "+newName,
								new RenameMockFieldQuickFix(newName),
								ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
							};
					}
				}
			}
		}
		return null;

	}

	private String getNewName(PsiField field) {
		// Example: service becomes mockService.
		return "mock"+ucFirst(field.getName());
	}

	private String ucFirst(String name) {
		return name.substring(0,1).toUpperCase()+name.substring(1);
	}

	private class RenameMockFieldQuickFix implements LocalQuickFix {
		/**
		 * Computed when the problem was found, and used both for the label and for the rename.
		 */
		private String newName;


		public RenameMockFieldQuickFix(String newName) {
			this.newName = newName;
		}

		public String getName() {
			return "Rename field to "+ newName;
		}

		public void applyFix(Project project, ProblemDescriptor problemDescriptor) {
			// The descriptor is on the name identifier, whose parent is the field to rename.
			PsiField psiField = (PsiField) problemDescriptor.getPsiElement().getParent();

			RenameProcessor renameProcessor = new RenameProcessor(project, psiField, newName, false, false);
			renameProcessor.run();

		}

		public String getFamilyName() {
			return "PurpleMonkeyDishwasher";
		}
	}
}
