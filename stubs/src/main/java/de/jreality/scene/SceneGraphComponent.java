// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene graph node holding child components, an optional geometry and a visibility flag.
 */
public class SceneGraphComponent extends SceneGraphNode {

    private final List<SceneGraphComponent> children = new ArrayList<SceneGraphComponent>();
    private PointSet geometry;
    private boolean visible = true;

    /**
     * Class constructor.
     *
     * @param name component name
     */
    public SceneGraphComponent(String name) {
        super(name);
    }

    /**
     * Appends a child component.
     *
     * @param child child component
     */
    public void addChild(SceneGraphComponent child) {
        this.children.add(child);
    }

    /**
     * Getter method for the child components.
     *
     * @return child components in the order they were added
     */
    public List<SceneGraphComponent> getChildComponents() {
        return this.children;
    }

    /**
     * Getter method for one child component.
     *
     * @param index position of the child
     * @return child component
     */
    public SceneGraphComponent getChildComponent(int index) {
        return this.children.get(index);
    }

    /**
     * Getter method for the child nodes; this stand-in has no child nodes besides its components.
     *
     * @return child nodes
     */
    public List<SceneGraphNode> getChildNodes() {
        return new ArrayList<SceneGraphNode>(this.children);
    }

    /**
     * Getter method for the geometry.
     *
     * @return geometry (null if none)
     */
    public PointSet getGeometry() {
        return this.geometry;
    }

    /**
     * Setter method for the geometry.
     *
     * @param geometry geometry
     */
    public void setGeometry(PointSet geometry) {
        this.geometry = geometry;
    }

    /**
     * Getter method for the visibility.
     *
     * @return true if visible
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Setter method for the visibility.
     *
     * @param visible true if visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
