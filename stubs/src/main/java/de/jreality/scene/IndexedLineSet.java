// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene;

import de.jreality.scene.data.Attribute;
import de.jreality.scene.data.DataList;

import java.util.HashMap;
import java.util.Map;

/**
 * Point set with edges between two of its vertices each.
 */
public class IndexedLineSet extends PointSet {

    private final Map<Attribute, DataList> edgeAttributes = new HashMap<Attribute, DataList>();

    /**
     * Class constructor.
     *
     * @param name geometry name
     */
    public IndexedLineSet(String name) {
        super(name);
    }

    /**
     * Getter method for the number of edges.
     *
     * @return number of index pairs
     */
    public int getNumEdges() {
        return this.edgeAttributes.get(Attribute.INDICES).toIntArray(null).length / 2;
    }

    /**
     * Setter method for an edge attribute.
     *
     * @param attribute attribute
     * @param data its data, INDICES as 2 vertex indices per edge
     */
    public void setEdgeAttributes(Attribute attribute, DataList data) {
        this.edgeAttributes.put(attribute, data);
    }
}
