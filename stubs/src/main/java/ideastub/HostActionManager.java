// Part of the host stand-in for IntelliJ IDEA 7: the ActionManager, actions by id.
package ideastub;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.PluginId;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HostActionManager extends ActionManager {
    final Map<String, AnAction> actions = new LinkedHashMap<>();

    public AnAction getAction(String id) {
        return actions.get(id);
    }

    public String getId(AnAction action) {
        for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
            if (entry.getValue() == action) return entry.getKey();
        }
        return null;
    }

    public void registerAction(String id, AnAction action) {
        if (actions.containsKey(id)) throw new IllegalArgumentException("action id is already registered: " + id);
        actions.put(id, action);
    }

    /**
     * The plugin id is dropped; IDEA records which plugin registered each action.
     */
    public void registerAction(String id, AnAction action, PluginId pluginId) {
        registerAction(id, action);
    }

    public void unregisterAction(String id) {
        actions.remove(id);
    }
}
