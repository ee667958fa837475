/*
 * Runs a phone dictionary and a word quiz on one canvas, driven by key events and by
 * DictionaryCanvasTask timer ticks that read and write its public fields. During start-up the task
 * steps loadProgress from -20 up to 0, loading fonts, images and the per-letter entry counts,
 * while paint shows a splash with a progress bar. After that, multi-tap digit keys build
 * currentWord, and each commit runs a prefix search of the headword file for the word's first
 * character. Choosing a match reads its translation from bg1.d or bg2.d by a global entry number,
 * and the quiz states reuse the same files through loadQuestion. screenState selects what paint
 * draws and how the key handlers read keys, and an activation code and stamp are kept in the CTM
 * record store, one digit per byte.
 */
package unnamed;

import dictionary.Dict;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DictionaryCanvas extends Canvas implements CommandListener
{
	private Command exitCommand;
	private Command okCommand;
	public TextField codeField;
	public Image splashImage;
	public Image backgroundImage;
	/**
	 * Negative while start-up runs: the task raises it by one per tick from -20. paint shows the
	 * splash, and both key handlers ignore keys, until it reaches 0.
	 */
	public byte loadProgress;
	public Timer timer;
	/**
	 * The task cycles it through 0 to 4. paint shows the cursor bar after the pending letters
	 * while it is below 2, and commitLetters sets -1 so the cursor shows right after a commit.
	 */
	public byte cursorPhase;
	/**
	 * Task ticks left before the pending letter is committed: 10 after the first key of a burst
	 * and 8 after each later key. It is below 1 when idle, which is how keyPressed knows to start
	 * a new timer.
	 */
	public int commitCountdown;
	/**
	 * Key code of the last multi-tap key. A different key pressed while a letter is pending
	 * commits that letter first, and -1000 is the reset value.
	 */
	public int lastKey;
	public Font headingFont;
	public Font boldFont;
	public Font captionFont;
	public Image arrowImage;
	public Image frameImage;
	public Image hintImage;
	private Form form;
	/**
	 * 0 empty input, 1 match list, 2 translation, 10 days-remaining screen, 20 to 23 quiz rules,
	 * question, wrong answer and score; paint and both key handlers branch on it.
	 */
	public int screenState;
	/**
	 * State restored by key -4 from state 10 or a quiz state, and by any key on the score screen.
	 */
	public int returnScreen;
	/**
	 * Number of matches skipped before the four shown rows. searchDictionary fills optionA to
	 * optionD with matches scrollOffset+1 to scrollOffset+4.
	 */
	public int scrollOffset;
	/**
	 * Highlighted row, 0 to 3, within the current window of matches.
	 */
	public int selectedOption;
	/**
	 * 1-based record index, in the letter file, of the match shown in the top row. Together with
	 * selectedOption it locates the translation.
	 */
	public int firstMatchPos;
	/**
	 * Matches counted by the last search. The scan stops early, so the count never exceeds
	 * scrollOffset+5.
	 */
	public int matchCount;
	public String currentWord;
	public String lastWord;
	/**
	 * The multi-tap letter not yet committed. It must only hold the literals assigned in this
	 * class, because the cycle tests in keyPressed compare references with ==.
	 */
	public String pendingLetters;
	/**
	 * Cumulative entry counts, filled from cn.d at start-up step -3. endOfX is the global number
	 * of the last entry whose headword begins with that letter, so a letter's entries start right
	 * after the previous letter's end.
	 */
	public int endOfA;
	public int endOfB;
	public int endOfC;
	public int endOfD;
	public int endOfE;
	public int endOfF;
	public int endOfG;
	public int endOfH;
	public int endOfI;
	public int endOfJ;
	public int endOfK;
	public int endOfL;
	public int endOfM;
	public int endOfN;
	public int endOfO;
	public int endOfP;
	public int endOfQ;
	public int endOfR;
	public int endOfS;
	public int endOfT;
	public int endOfU;
	public int endOfV;
	public int endOfW;
	public int endOfX;
	public int endOfY;
	/**
	 * Total number of entries; it bounds the random quiz question numbers.
	 */
	public int letterTotal;
	public Displayable previousDisplayable;
	/**
	 * Five digits taken from the clock. They are shown on the activation form and stored as record
	 * 2 of CTM.
	 */
	public String activationCode;
	/**
	 * Ten-digit string from record 1 of CTM, parsed as seconds by paint and by the task.
	 * "0000000000" marks the not-activated case.
	 */
	public String expiryStamp;
	/**
	 * Four display rows shared by every screen: matches in state 1, the wrapped translation in
	 * state 2, and the wrapped question in state 21.
	 */
	public String optionA;
	public String optionB;
	public String optionC;
	public String optionD;
	/**
	 * Seeded with a constant here and reseeded from the clock at start-up step -8.
	 */
	public Random random;
	/**
	 * Headword of the current question; it is lowercased before being compared with currentWord.
	 */
	public String answer;
	public int correctCount;
	/**
	 * Question number, 1 to 20, in the current quiz round.
	 */
	public int level;

	public final void commandAction(Command command, Displayable displayable)
	{
	}

	/**
	 * Returns 0..bound-1. The sign of % follows nextInt, so abs folds it back into range. bound
	 * must be positive, or % throws.
	 */
	private final int nextRandom(int bound)
	{
		return Math.abs(random.nextInt() % bound);
	}

	public DictionaryCanvas()
	{
		exitCommand = new Command("Exit", Command.EXIT, 1);
		okCommand = new Command("Ok", Command.OK, 1);
		// Numeric entry of at most six characters (constraint 2 is TextField.NUMERIC), appended by
		// the task to the activation form.
		codeField = new TextField("", "", 6, 2);
		optionA = "";
		optionB = "";
		optionC = "";
		optionD = "";
		// The fixed seed is replaced by a clock-based one when loading reaches step -8.
		random = new Random(25082002L);
		try
		{
			// If this fails before the timer is scheduled, for example when the splash image is
			// missing, loadProgress stays at -20. paint then draws nothing, because splashImage is
			// null.
			initialize();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	/**
	 * Opens CTM without creating it and returns "" when the store does not exist. Otherwise it
	 * returns the ten digits of record 1 as a string and, as a side effect, sets activationCode
	 * from the five digits of record 2. Each byte is appended as its decimal value, so the
	 * one-digit bytes written by saveActivationCode give back the original characters; byte 0 of
	 * each record is unused.
	 */
	private final String readActivationCode()
	{
		String result = "";
		this.activationCode = "";
		RecordStore store = null;
		byte[] codeData = new byte[11];
		byte[] dateData = new byte[6];
		try
		{
			store = RecordStore.openRecordStore("CTM", false);
		}
		catch (RecordStoreException e)
		{
			;
		}
		if (store == null)
		{
			return result;
		}
		try
		{
			// Record 1 holds the stamp and record 2 the code, matching the order in which
			// saveActivationCode adds them to a freshly created store.
			store.getRecord(1, codeData, 0);
			result = String.valueOf(result);
			result = String.valueOf(result.concat(String.valueOf((int)codeData[1])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[2])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[3])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[4])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[5])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[6])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[7])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[8])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[9])));
			result = String.valueOf(result.concat(String.valueOf((int)codeData[10])));
			store.getRecord(2, dateData, 0);
			this.activationCode = String.valueOf(this.activationCode);
			this.activationCode = String.valueOf(this.activationCode.concat(String.valueOf((int)dateData[1])));
			this.activationCode = String.valueOf(this.activationCode.concat(String.valueOf((int)dateData[2])));
			this.activationCode = String.valueOf(this.activationCode.concat(String.valueOf((int)dateData[3])));
			this.activationCode = String.valueOf(this.activationCode.concat(String.valueOf((int)dateData[4])));
			this.activationCode = String.valueOf(this.activationCode.concat(String.valueOf((int)dateData[5])));
			store.closeRecordStore();
			return result;
		}
		catch (RecordStoreException e)
		{
			// If a record cannot be read, the digits gathered so far are returned.
			;
		}
		return result;
	}

	/**
	 * Replaces the CTM store with two records: the first ten characters of param1, then the first
	 * five of activationCode, one digit value per byte from index 1. Both strings must hold digits
	 * at those positions. A shorter string or a non-digit character throws out of this method,
	 * since only RecordStoreException is caught here. Returns false if the store cannot be opened
	 * or written.
	 */
	private final boolean saveActivationCode(String param1)
	{
		RecordStore rs = null;
		byte[] codeBytes = new byte[11];
		byte[] dateBytes = new byte[6];
		try
		{
			// Deleting first means the new store numbers its records from 1, which
			// readActivationCode relies on. A missing store throws here, and that is ignored so a
			// first save still works.
			RecordStore.deleteRecordStore("CTM");
		}
		catch (RecordStoreException e)
		{
			;
		}
		try
		{
			rs = RecordStore.openRecordStore("CTM", true);
		}
		catch (RecordStoreException e1)
		{
			return false;
		}
		if (rs == null)
		{
			return false;
		}
		try
		{
			codeBytes[1] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(0))).concat(""));
			codeBytes[2] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(1))).concat(""));
			codeBytes[3] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(2))).concat(""));
			codeBytes[4] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(3))).concat(""));
			codeBytes[5] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(4))).concat(""));
			codeBytes[6] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(5))).concat(""));
			codeBytes[7] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(6))).concat(""));
			codeBytes[8] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(7))).concat(""));
			codeBytes[9] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(8))).concat(""));
			codeBytes[10] = (byte)Byte.parseByte(String.valueOf(String.valueOf(param1.charAt(9))).concat(""));
			rs.addRecord(codeBytes, 0, codeBytes.length);
			// activationCode must already be set by the caller, because its digits are written as
			// record 2.
			dateBytes[1] = (byte)Byte.parseByte(String.valueOf(String.valueOf(this.activationCode.charAt(0))).concat(""));
			dateBytes[2] = (byte)Byte.parseByte(String.valueOf(String.valueOf(this.activationCode.charAt(1))).concat(""));
			dateBytes[3] = (byte)Byte.parseByte(String.valueOf(String.valueOf(this.activationCode.charAt(2))).concat(""));
			dateBytes[4] = (byte)Byte.parseByte(String.valueOf(String.valueOf(this.activationCode.charAt(3))).concat(""));
			dateBytes[5] = (byte)Byte.parseByte(String.valueOf(String.valueOf(this.activationCode.charAt(4))).concat(""));
			rs.addRecord(dateBytes, 0, dateBytes.length);
			rs.closeRecordStore();
			return true;
		}
		catch (RecordStoreException e3)
		{
			return false;
		}
	}

	/**
	 * Loads the splash image first, then starts a 98 ms timer whose task performs all further
	 * loading. The fonts and images used after start-up are not ready until loadProgress reaches
	 * 0.
	 */
	private final void initialize() throws Exception
	{
		this.activationCode = "";
		// -20 gives the task its steps: the size and activation check at -15, resource steps -8 to
		// -3, and the finish at 0.
		this.loadProgress = -20;
		this.splashImage = Image.createImage("/ld.d");
		this.timer = new Timer();
		DictionaryCanvasTask task = new DictionaryCanvasTask(this);
		this.timer.scheduleAtFixedRate(task, 20L, 98L);
		this.repaint();
	}

	/**
	 * Draws the splash with a progress bar while loadProgress is negative; otherwise it draws the
	 * background and the parts chosen by screenState. The state tests are separate ifs whose
	 * ranges overlap. States 1 and 2 also get the input line of the <=5 block, and states 22 and
	 * 23 get the >20 input line before the frame is drawn over it. Nothing here changes state.
	 */
	public final void paint(Graphics g)
	{
		if (this.loadProgress < 0)
		{
			if (this.splashImage == null)
			{
				return;
			}
			g.setColor(12096393);
			g.fillRect(21, 112, 88, 6);
			g.setColor(12492180);
			g.fillRect(21, 114, 88, 2);
			g.setColor(15755087);
			// The bar grows 10 px per tick from loadProgress -10. At -5 it is (-5+10)*10+2 = 52 px
			// wide, and at -2 it is 82 px, within the 88 px track.
			g.fillRect(21, 112, (this.loadProgress + 10) * 10 + 2, 6);
			g.setColor(15629162);
			g.fillRect(21, 114, (this.loadProgress + 10) * 10 + 2, 2);
			// The splash image is drawn last, on top of the bar.
			g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			if (this.backgroundImage == null)
			{
				// After loading this is null only if creating the background image failed; nothing
				// is drawn then.
				return;
			}
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (this.screenState <= 5)
			{
				g.setFont(this.boldFont);
				g.setColor(0);
				g.drawString(this.currentWord, 8, 31, Graphics.TOP | Graphics.LEFT);
				g.setColor(16711680);
				// Pending multi-tap letters follow the committed word in a second color, placed at
				// the word's pixel width.
				g.drawString(this.pendingLetters.concat(this.cursorPhase < 2 ? "|" : ""), this.boldFont.stringWidth(this.currentWord) + 8, 31, Graphics.TOP | Graphics.LEFT);
				if (this.screenState == 0)
				{
					g.drawImage(this.hintImage, 5, 63, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.screenState > 20)
			{
				g.setFont(this.boldFont);
				g.setColor(0);
				// Quiz states draw the typed answer lower, at y 135, below the question rows.
				g.drawString(this.currentWord, 8, 135, Graphics.TOP | Graphics.LEFT);
				g.setColor(16711680);
				g.drawString(this.pendingLetters.concat(this.cursorPhase < 2 ? "|" : ""), this.boldFont.stringWidth(this.currentWord) + 8, 135, Graphics.TOP | Graphics.LEFT);
				if (this.screenState == 21)
				{
					g.setFont(this.captionFont);
					g.setColor(0);
					g.drawString(String.valueOf(this.level), 65, 156, Graphics.TOP | Graphics.HCENTER);
					g.drawString(this.optionA, 5, 36, Graphics.TOP | Graphics.LEFT);
					g.drawString(this.optionB, 5, 56, Graphics.TOP | Graphics.LEFT);
					g.drawString(this.optionC, 5, 76, Graphics.TOP | Graphics.LEFT);
					g.drawString(this.optionD, 5, 96, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.screenState == 10)
			{
				g.setFont(this.captionFont);
				g.setColor(30640);
				// The stored stamp is in seconds; 15724800 seconds is the length of the free period
				long freeDaysRemaining = Long.parseLong(this.expiryStamp) + 15724800 - System.currentTimeMillis() / 1000;

				// Integer division gives whole days. A stamp ten days old leaves 15724800 - 864000
				// = 14860800 s, which divides to 172 days.
				freeDaysRemaining /= 86400;

				StringBuffer buffer = new StringBuffer("Oc\u0442a\u0432a\u0442 ");
				buffer.append(freeDaysRemaining);
				buffer.append(" \u0434\u043d\u0438 !");
				String freeDaysText = String.valueOf(String.valueOf(buffer));

				// Anchor 20 is TOP | LEFT.
				g.drawString(freeDaysText, 20, 144, 20);
			}
			if (this.screenState == 20 || this.screenState == 22 || this.screenState == 23)
			{
				// The frame image covers the screen below y 16 for the rules, wrong-answer and
				// score screens, with the state-specific text drawn on top.
				g.drawImage(this.frameImage, 0, 16, Graphics.TOP | Graphics.LEFT);
				if (this.screenState == 20)
				{
					g.setFont(this.headingFont);
					g.drawString("\u041f\u0440\u0430\u0432\u0438\u043b\u0430", 6, 18, Graphics.TOP | Graphics.LEFT);
				}
				if (this.screenState == 22)
				{
					// Clears the frame's title strip and body, then shows the entered word above
					// the expected answer, each in its own color.
					g.setColor(16363182);
					g.fillRect(1, 17, 130, 15);
					g.setColor(16382463);
					g.fillRect(1, 34, 130, 139);
					g.setFont(this.boldFont);
					g.setColor(16711680);
					g.drawString(this.currentWord, 11, 83, Graphics.TOP | Graphics.LEFT);
					g.setColor(32768);
					g.drawString(this.answer, 11, 131, Graphics.TOP | Graphics.LEFT);
					g.setColor(0);
					g.setFont(this.headingFont);
					g.drawString("\u0413\u0440\u0435\u0448\u043a\u0430", 6, 18, Graphics.TOP | Graphics.LEFT);
					g.setFont(this.captionFont);
					g.drawString("\u041e\u0442\u0433\u043e\u0432\u043e\u0440\u044a\u0442", 6, 67, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u0435 \u0433\u0440\u0435\u0448\u0435\u043d.", 6, 99, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u041f\u0440\u0430\u0432\u0438\u043b\u043d\u0438\u044f\u0442 \u043e\u0442\u0433\u043e\u0432\u043e\u0440 \u0435", 6, 115, Graphics.TOP | Graphics.LEFT);
				}
				if (this.screenState == 23)
				{
					g.setColor(16382463);
					g.fillRect(1, 34, 130, 139);
					g.setFont(this.boldFont);
					g.setColor(32768);
					// "20" is the fixed number of questions per round, the same limit on level
					// that keyPressed uses.
					g.drawString("20", 11, 67, Graphics.TOP | Graphics.LEFT);
					g.drawString(String.valueOf(this.correctCount), 11, 99, Graphics.TOP | Graphics.LEFT);
					String gradeLabel = "\u0421\u043b\u0430\u0431";
					// Five grade labels by correctCount: below 5, 5 to 8, 9 to 13, 14 to 16, and
					// 17 or more. Each later test replaces the default only within its range.
					if (this.correctCount >= 5 && this.correctCount < 9)
					{
						gradeLabel = "\u0421\u0440\u0435\u0434\u0435\u043d";
					}
					if (this.correctCount >= 9 && this.correctCount < 14)
					{
						gradeLabel = "\u0414\u043e\u0431\u044a\u0440";
					}
					if (this.correctCount >= 14 && this.correctCount < 17)
					{
						gradeLabel = "\u041c\u043d. \u0434\u043e\u0431\u044a\u0440";
					}
					if (this.correctCount >= 17)
					{
						gradeLabel = "\u041e\u0442\u043b\u0438\u0447\u0435\u043d";
					}
					g.drawString(gradeLabel, 11, 131, Graphics.TOP | Graphics.LEFT);
					g.setColor(0);
					g.setFont(this.headingFont);
					g.drawString("\u041e\u0446\u0435\u043d\u043a\u0430", 6, 18, Graphics.TOP | Graphics.LEFT);
					g.setFont(this.captionFont);
					g.drawString("\u041e\u0431\u0449\u043e \u0432\u044a\u043f\u0440\u043e\u0441\u0438", 6, 51, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u0412\u0435\u0440\u043d\u0438 \u043e\u0442\u0433\u043e\u0432\u043e\u0440\u0438", 6, 83, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u041e\u0446\u0435\u043d\u043a\u0430", 6, 115, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.screenState == 1)
			{
				// An empty first row means the last search found nothing, so no list is drawn.
				if (!this.optionA.equals(""))
				{
					g.setFont(this.boldFont);
					// All four rows are drawn in one color. Then a bar of the same color is filled
					// over the selected row, and that row's text is redrawn in a third color. Rows
					// are 20 px apart, and each bar starts 3 px above its text.
					g.setColor(7895636);
					g.drawString(this.optionA, 8, 60, Graphics.TOP | Graphics.LEFT);
					g.drawString(this.optionB, 8, 80, Graphics.TOP | Graphics.LEFT);
					g.drawString(this.optionC, 8, 100, Graphics.TOP | Graphics.LEFT);
					g.drawString(this.optionD, 8, 120, Graphics.TOP | Graphics.LEFT);
					if (this.selectedOption == 0)
					{
						g.fillRect(6, 57, 120, this.boldFont.getHeight() + 2);
					}
					if (this.selectedOption == 1)
					{
						g.fillRect(6, 77, 120, this.boldFont.getHeight() + 2);
					}
					if (this.selectedOption == 2)
					{
						g.fillRect(6, 97, 120, this.boldFont.getHeight() + 2);
					}
					if (this.selectedOption == 3)
					{
						g.fillRect(6, 117, 120, this.boldFont.getHeight() + 2);
					}
					g.setColor(16777215);
					if (this.selectedOption == 0)
					{
						g.drawString(this.optionA, 8, 60, Graphics.TOP | Graphics.LEFT);
					}
					if (this.selectedOption == 1)
					{
						g.drawString(this.optionB, 8, 80, Graphics.TOP | Graphics.LEFT);
					}
					if (this.selectedOption == 2)
					{
						g.drawString(this.optionC, 8, 100, Graphics.TOP | Graphics.LEFT);
					}
					if (this.selectedOption == 3)
					{
						g.drawString(this.optionD, 8, 120, Graphics.TOP | Graphics.LEFT);
					}
					// arrowImage is used as a strip cut out by clipping. The up arrow shows image
					// rows 0 to 4 at y 51. The down arrow draws the image at y 130 with a clip
					// from y 135, so rows 5 to 9 show. The bottom-left clip from y 159 shows rows
					// 10 onward of the image drawn at y 149.
					if (this.scrollOffset > 0)
					{
						g.setClip(54, 51, 24, 5);
						g.drawImage(this.arrowImage, 54, 51, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, this.getWidth(), this.getHeight());
					}
					// Shows the down arrow when the search counted matches beyond the window. For
					// example, scrollOffset 2 and matchCount 7 show it, since 2 < 3.
					if (this.scrollOffset < this.matchCount - 4)
					{
						g.setClip(54, 135, 24, 5);
						g.drawImage(this.arrowImage, 54, 130, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, this.getWidth(), this.getHeight());
					}
					g.setClip(0, 159, 64, 17);
					g.drawImage(this.arrowImage, 0, 149, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.screenState == 2)
			{
				g.setFont(this.captionFont);
				g.setColor(0);
				g.drawString(this.optionA, 5, 56, Graphics.TOP | Graphics.LEFT);
				g.drawString(this.optionB, 5, 76, Graphics.TOP | Graphics.LEFT);
				g.drawString(this.optionC, 5, 96, Graphics.TOP | Graphics.LEFT);
				g.drawString(this.optionD, 5, 116, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Scans the headword file named after the first typed character. Each record there is a length
	 * byte followed by that many bytes, and records whose start matches currentWord, ignoring
	 * case, are counted. Only matches scrollOffset+1 to scrollOffset+4 are kept in optionA to
	 * optionD, and firstMatchPos records where the first of them lies. An empty word sets state 0
	 * without reading; any other word sets state 1, even when nothing matches.
	 */
	public final void searchDictionary()
	{
		this.optionA = "";
		this.optionB = "";
		this.optionC = "";
		this.optionD = "";
		int wordLength;
		if ((wordLength = this.currentWord.length()) < 1)
		{
			this.screenState = 0;
			return;
		}
		this.screenState = 1;
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		int recordCounter = 0;
		this.matchCount = 0;
		this.firstMatchPos = 0;
		InputStream inStream = null;
		try
		{
			// A missing resource gives a null stream. The first read then throws and is caught
			// here, leaving matchCount at 0.
			inStream = this.getClass().getResourceAsStream("/" + this.currentWord.charAt(0) + ".d");
			int recordLength = 0;
			do
			{
				if ((recordLength = inStream.read()) < 0)
				{
					break;
				}
				recordCounter++;
				// A record shorter than the typed word cannot match, so its bytes are skipped
				// unread.
				if (recordLength < wordLength)
				{
					inStream.skip(recordLength);
				}
				else
				{
					for (int i = 0; i < recordLength; ++i)
					{
						outBuffer.write(inStream.read());
					}
					// The bytes are turned into text with the platform default encoding.
					String entry = outBuffer.toString();
					outBuffer.reset();
					if (this.currentWord.regionMatches(true, 0, entry, 0, wordLength))
					{
						++this.matchCount;
						// For example, with scrollOffset 2, the third to sixth matches fill rows A
						// to D, and the record index of the third match becomes firstMatchPos.
						if (this.matchCount - this.scrollOffset == 1)
						{
							this.optionA = entry;
							this.firstMatchPos = recordCounter;
						}
						if (this.matchCount - this.scrollOffset == 2)
						{
							this.optionB = entry;
						}
						if (this.matchCount - this.scrollOffset == 3)
						{
							this.optionC = entry;
						}
						if (this.matchCount - this.scrollOffset == 4)
						{
							this.optionD = entry;
						}
						// Closing and nulling the stream makes the next read throw, which ends the scan once
						// one match past the window has been seen. So matchCount never exceeds
						// scrollOffset+5.
						if (this.matchCount - this.scrollOffset == 5)
						{
							outBuffer = null;
							inStream.close();
							inStream = null;
						}
					}
					else if (this.matchCount > 0)
					{
						// Matches are treated as consecutive records: the first non-matching
						// record after a match ends the search. This is also why firstMatchPos +
						// selectedOption gives the record of the chosen row.
						return;
					}
				}
			}
			while (recordLength >= 0);
		}
		catch (Exception err)
		{
		}
		finally
		{
			closeStream(inStream);
		}
	}

	/**
	 * Appends the pending letter to currentWord, resets the multi-tap state and cancels the typing
	 * timer so its ticks stop. It also resets the scroll window and, in states up to 5, reruns the
	 * search on the longer word. It is called by the task when its countdown reaches 0 and by
	 * keyPressed when another key interrupts a pending letter.
	 */
	public final void commitLetters()
	{
		if (this.timer != null)
		{
			this.timer.cancel();
		}
		this.cursorPhase = -1;
		this.currentWord = this.currentWord.concat(this.pendingLetters);
		this.pendingLetters = "";
		// -1000 is compared with later key codes, so the next key press starts a new letter.
		this.lastKey = -1000;
		this.commitCountdown = 0;
		this.scrollOffset = 0;
		this.selectedOption = 0;
		if (this.screenState <= 5)
		{
			this.searchDictionary();
		}
	}

	// Maps the Latin transliteration used in the data files to Cyrillic letters
	private final String toCyrillic(String text)
	{
		// Each replace maps one ASCII character to one Cyrillic character, and no target is itself
		// a source, so the order of the calls does not matter. Characters without a mapping, such
		// as spaces and digits, pass through unchanged.
		String temp = text;
		temp = temp.replace('a', '\u0430');
		temp = temp.replace('b', '\u0431');
		temp = temp.replace('w', '\u0432');
		temp = temp.replace('g', '\u0433');
		temp = temp.replace('d', '\u0434');
		temp = temp.replace('e', '\u0435');
		temp = temp.replace('v', '\u0436');
		temp = temp.replace('z', '\u0437');
		temp = temp.replace('i', '\u0438');
		temp = temp.replace('j', '\u0439');
		temp = temp.replace('k', '\u043a');
		temp = temp.replace('l', '\u043b');
		temp = temp.replace('m', '\u043c');
		temp = temp.replace('n', '\u043d');
		temp = temp.replace('o', '\u043e');
		temp = temp.replace('p', '\u043f');
		temp = temp.replace('r', '\u0440');
		temp = temp.replace('s', '\u0441');
		temp = temp.replace('t', '\u0442');
		temp = temp.replace('u', '\u0443');
		temp = temp.replace('f', '\u0444');
		temp = temp.replace('h', '\u0445');
		temp = temp.replace('c', '\u0446');
		temp = temp.replace('!', '\u0447');
		temp = temp.replace('$', '\u0448');
		temp = temp.replace('%', '\u0449');
		temp = temp.replace('x', '\u044c');
		temp = temp.replace('y', '\u044a');
		temp = temp.replace('@', '\u044e');
		temp = temp.replace('q', '\u044f');
		temp = temp.replace('A', '\u0410');
		temp = temp.replace('B', '\u0411');
		temp = temp.replace('W', '\u0412');
		temp = temp.replace('G', '\u0413');
		temp = temp.replace('D', '\u0414');
		temp = temp.replace('E', '\u0415');
		temp = temp.replace('V', '\u0416');
		temp = temp.replace('Z', '\u0417');
		temp = temp.replace('I', '\u0418');
		temp = temp.replace('J', '\u0419');
		temp = temp.replace('K', '\u041a');
		temp = temp.replace('L', '\u041b');
		temp = temp.replace('M', '\u041c');
		temp = temp.replace('N', '\u041d');
		temp = temp.replace('O', '\u041e');
		temp = temp.replace('P', '\u041f');
		temp = temp.replace('R', '\u0420');
		temp = temp.replace('S', '\u0421');
		temp = temp.replace('T', '\u0422');
		temp = temp.replace('U', '\u0423');
		temp = temp.replace('F', '\u0424');
		temp = temp.replace('H', '\u0425');
		temp = temp.replace('C', '\u0426');
		temp = temp.replace('&', '\u0427');
		temp = temp.replace('/', '\u0428');
		temp = temp.replace('\\', '\u0429');
		temp = temp.replace('X', '\u042c');
		temp = temp.replace('Y', '\u042a');
		temp = temp.replace('*', '\u042e');
		temp = temp.replace('Q', '\u042f');
		return temp;
	}

	/**
	 * Picks a random entry number and reads that entry's translation from bg1.d or bg2.d as the
	 * question, wrapped into optionA to optionD. It then finds the same entry's headword in its
	 * letter file and stores it in answer. The entry number links the two reads: the bg files
	 * count entries globally, while the letter files count from 1 within each letter.
	 */
	private final void loadQuestion()
	{
		InputStream tempInput = null;
		String letterFile = "";
		int letterRecord = 0;
		int recordCounter = 0;
		int fileSelector = 0;
		int headwordLength = 0;
		// nextRandom(letterTotal - 1) gives 0 to letterTotal-2, so questions range over 1 to
		// letterTotal-1. letterTotal must therefore be at least 2.
		int questionNum = this.nextRandom(this.letterTotal - 1) + 1;
		// bg1.d holds entries up to endOfJ. bg2.d starts its counter at endOfJ, so counter stays a
		// global entry number in either file.
		if (this.endOfJ < questionNum)
		{
			fileSelector = 1;
		}
		ByteArrayOutputStream questionBytes = new ByteArrayOutputStream();
		int counter = 0;
		if (fileSelector != 0)
		{
			counter = this.endOfJ;
		}
		try
		{
			if (fileSelector != 0)
			{
				tempInput = this.getClass().getResourceAsStream("/bg2.d");
			}
			else
			{
				tempInput = this.getClass().getResourceAsStream("/bg1.d");
			}
			int entryLength = 0;
			do
			{
				if ((entryLength = tempInput.read()) < 0)
				{
					break;
				}
				++counter;
				if (counter == questionNum)
				{
					for (int i = 0; i < entryLength; ++i)
					{
						questionBytes.write(tempInput.read());
					}
					String item = this.toCyrillic(questionBytes.toString());
					this.optionA = "";
					this.optionB = "";
					this.optionC = "";
					this.optionD = "";
					int lineStart = 0;
					int lineEnd = 0;
					int finished = 0;
					// Wrap the text into up to four lines of at most 21 characters
					if (item.length() > 0)
					{
						if (item.length() - lineStart > 21)
						{
							// lastIndexOf(32, lineStart + 21) finds the last space no more than 21
							// characters in, and the next row starts after that space. For
							// example, a 30-character text whose last space within reach is at
							// index 18 gives row A = chars 0 to 17 and row B = chars 19 to 29.
							lineEnd = item.lastIndexOf(32, lineStart + 21);
						}
						else
						{
							lineEnd = item.length();
						}
						this.optionA = item.substring(lineStart, lineEnd);
						lineStart = lineEnd + 1;
						if (lineEnd == item.length())
						{
							finished = 1;
						}
						if (finished == 0)
						{
							if (item.length() - lineStart > 21)
							{
								lineEnd = item.lastIndexOf(32, lineStart + 21);
							}
							else
							{
								lineEnd = item.length();
							}
							this.optionB = item.substring(lineStart, lineEnd);
							lineStart = lineEnd + 1;
							if (lineEnd == item.length())
							{
								finished = 1;
							}
						}
						if (finished == 0)
						{
							if (item.length() - lineStart > 21)
							{
								lineEnd = item.lastIndexOf(32, lineStart + 21);
							}
							else
							{
								lineEnd = item.length();
							}
							this.optionC = item.substring(lineStart, lineEnd);
							lineStart = lineEnd + 1;
							if (lineEnd == item.length())
							{
								finished = 1;
							}
						}
						if (finished == 0)
						{
							if (item.length() - lineStart > 21)
							{
								lineEnd = item.lastIndexOf(32, lineStart + 21);
							}
							else
							{
								lineEnd = item.length();
							}
							// Text past the fourth row is not shown.
							this.optionD = item.substring(lineStart, lineEnd);
						}
					}
					System.gc();
					break;
				}
				tempInput.skip(entryLength);
			} while (entryLength >= 0);
		}
		catch (Exception err)
		{
		}
		finally
		{
			closeStream(tempInput);
		}
		// Maps the global entry number to a letter file and a 1-based record within it, by
		// subtracting the previous letter's cumulative end. For example, endOfA 500, endOfB 800
		// and questionNum 650 give b.d, record 150.
		if (questionNum <= this.endOfA)
		{
			letterFile = "a";
			letterRecord = questionNum;
		}
		if (this.endOfA < questionNum && questionNum <= this.endOfB)
		{
			letterFile = "b";
			letterRecord = questionNum - this.endOfA;
		}
		if (this.endOfB < questionNum && questionNum <= this.endOfC)
		{
			letterFile = "c";
			letterRecord = questionNum - this.endOfB;
		}
		if (this.endOfC < questionNum && questionNum <= this.endOfD)
		{
			letterFile = "d";
			letterRecord = questionNum - this.endOfC;
		}
		if (this.endOfD < questionNum && questionNum <= this.endOfE)
		{
			letterFile = "e";
			letterRecord = questionNum - this.endOfD;
		}
		if (this.endOfE < questionNum && questionNum <= this.endOfF)
		{
			letterFile = "f";
			letterRecord = questionNum - this.endOfE;
		}
		if (this.endOfF < questionNum && questionNum <= this.endOfG)
		{
			letterFile = "g";
			letterRecord = questionNum - this.endOfF;
		}
		if (this.endOfG < questionNum && questionNum <= this.endOfH)
		{
			letterFile = "h";
			letterRecord = questionNum - this.endOfG;
		}
		if (this.endOfH < questionNum && questionNum <= this.endOfI)
		{
			letterFile = "i";
			letterRecord = questionNum - this.endOfH;
		}
		if (this.endOfI < questionNum && questionNum <= this.endOfJ)
		{
			letterFile = "j";
			letterRecord = questionNum - this.endOfI;
		}
		if (this.endOfJ < questionNum && questionNum <= this.endOfK)
		{
			letterFile = "k";
			letterRecord = questionNum - this.endOfJ;
		}
		if (this.endOfK < questionNum && questionNum <= this.endOfL)
		{
			letterFile = "l";
			letterRecord = questionNum - this.endOfK;
		}
		if (this.endOfL < questionNum && questionNum <= this.endOfM)
		{
			letterFile = "m";
			letterRecord = questionNum - this.endOfL;
		}
		if (this.endOfM < questionNum && questionNum <= this.endOfN)
		{
			letterFile = "n";
			letterRecord = questionNum - this.endOfM;
		}
		if (this.endOfN < questionNum && questionNum <= this.endOfO)
		{
			letterFile = "o";
			letterRecord = questionNum - this.endOfN;
		}
		if (this.endOfO < questionNum && questionNum <= this.endOfP)
		{
			letterFile = "p";
			letterRecord = questionNum - this.endOfO;
		}
		if (this.endOfP < questionNum && questionNum <= this.endOfQ)
		{
			letterFile = "q";
			letterRecord = questionNum - this.endOfP;
		}
		if (this.endOfQ < questionNum && questionNum <= this.endOfR)
		{
			letterFile = "r";
			letterRecord = questionNum - this.endOfQ;
		}
		if (this.endOfR < questionNum && questionNum <= this.endOfS)
		{
			letterFile = "s";
			letterRecord = questionNum - this.endOfR;
		}
		if (this.endOfS < questionNum && questionNum <= this.endOfT)
		{
			letterFile = "t";
			letterRecord = questionNum - this.endOfS;
		}
		if (this.endOfT < questionNum && questionNum <= this.endOfU)
		{
			letterFile = "u";
			letterRecord = questionNum - this.endOfT;
		}
		if (this.endOfU < questionNum && questionNum <= this.endOfV)
		{
			letterFile = "v";
			letterRecord = questionNum - this.endOfU;
		}
		if (this.endOfV < questionNum && questionNum <= this.endOfW)
		{
			letterFile = "w";
			letterRecord = questionNum - this.endOfV;
		}
		if (this.endOfW < questionNum && questionNum <= this.endOfX)
		{
			letterFile = "x";
			letterRecord = questionNum - this.endOfW;
		}
		if (this.endOfX < questionNum && questionNum <= this.endOfY)
		{
			letterFile = "y";
			letterRecord = questionNum - this.endOfX;
		}
		// Any number past endOfY belongs to the last letter file, z.d.
		if (this.endOfY < questionNum)
		{
			letterFile = "z";
			letterRecord = questionNum - this.endOfY;
		}
		ByteArrayOutputStream answerBuffer = new ByteArrayOutputStream();
		try
		{
			tempInput = this.getClass().getResourceAsStream("/" + letterFile + ".d");
			do
			{
				if ((headwordLength = tempInput.read()) < 0)
				{
					// If the file ends before the record is reached, answer keeps its previous
					// value.
					return;
				}
				++recordCounter;
				if (recordCounter == letterRecord)
				{
					for (int i = 0; i < headwordLength; ++i)
					{
						answerBuffer.write(tempInput.read());
					}
					this.answer = answerBuffer.toString();
					System.gc();
					return;
				}
				tempInput.skip(headwordLength);
			} while (headwordLength >= 0);
		}
		catch (Exception err)
		{
		}
		finally
		{
			closeStream(tempInput);
		}
	}

	/**
	 * Handles held keys after loading. In state 10, holding key code 50 issues a new activation
	 * code and stores a zero stamp. Holding 1 in the dictionary states restores lastWord. In the
	 * list, translation and question states, held delete and 0 keys edit the word, and in the list
	 * the two scroll keys keep moving the highlight.
	 */
	public final void keyRepeated(int keyCode)
	{
		if (!(loadProgress < 0))
		{
			if (screenState == 10 && (int)keyCode == 50)
			{
				// Five digits from the clock: the last 13 characters of the millisecond time,
				// positions 5 to 9. For example, 1234567890123 gives 67890.
				activationCode = String.valueOf(String.valueOf(System.currentTimeMillis())).concat("");
				int start = (int)activationCode.length();
				activationCode = activationCode.substring(start - 13);
				activationCode = activationCode.substring(5, 10);
				long now = System.currentTimeMillis() / 1000;
				// The current time less the free period, written in milliseconds and cut to its
				// first 10 digits, which is a seconds value. With this stamp the days screen works
				// out to 0.
				expiryStamp = String.valueOf(String.valueOf((now - 15724800) * 1000));
				expiryStamp = expiryStamp.concat("");
				start = (int)expiryStamp.length();
				expiryStamp = expiryStamp.substring(start - 13);
				expiryStamp = expiryStamp.substring(0, 10);
				// Stores zeros as the stamp together with the new activationCode. At the next
				// start the task sees zeros and shows the activation form.
				saveActivationCode("0000000000");
				repaint();
			}
			// Holding 1 brings back lastWord, if it differs from the current word, and searches
			// for it at once.
			if (screenState <= 5 && keyCode == KEY_NUM1 && lastWord.length() > 0 && !lastWord.equals(currentWord))
			{
				if (timer != null)
				{
					timer.cancel();
				}
				currentWord = lastWord;
				cursorPhase = -1;
				pendingLetters = "";
				lastKey = -1000;
				commitCountdown = 0;
				scrollOffset = 0;
				selectedOption = 0;
				searchDictionary();
				repaint();
			}
			else
			{
				if (screenState == 1 || screenState == 2 || screenState == 21)
				{
					// Key codes -8 and -61 delete the last committed character. Outside the quiz,
					// the list is searched again from the top.
					if ((keyCode == -8 || keyCode == -61) && currentWord.length() > 0)
					{
						currentWord = currentWord.substring(0, currentWord.length() - 1);
						if (screenState != 21)
						{
							scrollOffset = 0;
							selectedOption = 0;
							searchDictionary();
						}
						repaint();
					}
					else if (keyCode == KEY_NUM0 && currentWord.length() > 1)
					{
						lastWord = currentWord.substring(0, currentWord.length() - 1);
						currentWord = "";
						if (timer != null)
						{
							timer.cancel();
						}
						cursorPhase = -1;
						pendingLetters = "";
						lastKey = -1000;
						commitCountdown = 0;
						if (screenState != 21)
						{
							scrollOffset = 0;
							selectedOption = 0;
							searchDictionary();
						}
						repaint();
					}
					else if (screenState == 1)
					{
						// -59 moves the highlight up, scrolling back one match when already on the
						// top row. -60 moves it down, scrolling forward only while matches remain
						// beyond the window.
						if (keyCode == -59)
						{
							if (selectedOption > 0)
							{
								--selectedOption;
								repaint();
								return;
							}
							if (scrollOffset > 0)
							{
								--scrollOffset;
								searchDictionary();
							}
							repaint();
						}
						else if (keyCode == -60)
						{
							if (selectedOption < 3 && selectedOption < matchCount - 1)
							{
								++selectedOption;
								repaint();
								return;
							}
							if (scrollOffset < matchCount - 4)
							{
								++scrollOffset;
								searchDictionary();
							}
							repaint();
						}
					}
				}
			}
		}
	}

	/**
	 * Routes one key press by screenState. Confirm keys answer quiz questions or open a
	 * translation, -59 and -60 move the list highlight, and delete keys trim the word. Star and
	 * pound switch to the days screen or the quiz, -4 goes back or exits, and digit keys feed the
	 * multi-tap input. Most branches return once they handle the key, and committing a pending
	 * letter happens first.
	 */
	public final void keyPressed(int keyCode)
	{
		this.getGameAction(keyCode);
		if (loadProgress < 0)
		{
			return;
		}
		if (screenState == 21 || screenState == 0 || screenState == 1 || screenState == 2)
		{
			// A different key while a letter is pending commits it before the new key is handled,
			// so pressing 2 then 3 types two letters without waiting for the timer.
			if (lastKey != keyCode && pendingLetters != "")
			{
				this.commitLetters();
			}
		}

		if (screenState == 20)
		{
			// Any key on the rules screen starts a new round of 20 questions.
			screenState = 21;
			level = 1;
			correctCount = 0;
			this.loadQuestion();
			this.repaint();
			return;
		}
		// Any key after a wrong answer moves on to the next question, or to the score after the
		// 20th, without raising correctCount.
		if (screenState == 22)
		{
			screenState = 21;
			currentWord = "";
			if (level < 20)
			{
				++level;
				this.loadQuestion();
			}
			else
			{
				screenState = 23;
			}
			this.repaint();
			return;
		}
		// Any key on the score screen clears the input, and the empty search sets state 0. The
		// code then restores returnScreen and reloads the normal background.
		if (screenState == 23)
		{
			currentWord = "";
			if (timer != null)
			{
				timer.cancel();
			}
			cursorPhase = -1;
			pendingLetters = "";
			lastKey = -1000;
			commitCountdown = 0;
			scrollOffset = 0;
			selectedOption = 0;
			this.searchDictionary();
			screenState = returnScreen;
			try
			{
				backgroundImage = null;
				this.backgroundImage = Image.createImage("/to.d");
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			System.gc();
			this.repaint();
			return;
		}
		if (screenState == 21 && (keyCode == -1 || keyCode == -26))
		{
			// Only answer is lowercased; currentWord is built from the lowercase multi-tap
			// letters.
			if (currentWord.equals(answer.toLowerCase()))
			{
				++correctCount;
				currentWord = "";
				if (level < 20)
				{
					++level;
					this.loadQuestion();
				}
				else
				{
					screenState = 23;
				}
			}
			else
			{
				screenState = 22;
			}
			this.repaint();
			return;
		}
		if (screenState == 1)
		{
			if ((keyCode == -1 || keyCode == -26) && matchCount > 0)
			{
				// The typed prefix is kept in lastWord so that holding 1 can recall it, and the
				// chosen headword replaces the input.
				lastWord = currentWord;
				if (selectedOption == 0 && !optionA.equals(""))
				{
					currentWord = optionA.toLowerCase();
				}
				if (selectedOption == 1)
				{
					currentWord = optionB.toLowerCase();
				}
				if (selectedOption == 2)
				{
					currentWord = optionC.toLowerCase();
				}
				if (selectedOption == 3)
				{
					currentWord = optionD.toLowerCase();
				}
				screenState = 2;
				int letterStart = 0;
				char firstLetter;
				// letterStart is the cumulative count before the chosen word's letter; for a it
				// stays 0.
				if ((firstLetter = currentWord.toLowerCase().charAt(0)) == 'b')
				{
					letterStart = endOfA;
				}
				if (firstLetter == 'c')
				{
					letterStart = endOfB;
				}
				if (firstLetter == 'd')
				{
					letterStart = endOfC;
				}
				if (firstLetter == 'e')
				{
					letterStart = endOfD;
				}
				if (firstLetter == 'f')
				{
					letterStart = endOfE;
				}
				if (firstLetter == 'g')
				{
					letterStart = endOfF;
				}
				if (firstLetter == 'h')
				{
					letterStart = endOfG;
				}
				if (firstLetter == 'i')
				{
					letterStart = endOfH;
				}
				if (firstLetter == 'j')
				{
					letterStart = endOfI;
				}
				if (firstLetter == 'k')
				{
					letterStart = endOfJ;
				}
				if (firstLetter == 'l')
				{
					letterStart = endOfK;
				}
				if (firstLetter == 'm')
				{
					letterStart = endOfL;
				}
				if (firstLetter == 'n')
				{
					letterStart = endOfM;
				}
				if (firstLetter == 'o')
				{
					letterStart = this.endOfN;
				}
				if (firstLetter == 'p')
				{
					letterStart = endOfO;
				}
				if (firstLetter == 'q')
				{
					letterStart = endOfP;
				}
				if (firstLetter == 'r')
				{
					letterStart = endOfQ;
				}
				if (firstLetter == 's')
				{
					letterStart = endOfR;
				}
				if (firstLetter == 't')
				{
					letterStart = endOfS;
				}
				if (firstLetter == 'u')
				{
					letterStart = endOfT;
				}
				if (firstLetter == 'v')
				{
					letterStart = endOfU;
				}
				if (firstLetter == 'w')
				{
					letterStart = endOfV;
				}
				if (firstLetter == 'x')
				{
					letterStart = this.endOfW;
				}
				if (firstLetter == 'y')
				{
					letterStart = endOfX;
				}
				if (firstLetter == 'z')
				{
					letterStart = endOfY;
				}

				// Global entry number of the chosen row. For example, letter c with endOfB 300,
				// firstMatchPos 12 and the third row selected gives 300 + 12 + 2 = 314.
				int entryNumber = letterStart + (firstMatchPos + selectedOption);
				boolean useSecondFile = false;
				// The same bg1.d/bg2.d split as in loadQuestion, with the counter kept global.
				if (endOfJ < entryNumber)
				{
					useSecondFile = true;
				}
				ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
				int entryCounter = 0;
				if (useSecondFile)
				{
					entryCounter = endOfJ;
				}
				InputStream entryStream = null;
				try
				{
					if (useSecondFile)
					{
						entryStream = this.getClass().getResourceAsStream("/bg2.d");
					}
					else
					{
						entryStream = this.getClass().getResourceAsStream("/bg1.d");
					}
					int entryLength = 0;
					do
					{
						if ((entryLength = entryStream.read()) < 0)
						{
							break;
						}
						++entryCounter;
						if (entryCounter == entryNumber)
						{
							for (int k = 0; k < entryLength; ++k)
							{
								entryBytes.write(entryStream.read());
							}
							String entry = this.toCyrillic(entryBytes.toString());
							optionA = "";
							optionB = "";
							optionC = "";
							optionD = "";
							int lineStart = 0;
							int lineEnd = 0;
							int finished = 0;
							// Wrap the translation into up to four lines of at most 21 characters
							if (entry.length() > 0)
							{
								if (entry.length() - lineStart > 21)
								{
									lineEnd = entry.lastIndexOf(32, lineStart + 21);
								}
								else
								{
									lineEnd = entry.length();
								}
								this.optionA = entry.substring(lineStart, lineEnd);
								lineStart = lineEnd + 1;
								if (lineEnd == entry.length())
								{
									finished = 1;
								}
								if (finished == 0)
								{
									if (entry.length() - lineStart > 21)
									{
										lineEnd = entry.lastIndexOf(32, lineStart + 21);
									}
									else
									{
										lineEnd = entry.length();
									}
									this.optionB = entry.substring(lineStart, lineEnd);
									lineStart = lineEnd + 1;
									if (lineEnd == entry.length())
									{
										finished = 1;
									}
								}
								if (finished == 0)
								{
									if (entry.length() - lineStart > 21)
									{
										lineEnd = entry.lastIndexOf(32, lineStart + 21);
									}
									else
									{
										lineEnd = entry.length();
									}
									this.optionC = entry.substring(lineStart, lineEnd);
									lineStart = lineEnd + 1;
									if (lineEnd == entry.length())
									{
										finished = 1;
									}
								}
								if (finished == 0)
								{
									if (entry.length() - lineStart > 21)
									{
										lineEnd = entry.lastIndexOf(32, lineStart + 21);
									}
									else
									{
										lineEnd = entry.length();
									}
									this.optionD = entry.substring(lineStart, lineEnd);
								}
							}
							this.repaint();
							System.gc();
							return;
						}
						entryStream.skip(entryLength);
					} while (entryLength >= 0);
				}
				catch (Exception e)
				{
				}
				finally
				{
					closeStream(entryStream);
				}
				// Reached when the entry was not found or reading failed; state 2 is then shown
				// with the rows as they were.
				this.repaint();
				return;
			}
			// Uses the same highlight and scroll rules as a held key in keyRepeated.
			if (keyCode == -59)
			{
				if (selectedOption > 0)
				{
					--selectedOption;
					this.repaint();
					return;
				}
				if (this.scrollOffset > 0)
				{
					--this.scrollOffset;
					this.searchDictionary();
				}
				this.repaint();
				return;
			}
			if (keyCode == -60)
			{
				if (selectedOption < 3 && selectedOption < matchCount - 1)
				{
					++selectedOption;
					this.repaint();
					return;
				}
				if (this.scrollOffset < matchCount - 4)
				{
					++this.scrollOffset;
					this.searchDictionary();
				}
				this.repaint();
				return;
			}
		}

		// Deleting in the list or translation states searches again and returns to the top of the
		// list; in the quiz only the typed answer changes.
		if ((screenState == 1 || screenState == 2 || screenState == 21) && (keyCode == -8 || keyCode == -61) && currentWord.length() > 0)
		{
			this.currentWord = this.currentWord.substring(0, this.currentWord.length() - 1);
			if (screenState != 21)
			{
				this.scrollOffset = 0;
				this.selectedOption = 0;
				this.searchDictionary();
			}
			this.repaint();
			return;
		}

		if (screenState <= 5)
		{
			if (keyCode == KEY_STAR)
			{
				try
				{
					ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
					InputStream imageStream = this.getClass().getResourceAsStream("/ab.d");
					int value = 0;
					int k = 0;
					// The first four bytes of the stored image are replaced by the PNG signature
					while (value >= 0)
					{
						// k counts bytes from 1. The first four bytes are still read, and so
						// consumed, but replaced, which keeps the image length unchanged.
						k++;
						value = imageStream.read();
						switch (k)
						{
							case 1:
								value = 137;
								break;
							case 2:
								value = 80;
								break;
							case 3:
								value = 78;
								break;
							case 4:
								value = 71;
								break;
							default:
								break;
						}
						if (value <= -1)
						{
							break;
						}
						imageBytes.write(value);
					}
					this.backgroundImage = Image.createImage(imageBytes.toByteArray(), 0, imageBytes.size());
					System.gc();
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
				// The days screen remembers the state that key -4 returns to.
				this.returnScreen = screenState;
				screenState = 10;
				this.repaint();
				return;
			}
			// Pound opens the quiz rules with their own background, clears any typing and cancels
			// the typing timer. Its return state is always 0.
			if (keyCode == KEY_POUND)
			{
				try
				{
					this.backgroundImage = Image.createImage("/ex.d");
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
				this.returnScreen = 0;
				screenState = 20;
				currentWord = "";
				if (this.timer != null)
				{
					this.timer.cancel();
				}
				this.cursorPhase = -1;
				this.pendingLetters = "";
				this.lastKey = -1000;
				this.commitCountdown = 0;
				this.scrollOffset = 0;
				this.selectedOption = 0;
				this.repaint();
				return;
			}
		}

		// From the days screen or any quiz screen, -4 returns to returnScreen with the normal
		// background. From the dictionary states it cancels the timer, drops the images and calls
		// Dict.exitApp.
		if (keyCode == -4)
		{
			if (screenState == 10 || screenState >= 20)
			{
				if (screenState >= 20)
				{
					this.currentWord = "";
					if (this.timer != null)
					{
						this.timer.cancel();
					}
					this.cursorPhase = -1;
					this.pendingLetters = "";
					this.lastKey = -1000;
					this.commitCountdown = 0;
					this.scrollOffset = 0;
					this.selectedOption = 0;
					this.searchDictionary();
				}
				screenState = returnScreen;
				try
				{
					this.backgroundImage = null;
					this.backgroundImage = Image.createImage("/to.d");
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
				System.gc();
				this.repaint();
				return;
			}
			if (this.timer != null)
			{
				this.timer.cancel();
			}
			this.arrowImage = null;
			this.backgroundImage = null;
			this.frameImage = null;
			this.hintImage = null;
			Dict.exitApp();
		}

		// Digit keys type on the dictionary and quiz screens, but only while the committed word is
		// narrower than 106 px in the bold font.
		if ((screenState <= 5 || screenState >= 20) && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && this.boldFont.stringWidth(this.currentWord) < 106)
		{
			if (keyCode == KEY_NUM0)
			{
				// 0 and 1 insert "-" and a space at once, then commit with no pending letter.
				this.currentWord = this.currentWord.concat("-");
				this.pendingLetters = "";
				this.commitLetters();
				this.repaint();
				return;
			}
			if (keyCode == KEY_NUM1)
			{
				this.currentWord = this.currentWord.concat(" ");
				this.pendingLetters = "";
				this.commitLetters();
				this.repaint();
				return;
			}
			if (keyCode == KEY_NUM2)
			{
				// Each key cycles through its letters: repeated presses of 2 give a, b, c and then
				// a again, while keys 7 and 9 cycle four letters. In states 0, 1, 2 and 21, a
				// letter pending from another key was already committed at the top of keyPressed.
				if (this.pendingLetters == "" || this.pendingLetters == "c")
				{
					this.pendingLetters = "a";
				}
				else if (this.pendingLetters == "a")
				{
					this.pendingLetters = "b";
				}
				else if (this.pendingLetters == "b")
				{
					this.pendingLetters = "c";
				}
			}
			if (keyCode == KEY_NUM3)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "f")
				{
					this.pendingLetters = "d";
				}
				else if (this.pendingLetters == "d")
				{
					this.pendingLetters = "e";
				}
				else if (this.pendingLetters == "e")
				{
					this.pendingLetters = "f";
				}
			}
			if (keyCode == KEY_NUM4)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "i")
				{
					this.pendingLetters = "g";
				}
				else if (this.pendingLetters == "g")
				{
					this.pendingLetters = "h";
				}
				else if (this.pendingLetters == "h")
				{
					this.pendingLetters = "i";
				}
			}
			if (keyCode == KEY_NUM5)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "l")
				{
					this.pendingLetters = "j";
				}
				else if (this.pendingLetters == "j")
				{
					this.pendingLetters = "k";
				}
				else if (this.pendingLetters == "k")
				{
					this.pendingLetters = "l";
				}
			}
			if (keyCode == KEY_NUM6)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "o")
				{
					this.pendingLetters = "m";
				}
				else if (this.pendingLetters == "m")
				{
					this.pendingLetters = "n";
				}
				else if (this.pendingLetters == "n")
				{
					this.pendingLetters = "o";
				}
			}
			if (keyCode == KEY_NUM7)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "s")
				{
					this.pendingLetters = "p";
				}
				else if (this.pendingLetters == "p")
				{
					this.pendingLetters = "q";
				}
				else if (this.pendingLetters == "q")
				{
					this.pendingLetters = "r";
				}
				else if (this.pendingLetters == "r")
				{
					this.pendingLetters = "s";
				}
			}
			if (keyCode == KEY_NUM8)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "v")
				{
					this.pendingLetters = "t";
				}
				else if (this.pendingLetters == "t")
				{
					this.pendingLetters = "u";
				}
				else if (this.pendingLetters == "u")
				{
					this.pendingLetters = "v";
				}
			}
			if (keyCode == KEY_NUM9)
			{
				if (this.pendingLetters == "" || this.pendingLetters == "z")
				{
					this.pendingLetters = "w";
				}
				else if (this.pendingLetters == "w")
				{
					this.pendingLetters = "x";
				}
				else if (this.pendingLetters == "x")
				{
					this.pendingLetters = "y";
				}
				else if (this.pendingLetters == "y")
				{
					this.pendingLetters = "z";
				}
			}
			this.lastKey = keyCode;
			// The first key of a burst starts a 155 ms timer with 10 ticks before the commit,
			// about 1.55 s. Each later key resets the count to 8, about 1.24 s.
			if (this.commitCountdown < 1)
			{
				this.commitCountdown = 10;
				this.timer = new Timer();
				DictionaryCanvasTask task = new DictionaryCanvasTask(this);
				this.timer.scheduleAtFixedRate(task, 1L, 155L);
			}
			else
			{
				this.commitCountdown = 8;
			}
		}
		this.repaint();
	}

	/**
	 * Static accessors that DictionaryCanvasTask uses to reach private members of the canvas.
	 */
	public static final Form setForm(DictionaryCanvas canvas, Form form)
	{
		canvas.form = form;
		return form;
	}

	public static final Form getForm(DictionaryCanvas canvas)
	{
		return canvas.form;
	}

	public static final Command getExitCommand(DictionaryCanvas canvas)
	{
		return canvas.exitCommand;
	}

	public static final String readStoredCode(DictionaryCanvas param0)
	{
		return param0.readActivationCode();
	}

	public static final boolean saveStoredCode(DictionaryCanvas param0, String param1)
	{
		return param0.saveActivationCode(param1);
	}

	public static final Command getOkCommand(DictionaryCanvas canvas)
	{
		return canvas.okCommand;
	}

	/**
	 * Closes a data file stream, if one was opened.
	 */
	static final void closeStream(InputStream stream)
	{
		try
		{
			if (stream != null)
			{
				stream.close();
			}
		}
		catch (Exception err)
		{
		}
	}
}
