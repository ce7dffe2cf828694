// Stands in for IntelliJ IDEA 7's TodoView: a project component whose two panels' settings are the fields h and i, each holding its selected filter's name in field e.
package com.intellij.ide.todo;

public class TodoView {
    private final PanelSettings h = new PanelSettings();
    private final PanelSettings i = new PanelSettings();

    public String getSelectedFilters() {
        return h.e + ", " + i.e;
    }

    static class PanelSettings {
        private String e;
    }
}
