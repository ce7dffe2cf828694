// Stands in for IntelliJ IDEA 7's TodoFilter: a named set of TODO patterns.
package com.intellij.ide.todo;

import com.intellij.psi.search.TodoPattern;

import java.util.LinkedHashSet;
import java.util.Set;

public class TodoFilter {
    private String name = "";
    private final Set<TodoPattern> patterns = new LinkedHashSet<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean contains(TodoPattern pattern) {
        return patterns.contains(pattern);
    }

    public void addTodoPattern(TodoPattern pattern) {
        patterns.add(pattern);
    }

    public void removeTodoPattern(TodoPattern pattern) {
        patterns.remove(pattern);
    }

    public boolean isEmpty() {
        return patterns.isEmpty();
    }

    public String toString() {
        StringBuilder s = new StringBuilder(name).append(" [");
        for (TodoPattern p : patterns) s.append(' ').append(p.getPattern().pattern());
        return s.append(" ]").toString();
    }
}
