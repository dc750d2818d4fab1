// Stand-in for the licence check: no licence can be had here, so it always refuses.
package de.solvovo.cad.dex;

/**
 * Licence check of the plugins.
 */
public class LicenceHelper {

    /**
     * Evaluates the licence of a product; this stand-in always refuses.
     *
     * @param product product name and version
     * @param jarFile jar file of the product
     * @throws Exception always, naming the product and its jar
     */
    public static void evaluateLicence(String product, String jarFile) throws Exception {
        throw new Exception("ERROR: No valid licence for " + product + " (" + jarFile + ")!");  //NOI18N
    }
}
