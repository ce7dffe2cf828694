/*
 * Application component whose initComponent swaps three IDE actions for wrapper objects built
 * around the originals, replaces the ProjectManager component with a wrapper around the current
 * ProjectManagerEx, and starts a TimesheetTimer; disposeComponent undoes each of these steps. The
 * originals are kept in fields between the two calls, so disposeComponent can only restore them
 * after initComponent has stored them. It also supplies the plugin's inspection classes.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInspection.InspectionToolProvider;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ex.ProjectManagerEx;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Purple Monkey Dishwasher plugin component that replaces some of the IDE's actions and components.
 */
public class MonkeyPlugin implements ApplicationComponent, InspectionToolProvider {
    private Logger logger = Logger.getInstance(getClass().getName());
    /**
     * Originals saved by initComponent so disposeComponent can register them again.
     */
    private AnAction implementationAction;
    private ActionGroup newFromTemplateActionGroup;
    private TimesheetTimer timesheetThread;
    private AnAction codeCompletionAction;
    private ProjectManagerEx projectManagerEx;

    public String getComponentName() {
        return "Purple Monkey Dishwasher Plugin";
    }


    public void initComponent() {
        ActionManager amgr = ActionManager.getInstance();
        // Each action is read before it is unregistered, because the wrapper and the later restore
        // both need it, and the wrapper goes back under the same id so lookups by that id return
        // it. The cast assumes this id names an action group.
        newFromTemplateActionGroup = (ActionGroup) amgr.getAction("NewFromTemplate");
        amgr.unregisterAction("NewFromTemplate");
        amgr.registerAction("NewFromTemplate", new HiddenTemplatesActionGroup(newFromTemplateActionGroup));

        implementationAction = amgr.getAction("GotoImplementation");
        amgr.unregisterAction("GotoImplementation");
        amgr.registerAction("GotoImplementation", new AutoBoundaryGotoImplementation(implementationAction));

        codeCompletionAction = amgr.getAction("CodeCompletion");
        amgr.unregisterAction("CodeCompletion");
        amgr.registerAction("CodeCompletion", new AutoBoundaryCompletion(codeCompletionAction));

        // Captured before the swap so disposeComponent can put this instance back.
        projectManagerEx = ProjectManagerEx.getInstanceEx();
        replaceComponent(ProjectManager.class, new SettingsCheckerProjectManagerEx(projectManagerEx));

        ProjectManagerEx projectManagerEx1 = ProjectManagerEx.getInstanceEx();

        System.out.println("projectManagerEx1 = " + projectManagerEx1.getClass());

        timesheetThread = new TimesheetTimer();
        timesheetThread.start();
    }

    // Swaps the registered implementation in the application's private component map.
    private void replaceComponent(Class iface, Object implementation) {
        Application application = ApplicationManager.getApplication();
        try {
            // The private field is read from the application object and treated as a Map from
            // interface to implementation, where put replaces any entry for iface. Any failure,
            // such as the field being absent or not a Map, is printed and ignored, leaving the
            // component map untouched.
            Field field = ComponentManagerImpl.class.getDeclaredField("j");
            field.setAccessible(true);
            Map map = (Map) field.get(application);
            map.put(iface, implementation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void disposeComponent() {
        ActionManager amgr = ActionManager.getInstance();
        amgr.unregisterAction("NewFromTemplate");
        amgr.registerAction("NewFromTemplate", newFromTemplateActionGroup);

        amgr.unregisterAction("GotoImplementation");
        amgr.registerAction("GotoImplementation", implementationAction);

        amgr.unregisterAction("CodeCompletion");
        amgr.registerAction("CodeCompletion", codeCompletionAction);

        replaceComponent(ProjectManager.class, projectManagerEx);

        // The timer is created last in initComponent, so it is null if that method never got that
        // far.
        if (timesheetThread!=null)timesheetThread.stopIt();
    }


    /**
     * Gets an array of inspection classes which will form
     * inspection tools in inspection profile.
     *
     * @return array of inspection classes
     */
    public Class[] getInspectionClasses() {
        return new Class[]{
                InstanceProviderCheckingInspection.class,
                ClassOrderingInspection.class,
                RenameMockFieldInspection.class,
                RenameWiredFieldInspection.class,
                RemovePrivateFieldInspection.class,
                RemoveGetInstanceInspection.class,
                RemoveTestConstantInspection.class,
                ReferencedFieldInspection.class,
                MockExpectsCheckingInspection.class,
                UnusedFieldInspection.class
        };
    }

}
