/*
 * Prints the message to standard output, then shows it in an informational alert titled "Error"
 * that stays until dismissed, on main's shared display.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ErrorReporter {

 
    public ErrorReporter() {
    }

    public static void showError(String message) {
        System.out.println(message);
        showAlert(message);
    }

    private static void showAlert(String message) {
        Alert alert = new Alert("Error", message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        main.display.setCurrent(alert);
    }
}
