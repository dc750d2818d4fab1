package de.solvovo.cad.dex.interfaces;

import de.jreality.scene.SceneGraphComponent;
import de.solvovo.cad.dex.progress.ProgressListenerInterface;

/**
 * CAD import plugin: reads a CAD file into a scene graph.
 */
public interface CADImportInterface {

    /**
     * Imports a CAD file.
     *
     * @param fileName file to read
     * @param progressListener optional progress listener (can be null)
     * @throws Exception thrown in case of failures during import
     */
    public void importFile(String fileName, ProgressListenerInterface progressListener) throws Exception;

    /**
     * Getter method for the imported scene.
     *
     * @return root scene graph component of the last import
     */
    public SceneGraphComponent getRootSceneGraphComponent();
}
