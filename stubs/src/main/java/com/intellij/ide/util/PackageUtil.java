// Stands in for IntelliJ IDEA 7's PackageUtil: the directory the New menu acts in.
package com.intellij.ide.util;

import com.intellij.ide.IdeView;
import com.intellij.psi.PsiDirectory;

public class PackageUtil {
    public static PsiDirectory getOrChooseDirectory(IdeView view) {
        return view.getOrChooseDirectory();
    }
}
