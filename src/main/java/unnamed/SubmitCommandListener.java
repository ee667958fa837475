/*
 * Handles commands for the code-entry screen of a DictionaryCanvasTask's owning canvas. The exit
 * command ends the MIDlet in the same way as ExitCommandListener. The OK command compares the
 * number typed into codeField with a value computed from activationCode. An empty entry or a
 * mismatch shows an error alert and stops. A match stores a ten-digit timestamp through
 * saveStoredCode and returns to previousDisplayable.
 */
package unnamed;

import dictionary.Dict;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class SubmitCommandListener implements CommandListener
{
    private final DictionaryCanvasTask outer;

    public SubmitCommandListener(DictionaryCanvasTask task)
    {
        outer = task;
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == DictionaryCanvas.getExitCommand(DictionaryCanvasTask.getOwner(outer)))
        {
            System.gc();
            Dict.exitApp();
        }
        if (c == DictionaryCanvas.getOkCommand(DictionaryCanvasTask.getOwner(outer)))
        {
            // b stays 0 when the entry is empty or cannot be parsed, so such input is compared
            // against k as 0.
            int b = 0;

            String temp = DictionaryCanvasTask.getOwner(outer).codeField.getString();

            // expected unlock code, derived from the digits of the activation code
            int k = 6 + 2 * Integer.parseInt(DictionaryCanvasTask.getOwner(outer).activationCode.substring(1, 2)) +

                    3 * Integer.parseInt(DictionaryCanvasTask.getOwner(outer).activationCode.substring(0, 1)) +

                    Integer.parseInt(DictionaryCanvasTask.getOwner(outer).activationCode.substring(2, 3)) +

                    6 * Integer.parseInt(DictionaryCanvasTask.getOwner(outer).activationCode.substring(4, 5)) +

                    4 * Integer.parseInt(DictionaryCanvasTask.getOwner(outer).activationCode.substring(3, 4)) +

                    5 * Integer.parseInt(DictionaryCanvasTask.getOwner(outer).activationCode.substring(1, 5));

            // Any parse failure is swallowed and leaves b at 0, whether from non-digit characters
            // or a value outside int range.
            if (temp.length() > 0)
                try
                {
                    b = Integer.parseInt(temp.substring(0, temp.length()));
                }
                catch (Exception ignored) {}

            // When setCurrent is given only an alert, the display goes back to the screen that was
            // current once the alert is dismissed, so the user can retry.
            if ((temp.length() < 1) || (b != k)) {
                Alert alert = new Alert("Грешка !", "Неправилно въведен код !", null, null);
                javax.microedition.lcdui.Display.getDisplay(Dict.instance).setCurrent(alert);

                return;
            }

            DictionaryCanvasTask.getOwner(outer).expiryStamp = String.valueOf(String.valueOf(System.currentTimeMillis())).concat("");

            // keep the first 10 of the last 13 digits of the millisecond timestamp
            int l = DictionaryCanvasTask.getOwner(outer).expiryStamp.length();
            // Both cuts apply to the millisecond timestamp. With a 13-digit value, this first cut
            // keeps every digit, and substring(0, 10) on the next line drops the last three, which
            // leaves whole seconds.
            DictionaryCanvasTask.getOwner(outer).expiryStamp = DictionaryCanvasTask.getOwner(outer).expiryStamp.substring(l - 13);
            DictionaryCanvasTask.getOwner(outer).expiryStamp = DictionaryCanvasTask.getOwner(outer).expiryStamp.substring(0, 10);
            // The stamp is saved before the screen switch, so it is already stored when the user
            // is back on previousDisplayable.
            DictionaryCanvas.saveStoredCode(DictionaryCanvasTask.getOwner(outer), DictionaryCanvasTask.getOwner(outer).expiryStamp);
            javax.microedition.lcdui.Display.getDisplay(Dict.instance).setCurrent(DictionaryCanvasTask.getOwner(outer).previousDisplayable);
        }
    }
}
