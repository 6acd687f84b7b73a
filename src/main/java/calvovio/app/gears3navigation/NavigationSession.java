/*
 * Per-navigation memory that BitmapTextUtils checks to tell a new manoeuvre from a repeat.
 */
package calvovio.app.gears3navigation;

/**
 * The state of one navigation, replaced by NLService on every change into navigation.
 */
public class NavigationSession {
    public String lastInstruction; //the manoeuvre last seen, to tell a new one from a repeat
}
