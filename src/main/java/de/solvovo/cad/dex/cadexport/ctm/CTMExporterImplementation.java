package de.solvovo.cad.dex.cadexport.ctm;

import darwin.jopenctm.compression.MG1Encoder;
import darwin.jopenctm.compression.MG2Encoder;
import darwin.jopenctm.compression.RawEncoder;
import darwin.jopenctm.data.AttributeData;
import darwin.jopenctm.data.Mesh;
import darwin.jopenctm.io.CtmFileWriter;

import de.jreality.scene.IndexedFaceSet;
import de.jreality.scene.IndexedLineSet;
import de.jreality.scene.PointSet;
import de.jreality.scene.SceneGraphComponent;
import de.jreality.scene.SceneGraphNode;
import de.jreality.scene.data.Attribute;
import de.solvovo.cad.dex.CADExportContainer;
import de.solvovo.cad.dex.LicenceHelper;
import de.solvovo.cad.dex.VertexPool;
import de.solvovo.cad.dex.interfaces.CADExportInterface;
import de.solvovo.cad.dex.progress.ProgressListenerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * CAD export plugin for Compressed Triangle Mesh files.
 */
public class CTMExporterImplementation implements CADExportInterface {

    private final static String VERSION = "v1.00";  //NOI18N
    /* Compression methods */
    public static final String FLAG_RAW = "RAW";  //NOI18N
    public static final String FLAG_MG1 = "MG1";  //NOI18N
    public static final String FLAG_MG2 = "MG2";  //NOI18N
    /* Parameters for tuning CTM compression: */
    private String compressionType;
    private byte compressionLevel ;
    /* Information, errors, warnings */
    private List exportInformation;

    /**
     * Class constructor.
     */
    public CTMExporterImplementation() {
        // Messages are added as {severity, text} pairs and accumulate across exports, since the
        // list is never cleared.
        this.exportInformation = new ArrayList();
        // Defaults are MG2 compression at level 0.
        this.compressionType = FLAG_MG2;
        this.compressionLevel = 0;
    }

    /**
     * Setter method for compression type.
     *
     * @param compressionType compression type (RAW / MG1 / MG2)
     */
    public void setCompressionType(String compressionType) {
        if (compressionType.equals(FLAG_RAW)==false && compressionType.equals(FLAG_MG1)==false && compressionType.equals(FLAG_MG2)==false)
                throw new RuntimeException("WARNING: Unsupported compression type: " + compressionType);  //NOI18N
        this.compressionType = compressionType;
    }

    /**
     * Getter method for compression type.
     *
     * @return compression type
     */
    public String getCompressionType() {
        return this.compressionType;
    }

    /**
     * Setter method for compression level (0 to 8: level 0 is the lighest compression, level 8 the highest)
     * 
     * @param compressionLevel compression level
     */
    public void setCompressionLevel(int compressionLevel) {
        // Only levels 0 to 8 are accepted, so the byte cast below cannot overflow.
        if (compressionLevel<0 || compressionLevel>8)
            throw new RuntimeException("WARNING: Unsupported compression level: " + compressionLevel);  //NOI18N
        this.compressionLevel = (byte) compressionLevel;
    }

    /**
     * Getter method for compression level (0 to 8: level 0 is the lighest compression, level 8 the highest).
     * 
     * @return compression level
     */
    public byte getCompressionLevel() {
        return this.compressionLevel;
    }

    @Override
    public void exportFile(String filename, CADExportContainer cadExportContainer, ProgressListenerInterface progressListener) throws Exception {
        // The plain interface call never combines, writing one CTM file per visible component with
        // faces.
        this.exportFile(filename, cadExportContainer, progressListener, false);
    }

    /**
     * Exports a Compressed Triangle Mesh (*.ctm) file.
     *
     * @param filename file to create
     * @param cadExportContainer export container
     * @param progressListener optional progress listener (can be null)
     * @param combineVertexData combines vertex data of all objects into one
     * @throws Exception thrown in case of failures during export
     */
    public void exportFile(String filename, CADExportContainer cadExportContainer, ProgressListenerInterface progressListener, boolean combineVertexData) throws Exception {
        // Evaluate licence
        LicenceHelper.evaluateLicence("Compressed Triangle Mesh exporter v1.00", "SolvovoCTMExporter.jar");  //NOI18N
        // Security
        File file = new File(filename);
        // A file that does not exist yet passes, and only an existing read-only one is rejected.
        if (file.exists()==true)
            if (file.canWrite()==false)
                throw new Exception("ERROR: File can't be opened for writing: " + filename);  //NOI18N
        // Progress monitor
        if (progressListener!=null)
            this.exportInformation.add(new String[] {"Warning", "ProgressListener not supported!"});  //NOI18N
        // Collect meshes
        Map filePairs = this.collectMeshes(cadExportContainer, filename, combineVertexData);
        // The JSON and models files are only written when at least one CTM file exists. Both go
        // inside the export directory, and the product structure path stored in models.js is given
        // relative to that directory's parent.
        if (filePairs.isEmpty()==false) {
            // Create product structure file
            this.writeProductStructure(cadExportContainer, filename + File.separator + "productstructure.json");  //NOI18N
            // Write models file
            this.writeModelsFile(filePairs, cadExportContainer.getMinimumCoordinate(), cadExportContainer.getMaximumCoordinate(), filename + File.separator + "models.js", file.getName() + "/productstructure.json");  //NOI18N
        } else
            this.exportInformation.add(new String[] {"Warning", "No CTM files have been created!"});
    }

    /**
     * Collects all meshes creates per export container, per model and per mesh feature
     * a separate CTM file.
     * 
     * @param cadExportContainer CAD export container
     * @param modelName name of the top level model
     * @param combineVertexData combines vertex data of all objects into one
     * @return a map of all file names created per mesh to their group names
     * @throws Exception thrown in case of failures while writing the files
     */
    private Map collectMeshes(CADExportContainer cadExportContainer, String modelName, boolean combineVertexData) throws Exception {
        Map fileList = new HashMap();
        SceneGraphComponent root = cadExportContainer.getRootSceneGraphComponent();
        int fileCounter = 1;
        VertexPool vertexPool = new VertexPool();
        List tmpTriangles = new ArrayList();
        // Only direct children of the root are exported. Their children 0, 1 and 2 are read by
        // position as points, lines and faces, and only faces produce CTM output.
        for (SceneGraphComponent scenegraphComponent : root.getChildComponents()) {
            if (scenegraphComponent.isVisible()==false) {
                this.exportInformation.add(new String[] {"Info", "Skip invisible layer: " + scenegraphComponent.getName()});  //NOI18N
            } else {
                // Start a new vertex pool per scenegraph component unless data is combined
                if (combineVertexData==false) {
                    vertexPool = new VertexPool();
                    tmpTriangles = new ArrayList();
                }
                // (0) Points
                PointSet tmpPoints = (PointSet) scenegraphComponent.getChildComponent(0).getGeometry();
                if (tmpPoints!=null)
                    this.exportInformation.add(new String[] {"Info", "Skip points: " + tmpPoints.getNumPoints()});  //NOI18N
                // (1) Lines
                IndexedLineSet tmpLines = (IndexedLineSet) scenegraphComponent.getChildComponent(1).getGeometry();
                if (tmpLines!=null)
                    this.exportInformation.add(new String[] {"Info", "Skip lines: " + tmpLines.getNumEdges()});  //NOI18N
                // (2) Faces
                IndexedFaceSet tmpFaces = (IndexedFaceSet) scenegraphComponent.getChildComponent(2).getGeometry();
                if (tmpFaces!=null) {
                    // Coordinates and normals are narrowed from double to float, as CTM stores
                    // floats.
                    float vertices[] = this.toFloatArray(tmpFaces.getVertexAttributes(Attribute.COORDINATES).toDoubleArray(null));
                    float normals[] = this.toFloatArray(tmpFaces.getVertexAttributes(Attribute.NORMALS).toDoubleArray(null));
                    float colors[] = this.toFloatArray(tmpFaces.getVertexAttributes(Attribute.COLORS).toDoubleArray(null));
                    int triangles[] = tmpFaces.getFaceAttributes(Attribute.INDICES).toIntArray(null);
                    // Create file
                    File directory = new File(modelName);
                    if (directory.exists() == false) {
                        // Write directory
                        if (directory.mkdirs() == false) {
                            throw new Exception("Failed creating directory '" + modelName + "'!");  //NOI18N
                        }
                    }
                    String ctmFile = new File(modelName).getAbsolutePath() + File.separator + fileCounter + ".ctm";  //NOI18N
                    // Prepare colors for CTM output
                    float colorsRGBA[] = new float[vertices.length/3*4];
                    // Expands RGB to RGBA with alpha fixed at 1.0; 4 vertices give 12 coordinates
                    // and 16 RGBA floats. colors must hold at least 3 floats per vertex.
                    for (int i=0; i<vertices.length/3; i++) {
                        colorsRGBA[i*4] = colors[i*3];
                        colorsRGBA[i*4+1] = colors[i*3+1];
                        colorsRGBA[i*4+2] = colors[i*3+2];
                        colorsRGBA[i*4+3] = 1.0f;
                    }
                    // Without combining, each component with faces becomes its own numbered CTM
                    // file. With combining, triangles only feed the shared vertex pool and are
                    // written once after the loop.
                    if (combineVertexData==false) {
                        FileOutputStream out = new FileOutputStream(ctmFile);
                        try {
                            CtmFileWriter writer = null;
                            // setCompressionType accepts only RAW, MG1 and MG2, so only MG2 reaches the last branch.
                            if (this.compressionType.equals(FLAG_RAW) == true) {
                                writer = new CtmFileWriter(out, new RawEncoder(), this.compressionLevel);
                            } else if (this.compressionType.equals(FLAG_MG1) == true) {
                                writer = new CtmFileWriter(out, new MG1Encoder(), this.compressionLevel);
                            } else { // MG2
                                writer = new CtmFileWriter(out, new MG2Encoder(), this.compressionLevel);
                            }
                            // No UV maps are written; the single "Color" attribute uses a precision of
                            // 1/256 per channel.
                            writer.encode(new Mesh(vertices, normals, triangles,
                                    new AttributeData[]{},
                                    new AttributeData[]{new AttributeData("Color", null, 1f / 256f, colorsRGBA)}),
                                    null);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // Collect information
                        String parentGroupName = scenegraphComponent.getName();
                        // Drops everything up to and including the first newline, then joins the
                        // remaining path parts with '-'; for "Root\nAsm\nPart" the group name is
                        // "Asm-Part". A name without a newline is kept whole, since indexOf
                        // returns -1 and -1+1 is 0.
                        parentGroupName = parentGroupName.substring(parentGroupName.indexOf("\n")+1);  //NOI18N
                        parentGroupName = parentGroupName.replace("\n", "-");  //NOI18N
                        String seperator = File.separator;
                        // Keys end up inside single-quoted JavaScript strings in models.js, so a
                        // Windows backslash is doubled there to keep it from acting as an escape,
                        // and backslashes and apostrophes in the directory name are escaped.
                        if (seperator.equals("\\")==true)  //NOI18N
                            seperator = seperator + seperator;
                        // The key is relative, the export directory name plus "n.ctm", unlike the
                        // absolute path used to write the file. Post-increment keeps it equal to
                        // the number already used in ctmFile, so file numbers run 1, 2, 3 with no
                        // gaps for components that have no faces.
                        fileList.put(new File(modelName).getName().replace("\\", "\\\\").replace("'", "\\'") + seperator + fileCounter++ + ".ctm", parentGroupName);  //NOI18N
                    } else {
                        // Collect vertex data
                        for (int i=0; i<triangles.length; i=i+3) {
                            // Vertex indices are scaled by 3 to reach the flat x,y,z arrays.
                            // Colors and normals are read at the same offsets, so both must also
                            // hold exactly 3 floats per vertex. Reading in steps of 3 assumes
                            // every face is a triangle.
                            int index1 = triangles[i]*3;
                            int index2 = triangles[i+1]*3;
                            int index3 = triangles[i+2]*3;
                            // Put coordinates in pools and use reference for vertex index
                            int position1 = vertexPool.addCoordinate(vertices[index1], vertices[index1+1], vertices[index1+2], colors[index1], colors[index1+1], colors[index1+2], normals[index1], normals[index1+1], normals[index1+2]);  //NOI18N
                            int position2 = vertexPool.addCoordinate(vertices[index2], vertices[index2+1], vertices[index2+2], colors[index2], colors[index2+1], colors[index2+2], normals[index2], normals[index2+1], normals[index2+2]);  //NOI18N
                            int position3 = vertexPool.addCoordinate(vertices[index3], vertices[index3+1], vertices[index3+2], colors[index3], colors[index3+1], colors[index3+2], normals[index3], normals[index3+1], normals[index3+2]);  //NOI18N
                            // Collect triangles
                            int triangle[] = new int[3];
                            triangle[0] = position1;
                            triangle[1] = position2;
                            triangle[2] = position3;
                            tmpTriangles.add(triangle);
                        }
                    }
                }
            }
        }
        // Write combined file
        if (combineVertexData==true) {
            // Write CTM file
            float vertices[] = this.toFloatArray(vertexPool.getVertexPoolAsArray());
            float normals[] = this.toFloatArray(vertexPool.getCompressedVertexNormals());
            float colors[] = this.toFloatArray(vertexPool.getCompressedVertexColors());
            int triangles[] = vertexPool.getIndices();
            // Prepare colors for CTM output
            float colorsRGBA[] = new float[vertices.length / 3 * 4];
            for (int i = 0; i < vertices.length / 3; i++) {
                colorsRGBA[i * 4] = colors[i * 3];
                colorsRGBA[i * 4 + 1] = colors[i * 3 + 1];
                colorsRGBA[i * 4 + 2] = colors[i * 3 + 2];
                colorsRGBA[i * 4 + 3] = 1.0f;
            }
            String ctmFile = new File(modelName).getAbsolutePath() + File.separator + fileCounter + ".ctm";  //NOI18N
            FileOutputStream out = new FileOutputStream(ctmFile);
            try {
                CtmFileWriter writer = null;
                if (this.compressionType.equals(FLAG_RAW) == true) {
                    writer = new CtmFileWriter(out, new RawEncoder(), this.compressionLevel);
                } else if (this.compressionType.equals(FLAG_MG1) == true) {
                    writer = new CtmFileWriter(out, new MG1Encoder(), this.compressionLevel);
                } else { // MG2
                    writer = new CtmFileWriter(out, new MG2Encoder(), this.compressionLevel);
                }                    
                writer.encode(new Mesh(vertices, normals, triangles,
                        new AttributeData[]{},
                        new AttributeData[]{new AttributeData("Color", null, 1f / 256f, colorsRGBA)}),
                        null);
                out.flush();
            } finally {
                out.close();
            }
            // Collect information
            String seperator = File.separator;
            if (seperator.equals("\\") == true)  //NOI18N
                seperator = seperator + seperator;
            // The combined mesh mixes all components, so the file number itself stands in as its
            // group name.
            String parentGroupName = Integer.toString(fileCounter);
            fileList.put(new File(modelName).getName().replace("\\", "\\\\").replace("'", "\\'") + seperator + fileCounter++ + ".ctm", parentGroupName);  //NOI18N
        }
        return fileList;
    }

    /**
     * Writes the 3D product structure.
     *
     * @param cadExportContainer CAD export container with all scenegraph components
     * @param productStructureFileName product structure JSON file
     */
    private void writeProductStructure(CADExportContainer cadExportContainer, String productStructureFileName) throws Exception {
        // Build product structure
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // Unlike collectMeshes, this walks every child node, invisible ones included.
        for (SceneGraphNode scenegraphComponent : cadExportContainer.getRootSceneGraphComponent().getChildNodes()) {
            // Split scenegraphComponent name, escaped for the JSON strings of the titles and keys
            String scenegraphPathList[] = scenegraphComponent.getName().replace("\\", "\\\\").replace("\"", "\\\"").split("\n");  //NOI18N
            // Build tree node structure
            DefaultMutableTreeNode node = root;
            for (String scenegraphPathElement : scenegraphPathList) {
                // Check if node exists
                DefaultMutableTreeNode subNode = this.findChild(node, scenegraphPathElement);
                if (subNode == null) {
                    // Create node
                    subNode = new DefaultMutableTreeNode(scenegraphPathElement);
                    node.add(subNode);
                }
                node = subNode;
            }
        }
        // Write product structure
        PrintWriter tmpWriter = new PrintWriter(new FileWriter(productStructureFileName));
        tmpWriter.println("[");  //NOI18N
        // Walk through structure and print it out
        this.writeTree(tmpWriter, root, "    ");  //NOI18N
        // Finish product structure file
        tmpWriter.println("]");  //NOI18N
        tmpWriter.close();
    }

    /**
     * Helper method for finding a sub node representing a scenegraph component for a given name.
     *
     * @param node parent node
     * @param name name to look for
     * @return matching node (null if not found)
     */
    private DefaultMutableTreeNode findChild(DefaultMutableTreeNode node, String name) {
        Enumeration subList = node.children();
        while (subList.hasMoreElements()==true) {
            DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode) subList.nextElement();
            // Matches on the user object's text, and the first equal child wins, so equal names at
            // one level always share one node.
            if (tmpNode.getUserObject().toString().equals(name)==true)
                return tmpNode;
        }
        return null;
    }

    /**
     * Writes out a node with all it's subnodes recursive.
     *
     * @param tmpWriter print writer
     * @param node parent node to write out
     * @param indent prefix for indention
     */
    private void writeTree(PrintWriter tmpWriter, DefaultMutableTreeNode node, String indent) {
        Enumeration subList = node.children();
        while (subList.hasMoreElements()==true) {
            DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode) subList.nextElement();
            // Nodes without children become selectable leaves, the others become folders. A
            // trailing comma is only printed while another sibling follows, keeping the JSON array
            // valid.
            if (tmpNode.getChildCount()==0)
                tmpWriter.println(indent + "{\"title\": \"" + tmpNode.getUserObject().toString() + "\", \"select\": true}" + ((subList.hasMoreElements()==true)?",":""));  //NOI18N
            else {
                // The folder key is the title lowercased with spaces removed.
                tmpWriter.println(indent + "{\"title\": \"" + tmpNode.getUserObject().toString() + "\", \"isFolder\": true, \"key\": \"" + tmpNode.getUserObject().toString().toLowerCase().replace(" ", "") + "\", \"select\": true,");  //NOI18N
                tmpWriter.println(indent + "    \"children\": [");  //NOI18N
                this.writeTree(tmpWriter, tmpNode, indent + "    ");  //NOI18N
                tmpWriter.println(indent + "    ]");  //NOI18N
                tmpWriter.println(indent + "    }" + ((subList.hasMoreElements()==true)?",":""));  //NOI18N
            }
        }
    }

    /**
     * Writes a JavaScript file a list of all model files and all additional meta data.
     *
     * @param ctmFiles list of all CTM files (corresponds to scenegraph components)
     * @param boundingBoxMinimum minimum coordinate of the bounding box
     * @param boundingBoxMaximum maximum coordinate of the bounding box
     * @param fileName filename for the JavaScript to write
     * @param productStructureFileName product structure file
     */
    private void writeModelsFile(Map ctmFiles, double[] boundingBoxMinimum, double[] boundingBoxMaximum, String fileName, String productStructureFileName) throws Exception {
        PrintWriter tmpWriter = new PrintWriter(new FileWriter(fileName));
        // Write filenames
        tmpWriter.println("var ctmFileNames = {");  //NOI18N
        // HashMap order is unspecified, so entry order in models.js can differ between runs.
        Iterator iterator = ctmFiles.entrySet().iterator();
        while(iterator.hasNext()==true) {
            Map.Entry me = (Map.Entry) iterator.next();
            // Keys and values go into single-quoted JavaScript strings; keys are escaped in
            // collectMeshes, values here.
            tmpWriter.print("\t" + "'" + me.getKey() + "':'" + ((String) me.getValue()).replace("\\", "\\\\").replace("'", "\\'") + "'");  //NOI18N
            // The last entry gets no comma at the end
            if (iterator.hasNext()==true)
                tmpWriter.println(",");  //NOI18N
        }
        tmpWriter.println("};");  //NOI18N
        // Write number of CTM files
        tmpWriter.println("var numberOfCTMFiles = " + ctmFiles.size() + ";");  //NOI18N
        // Write bounding box
        tmpWriter.println("var boundingBoxMinimum = [" + boundingBoxMinimum[0] + ", " + boundingBoxMinimum[1] + ", " + boundingBoxMinimum[2] + "];");  //NOI18N
        // Both bounding box arrays must hold at least 3 values.
        tmpWriter.println("var boundingBoxMaximum = [" + boundingBoxMaximum[0] + ", " + boundingBoxMaximum[1] + ", " + boundingBoxMaximum[2] + "];");  //NOI18N
        // Write product structure file
        tmpWriter.println("var productStructureFile = \"" + productStructureFileName + "\";");  //NOI18N
        tmpWriter.close();
    }
    
    /**
     * Converts a double array (doubles) to float arrays (float).
     *
     * @param values double array
     * @return float array
     */
    private float[] toFloatArray(double[] values) {
        // An empty input yields an empty array. Values beyond float range become infinity.
        float converter[] = new float[values.length];
        for (int i=0; i<values.length; i++)
            converter[i] = (float) values[i];
        return converter;
    }

    @Override
    public List getExportInformation() throws Exception {
        // The live list is returned, so callers see and can change later additions.
        return this.exportInformation;
    }

    @Override
    public String[] getFileFilter() {
        return new String[] {".ctm", "Compressed Triangle Mesh"};  //NOI18N
    }

    @Override
    public String getToolName() {
        return "CTMExport";  //NOI18N
    }

    @Override
    public String getToolDescription() {
        return "Exports Compressed Triangle Mesh files";  //NOI18N
    }

    @Override
    public String getToolVersion() {
        return VERSION;
    }
}
