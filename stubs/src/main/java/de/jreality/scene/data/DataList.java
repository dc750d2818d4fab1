// Stand-in for jReality's scene graph, which no package registry serves: only the members that the
// CTM exporter, the export container and the JT importer stand-in call.
package de.jreality.scene.data;

/**
 * Flat list of attribute values (x,y,z,x,y,z... or vertex indices).
 */
public class DataList {

    private final double[] values;

    /**
     * Class constructor.
     *
     * @param values flat values
     */
    public DataList(double[] values) {
        this.values = values;
    }

    /**
     * Copies the values into a double array.
     *
     * @param target array to fill (a new one is made if null or too short)
     * @return the filled array
     */
    public double[] toDoubleArray(double[] target) {
        if (target==null || target.length<this.values.length)
            target = new double[this.values.length];
        System.arraycopy(this.values, 0, target, 0, this.values.length);
        return target;
    }

    /**
     * Copies the values into an int array.
     *
     * @param target array to fill (a new one is made if null or too short)
     * @return the filled array
     */
    public int[] toIntArray(int[] target) {
        if (target==null || target.length<this.values.length)
            target = new int[this.values.length];
        for (int i=0; i<this.values.length; i++)
            target[i] = (int) this.values[i];
        return target;
    }
}
