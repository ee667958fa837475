/*
 * MIDlet entry point that keeps a static reference to the running instance, shows a
 * DictionaryCanvas when started, and lets the command listeners end the application through
 * exitApp.
 */
package dictionary;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DictionaryCanvas;

public class Dict extends MIDlet
{
    /**
     * Set by the constructor and cleared by exitApp; the listeners read it to reach the Display.
     */
    public static Dict instance;

    private DictionaryCanvas mainScreen = new DictionaryCanvas();

    public Dict ()
    {
        instance = this;
    }

    public final void startApp () {Display.getDisplay(this).setCurrent(mainScreen);}

    public final void pauseApp() {}
    public final void destroyApp(boolean unconditional) {}

    public static final void exitApp()
    {
        instance.notifyDestroyed();
        instance = null;
    }
}
