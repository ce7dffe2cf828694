// Stands in for IntelliJ IDEA 7's FileTemplate: a named Velocity template for a new file.
package com.intellij.ide.fileTemplates;

public interface FileTemplate {
    String getName();

    String getExtension();

    String getText();
}
