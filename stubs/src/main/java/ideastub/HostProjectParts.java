// Part of the host stand-in for IntelliJ IDEA 7: the IDE's project components and services the plugin looks up.
package ideastub;

public class HostProjectParts {
    static void register(HostProject project) throws Exception {
        ideastub.psi.Psi.register(project, project.folder);
        project.registerComponent(com.intellij.lang.ant.config.AntConfiguration.class, Stub.of(HostAnt.class, project));
        HostRefresh.install(project.folder);
    }
}
