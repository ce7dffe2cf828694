// Part of the host stand-in for IntelliJ IDEA 7: the IDE's project components and services the plugin looks up.
package ideastub;

public class HostProjectParts {
    static void register(HostProject project) {
        ideastub.psi.Psi.register(project, project.folder);
    }
}
