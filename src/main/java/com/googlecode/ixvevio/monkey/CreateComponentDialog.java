/*
 * Shows a dialog that collects an interface name, a class name and up to four typed fields, then
 * turns those entries into template properties. The constructor calls init(), which builds the
 * panels through createNorthPanel, and that step creates every editor field and type code
 * fragment. As a result, getProperties and getPreferredFocusedComponent depend on init having run.
 * Document listeners fill dependent fields as the user types: the interface name sets the class
 * name, and each field type sets its field name through lcFirst. getProperties reads all of these
 * fields and hands the field list to PropertiesHelper.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MultiLineLabelUI;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCodeFragment;
import com.intellij.ui.EditorTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CreateComponentDialog extends DialogWrapper {

    /**
     * Number of field rows. Every editor and fragment array is sized by it, and getProperties
     * walks every slot, filled or not.
     */
    private static final int MAX_PARAMS = 4;
    private Logger logger = Logger.getInstance(getClass().getName());
    private String message;
    private Project project;
    private PsiPackage psiPackage;

    private EditorTextField interfaceField;
    private EditorTextField classField;
    private EditorTextField[] paramFields;
    private EditorTextField[] paramFieldNames;
    private PsiTypeCodeFragment[] typeCodeFragment;

    public CreateComponentDialog(Project project, PsiPackage psiPackage) {
        super(project, false);
        this.project = project;
        this.psiPackage = psiPackage;

        setTitle("Create Component");

        message = "Create a component";

        setButtonsAlignment(SwingConstants.CENTER);

        // init() must come last: it builds the panels, which read message and psiPackage set
        // above.
        init();
    }

    public static String name() {
        return null;
    }

    public JComponent getPreferredFocusedComponent() {
        return interfaceField;
    }

    /**
     * Builds the properties from the current field texts. It must run after init, because it reads
     * the editors and fragments created in createOptionsPanel.
     */
    public Properties getProperties() {
        Properties defaultProperties = FileTemplateManager.getInstance().getDefaultProperties();
        // Lookups through getProperty fall back to the template manager defaults without those
        // defaults being set on this object.
        Properties properties = new Properties(defaultProperties);

        // Only the exact text "Data" selects the Data template; any other text, such as "Store",
        // gives "Component".
        String type = interfaceField.getText().equals("Data") ? "Data" : "Component";
        properties.setProperty("TEMPLATE_TYPE", type);
        properties.setProperty("PACKAGE_NAME", psiPackage.getQualifiedName());

        String className = classField.getText();
        properties.setProperty("CLASS_NAME", className);

        String interfaceName = interfaceField.getText();
        properties.setProperty("INTERFACE_NAME", interfaceName);
        // INSTANCE_NAME goes through lcFirst, so "Store" becomes "store" and "Store[]" becomes
        // "stores".
        properties.setProperty("INSTANCE_NAME", lcFirst(interfaceField.getText()));

        List fieldinfos = new ArrayList();
        for (int i = 0; i < MAX_PARAMS; i++) {
            String fieldName = paramFieldNames[i].getText();
            // When the fragment does not resolve, getType yields null and the raw text is kept
            // instead. Unresolved or empty rows still add an entry, so the list always holds
            // MAX_PARAMS entries in row order.
            PsiType psiType = getType(i);
            if (psiType == null) {
                fieldinfos.add(new ParameterInfo(typeCodeFragment[i].getText(), fieldName));
            }
            else {
                fieldinfos.add(new ParameterInfo(psiType, fieldName));
            }
        }
        // Any fragment's manager would do; slot 0 always exists once the options panel is built.
        PsiManager psiManager = typeCodeFragment[0].getManager();
        PropertiesHelper.addFieldProperties("FIELD", properties, fieldinfos, psiManager, project);
        return properties;
    }

    protected Action[] createActions() {
        ArrayList actionlist = new ArrayList();
        actionlist.add(getOKAction()); // will be "ok" by default
        actionlist.add(getCancelAction()); // will be "cancel" by default
        return (Action[])actionlist.toArray(new Action[actionlist.size()]);
    }

    /**
     * Create a top panel to display message text
     */
    protected JComponent createNorthPanel() {
        JLabel messageLabel = new JLabel(message);
        messageLabel.setUI(new MultiLineLabelUI());

        JPanel top = new JPanel(new BorderLayout());
        top.add(messageLabel, BorderLayout.NORTH);

        // set up icon
        Icon icon = UIManager.getIcon("OptionPane.questionIcon");
        messageLabel.setIcon(icon);
        messageLabel.setIconTextGap(10);

        // The options panel is created here, so this call is what creates the input fields used by
        // the rest of the dialog.
        top.add(createOptionsPanel(), BorderLayout.CENTER);

        top.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);
        return top;
    }

    /**
     * All inputs live in the north panel, so there is no center content.
     */
    protected JComponent createCenterPanel() {
        return null;
    }

    private JPanel createOptionsPanel() {
        GridBagConstraints constraints = new GridBagConstraints();

        JPanel top = new JPanel(new GridBagLayout());
        top.setMinimumSize(new Dimension(400, 0));

        constraints.insets = new Insets(5, 5, 5, 5);

        // Labels go in column 0 with default fill and zero weight, so they keep their natural
        // width. GridBagLayout copies the constraints on each add, which lets one object be reused
        // and changed between adds.
        constraints.gridx = 0;
        constraints.gridy = 0;
        top.add(new JLabel("Interface Name"), constraints);

        constraints.gridy = 1;
        top.add(new JLabel("New Class Name"), constraints);

        for (int i = 0; i < MAX_PARAMS; i++) {
            constraints.gridy = 2 + i;
            top.add(new JLabel("Field " + (i + 1) + " Class"), constraints);
        }

        // From here on, editors stretch horizontally and take all extra width.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        // The interface and class editors span columns 1 and 2, the same width as a type editor
        // plus its name editor.
        constraints.gridwidth = 2;

        constraints.gridx = 1;
        constraints.gridy = 0;
        top.add(interfaceField = new EditorTextField(""), constraints);

        constraints.gridy = 1;
        top.add(classField = new EditorTextField(""), constraints);

        // Back to one column, so each field row splits into a type editor in column 1 and a name
        // editor in column 2.
        constraints.gridwidth = 1;

        this.paramFields = new EditorTextField[MAX_PARAMS];
        this.paramFieldNames = new EditorTextField[MAX_PARAMS];
        this.typeCodeFragment = new PsiTypeCodeFragment[MAX_PARAMS];

        final PsiElementFactory factory = psiPackage.getManager().getElementFactory();
        for (int i = 0; i < MAX_PARAMS; i++) {
            constraints.gridx = 1;
            constraints.gridy = i + 2;

            // Each type editor is backed by the document of a code fragment whose context is the
            // target package. Names typed there resolve as they would in that package, and getType
            // can later read the result.
            typeCodeFragment[i] = factory.createTypeCodeFragment("", psiPackage, false, true);
            Document doc = PsiDocumentManager.getInstance(project).getDocument(typeCodeFragment[i]);
            final EditorTextField paramField = new EditorTextField(doc, project, StdFileTypes.JAVA);
            paramFields[i] = paramField;
            top.add(paramField, constraints);

            constraints.gridx = 2;
            final EditorTextField paramFieldName = new EditorTextField("");
            paramFieldNames[i] = paramFieldName;
            top.add(paramFieldName, constraints);

            // Every change to the type text rewrites the name field, so a hand-edited name is
            // overwritten on the next type edit; typing "int" gives "intValue" and "List" gives
            // "list".
            paramFields[i].addDocumentListener(new DocumentListener() {
                public void beforeDocumentChange(DocumentEvent event) {
                }

                public void documentChanged(DocumentEvent event) {
                    paramFieldName.setText(lcFirst(paramField.getText()));
                }
            });

        }

        // Derives the class name from the interface name: "Foo" yields "DefaultFoo", and exactly
        // "Data" yields an empty name, matching the Data template type chosen in getProperties.
        interfaceField.addDocumentListener(new DocumentListener() {
            public void beforeDocumentChange(DocumentEvent event) {
            }

            public void documentChanged(DocumentEvent event) {
                String text = interfaceField.getText();
                text = "Data".equals(text) ? "" : "Default" + text;
                classField.setText(text);
            }
        });
        return top;
    }

    private String createGetter(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        if (fieldName.length() == 0) {
            return "";
        }
        return "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
    }

    private String getPackage(PsiType fieldType) {
        if (fieldType == null) {
            return null;
        }
        String text = fieldType.getCanonicalText();
        int index = text.lastIndexOf('.');
        return index == -1 ? "" : text.substring(0, index);
    }

    /**
     * Any exception from resolving row i's fragment is turned into null, which getProperties
     * treats as "use the raw text".
     */
    private PsiType getType(int i) {
        try {
            return typeCodeFragment[i].getType();
        }
        catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Derives a variable-style name from a type text. A trailing "[]" is first replaced by "s",
     * then a name starting with a lowercase letter gets "Value" appended; otherwise only the first
     * letter is lowered. Examples: "String[]" becomes "Strings" then "strings"; "int" becomes
     * "intValue"; null stays null and "" stays "".
     */
    private String lcFirst(String text) {
        if (text == null) {
            return null;
        }
        if (text.endsWith("[]")) {
            text = text.substring(0, text.length() - 2) + "s";
        }
        if (text.length() == 0) {
            return "";
        }
        if (text.charAt(0) >= 'a' && text.charAt(0) <= 'z') {
            return text + "Value";
        }
        return text.substring(0, 1).toLowerCase() + text.substring(1);
    }
}
