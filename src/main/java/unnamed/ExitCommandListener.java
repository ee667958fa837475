package unnamed;

import dictionary.Dict;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ExitCommandListener implements CommandListener
{
    private final DictionaryCanvas$1 outer;

    public ExitCommandListener(DictionaryCanvas$1 p1)
    {
        outer = p1;
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (c == DictionaryCanvas.getExitCommand(DictionaryCanvas$1.getOwner(outer)))
        {
            System.gc();
            Dict.exitApp();
        }
    }
}
