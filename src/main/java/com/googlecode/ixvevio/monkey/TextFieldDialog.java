/*
 * Dialog that shows a multi-line message with a question icon above a single-line text field,
 * offering OK and Cancel buttons. The base class builds the panels during init, which creates the
 * text field, so setText and getText are usable only after the constructor returns.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MultiLineLabelUI;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class TextFieldDialog extends DialogWrapper {
    private Logger logger = Logger.getInstance(getClass().getName());
    private String message;
    private Icon icon;
    private JTextField textField;

    public TextFieldDialog(final String title, final String message, Project project) {
        super(project, false);
        setTitle(title);
        this.message = message;
        setButtonsAlignment(SwingConstants.CENTER);

        // init makes the base class build the panels, so the message must be stored before this
        // call or the label would be empty.
        init();
    }

    /**
     * Only OK and Cancel are offered, in that order.
     */
    protected Action[] createActions() {
        java.util.List actions = new ArrayList();
        actions.add(getOKAction());
        actions.add(getCancelAction());

        return (Action[]) actions.toArray(new Action[actions.size()]);
    }

    /**
     * No center panel; the message, field and spacing all live in the north panel.
     */
    protected JComponent createCenterPanel() {
        return null;
    }


    protected JComponent createNorthPanel() {
        JLabel label = new JLabel(message);
        label.setUI(new MultiLineLabelUI());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.NORTH);

        // The standard option-pane question icon sits left of the message, 10 pixels from its
        // text.
        label.setIcon(UIManager.getIcon("OptionPane.questionIcon"));

        label.setIconTextGap(10);

        textField = new JTextField();
        panel.add(new JScrollPane(textField), BorderLayout.CENTER);

        // A 7-pixel strut keeps the field from touching the button row.
        panel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);


        return panel;
    }

    /**
     * Puts keyboard focus in the text field when the dialog opens.
     */
    public JComponent getPreferredFocusedComponent() {
        return textField;
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public String getText() {
        return textField.getText();
    }
}
