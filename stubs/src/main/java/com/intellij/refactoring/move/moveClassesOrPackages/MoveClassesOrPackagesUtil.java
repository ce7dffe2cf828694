// Stands in for IntelliJ IDEA 7's MoveClassesOrPackagesUtil: asks which source root a package goes to.
package com.intellij.refactoring.move.moveClassesOrPackages;

import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.refactoring.PackageWrapper;

/**
 * Ignores initialDirectory and defaults to the first root; IDEA preselects the root containing
 * that directory.
 */
public class MoveClassesOrPackagesUtil {
    public static VirtualFile chooseSourceRoot(PackageWrapper targetPackage, VirtualFile[] contentSourceRoots, PsiDirectory initialDirectory) {
        if (contentSourceRoots.length == 1) return contentSourceRoots[0];
        String[] paths = new String[contentSourceRoots.length];
        for (int i = 0; i < paths.length; i++) paths[i] = contentSourceRoots[i].getPresentableUrl();
        int chosen = Messages.showChooseDialog("Choose the source root for package " + targetPackage.getQualifiedName(),
                "Choose Destination Directory", paths, paths[0], Messages.getQuestionIcon());
        return chosen < 0 ? null : contentSourceRoots[chosen];
    }
}
