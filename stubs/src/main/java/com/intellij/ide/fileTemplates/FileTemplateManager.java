// Stands in for IntelliJ IDEA 7's FileTemplateManager: the file templates of IDEA's config folder (fileTemplates/) and those the plugins ship.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileTemplateManager {
    private static final FileTemplateManager INSTANCE = new FileTemplateManager();
    /**
     * Only names ending in .java.ft are found, and getExtension always gives java, so only Java
     * templates exist here, unlike IDEA, whose file templates may have any extension.
     */
    private static final String SUFFIX = ".java.ft";
    private final List<String> recentNames = new ArrayList<>();
    /** The plugins' class loaders, searched for shipped templates under fileTemplates/. */
    public static final List<ClassLoader> pluginLoaders = new ArrayList<>();

    public static FileTemplateManager getInstance() {
        return INSTANCE;
    }

    public Properties getDefaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("USER", System.getProperty("user.name"));
        properties.setProperty("DATE", java.time.LocalDate.now().toString());
        return properties;
    }

    public void addRecentName(String name) {
        recentNames.remove(name);
        recentNames.add(0, name);
    }

    /** A template in IDEA's config folder wins over one a plugin ships under the same name. */
    public FileTemplate getTemplate(String name) {
        File file = new File(PathManager.getConfigPath(), "fileTemplates/" + name + SUFFIX);
        try {
            if (file.isFile()) return template(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (ClassLoader loader : pluginLoaders) {
                InputStream in = loader.getResourceAsStream("fileTemplates/" + name + SUFFIX);
                if (in != null) {
                    try (InputStream stream = in) {
                        return template(name, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /** Every template's name: the config folder's, then the plugins' listed in fileTemplates/templates.list. */
    public String[] getTemplateNames() {
        List<String> names = new ArrayList<>();
        File[] files = new File(PathManager.getConfigPath(), "fileTemplates").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(SUFFIX)) names.add(f.getName().substring(0, f.getName().length() - SUFFIX.length()));
            }
        }
        java.util.Collections.sort(names);
        for (ClassLoader loader : pluginLoaders) {
            InputStream in = loader.getResourceAsStream("fileTemplates/templates.list");
            if (in == null) continue;
            try (InputStream stream = in) {
                for (String name : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\\s+")) {
                    if (name.length() > 0 && !names.contains(name)) names.add(name);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return names.toArray(new String[0]);
    }

    private static FileTemplate template(final String name, final String text) {
        return new FileTemplate() {
            public String getName() {
                return name;
            }

            public String getExtension() {
                return "java";
            }

            public String getText() {
                return text;
            }
        };
    }
}
