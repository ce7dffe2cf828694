// Stands in for IntelliJ IDEA 7's FileTemplateUtil: merges a template with Apache Velocity into a new Java file of a directory.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTemplateUtil {
    private static final Pattern TYPE = Pattern.compile("\\b(?:class|interface|enum)\\s+(\\w+)");

    /** The created class (or the file, where it holds none) is handed back in createdElement[0]. */
    public static void createFromTemplate(PsiElement[] createdElement, FileTemplate template, String fileName, Properties props, Project project, PsiDirectory directory) throws Exception {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute"); // no velocity.log in the current folder
        engine.init();
        VelocityContext context = new VelocityContext();
        for (String name : props.stringPropertyNames()) context.put(name, props.getProperty(name));
        StringWriter out = new StringWriter();
        engine.evaluate(context, out, template.getName(), template.getText());
        String text = out.toString();
        if (fileName == null) {
            Matcher m = TYPE.matcher(text);
            if (!m.find()) throw new Exception("Template " + template.getName() + " declares no class");
            fileName = m.group(1);
        }
        directory.checkCreateFile(fileName + "." + template.getExtension());
        PsiFile file = PsiManager.getInstance(project).getElementFactory().createFileFromText(fileName + "." + template.getExtension(), text);
        PsiFile created = (PsiFile) directory.add(file);
        createdElement[0] = created instanceof PsiJavaFile && ((PsiJavaFile) created).getClasses().length > 0
                ? ((PsiJavaFile) created).getClasses()[0] : created;
    }
}
