// Stands in for IntelliJ IDEA 7's EditSourceUtil: the Navigatable that opens an element's source.
package com.intellij.ide.util;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

public class EditSourceUtil {
    /** The host's PSI elements navigate to their own place in the editor. */
    public static Navigatable getDescriptor(PsiElement element) {
        return element instanceof Navigatable ? (Navigatable) element : null;
    }
}
