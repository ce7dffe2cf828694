/*
 * Pairs a name with a type for a parameter or field, built either from type text alone or from a
 * PsiType whose presentable text becomes the type text. A missing name is derived from the type
 * text with StringUtil.lcFirst. Only infos built from a PsiType can get the mock-prefixed test
 * name or a package name.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;

public class ParameterInfo {
    /**
     * Stays null for infos built from type text, so getTestFieldName returns the plain name and
     * getPackageName returns null.
     */
    private PsiType psiType = null;
    private String fieldName;
    private String fieldTypeString;

    public ParameterInfo(String fieldType, String fieldName) {
        this.fieldTypeString = fieldType;
        this.fieldName = fieldName != null ? fieldName : StringUtil.lcFirst(fieldTypeString);
    }

    public ParameterInfo(PsiType psiType, String fieldName) {
        this.psiType = psiType;
        fieldTypeString = psiType.getPresentableText();
        this.fieldName = fieldName != null ? fieldName : StringUtil.lcFirst(fieldTypeString);
    }

    public PsiType getPsiType() {
        return psiType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Object types other than String and Class get the mock prefix through StringUtil.prefix;
     * primitives and arrays keep the plain name.
     */
    public String getTestFieldName() {
        if (psiType != null &&
                !(psiType instanceof PsiPrimitiveType) &&
                !(psiType instanceof PsiArrayType) &&
                !isNonMockClass()
                ) {
            return StringUtil.prefix("mock", fieldName);
        }
        return fieldName;
    }

    public String getFieldTypeString() {
        return fieldTypeString;
    }

    @Override
    public String toString() {
        return getFieldTypeString() + " " + getFieldName();
    }

    public String getPackageName() {
        if (psiType == null) return null;
        // Type arguments are dropped, so their dots do not count.
        String typeString = psiType.getCanonicalText().replaceAll("<.*>", "");
        // java.util.List<java.lang.String> is cut to java.util.List, giving java.util; a type
        // without a dot, such as int, gives an empty string.
        int endIndex = typeString.lastIndexOf('.');
        return endIndex == -1 ? "" : typeString.substring(0, endIndex);
    }

    private boolean isNonMockClass() {
        String canonicalText = psiType.getCanonicalText();
        return canonicalText.equals("java.lang.String") ||
                canonicalText.equals("java.lang.Class");
    }

}
