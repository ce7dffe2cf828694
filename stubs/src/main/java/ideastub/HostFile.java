// Part of the host stand-in for IntelliJ IDEA 7: a VirtualFile of the local disk, one object per path.
package ideastub;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public abstract class HostFile extends VirtualFile {
    final File file;
    long stamp;

    public HostFile(File file) {
        this.file = file;
        stamp = file.lastModified();
    }

    public File getIoFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public VirtualFileSystem getFileSystem() {
        return LocalFileSystem.getInstance();
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public String getUrl() {
        return "file://" + getPath();
    }

    public boolean isWritable() {
        return file.canWrite();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isValid() {
        return file.exists();
    }

    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : HostFileSystem.file(parent);
    }

    public VirtualFile[] getChildren() {
        File[] files = file.listFiles();
        if (files == null) return new VirtualFile[0];
        java.util.Arrays.sort(files);
        VirtualFile[] children = new VirtualFile[files.length];
        for (int i = 0; i < files.length; i++) children[i] = HostFileSystem.file(files[i]);
        return children;
    }

    public VirtualFile findChild(String name) {
        File child = new File(file, name);
        return child.exists() ? HostFileSystem.file(child) : null;
    }

    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * The requested stamps are ignored: nothing reaches disk before close, and the modification
     * stamp then becomes the file's time on disk.
     */
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                Files.write(file.toPath(), toByteArray());
                stamp = file.lastModified();
            }
        };
    }

    public long getTimeStamp() {
        return file.lastModified();
    }

    public long getModificationStamp() {
        return stamp;
    }

    public long getLength() {
        return file.length();
    }

    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        HostRefresh.refresh(file, recursive, asynchronous);
        // The callback runs as soon as HostRefresh.refresh returns, asynchronous or not, while
        // IDEA runs it once an asynchronous refresh has finished.
        if (postRunnable != null) postRunnable.run();
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.mkdirs() && !child.isDirectory()) throw new IOException("cannot create " + child);
        return HostFileSystem.file(child);
    }

    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.exists()) Files.write(child.toPath(), new byte[0]);
        return HostFileSystem.file(child);
    }

    public void delete(Object requestor) throws IOException {
        com.intellij.openapi.util.io.FileUtil.delete(file);
    }

    public String toString() {
        return getPath();
    }
}
