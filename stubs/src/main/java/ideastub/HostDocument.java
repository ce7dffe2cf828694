// Part of the host stand-in for IntelliJ IDEA 7: the Document of a file (or of a text field), written back to its file when a command ends.
package ideastub;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import java.util.ArrayList;
import java.util.List;

public abstract class HostDocument implements Document {
    final HostFile file;
    private final StringBuilder text;
    private final List<DocumentListener> listeners = new ArrayList<>();
    private long stamp;
    boolean changed;

    public HostDocument(HostFile file, String text) {
        this.file = file;
        this.text = new StringBuilder(text);
    }

    /** The file the document belongs to, or null for a text field's. */
    public HostFile file() {
        return file;
    }

    public String getText() {
        return text.toString();
    }

    public CharSequence getCharsSequence() {
        return text;
    }

    public int getTextLength() {
        return text.length();
    }

    public void replaceString(int start, int end, CharSequence s) {
        change(start, end, s);
    }

    public void insertString(int offset, CharSequence s) {
        change(offset, offset, s);
    }

    public void deleteString(int start, int end) {
        change(start, end, "");
    }

    public void setText(CharSequence s) {
        change(0, text.length(), s);
    }

    /**
     * Changes are taken outside write actions too, whereas IDEA's documents demand a write action
     * for any change.
     */
    private void change(int start, int end, CharSequence s) {
        String old = text.substring(start, end);
        DocumentEvent event = Stub.of(HostDocumentEvent.class, this, start, old, s.toString());
        for (DocumentListener listener : new ArrayList<>(listeners)) listener.beforeDocumentChange(event);
        text.replace(start, end, s.toString());
        stamp++;
        changed = true;
        for (DocumentListener listener : new ArrayList<>(listeners)) listener.documentChanged(event);
        Host.documentChanged(this);
    }

    /** Takes the file's text from disk when it differs, as IDEA does at a refresh for a document with no unsaved changes. */
    void reload() {
        try {
            String now = new String(file.contentsToByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            if (now.contentEquals(text)) return;
            change(0, text.length(), now);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        changed = false;
        Host.changedDocuments.remove(this);
    }

    public int getLineNumber(int offset) {
        int line = 0;
        for (int i = 0; i < offset && i < text.length(); i++) if (text.charAt(i) == '\n') line++;
        return line;
    }

    public int getLineStartOffset(int line) {
        int offset = 0;
        for (int l = 0; l < line; l++) {
            offset = text.indexOf("\n", offset);
            if (offset < 0) return text.length();
            offset++;
        }
        return offset;
    }

    public int getLineEndOffset(int line) {
        int end = text.indexOf("\n", getLineStartOffset(line));
        return end < 0 ? text.length() : end;
    }

    public long getModificationStamp() {
        return stamp;
    }

    /**
     * This is always true, though IDEA's documents can be read-only.
     */
    public boolean isWritable() {
        return true;
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    public abstract static class HostDocumentEvent extends DocumentEvent {
        private final int offset;
        private final String oldText;
        private final String newText;

        public HostDocumentEvent(HostDocument document, int offset, String oldText, String newText) {
            super(document);
            this.offset = offset;
            this.oldText = oldText;
            this.newText = newText;
        }

        public Document getDocument() {
            return (Document) getSource();
        }

        public int getOffset() {
            return offset;
        }

        public int getOldLength() {
            return oldText.length();
        }

        public int getNewLength() {
            return newText.length();
        }

        public CharSequence getOldFragment() {
            return oldText;
        }

        public CharSequence getNewFragment() {
            return newText;
        }
    }
}
