/*
 * Flags a field without an initializer that is referenced from inside a field declaration, in
 * files whose names end in Test.java, and reports it as an error by default. checkField first
 * drops initialized fields and non-test files. It then scans every reference to the field within
 * its use scope and reports on the first one that sits inside a PsiField.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;

public class ReferencedFieldInspection extends LocalInspectionTool {

	/**
	 * Returns the element itself or its nearest ancestor whose class is requiredClass or a
	 * subtype, or null at the top of the tree.
	 */
	protected PsiElement getContainingElement(PsiElement psielement,Class requiredClass) {
		while(psielement!=null && !requiredClass.isAssignableFrom(psielement.getClass())) {
			psielement=psielement.getParent();
		}
		return psielement;
	}


	public String getGroupDisplayName() {
		return "PurpleMonkeyDishwasher";
	}

	public String getDisplayName() {
		return "Check Referenced Fields";
	}

	public String getShortName() {
		return "CheckReferencedField";
	}

	public boolean isEnabledByDefault() {
		return true;
	}

	public HighlightDisplayLevel getDefaultLevel() {
		return HighlightDisplayLevel.ERROR;
	}

	public ProblemDescriptor[] checkField(PsiField field, InspectionManager manager, boolean isOnTheFly) {

		final PsiExpression initializer = field.getInitializer();
		if (initializer!=null){
			// Returning null means no problems are reported for this field.
			return null;
		}

		if(!checkIsTest(field.getContainingFile())){
			return null;
		}

		PsiReference[] references = field.getManager().getSearchHelper().findReferences(field,  field.getUseScope(), true);

		for (int i = 0; i < references.length; i++) {
			PsiReference reference = references[i];

			if(reference instanceof PsiReferenceExpression){
				PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) reference;

				PsiField psiField = (PsiField) getContainingElement(psiReferenceExpression,PsiField.class);
				// A reference inside any field declaration, such as another field's initializer,
				// triggers a single descriptor. References inside methods are ignored.
				if (psiField != null) {
					return new ProblemDescriptor[]{
							manager.createProblemDescriptor(
							field,
							"This field needs an initializer as it is referred to by other fields.",
							(LocalQuickFix)null,
							ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
							};

				}
			}
		}

		return null;
	}

	private boolean checkIsTest(PsiFile containingFile) {
		return containingFile.getName().endsWith("Test.java");

	}
}
