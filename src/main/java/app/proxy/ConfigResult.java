/* What an import gives: the parsed nodes, and the update file when one was downloaded. */
package app.proxy;

import java.io.File;
import java.util.List;

public final class ConfigResult {
    public final List<Node> nodes;
    public File update;

    public ConfigResult(List<Node> nodes) {
        this.nodes = nodes;
    }
}
