// Part of the host stand-in for IntelliJ IDEA 7: the project view's IdeView, the directories `select` selected.
package ideastub;

import com.intellij.ide.IdeView;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class HostIdeView implements IdeView {
    private final List<File> selected = new ArrayList<>();

    static void install() {
        Host.commands.put("select", args -> {
            HostIdeView view = Stub.of(HostIdeView.class);
            for (String path : args.split("\\s+")) {
                File folder = Host.file(path);
                if (!folder.isDirectory()) throw new IllegalArgumentException("no such folder: " + path);
                view.selected.add(folder);
            }
            Host.data.put("IDEView", () -> view);
            Host.println("selected: " + args);
        });
    }

    public PsiDirectory[] getDirectories() {
        List<PsiDirectory> directories = new ArrayList<>();
        for (File folder : selected) {
            PsiDirectory directory = PsiManager.getInstance(Host.project).findDirectory(HostFileSystem.file(folder));
            if (directory != null) directories.add(directory);
        }
        return directories.toArray(PsiDirectory.EMPTY_ARRAY);
    }

    /** The one directory selected, or the one the user chooses among several. */
    public PsiDirectory getOrChooseDirectory() {
        PsiDirectory[] directories = getDirectories();
        if (directories.length < 2) return directories.length == 0 ? null : directories[0];
        String[] paths = new String[directories.length];
        for (int i = 0; i < paths.length; i++) paths[i] = Host.relative(new File(directories[i].getVirtualFile().getPath()));
        // With several folders, the choice is a Messages choose dialog of project-relative paths
        // with the first one preselected, where IDEA shows its directory chooser; a cancel gives a
        // negative index and so null.
        int chosen = Messages.showChooseDialog("Choose Destination Directory", "Choose Destination Directory", paths, paths[0], Messages.getQuestionIcon());
        return chosen < 0 ? null : directories[chosen];
    }
}
