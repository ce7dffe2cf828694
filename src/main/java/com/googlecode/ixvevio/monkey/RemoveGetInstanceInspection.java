/*
 * Flags field initializers in Test.java files and offers a quick fix that deletes the initializer
 * expression. checkField applies its checks in order. Fields whose names start with unique may not
 * have an initializer, final fields are left alone, and fields referenced from a field declaration
 * are kept. The rest are flagged only when the initializer, after one cast is stripped, is a call
 * that isDeletableInitializer accepts. The descriptor is placed on the initializer itself so the
 * quick fix can delete exactly that element.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.util.IncorrectOperationException;

public class RemoveGetInstanceInspection extends LocalInspectionTool {

	/**
	 * Returns the element or its closest ancestor assignable to requiredClass, or null.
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
		return "Remove Get Instance";
	}

	public String getShortName() {
		return "RemoveGetInstance";
	}

	public boolean isEnabledByDefault() {
		return true;
	}

	public HighlightDisplayLevel getDefaultLevel() {
		return HighlightDisplayLevel.ERROR;
	}

	public ProblemDescriptor[] checkField(PsiField field, InspectionManager manager, boolean isOnTheFly) {

		final PsiExpression initializer = field.getInitializer();
		if (initializer==null){
			return null;
		}

		if(!checkIsTest(field.getContainingFile())){
			return null;
		}

		String name = field.getName();
		// This check runs before the final check, so a final unique field with an initializer is
		// still reported. That report carries no quick fix.
		if (name != null && name.startsWith("unique")) {
			return new ProblemDescriptor[]{
				manager.createProblemDescriptor(
					initializer,
					"Unique fields cannot have an initializer",
					(LocalQuickFix)null,
					ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
				};
		}

		if (field.getModifierList().hasModifierProperty("final")) {
			return null;

		}

		// If any reference lives inside a field declaration, the initializer is kept, because
		// another field's declaration refers to this field.
		PsiReference[] references = field.getManager().getSearchHelper().findReferences(field,  field.getUseScope(), true);

		for (int i = 0; i < references.length; i++) {
			PsiReference reference = references[i];

			if(reference instanceof PsiReferenceExpression){
				PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) reference;

				PsiField psiField = (PsiField) getContainingElement(psiReferenceExpression,PsiField.class);
				if (psiField != null) {
					return null;

				}
			}
		}

		PsiExpression exp=initializer;
		// Only one cast level is removed: (Foo) Foo.getInstance() is checked as Foo.getInstance().
		// The descriptor still points at the whole cast expression, so the fix deletes the cast
		// too.
		if(exp instanceof PsiTypeCastExpression){
			PsiTypeCastExpression psiTypeCastExpression = (PsiTypeCastExpression) initializer;
			exp=psiTypeCastExpression.getOperand();
		}

		if (isDeletableInitializer(exp)){
			return new ProblemDescriptor[]{
				manager.createProblemDescriptor(
					initializer,
					"The initializer is no longer required",
					new RemoveGetInstanceQuickFix(),
					ProblemHighlightType.LIKE_DEPRECATED)
				};
		}
		return null;
	}

	private boolean checkIsTest(PsiFile containingFile) {
		return containingFile.getName().endsWith("Test.java");

	}

	/**
	 * Deletes the element the descriptor was created on, which checkField sets to the initializer
	 * expression.
	 */
	private class RemoveGetInstanceQuickFix implements LocalQuickFix {
		public String getName() {
			return "Remove initializer";
		}

		public void applyFix(Project project, ProblemDescriptor problemDescriptor) {
			PsiExpression exp=(PsiExpression)problemDescriptor.getPsiElement();

			try {
				exp.delete();
			} catch (IncorrectOperationException e) {
				// Wraps the checked IDE exception so applyFix keeps its signature.
				throw new RuntimeException(e);
			}
		}

		public String getFamilyName() {
			return "Remove iniializer";
		}
	}

	private boolean isDeletableInitializer(PsiElement operand) {
		//deletable when it is a call with a non-primitive result: either getInstance(), or on "unique" a call with no arguments or string(String)

		if(operand instanceof PsiMethodCallExpression){
			PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) operand;

			PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();
			PsiExpression qualifierExpression = methodExpression.getQualifierExpression();
			PsiMethod psiMethod = (PsiMethod)methodExpression.resolve();
			// Calls that do not resolve are never treated as deletable.
			if(psiMethod==null){
				return false;
			}
			if(psiMethod.getReturnType() instanceof PsiPrimitiveType){
				return false;
			}
			PsiParameter[] parameters = psiMethod.getParameterList().getParameters();

			String name = psiMethod.getName();
			// The qualifier is matched by its source text, so only a call written as unique.x()
			// takes this branch. For example, unique.string(String) and unique.next() are
			// deletable, but unique.number(int) is not.
			if(qualifierExpression!=null && qualifierExpression.getText().equals("unique")){
				if(parameters.length==1 && parameters[0].getType().getCanonicalText().equals("java.lang.String") && name.equals("string")){
					return true;
				}
				return parameters.length==0;

			}

			// Without the unique qualifier, any method named getInstance counts, whatever its
			// parameters.
			return name.equals("getInstance");
		}

		return false;
	}

}
