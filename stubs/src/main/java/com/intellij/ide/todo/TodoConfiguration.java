// Stands in for IntelliJ IDEA 7's TodoConfiguration: the TODO patterns and filters, IDEA's two patterns by default.
package com.intellij.ide.todo;

import com.intellij.psi.search.TodoAttributes;
import com.intellij.psi.search.TodoPattern;

public class TodoConfiguration {
    private static final TodoConfiguration INSTANCE = new TodoConfiguration();
    private TodoPattern[] patterns = {
            new TodoPattern("\\btodo\\b.*", TodoAttributes.createDefault(), false),
            new TodoPattern("\\bfixme\\b.*", TodoAttributes.createDefault(), false)};
    private TodoFilter[] filters = new TodoFilter[0];

    public static TodoConfiguration getInstance() {
        return INSTANCE;
    }

    public TodoPattern[] getTodoPatterns() {
        return patterns;
    }

    /**
     * Only stores the array; IDEA also tells its listeners that the patterns changed.
     */
    public void setTodoPatterns(TodoPattern[] patterns) {
        this.patterns = patterns;
    }

    public TodoFilter[] getTodoFilters() {
        return filters;
    }

    public void setTodoFilters(TodoFilter[] filters) {
        this.filters = filters;
    }
}
