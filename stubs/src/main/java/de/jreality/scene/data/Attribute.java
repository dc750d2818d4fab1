// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene.data;

/**
 * Names of the geometry attributes.
 */
public enum Attribute {
    COORDINATES, NORMALS, COLORS, INDICES
}
