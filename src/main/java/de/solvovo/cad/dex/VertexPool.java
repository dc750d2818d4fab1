package de.solvovo.cad.dex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pools vertices so that equal ones (coordinate, color and normal) are stored once.
 */
public class VertexPool {

    /* Pooled vertices as {x, y, z, r, g, b, nx, ny, nz}, in position order */
    private final List<List<Float>> vertices = new ArrayList<List<Float>>();
    private final Map<List<Float>, Integer> positions = new HashMap<List<Float>, Integer>();
    private final List<Integer> indices = new ArrayList<Integer>();

    /**
     * Adds a vertex to the pool and its position to the index list.
     *
     * @return position of the vertex in the pool (an equal vertex already pooled keeps its position)
     */
    public int addCoordinate(float x, float y, float z, float r, float g, float b, float nx, float ny, float nz) {
        List<Float> vertex = Arrays.asList(x, y, z, r, g, b, nx, ny, nz);
        Integer position = this.positions.get(vertex);
        if (position==null) {
            position = this.vertices.size();
            this.vertices.add(vertex);
            this.positions.put(vertex, position);
        }
        this.indices.add(position);
        return position;
    }

    /**
     * Getter method for the pooled coordinates.
     *
     * @return x, y, z per pooled vertex
     */
    public double[] getVertexPoolAsArray() {
        return this.getValues(0);
    }

    /**
     * Getter method for the pooled colors.
     *
     * @return r, g, b per pooled vertex
     */
    public double[] getCompressedVertexColors() {
        return this.getValues(3);
    }

    /**
     * Getter method for the pooled normals.
     *
     * @return nx, ny, nz per pooled vertex
     */
    public double[] getCompressedVertexNormals() {
        return this.getValues(6);
    }

    /**
     * Getter method for the indices.
     *
     * @return pool positions in the order of the addCoordinate calls
     */
    public int[] getIndices() {
        int result[] = new int[this.indices.size()];
        for (int i=0; i<result.length; i++)
            result[i] = this.indices.get(i);
        return result;
    }

    /**
     * Collects three values per pooled vertex.
     *
     * @param offset offset of the first value within a vertex
     * @return three values per pooled vertex
     */
    private double[] getValues(int offset) {
        double result[] = new double[this.vertices.size()*3];
        for (int i=0; i<result.length; i++)
            result[i] = this.vertices.get(i/3).get(offset + i%3);
        return result;
    }
}
