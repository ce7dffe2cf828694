/*
 * Shows a multi-line message with an optional icon above an optional list of choices, and reports
 * the user's list selection through its getters. The constructor stores the settings and then
 * calls init(), which builds the content from createNorthPanel and the buttons from createActions,
 * so those fields must be set first. The center panel is empty and everything sits in the north
 * panel.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MultiLineLabelUI;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class MessageDialog extends DialogWrapper {
    private Logger logger = Logger.getInstance(getClass().getName());
    private String message;
    private String helpKey;
    /**
     * Looked up by key in UIManager; an unknown key leaves it null and the label then shows no
     * icon.
     */
    private Icon icon;
    private boolean isCancellable;
    private String[] options;
    private JList jlist;
    /**
     * Passed to JList.setSelectionMode, so it takes one of the ListSelectionModel modes.
     */
    private int selectionMode;

    public MessageDialog(String title, String message, String helpKey, String iconName, String[] options, boolean isCancellable, Project project, int selectionMode) {
        super(project, false);
        this.selectionMode = selectionMode;
        setTitle(title);
        this.message = message;
        this.helpKey = helpKey;
        this.isCancellable = isCancellable;
        this.options = options;
        setButtonsAlignment(SwingConstants.CENTER);
        icon = UIManager.getIcon(iconName);
        init();
    }

    /**
     * OK is always present; Cancel appears only when the dialog is cancellable, and Help only when
     * a help key was given.
     */
    protected Action[] createActions() {
        List actions = new ArrayList();
        actions.add(getOKAction());
        if (isCancellable) {
            actions.add(getCancelAction());
        }
        if (helpKey != null) {
            actions.add(getHelpAction());
        }
        return (Action[]) actions.toArray(new Action[actions.size()]);
    }

    protected JComponent createNorthPanel() {
        JLabel northComponent = new JLabel(message);
        northComponent.setUI(new MultiLineLabelUI());
        JPanel result = new JPanel(new BorderLayout());
        result.add(northComponent, BorderLayout.NORTH);
        if (icon != null) {
            northComponent.setIcon(icon);
            northComponent.setIconTextGap(10);
        }
        // The list exists only when options were supplied; the focus and selection getters depend
        // on it.
        if (options != null) {
            jlist = new JList(options);
            jlist.setSelectionMode(selectionMode);
            result.add(new JScrollPane(jlist), BorderLayout.CENTER);
        }
        // A fixed seven-pixel gap separates the content from the buttons.
        result.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);
        return result;
    }

    /**
     * Focus goes to the list; without options this is null.
     */
    public JComponent getPreferredFocusedComponent() {
        return jlist;
    }

    /**
     * Returns null when nothing is selected; the cast assumes the list holds the option strings
     * passed to the constructor.
     */
    public String getSelectedListOption() {
        return (String) jlist.getSelectedValue();
    }

    protected JComponent createCenterPanel() {
        return null;
    }

    /**
     * Opens the help topic named by the key given to the constructor; the button only exists when
     * that key is not null.
     */
    protected void doHelpAction() {
        HelpManager.getInstance().invokeHelp(helpKey);
    }

    public int[] getSelectedListIndexes() {
        return jlist.getSelectedIndices();
    }
}
