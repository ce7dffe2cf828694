/*
 * Wraps an existing action group and passes its behaviour through, except that its children drop
 * any child whose template text exactly equals one of seven fixed template names. update, toolbar
 * text and the icon calls delegate to the wrapped group. setShortcutSet reaches AnAction's
 * non-public setShortcutSet by reflection and applies it to the wrapped group, wrapping any
 * reflection failure in a RuntimeException.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.diagnostic.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class HiddenTemplatesActionGroup extends ActionGroup {
    // template names hidden from the wrapped group.
    private static final String[] HIDDEN_TEMPLATES = {"Component", "ComponentUnitTest", "Data", "DataUnitTest", "Factory", "FactoryUnitTest", "FactoryInterface"};
    private Logger logger = Logger.getInstance(getClass().getName());
    private ActionGroup existingGroup;

    public HiddenTemplatesActionGroup(ActionGroup newFromTemplateActionGroup) {
        existingGroup = newFromTemplateActionGroup;
    }

    public AnAction[] getChildren(AnActionEvent anActionEvent) {
        // Children are fetched from the wrapped group on every call, so the filter follows its
        // current contents.
        AnAction[] children = existingGroup.getChildren(anActionEvent);
        List ret = new ArrayList();
        for (int i = 0; i < children.length; i++) {
            AnAction child = children[i];
            Presentation presentation = child.getTemplatePresentation();
            String text = presentation.getText();

            logger.info("action text = " + text);

            boolean skip = false;
            // A child with no text is always kept.
            if (text != null) {
                for (int j = 0; j < HIDDEN_TEMPLATES.length; j++) {
                    String hiddenTemplate = HIDDEN_TEMPLATES[j];
                    // The match is exact and case-sensitive: Factory is hidden, but factory or
                    // FactoryHelper stays.
                    if (text.equals(hiddenTemplate)) {
                        skip = true;
                        break;
                    }
                }

            }
            if (!skip) {
                ret.add(child);
            }
        }
        return (AnAction[]) ret.toArray(new AnAction[0]);
    }

    public boolean displayTextInToolbar() {
        return existingGroup.displayTextInToolbar();
    }

    public void update(AnActionEvent anActionEvent) {
        existingGroup.update(anActionEvent);
    }

    protected void setShortcutSet(ShortcutSet shortcutSet) {
        try {
            // The method is looked up on AnAction and made accessible, so the shortcut is set on
            // the wrapped group rather than on this wrapper.
            Method method = AnAction.class.getDeclaredMethod("setShortcutSet", new Class[]{ShortcutSet.class});
            method.setAccessible(true);
            method.invoke(existingGroup, new Object[]{shortcutSet});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setDefaultIcon(boolean defaultIcon) {
        existingGroup.setDefaultIcon(defaultIcon);
    }

    public boolean isDefaultIcon() {
        return existingGroup.isDefaultIcon();
    }
}
