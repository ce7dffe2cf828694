// Part of the host stand-in for IntelliJ IDEA 7: the FileTypeManager, which knows the Java file type (the one StdFileTypes member the plugin uses) and no other.
package ideastub;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;

public abstract class HostFileTypes extends FileTypeManager {
    private final LanguageFileType java = Stub.of(JavaFileType.class, Stub.of(JavaLanguage.class));

    /** StdFileTypes asks for every standard type when it loads: the others are null here. */
    public LanguageFileType getLanguageStdFileType(String name) {
        return name.equals("JAVA") ? java : null;
    }

    public FileType getStdFileType(String name) {
        return null;
    }

    public abstract static class JavaLanguage extends Language {
        public JavaLanguage() {
            super("JAVA");
        }
    }

    public abstract static class JavaFileType extends LanguageFileType {
        public JavaFileType(Language language) {
            super(language);
        }

        public String getName() {
            return "JAVA";
        }

        public String getDefaultExtension() {
            return "java";
        }
    }
}
