/*
 * Acts as the Timer task that drives DictionaryCanvas, reading and writing its public fields
 * directly. While owner.loadProgress is negative, most ticks raise it by one and do the step for
 * the new value: fonts and images at -8 to -5, the cn.d counts at -3, and the end of loading at 0.
 * One earlier tick instead runs a screen-size and activation check that may put a form on screen.
 * After loading, keyPressed schedules new instances for typing, whose ticks count down to
 * commitLetters and blink the cursor. Ticks that do not return early end with a repaint.
 */
package unnamed;

import dictionary.Dict;

import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class DictionaryCanvasTask extends TimerTask
{
	private final DictionaryCanvas owner;

	public DictionaryCanvasTask(DictionaryCanvas canvas)
	{
		owner = canvas;
	}

	public final void run()
	{
		// This check runs once, on the tick where loadProgress is still -15, before any increment.
		if ((int)owner.loadProgress == (int)-15)
		{
			// The error form appears only when the width is not 132 and the height is not 160 as
			// well.
			if (owner.getWidth() != 132 && owner.getHeight() != 160)
			{
				DictionaryCanvas.setForm(owner, new Form("\u0413\u0440\u0435\u0448\u043a\u0430 !"));
				DictionaryCanvas.getForm(owner).append("\u0420\u0435\u0447\u043d\u0438\u043a\u044a\u0442 \u043d\u0435 \u0435 \u0441\u044a\u0432\u043c\u0435\u0441\u0442\u0438\u043c \u0441 \u0442\u043e\u0437\u0438 \u043c\u043e\u0431\u0438\u043b\u0435\u043d \u0442\u0435\u043b\u0435\u0444\u043e\u043d !");
				DictionaryCanvas.getForm(owner).addCommand(DictionaryCanvas.getExitCommand(owner));
				DictionaryCanvas.getForm(owner).setCommandListener(new ExitCommandListener(this));
				Display.getDisplay(Dict.instance).setCurrent(DictionaryCanvas.getForm(owner));
				DictionaryCanvas.setForm(owner, (Form)null);
				// Setting -14 and returning skips this tick's increment, and cancelling the timer
				// stops loading here.
				owner.loadProgress = -14;
				owner.timer.cancel();
				return;
			}
			owner.expiryStamp = DictionaryCanvas.readStoredCode(owner);
			int length;
			long storedStamp;
			long now;
			// A stored ten-digit stamp other than zeros is kept unless it fails the clock test
			// below. If it fails, or the store is missing or too short, a fresh five-digit
			// activation code is made and zeros are stored as the stamp.
			if (owner.expiryStamp.length() >= 10 && !owner.expiryStamp.equals("0000000000"))
			{
				storedStamp = Long.parseLong(owner.expiryStamp);
				// Expired after 15724800 seconds, or the clock was set back by more than 6 hours
				if ((storedStamp + 15724800) < (now = System.currentTimeMillis() / 1000) || now < storedStamp - 21600)
				{
					owner.activationCode = String.valueOf(String.valueOf(System.currentTimeMillis())).concat("");
					length = (int)owner.activationCode.length();
					owner.activationCode = owner.activationCode.substring(length - 13);
					owner.activationCode = owner.activationCode.substring(5, 10);
					owner.expiryStamp = "0000000000";
					DictionaryCanvas.saveStoredCode(owner, owner.expiryStamp);
				}
			}
			else if (owner.expiryStamp.length() < 10)
			{
				owner.activationCode = String.valueOf(String.valueOf(System.currentTimeMillis())).concat("");
				length = (int)owner.activationCode.length();
				owner.activationCode = owner.activationCode.substring(length - 13);
				owner.activationCode = owner.activationCode.substring(5, 10);
				owner.expiryStamp = "0000000000";
				DictionaryCanvas.saveStoredCode(owner, owner.expiryStamp);
			}
			// Zeros, whether read or just stored, show the activation form with the code and the
			// numeric field. The timer keeps running, so loading carries on behind the form.
			if (owner.expiryStamp.equals("0000000000"))
			{
				DictionaryCanvas.setForm(owner, new Form("\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u0430\u043d\u0435 !"));
				DictionaryCanvas.getForm(owner).append(String.valueOf(String.valueOf(new StringBuffer(" \u0417a \u0434a \u043fo\u043b\u0437\u0432a\u0442e \u0442o\u0437\u0438 \u0440e\u0447\u043d\u0438\u043a \u0442p\u044f\u0431\u0432a \u0434a \u0433o a\u043a\u0442\u0438\u0432\u0438pa\u0442e !\n A\u043a\u0442\u0438\u0432\u0438pa\u043de\u0442o e \u0431e\u0437\u043f\u043ba\u0442\u043do \u0438 c\u0442a\u0432a \u043da a\u0434pec\nhttp://activation.example/mv\n Ko\u0434 \u0437a a\u043a\u0442\u0438\u0432\u0438pa\u043de ").append(owner.activationCode).append("\n\n \u0412\u044a\u0432e\u0434e\u0442e \u043ao\u0434a o\u0442 \u0438\u043d\u0442ep\u043de\u0442 c\u0442pa\u043d\u0438\u0446\u0430\u0442\u0430"))));
				DictionaryCanvas.getForm(owner).append(owner.codeField);
				DictionaryCanvas.getForm(owner).addCommand(DictionaryCanvas.getOkCommand(owner));
				DictionaryCanvas.getForm(owner).addCommand(DictionaryCanvas.getExitCommand(owner));
				DictionaryCanvas.getForm(owner).setCommandListener(new SubmitCommandListener(this));
				owner.previousDisplayable = Display.getDisplay(Dict.instance).getCurrent();
				Display.getDisplay(Dict.instance).setCurrent(DictionaryCanvas.getForm(owner));
				DictionaryCanvas.setForm(owner, (Form)null);
				// -14 again skips this tick's increment but, unlike the size error, leaves the
				// timer running.
				owner.loadProgress = -14;
				return;
			}
		}

		if (owner.loadProgress < 0)
		{
			owner.loadProgress++;
			InputStream dictStream = null;
			try
			{
				int pairNumber = 0;
				int lowByte = 0;
				switch (owner.loadProgress)
				{
					case -8:
						owner.screenState = 0;
						owner.currentWord = "";
						owner.lastWord = "";
						owner.pendingLetters = "";
						owner.lastKey = -1000;
						// Reseeding from the clock makes the quiz questions differ between runs.
						owner.random.setSeed((int)System.currentTimeMillis());
						owner.headingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
						owner.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
						owner.captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						break;
					case -7:
						owner.arrowImage = Image.createImage("/ar.d");
						break;
					case -6:
						owner.frameImage = Image.createImage("/ms.d");
						break;
					case -5:
						owner.backgroundImage = Image.createImage("/to.d");
						break;
					case -4:
						owner.hintImage = Image.createImage("/tk.d");
						break;
					case -3:
						// cn.d holds the entry count of each letter as 16-bit little-endian values
						dictStream = this.getClass().getResourceAsStream("/cn.d");
						do
						{
							if ((lowByte = dictStream.read()) < 0)
							{
								break;
							}
							++pairNumber;
							switch (pairNumber)
							{
								case 1:
									owner.endOfA = (dictStream.read() & 255) << 8 | (lowByte & 255);
									break;
								case 2:
									owner.endOfB = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfA;
									break;
								case 3:
									owner.endOfC = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfB;
									break;
								case 4:
									owner.endOfD = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfC;
									break;
								case 5:
									owner.endOfE = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfD;
									break;
								case 6:
									owner.endOfF = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfE;
									break;
								case 7:
									owner.endOfG = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfF;
									break;
								case 8:
									owner.endOfH = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfG;
									break;
								case 9:
									owner.endOfI = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfH;
									break;
								case 10:
									owner.endOfJ = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfI;
									break;
								case 11:
									owner.endOfK = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfJ;
									break;
								case 12:
									owner.endOfL = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfK;
									break;
								case 13:
									owner.endOfM = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfL;
									break;
								case 14:
									owner.endOfN = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfM;
									break;
								case 15:
									owner.endOfO = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfN;
									break;
								case 16:
									owner.endOfP = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfO;
									break;
								case 17:
									owner.endOfQ = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfP;
									break;
								case 18:
									owner.endOfR = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfQ;
									break;
								case 19:
									owner.endOfS = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfR;
									break;
								case 20:
									owner.endOfT = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfS;
									break;
								case 21:
									owner.endOfU = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfT;
									break;
								case 22:
									owner.endOfV = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfU;
									break;
								case 23:
									owner.endOfW = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfV;
									break;
								case 24:
									owner.endOfX = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfW;
									break;
								case 25:
									owner.endOfY = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfX;
									break;
								case 26:
									owner.letterTotal = ((dictStream.read() & 255) << 8 | (lowByte & 255)) + owner.endOfY;
									break;
								default:
									break;
							}
						} while (lowByte >= 0);
						break;
					case 0:
						// Loading ends: the splash is released, this task is cancelled, and paint
						// switches to the background branch because loadProgress is now 0.
						owner.splashImage = null;
						this.cancel();
						break;
					default:
						break;
				}
			}
			catch (Exception err)
			{
			}
			finally
			{
				// A failed step is only skipped, and the next tick goes on with the following
				// step. Closing here covers the cn.d stream; the other steps leave it null.
				DictionaryCanvas.closeStream(dictStream);
			}

			owner.repaint();
		}
		else
		{
			// On typing ticks, commitCountdown, set to 10 or 8 by keyPressed, reaches 0 after that
			// many ticks. commitLetters then commits the pending letter and cancels this timer.
			owner.commitCountdown--;
			++owner.cursorPhase;
			// cursorPhase runs from 0 to 4, so the cursor shows on two ticks out of every five.
			if (owner.cursorPhase > 4)
			{
				owner.cursorPhase = 0;
			}

			if (owner.commitCountdown == 0)
			{
				owner.commitLetters();
			}

			owner.repaint();
		}
	}

	/**
	 * Static accessor returning the canvas this task drives.
	 */
	public static final DictionaryCanvas getOwner(DictionaryCanvasTask task)
	{
		return task.owner;
	}
}
