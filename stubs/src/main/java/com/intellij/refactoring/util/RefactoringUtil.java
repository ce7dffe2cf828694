// Stands in for IntelliJ IDEA 7's RefactoringUtil: a package's folders made under a source root.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.PackageWrapper;
import com.intellij.util.IncorrectOperationException;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

public class RefactoringUtil {
    public static PsiDirectory createPackageDirectoryInSourceRoot(PackageWrapper aPackage, VirtualFile sourceRoot) throws IncorrectOperationException {
        VirtualFile folder = sourceRoot;
        try {
            for (String name : aPackage.getQualifiedName().split("\\.")) {
                if (name.length() == 0) continue;
                VirtualFile child = folder.findChild(name);
                folder = child != null ? child : folder.createChildDirectory(RefactoringUtil.class, name);
            }
        } catch (IOException e) {
            throw new IncorrectOperationException(e.toString());
        }
        return PsiManager.getInstance(aPackage.getManager().getProject()).findDirectory(folder);
    }
}
