/*
 * Mirrors a source directory into a destination, recursing wherever both sides hold a directory of
 * the same name. Entries are matched by name through a map of the destination listing. Each source
 * entry removes its match from the map, so whatever is left afterwards exists only in the
 * destination and is deleted, except entries named CVS. Copies and deletions go through FileUtil,
 * and copy failures surface as RuntimeException.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DirectorySync {
    private Logger logger = Logger.getInstance(getClass().getName());

    public static void main(String[] args) throws Exception {
        DirectorySync sync = new DirectorySync();
        sync.sync(new File("a"), new File("b"));
    }

    public void sync(File source, File dest) {
        if (!source.exists()) {
            throw new IllegalArgumentException("Source file " + source + " does not exist.");
        }

        File[] files = source.listFiles();
        // A missing destination, or one that is not a directory, counts as empty, so every source
        // entry is copied.
        File[] destFiles = new File[0];
        if (dest.exists() && dest.isDirectory()) {
            destFiles = dest.listFiles();
        }
        Map destFilesMap = new HashMap();
        for (int i = 0; i < destFiles.length; i++) {
            File file = destFiles[i];
            destFilesMap.put(file.getName(), file);
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Removing rather than reading the match is what leaves only destination-only entries
            // in the map for the deletion pass.
            File destFile = (File) destFilesMap.remove(file.getName());
            if (destFile == null) {
                copyFiles(file, dest);
            } else if (file.isDirectory() && destFile.isDirectory()) {
                sync(file, destFile);
            } else if (file.isFile() == destFile.isFile()) {
                // Both sides are plain files here. The file is copied again if the sizes differ,
                // or if sizes are equal, say 10 bytes each, but the source was modified later.
                if (file.length() != destFile.length() || file.lastModified() > destFile.lastModified()) {
                    copyFiles(file, dest);
                }
            } else {
                // delete destFile, copy file
                deleteFile(destFile);
                copyFiles(file, dest);
            }
        }

        // delete any files left over in the destination, but skip CVS directories
        for (Iterator iterator = destFilesMap.values().iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();
            if (!file.getName().equals("CVS")) {
                deleteFile(file);
            }
        }
    }

    private void deleteFile(File destFile) {
        FileUtil.delete(destFile);
    }

    private void copyFiles(File source, File destDir) {
        try {
            // The copy always lands under destDir with the source's own name, for both files and
            // directories.
            File dest = new File(destDir, source.getName());
            if (source.isFile()) {
                FileUtil.copy(source, dest);
            } else {
                FileUtil.copyDir(source, dest);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
