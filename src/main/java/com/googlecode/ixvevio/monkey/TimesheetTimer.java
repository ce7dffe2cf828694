/*
 * Background thread that opens a timesheet web page in the browser each Friday at 14:00 local
 * time, repeating weekly until stopIt is called. It computes the first deadline once, then loops:
 * sleep until the deadline, launch the browser if it has passed, and move the deadline a week on.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.diagnostic.Logger;

import java.util.Calendar;
import java.util.Date;

public class TimesheetTimer extends Thread {
    private Logger logger = Logger.getInstance(getClass().getName());
    private boolean keepGoing = true;

    public void run() {

        Calendar nextTimesheet = Calendar.getInstance();
        Date now = nextTimesheet.getTime();
        // Moves to Friday 14:00 within the current calendar week; if that is already past, a week
        // is added, so running on a Saturday targets the next Friday.
        nextTimesheet.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        nextTimesheet.set(Calendar.HOUR_OF_DAY, 14);
        nextTimesheet.set(Calendar.MINUTE, 0);
        nextTimesheet.set(Calendar.SECOND, 0);
        nextTimesheet.set(Calendar.MILLISECOND, 0);
        if (nextTimesheet.getTime().before(now))
            nextTimesheet.add(Calendar.DAY_OF_MONTH, 7);
        while (keepGoing) {
            logger.info("Timesheet due at " + nextTimesheet.getTime());
            long millisecondsToGo = nextTimesheet.getTime().getTime() - System.currentTimeMillis();
            logger.info("millisecondsToGo = " + millisecondsToGo);
            // The sleep can end early when interrupted, so the deadline is rechecked below instead
            // of being assumed reached.
            if (millisecondsToGo > 0) {
                try {
                    Thread.sleep(millisecondsToGo);
                } catch (InterruptedException ignored) {
                }
            }
            if (System.currentTimeMillis() >= nextTimesheet.getTime().getTime()) {
                logger.info("Launching Browser");
                BrowserUtil.launchBrowser("http://intranet.example/topsites/timesheets/index.shtml");
                nextTimesheet.add(Calendar.DAY_OF_MONTH, 7);
            }
        }
        logger.info("Finished");
    }

    /**
     * Clears the flag and interrupts any sleep so the loop exits without waiting for the next
     * deadline.
     */
    public void stopIt() {
        keepGoing = false;
        this.interrupt();
    }
}
