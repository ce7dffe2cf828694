// Stands in for IntelliJ IDEA 7's VirtualFileManagerEx: the VirtualFileManager with its refresh listeners.
package com.intellij.openapi.vfs.ex;

import com.intellij.openapi.vfs.VirtualFileManager;

public abstract class VirtualFileManagerEx extends VirtualFileManager {
}
