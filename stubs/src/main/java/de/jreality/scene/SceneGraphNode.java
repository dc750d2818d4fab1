// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene;

/**
 * Named node of the scene graph.
 */
public class SceneGraphNode {

    private final String name;

    /**
     * Class constructor.
     *
     * @param name node name
     */
    public SceneGraphNode(String name) {
        this.name = name;
    }

    /**
     * Getter method for the node name.
     *
     * @return node name
     */
    public String getName() {
        return this.name;
    }
}
