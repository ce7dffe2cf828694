// Part of the host stand-in for IntelliJ IDEA 7: Messages' dialogs where there is no display. The API jar's Messages then hands IDEA's TestDialog only the text, so the host prints that and answers with the queued button.
package ideastub;

import java.util.List;

public class HostMessages {
    /** Messages.setTestDialog would log that it is for tests only, so the field it sets is set directly. */
    static void install() throws ReflectiveOperationException {
        java.lang.reflect.Field field = com.intellij.openapi.ui.Messages.class.getDeclaredField("ourTestImplementation");
        field.setAccessible(true);
        field.set(null, (com.intellij.openapi.ui.TestDialog) HostMessages::show);
    }

    /** The button's index: a number as typed, OK or Yes the first, No the second; Cancel, or no answer, closes the dialog (-1). */
    static int show(String message) {
        Host.println("message: " + message);
        List<String> answer = Host.answers.poll();
        String button = answer == null ? "Cancel" : answer.get(answer.size() - 1);
        Host.println(answer == null ? "  (no answer queued and no display: cancelled)" : "  pressed: " + button);
        if (button.matches("\\d+")) return Integer.parseInt(button);
        if (button.equalsIgnoreCase("OK") || button.equalsIgnoreCase("Yes")) return 0;
        if (button.equalsIgnoreCase("No")) return 1;
        if (button.equalsIgnoreCase("Cancel")) return -1;
        throw new IllegalArgumentException("not a button: " + button);
    }
}
