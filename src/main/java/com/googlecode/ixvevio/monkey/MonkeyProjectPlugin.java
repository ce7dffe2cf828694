package com.googlecode.ixvevio.monkey;

import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

/**
 * Project-level component that registers this plugin's intentions once for each project.
 */
public class MonkeyProjectPlugin implements ProjectComponent {
    private Project project;

    public MonkeyProjectPlugin(Project project) {
        this.project = project;
    }

    /**
     * Initializes the component by registering the plugin's intentions with the project.
     */
    public void initComponent() {
        // Each project gets its own intention instances. MockExpectsIntention and
        // NullCheckIntention keep state from isAvailable in fields, so instances are not shared
        // across projects.
        IntentionManager manager = IntentionManager.getInstance(project);
        manager.addAction(new MockExpectsIntention());
        manager.addAction(new InstanceProviderIntention());
        manager.addAction(new NullCheckIntention());
        manager.addAction(new ConstantToFieldIntention());
        manager.addAction(new RenameMockIntention());
        manager.addAction(new CreateParameterIntention());
    }

    /**
     * Disposes the component.
     */
    public void disposeComponent() {
    }

    /**
     * Gets the name of the component.
     *
     * @return A non-null, non-empty string.
     */
    public String getComponentName() {
        return "Purple Monkey Dishwasher Project Plugin";
    }

    /**
     * Notifies this component that the project this component is associated with is opened.
     */
    public void projectOpened() {
    }

    /**
     * Notifies this component that the project this component is associated with is closed.
     */
    public void projectClosed() {
    }
}
