// Stands in for IntelliJ IDEA 7's PsiElementListCellRenderer: renders PSI elements in a list as "text container", sorted by that text.
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.util.Comparator;

public abstract class PsiElementListCellRenderer extends JLabel implements ListCellRenderer {
    public abstract String getElementText(PsiElement element);

    protected abstract String getContainerText(PsiElement element, String name);

    protected abstract int getIconFlags();

    protected Icon getIcon(PsiElement element) {
        return null;
    }

    public String getText(PsiElement element) {
        String name = getElementText(element);
        String container = getContainerText(element, name);
        return container == null ? name : name + " " + container;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setText(value instanceof PsiElement ? getText((PsiElement) value) : String.valueOf(value));
        setOpaque(isSelected);
        setBackground(list.getSelectionBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        return this;
    }

    public Comparator getComparator() {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                return getText((PsiElement) o1).compareTo(getText((PsiElement) o2));
            }
        };
    }

    /** Typing in the list selects the first row starting with what is typed; the host has no typing in lists. */
    public void installSpeedSearch(JList list) {
    }
}
