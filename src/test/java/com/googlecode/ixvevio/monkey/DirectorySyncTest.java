/*
 * Runs DirectorySync's main in its own JVM, with the working directory holding folders a and b,
 * and checks that b ends up mirroring a. New files and folders are copied, changed files are
 * overwritten, and extra files and folders in b are removed. A file in a replaces a folder of the
 * same name in b, and CVS folders in b are kept.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DirectorySyncTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Run as README says, in a folder holding a and b: new and resized files copied, extra ones deleted, CVS folders kept. */
    @Test
    public void mainMirrorsAIntoBKeepingCvsFolders() throws Exception {
        // a/changed.txt is longer than b's copy, and a/kind is a file where b has a folder. b has
        // extra files at the top, in sub and as a whole folder, plus CVS folders at two depths.
        File root = HostSession.project(temp.getRoot(), "a/new.txt", "new", "a/changed.txt", "longer", "a/sub/deep.txt", "deep",
                "a/newdir/n.txt", "n", "a/kind", "a file",
                "b/changed.txt", "short", "b/extra.txt", "x", "b/extradir/x.txt", "x", "b/sub/extra.txt", "x",
                "b/kind/f.txt", "a folder", "b/CVS/Entries", "top", "b/sub/CVS/Entries", "nested");
        // Uses the test's own java and classpath, with root as the working directory because main
        // works on a and b there. inheritIO sends the child's output to the test log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "com.googlecode.ixvevio.monkey.DirectorySync").directory(root).inheritIO().start();
        // waitFor with a timeout returns false if the process is still running, which fails the
        // test instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        File b = new File(root, "b");
        assertEquals("new", HostSession.read(new File(b, "new.txt")));
        assertEquals("longer", HostSession.read(new File(b, "changed.txt")));
        assertEquals("deep", HostSession.read(new File(b, "sub/deep.txt")));
        assertEquals("n", HostSession.read(new File(b, "newdir/n.txt")));
        // The folder kind in b was replaced by the file from a.
        assertEquals("a file", HostSession.read(new File(b, "kind")));
        assertFalse(new File(b, "extra.txt").exists());
        assertFalse(new File(b, "extradir").exists());
        assertFalse(new File(b, "sub/extra.txt").exists());
        // The CVS folders exist only in b, yet both survive along with their contents.
        assertEquals("top", HostSession.read(new File(b, "CVS/Entries")));
        assertEquals("nested", HostSession.read(new File(b, "sub/CVS/Entries")));
    }
}
