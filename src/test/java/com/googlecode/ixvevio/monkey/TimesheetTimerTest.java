/*
 * Runs a host session under faketime, with the time zone and a browser recording file set in the
 * environment, and checks that the timesheet page opens once and the next due time is a week
 * later.
 */
package com.googlecode.ixvevio.monkey;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimesheetTimerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Started under Debian's faketime ten seconds before Friday 14:00 local time: the recording browser gets the page once, the next is a week later. */
    @Test
    public void fridayAtTwoTheBrowserOpensTheTimesheets() throws Exception {
        // Skips the test rather than failing it where faketime is not installed.
        Assume.assumeTrue("faketime is installed by .ci/run", new File("/usr/bin/faketime").canExecute());
        File record = new File(temp.getRoot(), "browser.log");
        Map<String, String> env = new HashMap<>();
        env.put("TZ", "Australia/Brisbane");
        env.put("BROWSER_RECORD", record.getPath());
        // 2027-01-01 is a Friday; starting at 13:59:50 and waiting 15 passes 14:00:00 within the
        // run.
        HostSession.run(Arrays.asList("faketime", "2027-01-01 13:59:50"), env, HostSession.project(temp.getRoot()), "wait 15");
        assertEquals("http://intranet.example/topsites/timesheets/index.shtml\n", HostSession.read(record));
        // The next due time is Jan 08, seven days on, shown as AEST because TZ is Brisbane.
        assertTrue(HostSession.read(new File(temp.getRoot(), "stderr.txt")).contains("Timesheet due at Fri Jan 08 14:00:00 AEST 2027"));
    }
}
