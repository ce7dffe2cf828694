// Stands in for IntelliJ IDEA 7's TemplateSettings: the live templates of the IDE.
package com.intellij.codeInsight.template.impl;

import java.util.ArrayList;
import java.util.List;

public class TemplateSettings {
    private static final TemplateSettings INSTANCE = new TemplateSettings();
    private final List<TemplateImpl> templates = new ArrayList<>();

    public static TemplateSettings getInstance() {
        return INSTANCE;
    }

    public void addTemplate(TemplateImpl template) {
        templates.add(template);
    }

    public List<TemplateImpl> getTemplates() {
        return templates;
    }
}
