/*
 * Starts a new MIDlet in each test and checks that it ends, shown by Dict.instance becoming null:
 * from the activation form's exit command, from -4 on the list, and from the error form shown when
 * the screen size fails the first load tick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dictionary.Dict;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The ways out of dictionary.Dict, each from a fresh start. */
public class ExitTest
{
	@Test
	public void exitOnTheActivationFormEndsTheMidlet() throws Exception
	{
		DictionaryCanvas canvas = Phone.start("phone/device.xml");
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Phone.command(DictionaryCanvas.getExitCommand(canvas), Phone.current());
		assertNull(Dict.instance);
	}

	@Test
	public void rightSoftOnTheDictionaryEndsTheMidlet() throws Exception
	{
		DictionaryCanvas canvas = Phone.start("phone/device.xml");
		Phone.waitFor(() -> canvas.loadProgress == 0);
		Phone.type(canvas, "ca");
		// On the list, state 1, key -4 ends the MIDlet rather than going back.
		canvas.keyPressed(-4);
		assertNull(Dict.instance);
	}

	@Test
	public void anotherScreenSizeIsNotSupported() throws Exception
	{
		DictionaryCanvas canvas = Phone.start("other/device.xml");
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form)Phone.current();
		assertEquals("\u0413\u0440\u0435\u0448\u043a\u0430 !", form.getTitle());
		assertEquals("\u0420\u0435\u0447\u043d\u0438\u043a\u044a\u0442 \u043d\u0435 \u0435 \u0441\u044a\u0432\u043c\u0435\u0441\u0442\u0438\u043c \u0441 \u0442\u043e\u0437\u0438 \u043c\u043e\u0431\u0438\u043b\u0435\u043d \u0442\u0435\u043b\u0435\u0444\u043e\u043d !", ((StringItem)form.get(0)).getText());
		// The error branch cancels the timer, so loadProgress must still be -14 after further
		// ticks would have run.
		Thread.sleep(300);
		assertEquals(-14, canvas.loadProgress);
		Phone.command(DictionaryCanvas.getExitCommand(canvas), form);
		assertNull(Dict.instance);
	}
}
