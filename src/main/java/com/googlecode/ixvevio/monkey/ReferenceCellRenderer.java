/*
 * Renders PSI elements in a list by the member that encloses them. The label is Class.member, the
 * icon is the member's, and the container text is the file's package in parentheses. The icon and
 * the label both fall back to the element itself when no member encloses it.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.presentation.java.ClassPresentationUtil;

import javax.swing.Icon;

public class ReferenceCellRenderer extends PsiElementListCellRenderer {
	protected Icon getIcon(PsiElement element) {
		// The element's own icon serves when no member encloses it.
		PsiMember member = getContainingMember(element);
		return member == null ? element.getIcon(0) : member.getIcon(0);
	}

	/**
	 * For a method foo in class Bar the label reads Bar.foo. A member with no containing class is
	 * prefixed by its file's name instead.
	 */
	public String getElementText(PsiElement psiElement) {
		PsiMember member = getContainingMember(psiElement);
		if(member==null) {
			return psiElement.getText();
		}
		PsiNamedElement namedElement = getContainingElement(member);
		return (namedElement instanceof PsiClass ? ClassPresentationUtil.getNameForClass((PsiClass) namedElement, false) : namedElement.getName())+ "." + getContainingMember(psiElement).getName();
	}

	public String getContainerText(PsiElement element, String name) {
		PsiFile psiFile = element.getContainingFile();
		if(psiFile instanceof PsiJavaFile){
			PsiJavaFile javaFile = (PsiJavaFile) psiFile;
			String packageName = javaFile.getPackageName();
			// The default package yields no container text rather than empty parentheses.
			if (packageName.length()==0){
				return null;
			}
			return "("+packageName+")";
		}
		return null;
	}

	public int getIconFlags() {
		return Iconable.ICON_FLAG_READ_STATUS;
	}

	/**
	 * Stops at the first PsiMember, which may be the element itself, and returns null when none is
	 * found.
	 */
	private PsiMember getContainingMember(PsiElement psielement) {
		while(psielement!=null && !(psielement instanceof PsiMember)) {
			psielement=psielement.getParent();
		}
		System.out.println("psielement = " + psielement);
		return (PsiMember)psielement;
	}

	private static PsiNamedElement getContainingElement(PsiMember member) {
		PsiClass psiClass = member.getContainingClass();
		if(psiClass==null){
			return member.getContainingFile();
		}
		return psiClass;
	}
}
