package com.googlecode.ixvevio.monkey;

import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateContext;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.ide.todo.TodoConfiguration;
import com.intellij.ide.todo.TodoFilter;
import com.intellij.ide.todo.TodoView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.psi.search.TodoAttributes;
import com.intellij.psi.search.TodoPattern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ChangeCardAction extends AnAction {
    private static final String BLAH = "Blah";
    protected Logger logger = Logger.getInstance(getClass().getName());

    public void actionPerformed(AnActionEvent anActionEvent) {
        DataContext dataContext = anActionEvent.getDataContext();
        Project project = (Project) dataContext.getData("project");
        TextFieldDialog dialog = new TextFieldDialog("Change Storycard", "Please type the new Storycard ID", project);
        
        VcsConfiguration vcsConfiguration = VcsConfiguration.getInstance(project);
        String lastNonEmptyCommitMessage = vcsConfiguration.getLastNonEmptyCommitMessage();
        dialog.setText(lastNonEmptyCommitMessage);
        dialog.show();

        // Cancel, null or whitespace-only input leaves everything as it was; the trimmed text is
        // what every step uses.
        if (dialog.isOK()) {
            String text = dialog.getText();
            if (text != null) {
                text = text.trim();
                if (text.length() > 0) {
                    setUpCvs(text, project);
                    setUpLiveTemplates(text, project);
                    setUpTodos(text, project);
                }
            }
        }
    }

    private void setUpCvs(String story, Project project) {
        VcsConfiguration vcsConfiguration = VcsConfiguration.getInstance(project);
        // Saving the ID as a commit message means the next dialog opens prefilled with it.
        vcsConfiguration.saveCommitMessage(story);
    }

    private void setUpTodos(String story, Project project) {
        updateTodos(story, project);
    }

    private void setUpTodoView(String story, Project project) {
        try {
            // Any failure here is logged rather than thrown, so the filter update that follows
            // still completes.
            TodoView todoView = project.getComponent(TodoView.class);
            setUpView(todoView, story, "h");
            setUpView(todoView, story, "i");
        } catch (Exception e) {
            logger.error("Can't mess with TodoView: " + e);
        }
    }

    /**
     * Reads the private field fieldName of the view, then sets field e of that object to the
     * story; either name missing on the runtime class throws NoSuchFieldException.
     */
    private void setUpView(TodoView todoView, String story, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = todoView.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object settings = field.get(todoView);
        Field selectedTodoFilter = settings.getClass().getDeclaredField("e");
        selectedTodoFilter.setAccessible(true);
        selectedTodoFilter.set(settings, story);
    }

    private void updateTodos(String story, Project project) {
        //Clean up the todo settings
        TodoConfiguration todo = TodoConfiguration.getInstance();
        TodoPattern[] todoPatterns = todo.getTodoPatterns();
        TodoPattern existing = null;
        int insertIndex = todoPatterns.length;
        // Finds the first pattern whose regex starts with the FIX prefix, which is replaced so one
        // story pattern is kept; if none is found insertIndex stays past the end.
        for (int i = 0; i < todoPatterns.length; i++) {
            TodoPattern todoPattern = todoPatterns[i];
            Pattern pattern = todoPattern.getPattern();
            if (pattern.pattern().startsWith("\\bFIX ")) {
                insertIndex = i;
                existing = todoPattern;
                break;
            }
        }

        // Example: three patterns with FIX at index 1 gives length 3 and an in-place replacement;
        // with no FIX pattern the length is 4 and the new pattern is appended at index 3.
        int length = Math.max(insertIndex + 1, todoPatterns.length);
        TodoPattern[] newPatterns = new TodoPattern[length];
        System.arraycopy(todoPatterns, 0, newPatterns, 0, todoPatterns.length);
        // Pattern.quote keeps characters of the ID literal, so story ABC-1 matches text such as
        // FIX ABC-1 followed by anything.
        TodoPattern newPattern = new TodoPattern("\\bFIX " + Pattern.quote(story) + "\\b.*", TodoAttributes.createDefault(), false);
        newPatterns[insertIndex] = newPattern;

        TodoFilter[] todoFilters = todo.getTodoFilters();
        List list = new ArrayList();
        for (int i = 0; i < todoFilters.length; i++) {
            TodoFilter todoFilter = todoFilters[i];
            // The old pattern is removed from every filter and filters left empty are dropped, so
            // the previous story's own filter disappears; existing is null when no old pattern was
            // found.
            if (todoFilter.contains(existing)) {
                todoFilter.removeTodoPattern(existing);
            }
            if (!todoFilter.isEmpty()) {
                list.add(todoFilter);
            }
        }
        // A new filter named after the story holds only the new pattern and is appended last.
        TodoFilter filter = new TodoFilter();
        filter.setName(story);
        filter.addTodoPattern(newPattern);
        list.add(filter);
        TodoFilter[] newFilters = (TodoFilter[]) list.toArray(new TodoFilter[0]);
        todo.setTodoPatterns(newPatterns);
        setUpTodoView(story, project);
        todo.setTodoFilters(newFilters);
    }

    private void setUpLiveTemplates(String story, Project project) {
        TemplateSettings templateSettings = TemplateSettings.getInstance();
        TemplateManager manager = TemplateManager.getInstance(project);
        // Abbreviation j in the user group expands to a line comment for the story, ending with a
        // space for the text that follows.
        TemplateImpl codeTemplate = (TemplateImpl) manager.createTemplate("j", "user", "// FIX " + story + " ");
        codeTemplate.setDescription("Insert a Java fix comment for " + story + ".");
        templateSettings.addTemplate(codeTemplate);

        TemplateImpl xmlTemplate = (TemplateImpl) manager.createTemplate("x", "user", "<!-- FIX " + story + " $COMMENT$ -->");
        // COMMENT is filled in by the user after expansion; parseSegments parses the text so its
        // $COMMENT$ placeholder is known to the template.
        xmlTemplate.addVariable("COMMENT", "", "", true);
        xmlTemplate.parseSegments();
        xmlTemplate.setDescription("Insert a XML fix comment for " + story + ".");
        TemplateContext templateContext = xmlTemplate.getTemplateContext();
        // Limits the x template to XML instead of Java code.
        templateContext.JAVA_CODE = false;
        templateContext.XML = true;
        templateSettings.addTemplate(xmlTemplate);
    }
}
