package unnamed;

import dictionary.Dict;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts dictionary.Dict in headless MicroEmulator, as the README does, and drives
 * the canvas that Dict shows.
 */
final class Phone
{
	private static final String[] LETTERS = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet on the device descriptor and returns its canvas. */
	static DictionaryCanvas start(String device) throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "--device", device, "dictionary.Dict"});
		Field mainScreen = Dict.class.getDeclaredField("mainScreen");
		mainScreen.setAccessible(true);
		return (DictionaryCanvas)mainScreen.get(Dict.instance);
	}

	/** Waits, at most 10 s, until the condition holds. */
	static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Displayable current()
	{
		return Display.getDisplay(Dict.instance).getCurrent();
	}

	static void command(Command command, Displayable displayable)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, displayable);
	}

	/** Types the word by multi-tap, committing each letter as the canvas's timer does. */
	static void type(DictionaryCanvas canvas, String word)
	{
		for (int i = 0; i < word.length(); i++)
		{
			for (int key = 0; key < LETTERS.length; key++)
			{
				for (int press = LETTERS[key].indexOf(word.charAt(i)); press >= 0; press--)
				{
					canvas.keyPressed(50 + key);
				}
			}
			canvas.commitLetters();
		}
	}

	/** The names of the files that this JVM holds open. */
	static Set<String> openFiles()
	{
		Set<String> names = new HashSet<String>();
		for (File descriptor : new File("/proc/self/fd").listFiles())
		{
			try
			{
				names.add(Files.readSymbolicLink(descriptor.toPath()).getFileName().toString());
			}
			catch (IOException closed)
			{
			}
		}
		return names;
	}

	/** Paints the canvas and returns the strings it draws; an image it lacks fails the paint. */
	static List<String> shown(DictionaryCanvas canvas)
	{
		final List<String> strings = new ArrayList<String>();
		canvas.paint(new Graphics()
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				strings.add(text);
			}

			public void drawImage(Image image, int x, int y, int anchor)
			{
				if (image == null)
				{
					throw new NullPointerException("image missing");
				}
			}

			public void setColor(int rgb) {}

			public void setFont(Font font) {}

			public void fillRect(int x, int y, int width, int height) {}

			public void setClip(int x, int y, int width, int height) {}
		});
		return strings;
	}
}
