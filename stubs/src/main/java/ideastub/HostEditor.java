// Part of the host stand-in for IntelliJ IDEA 7: the text editor of the open file, with its caret.
package ideastub;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;

public abstract class HostEditor implements Editor {
    final HostDocument document;
    final CaretModel caret;
    /**
     * The caret is a plain offset, so edits before it do not shift it as IDEA's caret would;
     * moveToOffset stores any value, and getOffset clamps it to the text length.
     */
    int offset;

    public HostEditor(HostDocument document) {
        this.document = document;
        caret = Stub.of(Caret.class, this);
    }

    public Document getDocument() {
        return document;
    }

    public CaretModel getCaretModel() {
        return caret;
    }

    public Project getProject() {
        return Host.project;
    }

    public boolean isDisposed() {
        return false;
    }

    public LogicalPosition offsetToLogicalPosition(int offset) {
        int line = document.getLineNumber(offset);
        return new LogicalPosition(line, offset - document.getLineStartOffset(line));
    }

    public int logicalPositionToOffset(LogicalPosition position) {
        return Math.min(document.getLineStartOffset(position.line) + position.column, document.getTextLength());
    }

    public abstract static class Caret implements CaretModel {
        private final HostEditor editor;

        public Caret(HostEditor editor) {
            this.editor = editor;
        }

        public int getOffset() {
            return Math.min(editor.offset, editor.document.getTextLength());
        }

        public void moveToOffset(int offset) {
            editor.offset = offset;
        }

        public LogicalPosition getLogicalPosition() {
            return editor.offsetToLogicalPosition(getOffset());
        }

        public void moveToLogicalPosition(LogicalPosition position) {
            editor.offset = editor.logicalPositionToOffset(position);
        }
    }
}
