// Part of the host stand-in for IntelliJ IDEA 7: the file system refresh, which turns what changed on disk under the project folder since the last refresh into VirtualFile events.
package ideastub;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileManagerListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HostRefresh {
    /** Path to {last modified, length, 1 for a directory} of every file under the project folder, as the last refresh saw it. */
    private static final Map<String, long[]> known = new TreeMap<>();
    private static File watched;
    private static final com.intellij.openapi.diagnostic.Logger log = com.intellij.openapi.diagnostic.Logger.getInstance("#ideastub.HostRefresh");

    static void install(File folder) {
        watched = HostFileSystem.file(folder).getIoFile();
        scan(watched, Integer.MAX_VALUE, known);
        Host.commands.put("refresh", args -> VirtualFileManager.getInstance().refresh(false));
        Host.commands.put("copy", args -> {
            String[] parts = args.split("\\s+");
            File to = Host.file(parts[1]);
            to.getParentFile().mkdirs();
            Files.copy(Host.file(parts[0]).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        });
    }

    /** One refresh: beforeRefreshStart, the events of what changed at or under root (its children only when not recursive), afterRefreshFinish. */
    public static void refresh(File root, boolean recursive, boolean asynchronous) {
        HostFileManager manager = (HostFileManager) VirtualFileManager.getInstance();
        for (VirtualFileManagerListener l : new ArrayList<>(manager.managerListeners)) l.beforeRefreshStart(asynchronous);
        root = HostFileSystem.file(root).getIoFile();
        // Only roots at or under the project folder produce events, whereas IDEA refreshes any
        // local root; the asynchronous flag changes nothing here, since the events run before this
        // call returns.
        if (watched != null && within(root.getPath(), watched.getPath(), true)) {
            final List<Runnable> events = events(root, recursive, new ArrayList<>(manager.listeners));
            ApplicationManager.getApplication().runWriteAction(() -> events.forEach(Runnable::run));
        }
        for (VirtualFileManagerListener l : new ArrayList<>(manager.managerListeners)) l.afterRefreshFinish(asynchronous);
    }

    private static List<Runnable> events(File root, boolean recursive, List<VirtualFileListener> listeners) {
        Map<String, long[]> before = new TreeMap<>();
        for (Map.Entry<String, long[]> e : known.entrySet()) {
            if (within(e.getKey(), root.getPath(), recursive)) before.put(e.getKey(), e.getValue());
        }
        Map<String, long[]> now = new TreeMap<>();
        scan(root, recursive ? Integer.MAX_VALUE : 1, now);
        known.keySet().removeAll(before.keySet());
        known.putAll(now);
        List<String> created = topmost(now, before);
        List<String> deleted = topmost(before, now);
        known.keySet().removeIf(k -> deleted.stream().anyMatch(d -> k.startsWith(d + File.separator)));
        List<Runnable> events = new ArrayList<>();
        for (String path : deleted) {
            long[] old = before.get(path);
            String moved = null;
            for (String c : created) {
                long[] n = now.get(c);
                // A deleted entry and a created entry with the same name, kind, timestamp and
                // length are reported as one move, whereas IDEA's refresh reports a file moved
                // outside the IDE as a deletion and a creation.
                if (new File(c).getName().equals(new File(path).getName()) && old[2] == n[2] && old[0] == n[0] && old[1] == n[1]) moved = c;
            }
            if (moved != null) {
                created.remove(moved);
                HostFile file = HostFileSystem.file(new File(moved));
                VirtualFileMoveEvent event = new VirtualFileMoveEvent(null, file, parent(path), file.getParent());
                events.add(() -> {
                    log.info("fileMoved " + event.getFile());
                    listeners.forEach(l -> l.fileMoved(event));
                });
            } else {
                HostFile file = HostFileSystem.file(new File(path));
                VirtualFileEvent event = new VirtualFileEvent(null, file, file.getName(), parent(path));
                events.add(() -> {
                    log.info("fileDeleted " + event.getFile());
                    listeners.forEach(l -> l.fileDeleted(event));
                });
            }
        }
        for (String path : created) {
            HostFile file = HostFileSystem.file(new File(path));
            VirtualFileEvent event = new VirtualFileEvent(null, file, file.getName(), file.getParent());
            events.add(() -> {
                    log.info("fileCreated " + event.getFile());
                    listeners.forEach(l -> l.fileCreated(event));
                });
        }
        for (Map.Entry<String, long[]> e : now.entrySet()) {
            long[] old = before.get(e.getKey());
            long[] n = e.getValue();
            if (old == null || n[2] == 1 || old[2] == 1 || (old[0] == n[0] && old[1] == n[1])) continue;
            HostFile file = HostFileSystem.file(new File(e.getKey()));
            file.stamp = n[0];
            VirtualFileEvent event = new VirtualFileEvent(null, file, file.getParent(), old[0], n[0]);
            events.add(() -> {
                    log.info("contentsChanged " + event.getFile());
                    HostDocument document = Host.cachedDocument(file);
                    if (document != null && !document.changed) document.reload();
                    listeners.forEach(l -> l.contentsChanged(event));
                });
        }
        return events;
    }

    /** The paths of a that b lacks, but for those whose parent folder b lacks too: a new or deleted folder is one event. */
    private static List<String> topmost(Map<String, long[]> a, Map<String, long[]> b) {
        List<String> result = new ArrayList<>();
        for (String path : a.keySet()) {
            String parent = new File(path).getParent();
            if (!b.containsKey(path) && (b.containsKey(parent) || !a.containsKey(parent))) result.add(path);
        }
        return result;
    }

    private static VirtualFile parent(String path) {
        return HostFileSystem.file(new File(path).getParentFile());
    }

    private static boolean within(String path, String root, boolean recursive) {
        if (path.equals(root)) return true;
        if (!path.startsWith(root + File.separator)) return false;
        return recursive || path.indexOf(File.separatorChar, root.length() + 1) < 0;
    }

    /** The file and its descendants down to depth. */
    private static void scan(File file, int depth, Map<String, long[]> into) {
        if (!file.exists()) return;
        into.put(file.getPath(), new long[]{file.lastModified(), file.isDirectory() ? 0 : file.length(), file.isDirectory() ? 1 : 0});
        File[] children = depth > 0 ? file.listFiles() : null;
        if (children != null) for (File child : children) scan(child, depth - 1, into);
    }
}
