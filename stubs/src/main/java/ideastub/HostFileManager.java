// Part of the host stand-in for IntelliJ IDEA 7: the VirtualFileManager, whose listeners hear file events and refreshes.
package ideastub;

import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManagerListener;
import com.intellij.openapi.vfs.ex.VirtualFileManagerEx;

import java.util.ArrayList;
import java.util.List;

public abstract class HostFileManager extends VirtualFileManagerEx {
    final List<VirtualFileListener> listeners = new ArrayList<>();
    final List<VirtualFileManagerListener> managerListeners = new ArrayList<>();

    public void addVirtualFileListener(VirtualFileListener listener) {
        listeners.add(listener);
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
        listeners.remove(listener);
    }

    public void addVirtualFileManagerListener(VirtualFileManagerListener listener) {
        managerListeners.add(listener);
    }

    public void removeVirtualFileManagerListener(VirtualFileManagerListener listener) {
        managerListeners.remove(listener);
    }

    public void refresh(boolean asynchronous) {
        // Only the project folder is refreshed, whereas IDEA refreshes every root it knows.
        HostRefresh.refresh(Host.project.folder, true, asynchronous);
    }
}
