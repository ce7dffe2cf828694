// Stands in for IntelliJ IDEA 7's EditorTextField: a one-line text field backed by a Document.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import ideastub.HostDocument;
import ideastub.Stub;

import javax.swing.JComponent;

public class EditorTextField extends JComponent {
    private final Document document;

    public EditorTextField(String text) {
        this(Stub.of(HostDocument.class, null, text), null, null);
    }

    /**
     * Project and file type are ignored and nothing is painted, unlike IDEA's visible,
     * highlighting editor.
     */
    public EditorTextField(Document document, Project project, FileType fileType) {
        this.document = document;
    }

    public String getText() {
        return document.getText();
    }

    public void setText(String text) {
        document.replaceString(0, document.getTextLength(), text);
    }

    public Document getDocument() {
        return document;
    }

    public void addDocumentListener(DocumentListener listener) {
        document.addDocumentListener(listener);
    }
}
