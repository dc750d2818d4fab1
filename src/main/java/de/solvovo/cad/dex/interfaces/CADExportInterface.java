package de.solvovo.cad.dex.interfaces;

import de.solvovo.cad.dex.CADExportContainer;
import de.solvovo.cad.dex.progress.ProgressListenerInterface;

import java.util.List;

/**
 * CAD export plugin: writes the content of an export container to a file.
 */
public interface CADExportInterface {

    /**
     * Exports a file.
     *
     * @param filename file to create
     * @param cadExportContainer export container
     * @param progressListener optional progress listener (can be null)
     * @throws Exception thrown in case of failures during export
     */
    public void exportFile(String filename, CADExportContainer cadExportContainer, ProgressListenerInterface progressListener) throws Exception;

    /**
     * Getter method for the information, warnings and errors of the exports.
     *
     * @return list of {severity, text} pairs
     * @throws Exception thrown in case of failures
     */
    public List getExportInformation() throws Exception;

    /**
     * Getter method for the file filter.
     *
     * @return file extension and its description
     */
    public String[] getFileFilter();

    /**
     * Getter method for the tool name.
     *
     * @return tool name
     */
    public String getToolName();

    /**
     * Getter method for the tool description.
     *
     * @return tool description
     */
    public String getToolDescription();

    /**
     * Getter method for the tool version.
     *
     * @return tool version
     */
    public String getToolVersion();
}
