/*
 * Command listener bound to a DictionaryCanvasTask. When the fired command is the exit command of
 * that task's owning canvas, it requests garbage collection and ends the MIDlet through
 * Dict.exitApp.
 */
package unnamed;

import dictionary.Dict;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ExitCommandListener implements CommandListener
{
    private final DictionaryCanvasTask outer;

    public ExitCommandListener(DictionaryCanvasTask task)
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
    }
}
