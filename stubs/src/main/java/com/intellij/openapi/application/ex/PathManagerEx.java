// Stands in for IntelliJ IDEA 7's PathManagerEx: the plugins' temporary folder under IDEA's system folder.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.PathManager;

import java.io.File;

public class PathManagerEx {
    public static String getPluginTempPath() {
        File temp = new File(PathManager.getSystemPath(), "plugins");
        temp.mkdirs();
        return temp.getPath();
    }
}
