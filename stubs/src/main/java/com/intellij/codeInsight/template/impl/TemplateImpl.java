// Stands in for IntelliJ IDEA 7's TemplateImpl: a live template with its variables and segments.
package com.intellij.codeInsight.template.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateImpl {
    private final String key;
    private final String string;
    private final String group;
    private String description;
    private final List<String> variables = new ArrayList<>();
    private final List<String> segments = new ArrayList<>();
    private final TemplateContext context = new TemplateContext();

    public TemplateImpl(String key, String string, String group) {
        this.key = key;
        this.string = string;
        this.group = group;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Keeps only the name and drops the expression, default value and stop flag, unlike IDEA,
     * which keeps them with the variable.
     */
    public void addVariable(String name, String expression, String defaultValue, boolean isAlwaysStopAt) {
        variables.add(name);
    }

    /** The $NAME$ segments of the text, the editing stops. */
    public void parseSegments() {
        segments.clear();
        Matcher m = Pattern.compile("\\$(\\w+)\\$").matcher(string);
        while (m.find()) segments.add(m.group(1));
    }

    public TemplateContext getTemplateContext() {
        return context;
    }

    public String toString() {
        return key + " (" + group + ") \"" + string + "\" " + description + " variables=" + variables
                + " segments=" + segments + " context=" + context;
    }
}
