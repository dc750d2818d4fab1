// Stand-in for the JT importer: decoding JT files is served by no package registry, so this reads a
// plain-text tessellation of the product instead (format in README.md).
package de.solvovo.cad.dex.cadimport.jt;

import de.jreality.scene.IndexedFaceSet;
import de.jreality.scene.IndexedLineSet;
import de.jreality.scene.PointSet;
import de.jreality.scene.SceneGraphComponent;
import de.jreality.scene.data.Attribute;
import de.jreality.scene.data.DataList;
import de.solvovo.cad.dex.interfaces.CADImportInterface;
import de.solvovo.cad.dex.progress.ProgressListenerInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports a product as one scene graph component per part, each with the children
 * 0: points, 1: lines and 2: faces.
 */
public class JTImporterImplementation implements CADImportInterface {

    private SceneGraphComponent root;

    @Override
    public void importFile(String fileName, ProgressListenerInterface progressListener) throws Exception {
        SceneGraphComponent newRoot = new SceneGraphComponent(new File(fileName).getName());
        List<Part> parts = new ArrayList<Part>();
        List<String> lines = Files.readAllLines(new File(fileName).toPath());
        for (int i=0; i<lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()==true || line.startsWith("#")==true)  //NOI18N
                continue;
            String tokens[] = line.split("\\s+");  //NOI18N
            try {
                if (tokens[0].equals("part")==true)  //NOI18N
                    parts.add(new Part(line.substring(4).trim().replace("/", "\n")));  //NOI18N
                else if (parts.isEmpty()==true)
                    throw new IllegalArgumentException("no part started");  //NOI18N
                else
                    parts.get(parts.size()-1).add(tokens);
            } catch (RuntimeException e) {
                throw new Exception("ERROR: Can't parse line " + (i+1) + " of " + fileName + ": " + line, e);  //NOI18N
            }
        }
        for (Part part : parts)
            newRoot.addChild(part.build());
        this.root = newRoot;
    }

    @Override
    public SceneGraphComponent getRootSceneGraphComponent() {
        return this.root;
    }

    /**
     * Collects the items of one part.
     */
    private static class Part {

        private final String name;
        private boolean visible = true;
        private final List<Double> coordinates = new ArrayList<Double>();
        private final List<Double> normals = new ArrayList<Double>();
        private final List<Double> colors = new ArrayList<Double>();
        private final List<Double> triangles = new ArrayList<Double>();
        private final List<Double> edges = new ArrayList<Double>();
        private final List<Double> points = new ArrayList<Double>();

        /**
         * Class constructor.
         *
         * @param name component name (path elements separated by '\n')
         */
        Part(String name) {
            this.name = name;
        }

        /**
         * Adds one item of the file.
         *
         * @param tokens keyword and its numbers
         */
        void add(String[] tokens) {
            if (tokens[0].equals("hidden")==true && tokens.length==1) {  //NOI18N
                this.visible = false;
            } else if (tokens[0].equals("v")==true) {  //NOI18N
                double values[] = this.numbers(tokens, 9);
                for (int i=0; i<3; i++) {
                    this.coordinates.add(values[i]);
                    this.normals.add(values[i+3]);
                    this.colors.add(values[i+6]);
                }
            } else if (tokens[0].equals("f")==true) {  //NOI18N
                this.addIndices(this.triangles, this.numbers(tokens, 3));
            } else if (tokens[0].equals("l")==true) {  //NOI18N
                this.addIndices(this.edges, this.numbers(tokens, 2));
            } else if (tokens[0].equals("p")==true) {  //NOI18N
                for (double value : this.numbers(tokens, 3))
                    this.points.add(value);
            } else
                throw new IllegalArgumentException("unknown item");  //NOI18N
        }

        /**
         * Parses the numbers behind the keyword.
         *
         * @param tokens keyword and its numbers
         * @param count number of numbers expected
         * @return the numbers
         */
        private double[] numbers(String[] tokens, int count) {
            if (tokens.length!=count+1)
                throw new IllegalArgumentException(count + " numbers expected");  //NOI18N
            double values[] = new double[count];
            for (int i=0; i<count; i++)
                values[i] = Double.parseDouble(tokens[i+1]);
            return values;
        }

        /**
         * Adds vertex indices after checking them against the vertices read so far.
         *
         * @param target index list
         * @param indices vertex indices
         */
        private void addIndices(List<Double> target, double[] indices) {
            for (double index : indices) {
                if (index<0 || index>=this.coordinates.size()/3 || index!=Math.floor(index))
                    throw new IllegalArgumentException("no vertex " + index);  //NOI18N
                target.add(index);
            }
        }

        /**
         * Builds the part's component with its points, lines and faces children.
         *
         * @return part component
         */
        SceneGraphComponent build() {
            SceneGraphComponent component = new SceneGraphComponent(this.name);
            component.setVisible(this.visible);
            SceneGraphComponent pointsComponent = new SceneGraphComponent("points");  //NOI18N
            if (this.points.isEmpty()==false) {
                PointSet pointSet = new PointSet("points");  //NOI18N
                pointSet.setVertexAttributes(Attribute.COORDINATES, toDataList(this.points));
                pointsComponent.setGeometry(pointSet);
            }
            SceneGraphComponent linesComponent = new SceneGraphComponent("lines");  //NOI18N
            if (this.edges.isEmpty()==false) {
                IndexedLineSet lineSet = new IndexedLineSet("lines");  //NOI18N
                lineSet.setVertexAttributes(Attribute.COORDINATES, toDataList(this.coordinates));
                lineSet.setEdgeAttributes(Attribute.INDICES, toDataList(this.edges));
                linesComponent.setGeometry(lineSet);
            }
            SceneGraphComponent facesComponent = new SceneGraphComponent("faces");  //NOI18N
            if (this.triangles.isEmpty()==false) {
                IndexedFaceSet faceSet = new IndexedFaceSet("faces");  //NOI18N
                faceSet.setVertexAttributes(Attribute.COORDINATES, toDataList(this.coordinates));
                faceSet.setVertexAttributes(Attribute.NORMALS, toDataList(this.normals));
                faceSet.setVertexAttributes(Attribute.COLORS, toDataList(this.colors));
                faceSet.setFaceAttributes(Attribute.INDICES, toDataList(this.triangles));
                facesComponent.setGeometry(faceSet);
            }
            component.addChild(pointsComponent);
            component.addChild(linesComponent);
            component.addChild(facesComponent);
            return component;
        }

        /**
         * Converts collected values to a data list.
         *
         * @param values values
         * @return data list
         */
        private static DataList toDataList(List<Double> values) {
            double result[] = new double[values.size()];
            for (int i=0; i<result.length; i++)
                result[i] = values.get(i);
            return new DataList(result);
        }
    }
}
