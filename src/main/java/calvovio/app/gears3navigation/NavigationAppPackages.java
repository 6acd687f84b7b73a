/*
 * Holds package names of navigation apps as static fields, plus a static list that starts empty.
 */
package calvovio.app.gears3navigation;

import java.util.ArrayList;
import java.util.List;

// Add new navigation apps with package names here
public class NavigationAppPackages {

    public static String googleMapsPackage = "com.google.android.apps.maps";
    public static String googleMapsGmmPackage = "com.google.android.apps.gmm.qp";
    public static String hereMapsPackage = "com.here.app.maps";
    public static String sygicPackage = "com.sygic.aura";
    public static String geoveloPackage = "fr.geovelo";
    public static String locusPackage = "menion.android.locus";
    public static String osmandPackage = "net.osmand";

    /**
     * Shared and mutable: anything added to it is seen by every reader.
     */
    public static List<String> knownNavigationPackages = new ArrayList<String>();
}
