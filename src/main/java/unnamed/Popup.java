package unnamed;

/**
 * A popup shown over the world (Display2.popup); while one is showing the world takes no touch
 * steering and the HUD takes no input.
 */
public class Popup {

    /** Called every frame while the popup is showing. */
    public void refresh() {
    }

    public static boolean isActive() {
        return Display2.popup != null;
    }
}
