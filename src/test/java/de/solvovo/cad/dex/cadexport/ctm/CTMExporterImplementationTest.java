/*
 * Runs the CTM exporter on small text models written to a temporary folder, then reads the
 * produced CTM files back with the OpenCTM reader and the JSON and script files as text. The
 * export helper calls mesh collection, product structure and models file in that order. The mesh
 * map it gets from the first step feeds the third. The tests cover which parts become files,
 * vertex pooling in combined mode, the compression tag in the header, the product tree and
 * bounding box, and rejected compression settings.
 */
package de.solvovo.cad.dex.cadexport.ctm;

import darwin.jopenctm.data.Mesh;
import darwin.jopenctm.io.CtmFileReader;
import de.solvovo.cad.dex.CADExportContainer;
import de.solvovo.cad.dex.cadimport.jt.JTImporterImplementation;
import de.solvovo.cad.dex.interfaces.CADImportInterface;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence check always refuses, so these tests reach the steps behind it by reflection.
 */
class CTMExporterImplementationTest {

    /**
     * Three vertices on the z = 0 plane, each with normal (0, 0, 1), coloured red, green and blue
     * in that order and joined by one face. Tests call replace on single vertex lines to make
     * variants.
     */
    private static final String TRIANGLE = "v 0 0 0 0 0 1 1 0 0\nv 1 0 0 0 0 1 0 1 0\nv 0 1 0 0 0 1 0 0 1\nf 0 1 2\n";

    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance for each test method, so a compression setting from one test
     * doesn't carry into another.
     */
    private final CTMExporterImplementation exporter = new CTMExporterImplementation();

    /**
     * Imports a file of the JT stand-in's format and builds the container as ExportCTM does.
     */
    private CADExportContainer importFile(String text) throws Exception {
        Path file = this.dir.resolve("model.jt");
        Files.writeString(file, text);
        CADImportInterface importer = new JTImporterImplementation();
        importer.importFile(file.toString(), null);
        return new CADExportContainer(importer, file.toString());
    }

    /**
     * Calls a private method of the exporter.
     */
    private Object call(String name, Object... args) throws Exception {
        // Matches by name only and takes the first declared method with that name, so the
        // arguments must fit that method's parameters.
        for (Method method : CTMExporterImplementation.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(this.exporter, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets assertThrows and the callers see the exporter's own
                    // exception rather than the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs the steps that exportFile runs behind the licence check, into the given folder.
     */
    private Map export(CADExportContainer container, String folder, boolean combine) throws Exception {
        String out = this.dir.resolve(folder).toString();
        // The returned map goes from CTM file path to display name. The product structure path for
        // the models file is given relative to the temporary folder, as it later appears in
        // models.js.
        Map files = (Map) this.call("collectMeshes", container, out, combine);
        this.call("writeProductStructure", container, out + "/productstructure.json");
        this.call("writeModelsFile", files, container.getMinimumCoordinate(), container.getMaximumCoordinate(), out + "/models.js", folder + "/productstructure.json");
        return files;
    }

    private Mesh read(String folder, String name) throws Exception {
        try (InputStream in = Files.newInputStream(this.dir.resolve(folder).resolve(name))) {
            return new CtmFileReader(in).decode();
        }
    }

    private String text(String folder, String name) throws Exception {
        return Files.readString(this.dir.resolve(folder).resolve(name));
    }

    @Test
    void exportFileEndsInLicenceRefusalAndWritesNothing() throws Exception {
        CADExportContainer container = this.importFile("part Root/Part\n" + TRIANGLE);
        String out = this.dir.resolve("out").toString();
        // The output folder must still be missing afterwards, for both the three- and
        // four-argument forms. This shows the check runs before anything is written.
        Exception refusal = assertThrows(Exception.class, () -> this.exporter.exportFile(out, container, null));
        assertTrue(refusal.getMessage().contains("SolvovoCTMExporter.jar"));
        assertThrows(Exception.class, () -> this.exporter.exportFile(out, container, null, true));
        assertFalse(Files.exists(this.dir.resolve("out")));
    }

    @Test
    void exportWritesOneFilePerVisiblePartWithFaces() throws Exception {
        // Parts traced: Assembly/Part has a face plus a point and a line, Hidden is invisible,
        // Wire has only a line, and Quad adds a fourth vertex and a second face. Only Part and
        // Quad yield files, numbered in order and named by their path without the root, joined
        // with '-'.
        Map files = this.export(this.importFile("part Root/Assembly/Part\n" + TRIANGLE + "p 5 5 5\nl 0 1\n"
                + "part Root/Hidden\nhidden\n" + TRIANGLE
                + "part Root/Wire\n" + TRIANGLE.replace("f 0 1 2\n", "l 1 2\n")
                + "part Root/Quad\n" + TRIANGLE + "v 1 1 0 0 0 1 1 1 1\nf 1 3 2\n"), "out", false);
        assertEquals(Map.of("out/1.ctm", "Assembly-Part", "out/2.ctm", "Quad"), files);
        Mesh first = this.read("out", "1.ctm");
        assertEquals(3, first.getVertexCount());
        assertEquals(1, first.getTriangleCount());
        assertEquals("Color", first.attributs[0].name);
        // Colours come back as RGBA with alpha 1: red, green, then blue. The 1/256 tolerance
        // allows for colours stored with reduced precision by the compression.
        assertArrayEquals(new float[] {1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1}, first.attributs[0].values, 1f / 256f);
        Mesh second = this.read("out", "2.ctm");
        assertEquals(4, second.getVertexCount());
        assertEquals(2, second.getTriangleCount());
        assertFalse(Files.exists(this.dir.resolve("out").resolve("3.ctm")));
        List<String> info = ((List<String[]>) this.exporter.getExportInformation()).stream().map(m -> m[0] + ": " + m[1]).toList();
        // The hidden part's name keeps the newline that the importer puts between path elements.
        assertTrue(info.containsAll(List.of("Info: Skip points: 1", "Info: Skip lines: 1", "Info: Skip invisible layer: Root\nHidden")), info.toString());
    }

    @Test
    void combinedExportPoolsSharedVerticesIntoOneFile() throws Exception {
        // RAW keeps the pooled values exact
        this.exporter.setCompressionType(CTMExporterImplementation.FLAG_RAW);
        // Part B repeats A's first two vertices exactly and moves the third to (0, 2, 0). The pool
        // therefore holds four vertices, and B's face reuses positions 0 and 1, giving the indices
        // 0 1 2 0 1 3.
        Map files = this.export(this.importFile("part Root/A\n" + TRIANGLE + "part Root/B\n" + TRIANGLE.replace("v 0 1 0", "v 0 2 0")), "out", true);
        assertEquals(Map.of("out/1.ctm", "1"), files);
        Mesh mesh = this.read("out", "1.ctm");
        assertEquals(4, mesh.getVertexCount());
        assertEquals(2, mesh.getTriangleCount());
        assertArrayEquals(new int[] {0, 1, 2, 0, 1, 3}, mesh.indices);
        // Vertex 3 is blue like vertex 2, and every normal is (0, 0, 1).
        assertArrayEquals(new float[] {1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1}, mesh.attributs[0].values, 0f);
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, mesh.normals, 0f);
        assertTrue(this.text("out", "models.js").startsWith("var ctmFileNames = {\n\t'out/1.ctm':'1'};\nvar numberOfCTMFiles = 1;\n"));
    }

    @Test
    void eachCompressionMethodIsNamedInTheFileHeader() throws Exception {
        CADExportContainer container = this.importFile("part Root/Part\n" + TRIANGLE);
        // Each method writes into its own folder named after its flag, so the files don't
        // overwrite each other while the one container is reused.
        for (String method : new String[] {CTMExporterImplementation.FLAG_RAW, CTMExporterImplementation.FLAG_MG1, CTMExporterImplementation.FLAG_MG2}) {
            this.exporter.setCompressionType(method);
            this.export(container, method, false);
            byte header[] = Files.readAllBytes(this.dir.resolve(method).resolve("1.ctm"));
            // An OpenCTM file starts with a four-byte magic and a four-byte version, so bytes 8 to
            // 10 hold the method tag.
            assertEquals(method, new String(header, 8, 3, "US-ASCII"));
            assertEquals(3, this.read(method, "1.ctm").getVertexCount());
        }
    }

    @Test
    void productStructureAndModelsFileDescribeTheExport() throws Exception {
        // Part 2 moves its third vertex to z -2, and the hidden part moves its second vertex to x
        // 9. The box takes in both, and the hidden part still appears in the tree, though it gets
        // no CTM file.
        this.export(this.importFile("part Root/Assembly/Part 1\n" + TRIANGLE + "part Root/Assembly/Part 2\n" + TRIANGLE.replace("v 0 1 0", "v 0 1 -2")
                + "part Root/Hidden\nhidden\n" + TRIANGLE.replace("v 1 0 0", "v 9 0 0")), "out", false);
        assertEquals("[\n"
                + "    {\"title\": \"Root\", \"isFolder\": true, \"key\": \"root\", \"select\": true,\n"
                + "        \"children\": [\n"
                + "        {\"title\": \"Assembly\", \"isFolder\": true, \"key\": \"assembly\", \"select\": true,\n"
                + "            \"children\": [\n"
                + "            {\"title\": \"Part 1\", \"select\": true},\n"
                + "            {\"title\": \"Part 2\", \"select\": true}\n"
                + "            ]\n"
                + "            },\n"
                + "        {\"title\": \"Hidden\", \"select\": true}\n"
                + "        ]\n"
                + "        }\n"
                + "]\n", this.text("out", "productstructure.json"));
        String models = this.text("out", "models.js");
        // The map's iteration order isn't fixed, so the regex accepts either order, and the next
        // assertion pins each file to its name.
        assertTrue(models.matches("var ctmFileNames = \\{\n\t'out/[12].ctm':'Assembly-Part [12]',\n\t'out/[12].ctm':'Assembly-Part [12]'};\n"
                + "var numberOfCTMFiles = 2;\n"
                + "var boundingBoxMinimum = \\[0.0, 0.0, -2.0\\];\n"
                + "var boundingBoxMaximum = \\[9.0, 1.0, 0.0\\];\n"
                + "var productStructureFile = \"out/productstructure.json\";\n"), models);
        assertTrue(models.contains("'out/1.ctm':'Assembly-Part 1'") && models.contains("'out/2.ctm':'Assembly-Part 2'"), models);
    }

    @Test
    void compressionSettingsRejectUnsupportedValues() {
        this.exporter.setCompressionType(CTMExporterImplementation.FLAG_RAW);
        assertThrows(RuntimeException.class, () -> this.exporter.setCompressionType("ZIP"));
        // A rejected type leaves the earlier setting in place.
        assertEquals(CTMExporterImplementation.FLAG_RAW, this.exporter.getCompressionType());
        assertThrows(RuntimeException.class, () -> this.exporter.setCompressionLevel(-1));
        assertThrows(RuntimeException.class, () -> this.exporter.setCompressionLevel(9));
    }
}
