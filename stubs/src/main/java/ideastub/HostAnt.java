// Part of the host stand-in for IntelliJ IDEA 7: the Ant support, the project's build.xml files run by Apache Ant.
package ideastub;

import com.intellij.lang.ant.config.AntBuildFile;
import com.intellij.lang.ant.config.AntBuildListener;
import com.intellij.lang.ant.config.AntBuildModel;
import com.intellij.lang.ant.config.AntBuildTarget;
import com.intellij.lang.ant.config.AntConfiguration;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.ProjectHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

public abstract class HostAnt extends AntConfiguration {
    private final AntBuildFile[] buildFiles;

    /** The build files are the project folder's build.xml files, as they were when the project opened. */
    public HostAnt(Project project) throws IOException {
        super(project);
        try (Stream<java.nio.file.Path> paths = Files.walk(((HostProject) project).folder.toPath())) {
            // Every build.xml at any depth under the project folder is found once here and sorted
            // by path, whereas IDEA's Ant window holds only the build files added to it.
            buildFiles = paths.filter(p -> p.getFileName().toString().equals("build.xml")).sorted()
                    .map(p -> Stub.of(BuildFile.class, p.toFile())).toArray(AntBuildFile[]::new);
        }
    }

    public AntBuildFile[] getBuildFiles() {
        return buildFiles;
    }

    /** An Ant project read from the build file as it is now on disk. */
    static org.apache.tools.ant.Project load(org.apache.tools.ant.Project ant, File file) {
        ant.init();
        ant.setUserProperty("ant.file", file.getAbsolutePath());
        ProjectHelper.configureProject(ant, file);
        return ant;
    }

    public abstract static class BuildFile implements AntBuildFile {
        final File file;

        public BuildFile(File file) {
            this.file = file;
        }

        public AntBuildModel getModel() {
            return Stub.of(Model.class, this);
        }

        public String toString() {
            return Host.relative(file);
        }
    }

    public abstract static class Model implements AntBuildModel {
        final BuildFile buildFile;

        public Model(BuildFile buildFile) {
            this.buildFile = buildFile;
        }

        public AntBuildTarget findTarget(String name) {
            return load(new org.apache.tools.ant.Project(), buildFile.file).getTargets().containsKey(name) ? Stub.of(Target.class, this, name) : null;
        }
    }

    public abstract static class Target implements AntBuildTarget {
        final Model model;
        final String name;

        public Target(Model model, String name) {
            this.model = model;
            this.name = name;
        }

        /** Runs the target in Ant, its output shown as IDEA's Ant window would, then tells the listener: state and error count. */
        public void run(DataContext dataContext, AntBuildListener listener) {
            Host.println("ant: " + model.buildFile + " " + name);
            DefaultLogger logger = new DefaultLogger();
            logger.setMessageOutputLevel(org.apache.tools.ant.Project.MSG_INFO);
            logger.setOutputPrintStream(Host.out);
            logger.setErrorPrintStream(Host.out);
            org.apache.tools.ant.Project ant = new org.apache.tools.ant.Project();
            ant.addBuildListener(logger);
            BuildException failure = null;
            try {
                ant.fireBuildStarted();
                // Ant runs in this process, and the listener hears the result before run returns,
                // unlike IDEA, which runs the build in its own process in the background.
                load(ant, model.buildFile.file).executeTarget(name);
            } catch (BuildException e) {
                failure = e;
            }
            ant.fireBuildFinished(failure);
            listener.buildFinished(AntBuildListener.FINISHED_SUCCESSFULLY, failure == null ? 0 : 1);
        }

        public String toString() {
            return name;
        }
    }
}
