// Stands in for IntelliJ IDEA 7's ComponentManagerImpl: the component map of the Application and each Project.
package com.intellij.openapi.components.impl;

import com.intellij.openapi.components.ComponentManager;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ComponentManagerImpl implements ComponentManager {
    /** Interface to implementation; the plugin's MonkeyPlugin swaps entries here by the field's name. */
    private Map j = new LinkedHashMap();
    private final MutablePicoContainer picoContainer;
    private boolean disposed;

    protected ComponentManagerImpl(PicoContainer parent) {
        picoContainer = new DefaultPicoContainer(parent);
    }

    public void registerComponent(Class key, Object implementation) {
        j.put(key, implementation);
        // ServiceManager looks services up by their class's name.
        picoContainer.registerComponentInstance(key.getName(), implementation);
    }

    public Object getComponent(Class key) {
        return j.get(key);
    }

    public Object getComponent(Class key, Object defaultImplementation) {
        Object component = j.get(key);
        return component != null ? component : defaultImplementation;
    }

    public PicoContainer getPicoContainer() {
        return picoContainer;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
