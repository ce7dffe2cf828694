/*
 * Finds final, initialized fields in Test.java files whose initializer is not a plain constant,
 * and offers to turn them into ordinary instance fields with camelCase names. isInvalidConstant
 * walks the initializer recursively to decide. The quick fix then drops static and final and runs
 * a rename through RenameProcessor so every use is updated.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiArrayInitializerExpression;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.util.IncorrectOperationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoveTestConstantInspection extends LocalInspectionTool {

	public String getGroupDisplayName() {
		return "PurpleMonkeyDishwasher";
	}

	public String getDisplayName() {
		return "Rename Test Constant";
	}

	public String getShortName() {
		return "RemoveTestConstant";
	}

	public boolean isEnabledByDefault() {
		return true;
	}

	public ProblemDescriptor[] checkField(PsiField field, InspectionManager manager, boolean isOnTheFly) {

		PsiModifierList modifierList = field.getModifierList();
		if (!modifierList.hasModifierProperty("final")) {
			return null;

		}

		final PsiExpression initializer = field.getInitializer();
		if (initializer==null){
			return null;
		}

		if(!checkIsTest(field.getContainingFile())){
			return null;
		}

		if(isInvalidConstant(initializer)){
		return new ProblemDescriptor[]{
			manager.createProblemDescriptor(
				field.getNameIdentifier(),
				"This constant should be a field",
				new ConvertConstantToFieldQuickFix(),
				ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
			};
		}

		return null;
	}

	/**
	 * Literals and class literals are constants, and a reference counts as one only when it
	 * resolves into another file. A binary expression is invalid if either side is, and an array
	 * if any element is. Anything else, such as a method call, an unresolved reference or a
	 * same-file reference, is invalid. Example: MAX + 1, where MAX lives in another file, passes,
	 * while "a" + helper() fails.
	 */
	private boolean isInvalidConstant(PsiExpression initializer) {
		if(initializer instanceof PsiLiteralExpression || initializer instanceof PsiClassObjectAccessExpression){
			return false;
		}
		if(initializer instanceof PsiReferenceExpression){
			PsiReferenceExpression psiReferenceExpression = (PsiReferenceExpression) initializer;
			PsiElement psiElement = psiReferenceExpression.resolve();

			if(psiElement!=null && psiElement.getContainingFile()!=initializer.getContainingFile()){
				return false;
			}
		}
		if(initializer instanceof PsiBinaryExpression){
			PsiBinaryExpression psiBinaryExpression = (PsiBinaryExpression) initializer;
			return isInvalidConstant(psiBinaryExpression.getLOperand()) || isInvalidConstant(psiBinaryExpression.getROperand());
		}

		if (initializer instanceof PsiArrayInitializerExpression){
			PsiArrayInitializerExpression psiArrayInitializerExpression = (PsiArrayInitializerExpression) initializer;
			PsiExpression[] initializers = psiArrayInitializerExpression.getInitializers();
			for (int i = 0; i < initializers.length; i++) {
				if(isInvalidConstant(initializers[i])){
					return true;
				}
			}
			return false;

		}

		return true;
	}

	private boolean checkIsTest(PsiFile containingFile) {
		return containingFile.getName().endsWith("Test.java");

	}

	private class ConvertConstantToFieldQuickFix implements LocalQuickFix {
		public String getName() {
			return "Convert constant to field";
		}

		public void applyFix(Project project, ProblemDescriptor problemDescriptor) {
			// The descriptor sits on the name identifier, so its parent is the field itself.
			PsiField field = (PsiField)problemDescriptor.getPsiElement().getParent();
			try {
				field.getModifierList().setModifierProperty("static", false);
				field.getModifierList().setModifierProperty("final", false);

				RenameProcessor renameProcessor = new RenameProcessor(project, field, getNewName(field.getName()), false, false);
				renameProcessor.run();

			} catch (IncorrectOperationException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Returning true asks the platform to run applyFix inside a write action, which the
		 * modifier edits and the rename need.
		 */
		public boolean startInWriteAction() {
			return true;
		}

		public String getFamilyName() {
			return getName();
		}



		private String getNewName(String oldName) {

			// Names already in lower camel case, such as userName, stay as they are. A
			// one-character name does not match this pattern and goes through the conversion.
			if(oldName.matches("[a-z][A-Za-z0-9]+")){
				return oldName;
			}
			StringBuffer sb=new StringBuffer();
			// Lowercases the whole name, then uppercases each letter or digit that follows an
			// underscore and drops the underscore. For example, USER_NAME becomes userName and
			// MAX_2 becomes max2.
			Pattern pattern=Pattern.compile("_([a-z0-9])");
			Matcher matcher = pattern.matcher(oldName.toLowerCase());
			while(matcher.find()){
				String letter = matcher.group(1);
				matcher.appendReplacement(sb,letter.toUpperCase());
			}
			matcher.appendTail(sb);
			return sb.toString();
		}

	}


}
