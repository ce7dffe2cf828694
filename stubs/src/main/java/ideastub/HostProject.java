// Part of the host stand-in for IntelliJ IDEA 7: the open Project, a folder with its project file <folder>/<name>.ipr.
package ideastub;

import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public abstract class HostProject extends ComponentManagerImpl implements Project {
    final File folder;
    boolean open;

    public HostProject(File folder) {
        super(Host.application.getPicoContainer());
        this.folder = folder;
    }

    public String getName() {
        return folder.getName();
    }

    public String getProjectFilePath() {
        return new File(folder, getName() + ".ipr").getPath().replace(File.separatorChar, '/');
    }

    public VirtualFile getProjectFile() {
        return LocalFileSystem.getInstance().findFileByIoFile(new File(getProjectFilePath()));
    }

    public VirtualFile getBaseDir() {
        return LocalFileSystem.getInstance().findFileByIoFile(folder);
    }

    public String getPresentableUrl() {
        return getProjectFilePath();
    }

    /** Writes the project file, which the host keeps empty but for its root element. */
    public void save() {
        try {
            File file = new File(getProjectFilePath());
            // Only a missing project file is written, holding nothing but the root element, and an
            // existing one is left untouched, whereas IDEA writes the project's component state
            // into it on save.
            if (!file.exists()) java.nio.file.Files.writeString(file.toPath(), "<project version=\"4\"/>\n");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Host.println("project saved: " + getName());
    }

    public com.intellij.psi.search.GlobalSearchScope getAllScope() {
        return Stub.of(ideastub.psi.Search.Scope.class, true);
    }

    public com.intellij.psi.search.GlobalSearchScope getProjectScope() {
        return Stub.of(ideastub.psi.Search.Scope.class, false);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isDefault() {
        return false;
    }

    public String toString() {
        return "Project " + getName();
    }
}
