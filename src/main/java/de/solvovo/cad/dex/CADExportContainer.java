package de.solvovo.cad.dex;

import de.jreality.scene.PointSet;
import de.jreality.scene.SceneGraphComponent;
import de.jreality.scene.data.Attribute;
import de.solvovo.cad.dex.interfaces.CADImportInterface;

/**
 * Holds an imported scene for the exporters, with its bounding box.
 */
public class CADExportContainer {

    private final SceneGraphComponent root;
    private final double[] minimumCoordinate = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    private final double[] maximumCoordinate = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

    /**
     * Class constructor; the importer must have imported its file before.
     *
     * @param importer importer holding the imported scene
     * @param fileName name of the imported file
     */
    public CADExportContainer(CADImportInterface importer, String fileName) {
        this.root = importer.getRootSceneGraphComponent();
        // Bounding box over the coordinates of every part's points, lines and faces
        for (SceneGraphComponent part : this.root.getChildComponents()) {
            for (SceneGraphComponent child : part.getChildComponents()) {
                PointSet geometry = child.getGeometry();
                if (geometry!=null) {
                    double coordinates[] = geometry.getVertexAttributes(Attribute.COORDINATES).toDoubleArray(null);
                    for (int i=0; i<coordinates.length; i++) {
                        this.minimumCoordinate[i%3] = Math.min(this.minimumCoordinate[i%3], coordinates[i]);
                        this.maximumCoordinate[i%3] = Math.max(this.maximumCoordinate[i%3], coordinates[i]);
                    }
                }
            }
        }
    }

    /**
     * Getter method for the root scene graph component.
     *
     * @return root of the imported scene
     */
    public SceneGraphComponent getRootSceneGraphComponent() {
        return this.root;
    }

    /**
     * Getter method for the minimum coordinate of the bounding box.
     *
     * @return x, y and z minimum
     */
    public double[] getMinimumCoordinate() {
        return this.minimumCoordinate;
    }

    /**
     * Getter method for the maximum coordinate of the bounding box.
     *
     * @return x, y and z maximum
     */
    public double[] getMaximumCoordinate() {
        return this.maximumCoordinate;
    }
}
