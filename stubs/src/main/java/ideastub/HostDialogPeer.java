// Part of the host stand-in for IntelliJ IDEA 7: the peer of every DialogWrapper (Messages' dialogs among them); it prints the dialog and takes its answer from `answer`.
package ideastub;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import com.intellij.peer.PeerFactory;
import com.intellij.ui.EditorTextField;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

public abstract class HostDialogPeer extends DialogWrapperPeer {
    private final DialogWrapper wrapper;
    private String title = "";
    private JComponent content = new JPanel();
    private JDialog window;
    /**
     * This is a root pane of its own, holding neither the content nor the window that show may
     * open, while in IDEA the peer's root pane is the dialog's.
     */
    private final JRootPane rootPane = new JRootPane();

    public HostDialogPeer(DialogWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContentPane(JComponent content) {
        this.content = content;
    }

    public Container getContentPane() {
        return content;
    }

    public void show() {
        List<Component> all = new ArrayList<>();
        collect(content, all);
        Host.println("dialog: " + title);
        List<AbstractButton> buttons = new ArrayList<>();
        for (Component c : all) {
            if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().length() > 0) Host.println("  " + ((JLabel) c).getText());
            else if (c instanceof JTextComponent) Host.println("  field: " + ((JTextComponent) c).getText());
            else if (c instanceof EditorTextField) Host.println("  field: " + ((EditorTextField) c).getText());
            else if (c instanceof JList) {
                JList list = (JList) c;
                for (int i = 0; i < list.getModel().getSize(); i++) Host.println("  row: " + list.getModel().getElementAt(i));
            } else if (c instanceof JComboBox) {
                JComboBox box = (JComboBox) c;
                for (int i = 0; i < box.getItemCount(); i++) Host.println("  choice: " + box.getItemAt(i));
            } else if (c instanceof JButton && ((JButton) c).getText() != null && ((JButton) c).getText().length() > 0) buttons.add((AbstractButton) c);
        }
        StringBuilder names = new StringBuilder("  buttons:");
        for (AbstractButton b : buttons) names.append(" [").append(b.getText()).append("]");
        Host.println(names.toString());
        List<String> answer = Host.answers.poll();
        if (answer == null) {
            if (GraphicsEnvironment.isHeadless()) {
                Host.println("  (no answer queued and no display: cancelled)");
                // With no queued answer and no display, the dialog is cancelled at once, where
                // IDEA would wait for the user.
                wrapper.doCancelAction();
            } else {
                window = new JDialog((java.awt.Frame) null, title, true);
                window.setContentPane(content);
                window.pack();
                window.setVisible(true);
            }
            return;
        }
        answer(all, buttons, new ArrayList<>(answer));
    }

    /** Text fields take the items in order, lists and choices the rows named, and the last item presses its button. */
    private void answer(List<Component> all, List<AbstractButton> buttons, List<String> items) {
        AbstractButton press = buttons.isEmpty() ? null : buttons.get(0);
        if (!items.isEmpty()) {
            for (AbstractButton b : buttons) {
                if (b.getText().replace("&", "").equalsIgnoreCase(items.get(items.size() - 1))) press = b;
            }
            if (press != null && press.getText().replace("&", "").equalsIgnoreCase(items.get(items.size() - 1))) items.remove(items.size() - 1);
        }
        for (Component c : all) {
            if (items.isEmpty()) break;
            if (c instanceof JTextComponent) ((JTextComponent) c).setText(items.remove(0));
            else if (c instanceof EditorTextField) ((EditorTextField) c).setText(items.remove(0));
            else if (c instanceof JList) {
                JList list = (JList) c;
                List<Integer> rows = new ArrayList<>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (items.contains(String.valueOf(list.getModel().getElementAt(i)))) rows.add(i);
                }
                list.setSelectedIndices(rows.stream().mapToInt(Integer::intValue).toArray());
                for (int row : rows) items.remove(String.valueOf(list.getModel().getElementAt(row)));
            } else if (c instanceof JComboBox) {
                JComboBox box = (JComboBox) c;
                for (int i = 0; i < box.getItemCount(); i++) {
                    if (items.get(0).equals(String.valueOf(box.getItemAt(i)))) box.setSelectedIndex(i);
                }
                items.remove(0);
            }
        }
        if (press == null) throw new IllegalStateException("the dialog has no button to press");
        Host.println("  pressed: " + press.getText());
        press.doClick(0);
    }

    private static void collect(Component c, List<Component> all) {
        all.add(c);
        if (c instanceof Container && !(c instanceof EditorTextField) && !(c instanceof JComboBox)) {
            for (Component child : ((Container) c).getComponents()) collect(child, all);
        }
    }

    protected void dispose() {
        if (window != null) window.dispose();
    }

    public JRootPane getRootPane() {
        return rootPane;
    }

    /**
     * This and the size and layout calls below do nothing, even for the window show may open,
     * which is always modal and packed to its content.
     */
    public void setModal(boolean modal) {
    }

    public void setResizable(boolean resizable) {
    }

    public void setSize(int width, int height) {
    }

    /**
     * This gives the content's preferred size, not the size of any window shown.
     */
    public Dimension getSize() {
        return content.getPreferredSize();
    }

    public Dimension getPreferredSize() {
        return content.getPreferredSize();
    }

    public void pack() {
    }

    public void validate() {
    }

    public void repaint() {
    }

    public void centerInParent() {
    }

    /**
     * This is always false, even while the window from show is open, unlike IDEA's peer, which
     * reports the dialog's own state.
     */
    public boolean isVisible() {
        return false;
    }

    public boolean isShowing() {
        return false;
    }

    public abstract static class Factory extends DialogWrapperPeerFactory {
        public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) {
            return Stub.of(HostDialogPeer.class, wrapper);
        }

        public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent) {
            return Stub.of(HostDialogPeer.class, wrapper);
        }

        public DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent) {
            return Stub.of(HostDialogPeer.class, wrapper);
        }
    }

    public abstract static class Peers extends PeerFactory {
        private final DialogWrapperPeerFactory dialogs = Stub.of(Factory.class);

        public DialogWrapperPeerFactory getDialogWrapperPeerFactory() {
            return dialogs;
        }
    }
}
