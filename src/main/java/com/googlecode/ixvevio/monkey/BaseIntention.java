/*
 * Base for intentions that gives subclasses a shared family name, helpers that find PSI elements
 * around the editor caret, and a write action around their invocation.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiParameter;

public abstract class BaseIntention implements IntentionAction {
    protected Logger logger = Logger.getInstance(getClass().getName());

    public String getFamilyName() {
        return "PurpleMonkeyDishwasher";
    }

    protected PsiParameter getParameter(Editor editor, PsiFile psiFile) {
        PsiElement element = getElement(editor, psiFile);
        // On a parameter's name the identifier's parent is the parameter; otherwise the caret is
        // taken to sit just after it, so the previous sibling is checked.
        if (element instanceof PsiIdentifier) {
            element = element.getParent();
        } else if (element != null) {
            element = element.getPrevSibling();
        }

        if (element instanceof PsiParameter) {
            return ((PsiParameter) element);
        }
        return null;

    }

    protected PsiElement getContainingElement(PsiElement element, Class requiredClass) {
        // Starts with the element itself and climbs parents, stopping at the first instance of
        // requiredClass; returns null if the root is passed without a match.
        for (; element != null; element = element.getParent()) {
            if (requiredClass.isAssignableFrom(element.getClass())) {
                break;
            }
        }
        return element;
    }

    protected PsiElement getElement(final Editor editor, final PsiFile psiFile) {
        final int offset = editor.getCaretModel().getOffset();
        return psiFile.findElementAt( offset );
    }


    /**
     * Returning true makes the platform run invoke inside a write action, so subclasses may change
     * PSI directly.
     */
    public boolean startInWriteAction() {
        return true;
    }
}
