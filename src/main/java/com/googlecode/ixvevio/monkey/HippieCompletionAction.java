/*
 * Cycles the word before the caret through other words in the same document that start with the
 * same prefix, one candidate per invocation. The first call at a new caret position captures the
 * prefix and its start. Each substitution records the resulting caret position in lastOffset, so a
 * repeated call with the caret still there continues from matchOffset instead of starting over.
 * Candidates come from searchForWord, must begin at a word boundary and must differ from the last
 * inserted word. substitute writes them inside an undoable command and a write action.
 */
package com.googlecode.ixvevio.monkey;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

/**
 * This action will cycle through the words in the current file starting with the word the cursor is in or next to.
 */
public class HippieCompletionAction extends AnAction {
    /**
     * Prefix being completed; when it is empty, every word counts as a candidate.
     */
    private String searchTerm;
    private String lastMatch;
    /**
     * Caret offset left by the last substitution; -1 means no session yet, and any other caret
     * position starts a new one.
     */
    private int lastOffset = -1;
    /**
     * Start of the current candidate in the document; the next search continues from here.
     */
    private int matchOffset = -1;

    @Override
    public void actionPerformed(AnActionEvent actionEvent) {
        Project project = (Project) actionEvent.getDataContext().getData(DataConstants.PROJECT);
        final Editor editor = (Editor) actionEvent.getDataContext().getData(DataConstants.EDITOR);
        // Backward search is chosen when the triggering input event's description contains
        // keyText=K; any other trigger searches forward.
        final boolean searchUp = actionEvent.getInputEvent().paramString().indexOf("keyText=K") != -1;
        if (editor == null) {
            return;
        }
        CaretModel caretModel = editor.getCaretModel();

        int offset = caretModel.getOffset();
        Document document = editor.getDocument();
        String text = document.getText();
        // Recomputed on every call: after a substitution it finds the start of the inserted word,
        // so the next candidate replaces that whole word rather than just the prefix.
        final int startOffset = findStartOfWord(text, offset);
        if (offset != lastOffset) {
            searchTerm = text.substring(startOffset, offset);
            matchOffset = startOffset;
            lastMatch = searchTerm;
        }
        while (matchOffset >= 0) {
            int newMatch = searchForWord(text, searchUp);
            if (newMatch == -1) {
                return;
            }
            matchOffset = newMatch;
            // A hit preceded by a letter or underscore lies inside a longer word, such as prefix
            // fo inside barfoo, so it is skipped and the search resumes from that hit.
            if (matchOffset != 0) {
                char previousChar = text.charAt(matchOffset - 1);
                if (isWordChar(previousChar)) {
                    continue;
                }
            }
            int endOffset = findEndOfWord(text, matchOffset);
            if (endOffset > matchOffset) {
                final String replaceString = text.substring(matchOffset, endOffset);
                // Only the previous word is compared, so consecutive equal hits are skipped but a
                // word can come back later; if the next hits are foo, foo, for, the second foo is
                // passed over.
                if (!replaceString.equals(lastMatch)) {
                    lastMatch = replaceString;
                    substitute(editor, startOffset, offset, replaceString, project, searchUp);
                    return;
                }
            }
        }
    }

    /**
     * Returns the start of the next candidate after the current one, or before it when searching
     * up, or -1 when none remains. Forward search resumes past lastMatch. With a non-empty prefix
     * it is a plain substring search; with an empty prefix it skips non-word characters and, going
     * up, moves back to the start of the word it lands in.
     */
    private int searchForWord(String text, boolean searchUp) {
        int pos = searchUp ? matchOffset - 1 : matchOffset + lastMatch.length();
        if (searchTerm.length() == 0) {
            int inc = searchUp ? -1 : 1;
            while (pos >= 0 && pos < text.length() && !isWordChar(text.charAt(pos))) {
                pos = pos + inc;
            }
            if (pos >= text.length()) {
                return -1;
            }
            if (searchUp) {
                pos = findStartOfWord(text, pos);
            }
            return pos;
        } else {
            return searchUp ? text.lastIndexOf(searchTerm, pos) : text.indexOf(searchTerm, pos);
        }
    }

    private void substitute(final Editor editor, final int startOffset, final int offset, final String replaceString, Project project, final boolean searchUp) {
        final Runnable runnable = new Runnable() {
            public void run() {
                Document document = editor.getDocument();
                document.replaceString(startOffset, offset, replaceString);
                // Change in length caused by the edit: replacing fo at 8..10 with foobar gives 6 -
                // 10 + 8 = 4, leaving the caret and lastOffset at 14.
                int moveOffset = replaceString.length() - offset + startOffset;
                lastOffset = offset + moveOffset;
                editor.getCaretModel().moveToOffset(lastOffset);
                // A candidate after the replaced span has moved by the same amount, so the stored
                // offset is shifted to keep pointing at it.
                if (matchOffset > startOffset) {
                    matchOffset = matchOffset + moveOffset;
                }
            }

        };
        // Document changes have to run in a write action; wrapping that in a command makes each
        // substitution one undoable step named HippieCompletion.
        CommandProcessor.getInstance().executeCommand(project, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(runnable);
            }
        }, "HippieCompletion", null);
    }

    private int findEndOfWord(String text, int offset) {
        while (offset < text.length() && isWordChar(text.charAt(offset))) {
            offset++;
        }
        return offset;
    }

    private int findStartOfWord(String text, int offset) {
        while (offset > 0 && isWordChar(text.charAt(offset - 1))) {
            offset--;
        }
        return offset;
    }

    private boolean isWordChar(char ch) {
        // Only ASCII letters and underscore count, so digits end a word: foo1 yields the candidate
        // foo.
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '_';
    }
}
