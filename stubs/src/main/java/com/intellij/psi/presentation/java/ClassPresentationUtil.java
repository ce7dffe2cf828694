// Stands in for IntelliJ IDEA 7's ClassPresentationUtil: a class's name as IDEA shows it, with its outer classes.
package com.intellij.psi.presentation.java;

import com.intellij.psi.PsiClass;

public class ClassPresentationUtil {
    public static String getNameForClass(PsiClass aClass, boolean qualified) {
        if (qualified && aClass.getQualifiedName() != null) return aClass.getQualifiedName();
        PsiClass outer = aClass.getContainingClass();
        return outer == null ? aClass.getName() : getNameForClass(outer, false) + "." + aClass.getName();
    }
}
