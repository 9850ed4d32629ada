package unnamed;

/**
 * The dialog layer of the UI: a dialog is open while the UI engine shows a UI over the world.
 */
public class Dialog {

    public static boolean isOpen() {
        return UiEventSender.isBusy();
    }
}
