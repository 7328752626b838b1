package hydraulic.factory.tasks;

import java.nio.file.Path;

/** A task whose output is a file or directory that can be handed to the user. */
public interface Gettable {
    Path getPathToGet();
}
