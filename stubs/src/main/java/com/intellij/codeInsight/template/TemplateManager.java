// Stands in for IntelliJ IDEA 7's TemplateManager: creates live templates.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.project.Project;

public class TemplateManager {
    private static final TemplateManager INSTANCE = new TemplateManager();

    /**
     * The project is ignored and every project shares one instance, unlike IDEA, where each
     * project has its own.
     */
    public static TemplateManager getInstance(Project project) {
        return INSTANCE;
    }

    public TemplateImpl createTemplate(String key, String group, String text) {
        return new TemplateImpl(key, text, group);
    }
}
