// Part of the host stand-in for IntelliJ IDEA 7: the IntentionManager, the intentions registered for a project.
package ideastub;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;

import java.util.ArrayList;
import java.util.List;

public abstract class HostIntentionManager extends IntentionManager {
    final List<IntentionAction> actions = new ArrayList<>();

    public void addAction(IntentionAction action) {
        actions.add(action);
    }

    public IntentionAction[] getIntentionActions() {
        return actions.toArray(new IntentionAction[0]);
    }
}
