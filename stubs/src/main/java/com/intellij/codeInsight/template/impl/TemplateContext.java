// Stands in for IntelliJ IDEA 7's TemplateContext: where a live template is offered.
package com.intellij.codeInsight.template.impl;

public class TemplateContext {
    public boolean JAVA_CODE = true;
    public boolean XML = false;

    public String toString() {
        return (JAVA_CODE ? "JAVA_CODE" : "") + (JAVA_CODE && XML ? "," : "") + (XML ? "XML" : "");
    }
}
