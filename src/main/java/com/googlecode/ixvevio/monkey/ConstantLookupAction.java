/*
 * Replaces the string literal under the caret with a reference to an existing static final field
 * whose initializer is the same literal. actionPerformed commits the documents and resolves the
 * file for the editor. isAvailable then checks that the caret sits on a string literal token.
 * invoke searches the project for equal literals that initialize static final fields, builds
 * "Class.FIELD" options, has the user confirm or pick one, and swaps the literal for the parsed
 * expression inside a command and a write action.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Action that replaces the string literal at the caret with an existing constant of the same value.
 */
public class ConstantLookupAction extends AnAction
{

    /**
     * True only when the leaf at the caret is a STRING_LITERAL token; on false the error dialog is
     * already shown here, so callers just stop.
     */
    public boolean isAvailable(Project project, Editor editor, PsiFile psifile) {

        PsiElement element = getElement(editor, psifile);
        if (element instanceof PsiJavaToken) {
            PsiJavaToken psiJavaToken = (PsiJavaToken) element;
            if (psiJavaToken.getTokenType().equals(JavaTokenType.STRING_LITERAL)) {
                return true;
            }
        }
        Messages.showErrorDialog("Can only lookup constants for string literals", "Invalid Element");
        return false;
    }

    public void invoke(Project project, Editor editor, PsiFile psifile) throws IncorrectOperationException {

        PsiElement element = getElement(editor, psifile);

        // The cast relies on isAvailable having accepted the same caret position just before;
        // invoke does not check the token type again.
        PsiJavaToken token = (PsiJavaToken) element;
        final String text = token.getText();
        // Strips the surrounding quotes for the search: the token "abc" has text of length 5, and
        // substring(1, 4) gives abc, with any escapes left as written.
        final String trimtext = text.substring(1, text.length() - 1);

        final PsiManager manager = element.getManager();

        PsiLiteralExpression[] literals = manager.getSearchHelper().findStringLiteralsContainingIdentifier(trimtext,
            GlobalSearchScope.allScope(project));
        // Becomes true at the first public constant found and then decides whether non-public
        // matches are still collected.
        boolean publicOptions = false;
        List options = new ArrayList();
        for (int i = 0; i < literals.length; i++) {
            PsiLiteralExpression literal = literals[i];
            // The search matches by identifier, so the full token text, with quotes and escapes,
            // is compared to keep only equal literals. The literal at the caret is not its own
            // constant.
            if (literal.getText().equals(text) && literal != element.getParent()) {
                PsiElement parent = literal.getParent();
                if (parent instanceof PsiField) {
                    PsiField psiField = (PsiField) parent;

                    PsiModifierList modifierList = psiField.getModifierList();
                    if (modifierList.hasModifierProperty(PsiModifier.STATIC)
                        && modifierList.hasModifierProperty(PsiModifier.FINAL)) {

                        // The first public constant clears every non-public option gathered so
                        // far, and later public ones are appended. For private A, public B and
                        // private C in that order, options ends as [B], since C is skipped below.
                        if (modifierList.hasModifierProperty(PsiModifier.PUBLIC)) {
                            if (!publicOptions) {
                                publicOptions = true;
                                options.clear();
                            }
                        }
                        else {
                            // Non-public constants are kept only while no public one has been
                            // seen, and only when their field reports itself writable.
                            if (publicOptions || !psiField.isWritable()) {
                                continue;
                            }
                        }
                        PsiClass containingClass = psiField.getContainingClass();
                        // The option uses the simple class name, or the qualified one for a class of
                        // another package that the file does not import, and is later parsed in the
                        // context of the replaced literal.
                        String className = containingClass.getName();
                        PsiJavaFile javaFile = (PsiJavaFile) psifile;
                        if (!((PsiJavaFile) containingClass.getContainingFile()).getPackageName().equals(javaFile.getPackageName())
                            && javaFile.getImportList().findSingleClassImportStatement(containingClass.getQualifiedName()) == null) {
                            className = containingClass.getQualifiedName();
                        }
                        String expression = className + "." + psiField.getName();
                        options.add(expression);
                    }
                }
            }
        }

        // Assigned exactly once on each path that reaches the replacement; an empty option list
        // returns before any change is made.
        final String selectedOption;
        if (options.size() == 0) {
            Messages.showErrorDialog("Can't find an existing constant!", "No Constant Found");
            return;
        }
        else {
            if (options.size() == 1) {

                // A single public option is used without asking; only a single non-public one
                // needs the confirmation below.
                selectedOption = (String) options.get(0);

                if (!publicOptions) {
                    int result = Messages.showYesNoDialog("There are no public constants for the literal " + text +
                        "\n but there was one private constant " + selectedOption + "\nWould you like to use this constant?",
                        "No Public Constant", UIManager.getIcon("OptionPane.questionIcon"));
                    // Only Yes (0) continues. No, or closing the dialog (-1), cancels the
                    // replacement.
                    if (result != 0) {
                        return;
                    }
                }
            }
            else {
                String[] optionsArray = (String[]) options.toArray(new String[options.size()]);

                String message;
                if (publicOptions) {
                    message = "There are multiple matches for the literal " + text + ".\nPlease choose a constant to use.";
                }
                else {
                    message = "There are no public constants for the literal " + text +
                        "\n but there are a number of non accessable constants.\nPlease choose a constant to use.";
                }
                // With several options the user chooses one from the list; if the dialog is not
                // confirmed, nothing is replaced.
                MessageDialog dialog = new MessageDialog("Replace with Constant", message, "refactoring.inlineParameter",
                    "OptionPane.questionIcon", optionsArray, true,
                    project, ListSelectionModel.SINGLE_SELECTION);
                dialog.show();
                if (!dialog.isOK()) {
                    return;
                }
                selectedOption = dialog.getSelectedListOption();
            }
        }

        // The option text is parsed with the literal token as context, so the class and field
        // names resolve as if written at that spot.
        final PsiExpression expressionFromText = manager.getElementFactory().createExpressionFromText(selectedOption, element);
        // The token's parent is the literal expression, and the whole expression is what gets
        // replaced, not only the token.
        final PsiLiteralExpression literalExp = (PsiLiteralExpression) element.getParent();

        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // An IncorrectOperationException here is only printed, so a failed replace
                    // leaves the literal in place without telling the user.
                    literalExp.replace(expressionFromText);
                } catch (IncorrectOperationException e) {
                    e.printStackTrace();
                }
            }
        };

        // The replace runs inside a write action, since PSI changes require one, and inside a
        // command, so it forms one named undoable step.
        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(runnable);
            }
        }, "Replace literal with constant", null);

    }

    /**
     * Run the intellij refactoring action.
     *
     * @param anActionEvent The intellij action event.
     */
    public void actionPerformed(AnActionEvent anActionEvent) {
        DataContext datacontext = anActionEvent.getDataContext();
        Project project = (Project) datacontext.getData(DataConstants.PROJECT);
        if (project == null) {
            return;
        }
        // Commits pending editor changes so the PSI tree matches the text before findElementAt
        // reads the caret offset.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        Editor editor = (Editor) datacontext.getData(DataConstants.EDITOR);
        // Without an editor or a PSI file for its document, the action returns quietly without any
        // dialog.
        if (editor != null) {
            PsiFile psifile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psifile == null) {
                return;
            }
            if (isAvailable(project, editor, psifile)) {
                try {
                    invoke(project, editor, psifile);
                } catch (IncorrectOperationException e) {
                    // The checked exception from invoke is rethrown unchecked, because
                    // actionPerformed cannot declare it.
                    throw new RuntimeException(e);
                }
            }
        }
        return;
    }

    protected PsiElement getElement(Editor editor, PsiFile psiFile) {

        // findElementAt returns the leaf at the caret offset, which for a string literal is the
        // PsiJavaToken tested in isAvailable.
        int offset = editor.getCaretModel().getOffset();
        return psiFile.findElementAt(offset);
    }

}
