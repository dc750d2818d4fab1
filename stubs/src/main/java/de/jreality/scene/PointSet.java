// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene;

import de.jreality.scene.data.Attribute;
import de.jreality.scene.data.DataList;

import java.util.HashMap;
import java.util.Map;

/**
 * Geometry made of points with per vertex attributes.
 */
public class PointSet extends SceneGraphNode {

    private final Map<Attribute, DataList> vertexAttributes = new HashMap<Attribute, DataList>();

    /**
     * Class constructor.
     *
     * @param name geometry name
     */
    public PointSet(String name) {
        super(name);
    }

    /**
     * Getter method for the number of points.
     *
     * @return number of coordinates (3 values each)
     */
    public int getNumPoints() {
        return this.vertexAttributes.get(Attribute.COORDINATES).toDoubleArray(null).length / 3;
    }

    /**
     * Getter method for a vertex attribute.
     *
     * @param attribute attribute
     * @return its data (null if not set)
     */
    public DataList getVertexAttributes(Attribute attribute) {
        return this.vertexAttributes.get(attribute);
    }

    /**
     * Setter method for a vertex attribute.
     *
     * @param attribute attribute
     * @param data its data, 3 values per vertex
     */
    public void setVertexAttributes(Attribute attribute, DataList data) {
        this.vertexAttributes.put(attribute, data);
    }
}
