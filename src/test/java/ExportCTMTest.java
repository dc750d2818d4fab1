/*
 * Tests the command-line converter end to end through its main method, capturing what it prints.
 * They also check the bounding box that the export container computes from an imported text model.
 * The first test expects the licence message, no output file, and the usage line when no argument
 * is given. The second traces which coordinates enter the box.
 */
import de.solvovo.cad.dex.CADExportContainer;
import de.solvovo.cad.dex.cadimport.jt.JTImporterImplementation;
import de.solvovo.cad.dex.interfaces.CADImportInterface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportCTMTest {

    @TempDir
    Path dir;

    /**
     * Runs ExportCTM.main and returns what it printed to standard output and standard error.
     */
    private String run(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams go into one autoflushing buffer, so the assertions don't need to know which
        // stream a message went to. The finally block restores them even when main throws.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            ExportCTM.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    void conversionEndsInLicenceRefusalAndWritesNothing() throws Exception {
        Path file = this.dir.resolve("part.jt");
        Files.writeString(file, "part Root/Part\nv 0 0 0 0 0 1 1 0 0\nv 1 0 0 0 0 1 1 0 0\nv 0 1 0 0 0 1 1 0 0\nf 0 1 2\n");
        String printed = this.run(file.toString());
        assertTrue(printed.contains("No valid licence for Compressed Triangle Mesh exporter v1.00 (SolvovoCTMExporter.jar)"), printed);
        assertFalse(Files.exists(this.dir.resolve("part.jt.ctm")));
        assertTrue(this.run().contains("Usage: java ExportCTM <JT file>"));
    }

    @Test
    void containerBoundingBoxCoversPointsLinesAndFacesOfAllParts() throws Exception {
        Path file = this.dir.resolve("box.jt");
        // Box traced: the face part gives x 1..4, y -1..2 and z 0..3. The hidden wire part adds x
        // -5, and its point (0, 7, 9) lifts y to 7 and z to 9. So hidden parts and point sets
        // count toward the box.
        Files.writeString(file, "part Root/Assembly/Face\nv 1 2 3 0 0 1 1 1 1\nv 4 -1 3 0 0 1 1 1 1\nv 1 2 0 0 0 1 1 1 1\nf 0 1 2\n"
                + "part Root/Wire\nhidden\nv -5 0 0 0 0 1 1 1 1\nv 0 0 0 0 0 1 1 1 1\nl 0 1\np 0 7 9\n");
        CADImportInterface importer = new JTImporterImplementation();
        importer.importFile(file.toString(), null);
        CADExportContainer container = new CADExportContainer(importer, file.toString());
        assertArrayEquals(new double[] {-5, -1, 0}, container.getMinimumCoordinate());
        assertArrayEquals(new double[] {4, 7, 9}, container.getMaximumCoordinate());
    }
}
