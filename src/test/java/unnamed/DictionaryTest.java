/*
 * Drives dictionary.Dict through one canvas started once for the whole class. It checks loading,
 * activation, look-up, multi-tap entry, editing, the days screen and the quiz by pressing key
 * codes and reading the canvas's fields and painted strings. Before each test, reset brings the
 * canvas back to the empty input screen, but the stored code and the random quiz state carry over
 * from test to test. The helpers answer, grade, translate and lines build on Phone.type and on
 * select key -26.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dictionary.Dict;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of dictionary.Dict on the stand-in phone, behind the activation form. */
public class DictionaryTest
{
	/**
	 * Filled with the whole days left; the text must match the painted string exactly.
	 */
	private static final String DAYS_LEFT = "Oc\u0442a\u0432a\u0442 %d \u0434\u043d\u0438 !";

	/**
	 * Shared by every test, so a test that leaves a screen open relies on reset to undo it.
	 */
	private static DictionaryCanvas canvas;
	/**
	 * Captured once in start, because the splash can only be seen before loading ends.
	 */
	private static boolean splashWhileLoading;
	/**
	 * Recorded after loading so the test can check that the finally block closed the counts file.
	 */
	private static boolean countsLeftOpen;

	@BeforeClass
	public static void start() throws Exception
	{
		// This device must pass the screen-size check on the first load tick, since these tests
		// expect the activation form rather than the error form.
		canvas = Phone.start("phone/device.xml");
		// Read right after start, while loadProgress is still negative; during the splash, paint
		// draws no strings.
		splashWhileLoading = canvas.loadProgress < 0 && canvas.splashImage != null && Phone.shown(canvas).isEmpty();
		// loadProgress reaches 0 at load step 0, where the task drops the splash and cancels
		// itself.
		Phone.waitFor(() -> canvas.loadProgress == 0);
		countsLeftOpen = Phone.openFiles().contains("cn.d");
	}

	/** Back to the empty input screen, with the keys a user would press. */
	@Before
	public void toEmptyInput()
	{
		reset();
	}

	private static void reset()
	{
		// States 10 and up are the days screen and the quiz screens; -4 leaves them, but pressed
		// on the list it ends the MIDlet, so the loop stops below 10.
		while (canvas.screenState >= 10)
		{
			canvas.keyPressed(-4);
		}
		// Flushes a pending multi-tap letter first, or it would land in the word after the
		// deletes.
		canvas.commitLetters();
		while (canvas.currentWord.length() > 0)
		{
			canvas.keyPressed(-8);
		}
	}

	@Test
	public void startShowsSplashThenLoadsBehindActivationForm() throws Exception
	{
		assertTrue(splashWhileLoading);
		// The form is shown on the first load tick and stays current while loading goes on behind
		// it.
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form)Phone.current();
		assertEquals("\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u0430\u043d\u0435 !", form.getTitle());
		// Index 0 is the prompt text appended first, so the code field is index 1.
		assertEquals(canvas.codeField, form.get(1));
		// The code is characters 5..9 of the clock digits, so it is five characters long.
		assertEquals(5, canvas.activationCode.length());
		assertNull(canvas.splashImage);
		assertNotNull(canvas.arrowImage);
		assertNotNull(canvas.frameImage);
		assertNotNull(canvas.hintImage);
		assertNotNull(canvas.backgroundImage);
		assertNotNull(canvas.captionFont);
		// The test counts file gives running totals: 3 entries under a, 30 through j and 56 in
		// all.
		assertEquals(3, canvas.endOfA);
		assertEquals(30, canvas.endOfJ);
		assertEquals(56, canvas.letterTotal);
		// With no word typed, the first string painted is empty.
		assertEquals("", Phone.shown(canvas).get(0));
		assertFalse(countsLeftOpen);
	}

	@Test
	public void activationRefusesAnEmptyAndAWrongCode() throws Exception
	{
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form)Phone.current();
		canvas.codeField.setString("");
		// An empty code must be refused with an alert rather than an exception.
		Phone.command(DictionaryCanvas.getOkCommand(canvas), form);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		Displayable first = Phone.current();
		assertEquals("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u043d\u043e \u0432\u044a\u0432\u0435\u0434\u0435\u043d \u043a\u043e\u0434 !", ((Alert)first).getString());
		// the expected code is never below 6
		canvas.codeField.setString("0");
		Phone.command(DictionaryCanvas.getOkCommand(canvas), form);
		// Waits for a new alert object, so the first alert can't satisfy the wait.
		Phone.waitFor(() -> Phone.current() != first && Phone.current() instanceof Alert);
		// The stored stamp stays at all zeros, so the dictionary is still not activated.
		assertEquals("0000000000", DictionaryCanvas.readStoredCode(canvas));
		// dismissed, the alert gives the form back
		Display.getDisplay(Dict.instance).setCurrent(form);
	}

	@Test
	public void lookUpListsMatchesAndScrolls()
	{
		Phone.type(canvas, "ca");
		// Typing a prefix moves from state 0 to the list, state 1.
		assertEquals(1, canvas.screenState);
		assertTrue(Phone.shown(canvas).containsAll(Arrays.asList("ca", "cabbage", "cake", "call", "camera")));
		// one match past the four shown: more lie below
		assertEquals(5, canvas.matchCount);
		// Key -60 moves down: three presses take the highlight from row 0 to 3, and the fourth
		// scrolls by one, so cake, the second match, heads the list.
		for (int i = 0; i < 4; i++)
		{
			canvas.keyPressed(-60);
		}
		assertEquals(3, canvas.selectedOption);
		assertEquals(1, canvas.scrollOffset);
		assertEquals("cake", canvas.optionA);
		// Five more presses raise the offset only to 4, where the last four matches fill the rows;
		// the list does not scroll past its end.
		for (int i = 0; i < 5; i++)
		{
			canvas.keyPressed(-60);
		}
		assertEquals(4, canvas.scrollOffset);
		assertEquals(Arrays.asList("can", "candle", "car", "cat"), Arrays.asList(canvas.optionA, canvas.optionB, canvas.optionC, canvas.optionD));
		// Key -59 moves up: three presses bring the highlight back to row 0, and the fourth
		// scrolls up from 4 to 3.
		for (int i = 0; i < 4; i++)
		{
			canvas.keyPressed(-59);
		}
		assertEquals(0, canvas.selectedOption);
		assertEquals(3, canvas.scrollOffset);
		assertEquals("camera", canvas.optionA);
		// The list for letter c is read from c.d, which must be closed once the rows are filled.
		assertFalse(Phone.openFiles().contains("c.d"));
	}

	@Test
	public void highlightStopsAtTheLastOfFewerThanFourMatches()
	{
		Phone.type(canvas, "ch");
		assertEquals(2, canvas.matchCount);
		// With two matches, the second press can't move the highlight past row 1 or scroll.
		canvas.keyPressed(-60);
		canvas.keyPressed(-60);
		assertEquals(1, canvas.selectedOption);
		assertEquals(0, canvas.scrollOffset);
		// Rows past the last match are left as empty strings.
		assertEquals("", canvas.optionC);
	}

	@Test
	public void multiTapCyclesAndCommits() throws Exception
	{
		// Key 50 cycles a, b, c; the fourth press wraps back to a.
		for (int i = 0; i < 4; i++)
		{
			canvas.keyPressed(50);
		}
		assertEquals("a", canvas.pendingLetters);
		// A different key commits the pending a; three presses on key 55 give p, q, r.
		canvas.keyPressed(55);
		canvas.keyPressed(55);
		canvas.keyPressed(55);
		assertEquals("a", canvas.currentWord);
		assertEquals("r", canvas.pendingLetters);
		// Waits for the timer's countdown to commit r, after which the list shows arm first.
		Phone.waitFor(() -> canvas.optionA.equals("arm"));
		assertEquals("ar", canvas.currentWord);
		// Key 48 appends a dash and key 49 a space, so "ar" becomes "ar- ".
		canvas.keyPressed(48);
		canvas.keyPressed(49);
		assertEquals("ar- ", canvas.currentWord);
	}

	@Test
	public void selectShowsTheTranslationWrapped()
	{
		// Row 2 of the "ca" list is call; its translation is wrapped onto two lines.
		assertEquals(Arrays.asList("\u043e\u0431\u0430\u0436\u0434\u0430\u043d\u0435 \u043f\u043e \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430,", "\u043f\u043e\u0432\u0438\u043a\u0432\u0430\u043c"), translate("ca", 2));
		assertEquals(2, canvas.screenState);
		assertEquals("call", canvas.currentWord);
		assertTrue(Phone.shown(canvas).contains("\u043f\u043e\u0432\u0438\u043a\u0432\u0430\u043c"));
		// The translation file must be closed after reading.
		assertFalse(Phone.openFiles().contains("bg1.d"));
	}

	@Test
	public void translationsAreSplitAfterTheLetterJ()
	{
		// juice and key lie on either side of the split, and zoo is the very last entry.
		assertEquals(Arrays.asList("\u0441\u043e\u043a"), translate("juice", 0));
		assertEquals(Arrays.asList("\u043a\u043b\u044e\u0447"), translate("key", 0));
		assertEquals(Arrays.asList("\u0437\u043e\u043e\u043b\u043e\u0433\u0438\u0447\u0435\u0441\u043a\u0430 \u0433\u0440\u0430\u0434\u0438\u043d\u0430"), translate("zoo", 0));
	}

	@Test
	public void deleteAndHeldKeysEditTheWord()
	{
		// Deleting from an empty word stays on state 0.
		canvas.keyPressed(-8);
		assertEquals(0, canvas.screenState);
		assertEquals("", canvas.currentWord);
		Phone.type(canvas, "cat");
		// Key -61 also deletes one letter, and the list returns to the matches for "ca".
		canvas.keyPressed(-61);
		assertEquals("ca", canvas.currentWord);
		assertEquals(5, canvas.matchCount);
		// Holding either delete key clears the whole word and returns to state 0.
		canvas.keyRepeated(-8);
		canvas.keyRepeated(-61);
		assertEquals(0, canvas.screenState);
		Phone.type(canvas, "cat");
		// A press of 48 adds a dash, and holding 48 then clears the word.
		canvas.keyPressed(48);
		canvas.keyRepeated(48);
		assertEquals("", canvas.currentWord);
		assertEquals(0, canvas.screenState);
		// Holding 49 after the clear brings back cat, the word that was cleared.
		canvas.keyPressed(49);
		canvas.keyRepeated(49);
		assertEquals("cat", canvas.currentWord);
		assertEquals("cat", canvas.optionA);
	}

	@Test
	public void starShowsTheDaysAndHoldingTwoEndsThem()
	{
		Phone.type(canvas, "ca");
		// Key 42 opens the days screen, state 10, from the list.
		canvas.keyPressed(42);
		assertEquals(10, canvas.screenState);
		// The stamp lasts 15724800 seconds, which is 182 days of 86400 seconds; whole days left
		// are truncated.
		long days = (Long.parseLong(canvas.expiryStamp) + 15724800 - System.currentTimeMillis() / 1000) / 86400;
		assertTrue(Phone.shown(canvas).contains(String.format(DAYS_LEFT, days)));
		String code = canvas.activationCode;
		// Holding key 2 on the days screen resets the stamp to zeros and draws a new five-digit
		// code.
		canvas.keyPressed(50);
		canvas.keyRepeated(50);
		assertEquals(Arrays.asList(String.format(DAYS_LEFT, 0)), Phone.shown(canvas));
		assertEquals("0000000000", DictionaryCanvas.readStoredCode(canvas));
		assertEquals(5, canvas.activationCode.length());
		assertNotEquals(code, canvas.activationCode);
		// -4 leaves the days screen back to the list with the word kept.
		canvas.keyPressed(-4);
		assertEquals(1, canvas.screenState);
		assertEquals("ca", canvas.currentWord);
	}

	@Test
	public void quizAsksTwentyQuestionsAndGrades()
	{
		// Key 35 opens the rules screen, state 20, and key 42 then starts the quiz at level 1.
		canvas.keyPressed(35);
		assertEquals(20, canvas.screenState);
		assertTrue(Phone.shown(canvas).contains("\u041f\u0440\u0430\u0432\u0438\u043b\u0430"));
		canvas.keyPressed(42);
		assertEquals(21, canvas.screenState);
		assertEquals(1, canvas.level);
		assertTrue(Phone.shown(canvas).contains(canvas.optionA));
		Set<String> open = Phone.openFiles();
		// The translation files and the answer's letter file must all be closed while a question
		// is shown.
		assertFalse(open.contains("bg1.d") || open.contains("bg2.d") || open.contains(canvas.answer.charAt(0) + ".d"));
		answer(canvas.answer);
		assertEquals(1, canvas.correctCount);
		assertEquals(2, canvas.level);
		String right = canvas.answer;
		// A wrong answer goes to state 22, which shows both the given and the right word.
		answer("ab");
		assertEquals(22, canvas.screenState);
		List<String> shown = Phone.shown(canvas);
		assertTrue(shown.contains("ab"));
		assertTrue(shown.contains(right));
		// Key 42 moves on to the next question and clears the typed word.
		canvas.keyPressed(42);
		assertEquals(21, canvas.screenState);
		assertEquals(3, canvas.level);
		assertEquals("", canvas.currentWord);
		// One right answer earns the same grade as four.
		assertTrue(grade(1).contains("\u0421\u043b\u0430\u0431"));
		// Key 42 on the score screen returns to the empty input screen.
		canvas.keyPressed(42);
		assertEquals(0, canvas.screenState);
	}

	@Test
	public void gradesFollowTheCountOfRightAnswers()
	{
		// Each count picks a different grade; for example, 4 gives the first grade and 5 the
		// second, so that boundary lies between them.
		int[] counts = {4, 5, 9, 14, 17};
		String[] grades = {"\u0421\u043b\u0430\u0431", "\u0421\u0440\u0435\u0434\u0435\u043d", "\u0414\u043e\u0431\u044a\u0440", "\u041c\u043d. \u0434\u043e\u0431\u044a\u0440", "\u041e\u0442\u043b\u0438\u0447\u0435\u043d"};
		for (int i = 0; i < counts.length; i++)
		{
			// Each round starts a new quiz from state 0, where the previous round's last key press
			// left it.
			canvas.keyPressed(35);
			canvas.keyPressed(42);
			List<String> shown = grade(counts[i]);
			assertTrue(shown.contains(String.valueOf(counts[i])));
			assertTrue(grades[i], shown.contains(grades[i]));
			canvas.keyPressed(42);
		}
	}

	@Test
	public void quizQuestionsAreTheTranslationsOfTheirAnswers()
	{
		// every letter with an entry that can be asked (the last entry, zoo, never is)
		Map<String, List<String>> questions = new HashMap<String, List<String>>();
		Set<Character> letters = new HashSet<Character>();
		// Stops once 24 distinct first letters have been asked, with 2000 questions as a cap so
		// the loop can't run forever.
		for (int asked = 0; letters.size() < 24 && asked < 2000; asked++)
		{
			// When a quiz has ended, reset and start a new one.
			if (canvas.screenState != 21)
			{
				reset();
				canvas.keyPressed(35);
				canvas.keyPressed(42);
			}
			// A repeated answer overwrites its lines, which should be the same.
			questions.put(canvas.answer, lines());
			letters.add(canvas.answer.charAt(0));
			// An empty answer is wrong, and key 42 moves past the wrong-answer screen.
			answer("");
			canvas.keyPressed(42);
		}
		assertEquals(24, letters.size());
		for (Map.Entry<String, List<String>> question : questions.entrySet())
		{
			// The question's lines must equal the dictionary's translation of the answer, taken
			// from row 0 of its own prefix list.
			assertEquals(question.getKey(), question.getValue(), translate(question.getKey(), 0));
		}
	}

	/** Types the answer to the current question and selects it. */
	private static void answer(String word)
	{
		Phone.type(canvas, word);
		// Key -26 selects the word.
		canvas.keyPressed(-26);
	}

	/** Answers right while the count of right answers is below the given one, wrong after, and shows the score. */
	private static List<String> grade(int rightAnswers)
	{
		// Right answers go straight to the next question, but wrong ones stop at state 22 until
		// key 42 is pressed.
		while (canvas.screenState != 23)
		{
			answer(canvas.correctCount < rightAnswers ? canvas.answer : "");
			if (canvas.screenState == 22)
			{
				canvas.keyPressed(42);
			}
		}
		assertEquals(rightAnswers, canvas.correctCount);
		return Phone.shown(canvas);
	}

	/** Types the prefix, selects the given row of the list and returns the translation's lines. */
	private static List<String> translate(String prefix, int row)
	{
		reset();
		Phone.type(canvas, prefix);
		// Moves the highlight down to the wanted row before selecting.
		for (int i = 0; i < row; i++)
		{
			canvas.keyPressed(-60);
		}
		canvas.keyPressed(-26);
		return lines();
	}

	private static List<String> lines()
	{
		List<String> lines = new ArrayList<String>(Arrays.asList(canvas.optionA, canvas.optionB, canvas.optionC, canvas.optionD));
		// Drops blank rows, so only the translation's lines remain.
		lines.removeAll(Arrays.asList(""));
		for (String line : lines)
		{
			// Each translation line must fit in 21 characters.
			assertTrue(line, line.length() <= 21);
		}
		return lines;
	}
}
