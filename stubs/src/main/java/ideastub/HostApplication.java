// Part of the host stand-in for IntelliJ IDEA 7: the Application, serving the application components.
package ideastub;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.util.Computable;

import java.util.ArrayList;
import java.util.List;

public abstract class HostApplication extends ComponentManagerImpl implements Application {
    final List<Runnable> later = new ArrayList<>();
    boolean exitRequested;
    private int writeActions;

    public HostApplication() {
        super(null);
    }

    public void runReadAction(Runnable action) {
        action.run();
    }

    public Object runReadAction(Computable computation) {
        return computation.compute();
    }

    public void runWriteAction(Runnable action) {
        writeActions++;
        try {
            action.run();
        } finally {
            writeActions--;
        }
    }

    public Object runWriteAction(Computable computation) {
        writeActions++;
        try {
            return computation.compute();
        } finally {
            writeActions--;
        }
    }

    public boolean isWriteAccessAllowed() {
        return writeActions > 0;
    }

    public void assertReadAccessAllowed() {
    }

    public void assertIsDispatchThread() {
    }

    public boolean isDispatchThread() {
        return true;
    }

    /** Runs after the typed command that queued it, as the event queue would. */
    public void invokeLater(Runnable runnable) {
        later.add(runnable);
    }

    public void invokeLater(Runnable runnable, ModalityState state) {
        later.add(runnable);
    }

    public void saveSettings() {
        Host.println("settings saved");
    }

    /** IDEA asks nothing more here: the host disposes the components and ends after this command. */
    public void exit() {
        Host.println("exit: IDEA shuts down");
        exitRequested = true;
    }

    public boolean isUnitTestMode() {
        return false;
    }

    /** Without a display the API jar's Messages cannot lay out their dialogs: they go to HostMessages, as in IDEA's headless mode. */
    public boolean isHeadlessEnvironment() {
        return java.awt.GraphicsEnvironment.isHeadless();
    }
}
