package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.util.IncorrectOperationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Intention to change a field to a constant, or a constant to a field, renaming it to match.
 */
public class ConstantToFieldIntention extends BaseIntention
{

    /**
     * Set by isAvailable and read by getText and invoke, so it reflects the field checked most
     * recently.
     */
    private boolean constant;

    public String getText() {
        return constant ? "Convert Constant to Field" : "Convert Field to Constant";
    }

    public String getFamilyName() {
        return "PurpleMonkeyDishwasher";
    }

    /**
     * Is this intention available at the current location in the source?
     *
     * @param project The currently running project.
     * @param editor  The current editor inside the project running.
     * @param psifile The current file loaded into the editor.
     *
     * @return Is this intention current available.
     */
    public boolean isAvailable(Project project, Editor editor, PsiFile psifile) {
        PsiElement element = getElement(editor, psifile);
        PsiField psiField = (PsiField) getContainingElement(element, PsiField.class);
        if (psiField == null) {
            return false;
        }
        // Fields without an initializer are not offered the conversion.
        if (psiField.getInitializer() == null) {
            return false;
        }
        PsiModifierList modifierList = psiField.getModifierList();
        constant = modifierList.hasModifierProperty(PsiModifier.STATIC) &&
            modifierList.hasModifierProperty(PsiModifier.FINAL);
        return true;
    }

    public void invoke(Project project, Editor editor, PsiFile psifile) throws IncorrectOperationException {

        PsiElement element = getElement(editor, psifile);
        PsiField psiField = (PsiField) getContainingElement(element, PsiField.class);

        // Both modifiers flip together: a constant loses static and final, and a field gains both.
        psiField.getModifierList().setModifierProperty(PsiModifier.STATIC, !constant);
        psiField.getModifierList().setModifierProperty(PsiModifier.FINAL, !constant);

        RenameProcessor renameprocessor = new RenameProcessor(project, psiField, getNewName(psiField.getName()), true, true);
        renameprocessor.run();
    }

    /**
     * Start in a write action?
     *
     * @return Is in a write action.
     */
    public boolean startInWriteAction() {
        // invoke changes modifiers and renames the field, so it needs a write action.
        return true;
    }

    /**
     * Get the new name for this form of variable.
     *
     * @param oldName The old variable name.
     * @return The new variable name or the old one if not needed.
     */
    private String getNewName(String oldName) {
        // Names already in the target style are kept.
        if ((constant && oldName.matches("[a-z][A-Za-z0-9]+")) ||
            (!constant && oldName.matches("[A-Z0-9_]+"))) {
            return oldName;
        }
        if (constant) {
            StringBuffer sb = new StringBuffer();
            // Constant to field: the name is lowercased, then each underscore plus letter becomes
            // that letter in upper case, so MAX_SIZE becomes maxSize.
            Pattern pattern = Pattern.compile("_([a-z])");
            Matcher matcher = pattern.matcher(oldName.toLowerCase());
            while (matcher.find()) {
                String letter = matcher.group(1);
                matcher.appendReplacement(sb, letter.toUpperCase());
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
        // Field to constant: an underscore goes before an upper-case letter that follows a
        // lower-case letter or digit, or that starts a word after capitals, so maxSize becomes
        // MAX_SIZE and maxURLSize MAX_URL_SIZE.
        return oldName.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", "_").toUpperCase();
    }
}
