// Part of the host stand-in for IntelliJ IDEA 7: the LocalFileSystem over the local disk.
package ideastub;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class HostFileSystem extends LocalFileSystem {
    private static final Map<String, HostFile> files = new HashMap<>();

    /** The one VirtualFile of a path, whether or not it exists yet. */
    public static HostFile file(File file) {
        File absolute = new File(file.getAbsolutePath()).toPath().normalize().toFile();
        return files.computeIfAbsent(absolute.getPath(), path -> Stub.of(HostFile.class, absolute));
    }

    public String getProtocol() {
        return "file";
    }

    public VirtualFile findFileByIoFile(File file) {
        return file.exists() ? file(file) : null;
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        HostRefresh.refresh(file, false, false);
        return findFileByIoFile(file);
    }

    public VirtualFile findFileByPath(String path) {
        return findFileByIoFile(new File(path));
    }

}
