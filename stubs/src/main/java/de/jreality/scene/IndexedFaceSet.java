// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene;

import de.jreality.scene.data.Attribute;
import de.jreality.scene.data.DataList;

import java.util.HashMap;
import java.util.Map;

/**
 * Line set with triangular faces over its vertices.
 */
public class IndexedFaceSet extends IndexedLineSet {

    private final Map<Attribute, DataList> faceAttributes = new HashMap<Attribute, DataList>();

    /**
     * Class constructor.
     *
     * @param name geometry name
     */
    public IndexedFaceSet(String name) {
        super(name);
    }

    /**
     * Getter method for a face attribute.
     *
     * @param attribute attribute
     * @return its data (null if not set)
     */
    public DataList getFaceAttributes(Attribute attribute) {
        return this.faceAttributes.get(attribute);
    }

    /**
     * Setter method for a face attribute.
     *
     * @param attribute attribute
     * @param data its data, INDICES as 3 vertex indices per face
     */
    public void setFaceAttributes(Attribute attribute, DataList data) {
        this.faceAttributes.put(attribute, data);
    }
}
