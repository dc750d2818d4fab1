/*
 * Converts one JT file named on the command line into a CTM file by importing it and passing the
 * importer, wrapped in an export container, to a CTM exporter.
 */
import de.solvovo.cad.dex.CADExportContainer;
import de.solvovo.cad.dex.cadexport.ctm.CTMExporterImplementation;
import de.solvovo.cad.dex.cadimport.jt.JTImporterImplementation;
import de.solvovo.cad.dex.interfaces.CADExportInterface;
import de.solvovo.cad.dex.interfaces.CADImportInterface;

public class ExportCTM {

    
    public ExportCTM( String fileName ) {

        try {

            CADImportInterface importer;
            importer = new JTImporterImplementation();
            // Import has to finish first, since the exporter reads the imported data through the
            // container.
            importer.importFile( fileName, null );
    
            CADExportInterface exporter;
            exporter = new CTMExporterImplementation();
            // Output path example: model.jt is written as model.jt.ctm.
            exporter.exportFile( fileName + ".ctm", new CADExportContainer( importer, fileName ), null );
            
        } catch( Exception e ) {
            
            // Failures are only printed, so main still returns normally.
            e.printStackTrace();
            
        }
        
    }

    
    public static void main( String[] args ) {
        
        if( args.length != 1 ) {
            System.out.println( "Wrong number of parameter!" );
            System.out.println( "Usage: java ExportCTM <JT file>" );
        } else {
            new ExportCTM( args[0] );
        }
        
        
    }
              
    
}
