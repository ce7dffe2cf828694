/*
 * Walks up PSI parents from an element, itself included, to the nearest class, or returns null at
 * the top.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class PsiUtil {
    public static PsiClass getContainingClass(PsiElement psiElement) {
        while (psiElement != null && !(psiElement instanceof PsiClass)) {
            psiElement = psiElement.getParent();
        }
        return (PsiClass) psiElement;
    }
}
