package de.solvovo.cad.dex.progress;

/**
 * Listener that importers and exporters may report their progress to.
 */
public interface ProgressListenerInterface {
}
