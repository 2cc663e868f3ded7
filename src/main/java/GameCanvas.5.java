import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws every menu screen and registers touch widgets for it. Most of its state is
 * static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener{

	// widget actions: tap anywhere, previous page, next page
	private static final int TOUCH_SCREEN = 703;
	private static final int TOUCH_PREVIOUS = 704;
	private static final int TOUCH_NEXT = 705;

	private static boolean paused = false;
	private static boolean exitRequested = false;
	private boolean firstFrame = true;
	private static boolean needsRepaint = true;
	private static boolean keyHeld = false;
	private static boolean pointerDown = false;
	private static int[] screenIds = {2, 21, 22};
	private static boolean fullRedraw;
	private static int blinkCounter;
	private int maxLines = 12;
	private static int pointerX;
	private static int pointerY;
	private int loadingDelay = 0;
	private static int dragStartX;
	private static int dragStartY;
	private static int lastPointerX;
	private static int lastPointerY;
	private int scrollOffset = 0;
	private int selectedIndex = 0;
	private static String[] pageLines;
	private Sprite epSprite = null;
	private static int currentScreen;
	private static int previousScreen;
	private static int nextScreen;
	private static int[] optionLabels;
	private static int[] choiceLabels;
	private static int[] confirmLabels;
	private static int keypadOffsetY;
	private static int keySpacing;
	private static int eraseOffsetY;
	private static int hintOffsetY;
	private static int keypadStartX;
	private static int pIndex;
	private static boolean wobbleShrinking;
	private boolean screenChanged = true;
	private static int pageScroll;
	private boolean canScrollUp = false;
	private boolean canScrollDown = true;
	private String[] rulesLines;
	private int firstVisibleLine = 0;
	private static int[] historyValues;
	private static char[] keypadChars;
	private static String nameDisplay;
	private boolean confirming = false;
	private boolean nameComplete = false;
	private char pendingChar = ' ';
	private static String enteredName;
	private static char[][] keyChars;
	private int keyCharCount = 0;
	private int keyCharIndex = 0;
	private int charsEntered = 0;
	private int lastKey = -1;
	private boolean submitted = false;
	private int[] rowStates = new int[20];
	private int statPlayed = 0;
	private int statWon = 0;
	private int statBest = 0;
	private int statWorst = 0;
	private String initials = "XXX";
	private static long balancePounds;
	private static int balancePence;
	private static Sprite igpSprite;
	private static int gameState;
	private boolean gameInitialized = false;
	private static int[] recentFirst;
	private static int[] recentSecond;
	private static int[] recentThird;
	private boolean resumeAvailable = false;
	private int completedCount = 0;
	private static String[] texts;
	private static long lastActionTime;
	private static boolean loaded;
	private static int viewMode;
	private static boolean soundOn;
	private static String[] resultLines;
	private static int frameCounter;
	private int pageIndex = 0;
	private static Sprite mainFont;
	private static String pageSuffix;
	private boolean bonusEnabled = true;
	private boolean bonusUnlocked = false;
	private Sprite smallFont = null;
	private Image backgroundImage = null;
	private Sprite alphabetFont = null;
	private static Sprite boxSprite;
	private static Sprite amountFont;
	private static Sprite numberFont2;
	private static Vector widgets;
	private static Sprite labelFont;

	private void drawPageList(Graphics ng) {
		drawBackdrop(ng);
		drawCenteredText(ng, texts[7], 2);

		int y = 84;
		// Eleven lines per view, 43 px apart from y 84. "^" entries draw nothing but keep their
		// slot.
		for (int i = pageScroll; i < pageScroll + 11; i++) {
			String text;
			if(i == 1){
				text = pageLines[i] + pageSuffix;
			} else {
				text = pageLines[i];
			}

			if (!text.equals("^")) {
				mainFont.drawTextBox(ng, text, 0, y, 360, 640, 30, 17);
			}
			y += 43;

			// Stops after the last entry. The first read still needs pageScroll below
			// pageLines.length.
			if (i + 1 < pageLines.length){
			} else
				break;
		}

		canScrollUp = true;
		canScrollDown = true;

		if (pageScroll <= 0)
			canScrollUp = false;

		if (pageScroll + 11 >= pageLines.length)
			canScrollDown = false;

		// A side that cannot scroll has its arrow placed outside the 360-px screen.
		int linesX1 = canScrollUp ? 175 : -50;

		int linesX2 = canScrollDown ? 185 : 410;

		drawFrame(ng, 1, linesX1, 552, linesX2);
		if(canScrollUp){
			addWidget(linesX1-30, 552, 37, 37, TOUCH_PREVIOUS);
		}
		if(canScrollDown){
			addWidget(180, 552, 37, 37, TOUCH_NEXT);
		}

		if(bonusEnabled && bonusUnlocked){
			drawSoftKeys(ng, 36, 40);
			return;
		}
		drawSoftKeys(ng, 40, 35);
	}

	private void drawPickMenu(Graphics ng) {
		fullRedraw = false;
		drawBackdrop(ng);
		drawLogo(ng);
		drawCenteredText(ng, texts[5], 2);
		drawSoftKeys(ng, 40, 35);
		int y = computeColumnX(0, 2);
		int x = (360 - (labelFont.stringWidth(paddingFor(1)) << 1)) / 2;
		for(int i = 9;i < 11; i++)
		{
			String value;
			if(i != 9){
				value = texts[optionLabels[1]];
				mainFont.stringWidth(texts[optionLabels[1]]);
			}
			else{
				String appendedString = texts[optionLabels[0]] + " " + "NO";
				mainFont.stringWidth(appendedString);
				value = texts[optionLabels[0]] + " " + (soundOn ? texts[11] : texts[12]);
			}
			int container = addTextWidget(value, x, y-6, 1, 0, i);
			drawWidget(ng, container);
			// Index of the next row, counted from 0 for i = 9.
			y = computeColumnX(i+1 - 9, 2);
		}
		needsRepaint = true;
	}

	private void drawStartScreen(Graphics ng) {
		drawBackdrop(ng);
		drawSoftKeys(ng, 40, 40);
		mainFont.drawTextBox(ng, texts[49], 0, 583, 360, 0, 30, 3);
		frameCounter++;
		// Frames 1-2 only repaint, frames 3 and 4 both reset the stats and save them, and frame 5
		// moves to screen 26.
		if (frameCounter <= 2) {
			needsRepaint = true;
		}else{
			if(frameCounter > 4){
				setScreen(26);
				pageIndex = 10;
			}
			else if(frameCounter > 2){
				initials = "XXX";
				enteredName = "";
				submitted = false;
				statPlayed = 0;
				statWon = 0;
				statBest = 0;
				statWorst = 0;
				balancePounds = 0L;
				balancePence = 0;
				for (int k = 0; k < 20; k++) {
					historyValues[k] = 0;
				}

				for (int k = 0; k < 20; k++) {
					rowStates[k] = 0;
				}
				persistDond(true);
				persistAmt(true);
			}
			needsRepaint = true;
		}
	}
	
	private void drawTitle(Graphics ng)
	{
		drawBackdrop(ng);
		drawLogo(ng);

		String title = texts[21];

		// Shift binds looser than minus, so this is (360 - width) >> 1, the centred x.
		mainFont.drawString(ng, title, 360 - mainFont.stringWidth(title) >> 1, 305);

		drawSoftKeys(ng, 41, 42);
	}

	private void drawChoiceMenu(Graphics ng) {
		int x = (360 - (labelFont.stringWidth(paddingFor(1)) << 1)) / 2;
		if(widgets.size() > 4)
		{
			clearWidgets();
		}
		fullRedraw = false;
		drawBackdrop(ng);

		drawLogo(ng);

		drawCenteredText(ng, texts[6], 2);

		drawSoftKeys(ng, 40, 35);

		int y = computeColumnX(0, 2);
		for(int i = 0; i < 2; i++)
		{
			mainFont.stringWidth(texts[choiceLabels[i]]);
			int container = addTextWidget(texts[choiceLabels[i]], x, y-6, 1, 0, i);
			drawWidget(ng, container);
			y = computeColumnX(i+1, 2);
		}

		needsRepaint = true;
	}

	/**
	 * Rows are 65 px apart: i = 0 gives 267, i = 1 gives 332, i = 2 gives 397.
	 */
	private static int computeColumnX(int i, int n2) {
		int nextY = 320 - (1 - i) * 65 + 12;
		return nextY;
	}

	/**
	 * The two tiles sit pIndex further apart, so the pair widens and narrows with animateWobble.
	 */
	private static void drawFrame(Graphics ng, int si, int x, int y, int z) {
		mainFont.drawTile(ng, 1, 1, x - pIndex, y, 1, 0, 0);
		mainFont.drawTile(ng, 1, 1, z + pIndex, y, 0, 0, 0);
	}

	/**
	 * pIndex changes only on every seventh call, as frameCounter runs 0 to 6, so it cycles 0, 2,
	 * 4, 2, 0. frameCounter is shared with the loading, start and keypad code, so calling this
	 * also shifts their timing.
	 */
	private static void animateWobble(int i) {
		if (frameCounter++ > 5) {
			frameCounter = 0;
			if (wobbleShrinking) {
				pIndex = pIndex - 2;
				if (pIndex <= 0) {
					wobbleShrinking = false;
					return;
				}
			} else {
				pIndex += 2;
				if (pIndex >= 4) {
					wobbleShrinking = true;
				}
			}
		}
	}

	private void drawRules(Graphics ng) {
		drawBackdrop(ng);
		drawLogo(ng);
		drawCenteredText(ng, texts[13], 2);

		String pageIndicator = "[" + (pageIndex + 1) + "/" + 5 + "]";
		mainFont.drawString(ng, pageIndicator, 180 - (mainFont.stringWidth(pageIndicator) >> 1), 48);

		drawFrame(ng, 1, 90, 2, 270);
		animateWobble(5);

		// Wrapped once per page; moveMenu clears the cache.
		if (rulesLines == null) {
			rulesLines = mainFont.wrapText(texts[188+pageIndex], 360);
		}
		int[] clip = new int[] { 0, 73, 360, 520 };
		drawWrappedList(ng, rulesLines, clip, 30, 13, 12, mainFont,true);

		addWidget(0, 0, 360, 640, TOUCH_SCREEN);
		addWidget(0, 2, 180, 30, TOUCH_PREVIOUS);
		addWidget(180, 2, 180, 30, TOUCH_NEXT);

		drawSoftKeys(ng, 40, 35);
		needsRepaint = true;
	}

	private void moveMenu(int n) {
		// Nulling the cache makes drawRules wrap the new page's text, texts[188 + pageIndex].
		rulesLines = null;
		pageIndex += n;
		// Wraps across pages 0-4 for one-step moves: from 4, +1 gives 0.
		if (pageIndex > 4) {
			pageIndex = 0;
		} else if (pageIndex < 0) {
			pageIndex = 4;
		}
		firstVisibleLine = 0;
	}

	private void drawWrappedList(Graphics ng, String[] string, int[] n3, int n2, int n, int yi2, Sprite mFont, boolean centered) {
		int xi2 = n3[0];
		int yi = n3[1];
		int length = string.length;
		int s = length;
		int y2;
		// at most 12 lines are shown at once
		if (s > 12) {
			s = 12;
		}
		// centre the visible lines vertically inside the box
		if ((s % 2) == 1) {
			y2 = yi + ((n3[3] >> 1) - ((length - 1) * 43 >> 1) - 15);
		} else {
			// With the 73/520 box and 4 lines: 73 + 260 - 86 + 6 = 253.
			y2 = yi + ((n3[3] >> 1) - (s * 43 >> 1) + 6);
		}
		for (int i = firstVisibleLine; i < firstVisibleLine + s; i++) {
			mFont.drawTextBox(ng, string[i].trim(), xi2, y2, n3[2], n3[3], 30, 17);
			if (i + 1 > string.length) {
				break;
			}
			y2 += 43;
		}
		// Down marker while lines remain below the 12 shown, up marker once scrolled.
		if (firstVisibleLine + 12 < string.length){
			mainFont.drawTile(ng, 1, 4, 172, 625, 0, 0, 0);
		}
		if (firstVisibleLine > 0){
			mainFont.drawTile(ng, 1, 4, 172, 624, 2, 0, 0);
		}
	}

	private void drawInstructions(Graphics ng) {
		drawBackdrop(ng);
		drawLogo(ng);
		ng.setColor(204, 204, 204);

		drawCenteredText(ng, texts[14], 2);

		if (boxSprite == null) {
			loadResourceTable("/b");
			boxSprite = createFont(0, 0, null);
			releaseResources();
		}

		boxSprite.prepareFrame(1);
		int bonusWidth = boxSprite.frameWidth(1);
		boxSprite.drawFrameImage(ng, 1, (360 - bonusWidth) >> 1, 160, 0);

		String howToPlay = "TOQUE EN LA CAJA PARA^ELEGIR Y LA LIBERACIÓN DE^ESCOGER PARA CONFIRMAR";
		int y = 320;
		// Splits at each '^' and centres each piece, 33 px apart from y 320.
		while (howToPlay.length() > 0) {
			int index = 0;
			while (index < howToPlay.length()
					&& howToPlay.charAt(index) != '^') {
				index++;
			}
			String line = howToPlay.substring(0, index);
			if (index >= howToPlay.length())
				howToPlay = "";
			else
				howToPlay = howToPlay.substring(index + 1);

			int w = (360 - mainFont.stringWidth(line)) >> 1;
			mainFont.drawString(ng, line, w, y);
			y += 33;
		}

		drawSoftKeys(ng, 40, 35);
	}

	private void drawBetScreen(Graphics ng) {
		drawBackdrop(ng);
		int[] stats = new int[]{statPlayed, statWon, statBest, statWorst};
		drawLogo(ng);

		String header = texts[4];

		drawFrame(ng, 1, 45, 9, 315);
		animateWobble(5);

		drawCenteredText(ng, header, 9);

		String betInfo = texts[25] + " " + texts[24] + " " + texts[32];

		int w = mainFont.stringWidth(betInfo);
		mainFont.drawString(ng, betInfo, (360 - w) >> 1, 50);

		String num;
		String num2 = formatAmount(String.valueOf(balancePounds) + "P");
		// Pence below 10 get a leading zero: 5 reads ",05".
		if (balancePence <= 9){
			num = num2 + ",0" + String.valueOf(balancePence);
		}
		else{
			num = num2 + "," + String.valueOf(balancePence);
		}
		num = num + "£";
		w = amountFont.stringWidth(num);
		amountFont.drawString(ng, num, (360 - w) >> 1, 104);
		String op1 = replaceAll(texts[26], "%N", texts[33]);
		w = mainFont.stringWidth(op1);
		mainFont.drawString(ng, op1, (360 - w) >> 1, 142);

		String totalStr = formatAmount(formatPrice(statPlayed));
		String totalStr2 = totalStr.substring(0, totalStr.length());
		int w2 = numberFont2.stringWidth(totalStr2);
		numberFont2.drawString(ng, totalStr2, (360 - w2) >> 1, 196);

		op1 = replaceAll(texts[27], "%N", texts[33]);
		w = mainFont.stringWidth(op1);
		mainFont.drawString(ng, op1, (360 - w) >> 1, 234);

		String cput = formatAmount(formatPrice(statWon));
		String cput2 = cput.substring(0, cput.length());

		int w3 = numberFont2.stringWidth(cput2);
		numberFont2.drawString(ng, cput2, (360 - w3) >> 1, 288);

		String goldLabel = texts[31] + " " + texts[219];
		w = mainFont.stringWidth(goldLabel);
		mainFont.drawString(ng, goldLabel, (360 - w) >> 1, 326);
		String goldText = formatAmount(formatPrice(statBest));
		String goldText2 = goldText.substring(0, goldText.length());
		w = numberFont2.stringWidth(goldText2);
		numberFont2.drawString(ng, goldText2, (360 - w) >> 1, 380);
		
		String gemsLabel = texts[30] + " " + texts[219];
		w = mainFont.stringWidth(gemsLabel);
		mainFont.drawString(ng, gemsLabel, (360 - w) >> 1, 418);
		String gemsText = formatAmount(formatPrice(statWorst));
		String gemsText2 = gemsText.substring(0, gemsText.length());
		w = numberFont2.stringWidth(gemsText2);
		numberFont2.drawString(ng, gemsText2, (360 - w) >> 1, 472);
		
		if (viewMode == 0) {
			drawSoftKeys(ng, 40, 35);
		} else {
			// blinking prompt
			if (blinkCounter++ < 5) {
				String str = texts[50];
				mainFont.drawString(ng, str, 360 - mainFont.stringWidth(str) >> 1, 598);
			} else if (blinkCounter > 10) {
				blinkCounter = 0;
			}
			addWidget(0, 0, 360, 640, TOUCH_SCREEN);
		}

		addWidget(0, 0, 180, 50, TOUCH_PREVIOUS);
		addWidget(180, 0, 180, 50, TOUCH_NEXT);

		needsRepaint = true;
	}

	private void drawResultBoard(Graphics ng) {
		ng.setColor(0);
		ng.fillRect(0, 0, 360, 640);
		drawLogo(ng);
		ng.setColor(237, 222, 191);
		ng.drawRect(154, 251, 169, 151);

		ng.setColor(143, 119, 73);
		ng.drawRect(155, 252, 167, 149);

		// start of the trailing run of recorded values
		int first = 20;
		for (int i = 19; i >= 0 && historyValues[i] != 0; i--) {
			first--;
		}
		int column = 0;
		for (int i = first; i < 20; i++) {
			if (historyValues[i] != 0) {
				// One pixel per 4285 units above the baseline at y 400, so a value of 428500 gives
				// barTop 300. The 35-px label spacing is about 150000 units.
				int barTop = 400 - historyValues[i] / 4285;
				// The newest entry, index 19, gets its own colour pair.
				ng.setColor(i != 19 ? 13400576 : 13374464);
				// Each column is 8 px wide. Three 1-px lines at offsets 1-3 form the bar, with the
				// third in a lighter colour.
				ng.drawLine(161 + ((column << 3) + 1), barTop, 161 + ((column << 3) + 1), 400);
				ng.drawLine(161 + ((column << 3) + 2), barTop, 161 + ((column << 3) + 2), 400);
				ng.setColor(i != 19 ? 16759895 : 16738135);
				ng.drawLine(161 + ((column << 3) + 3), barTop, 161 + ((column << 3) + 3), 400);
			}
			column++;
		}
		// small bouncing marker above the latest bar
		if (historyValues[19] != 0) {
			// Same column as the newest bar, which sits 19 - first columns after the start.
			int markerX = 161 + ((19 - first) << 3);
			// pIndex runs 0-4, so the marker bobs by 0-2 px.
			int markerY = 400 - historyValues[19] / 4285 + pIndex / 2 - 6;
			ng.drawLine(markerX, markerY, markerX + 4, markerY);
			ng.drawLine(markerX + 1, markerY + 1, markerX + 3, markerY + 1);
			ng.drawLine(markerX + 2, markerY + 2, markerX + 2, markerY + 2);
		}

		for (int i = 0; i <= 5; i++) {
			if (i == 0) {
				String num = "" + (i * 150) + " M";
				mainFont.drawTextBox(ng, num, 151, 400-i*35-15,156, 0, 30, 24);
			} else if (i != 5) {
				String num = "" + (i * 150) + " M";
				mainFont.drawTextBox(ng, num, 151, 400 - (i * 35) - 15, 156, 0, 30, 24);
			} else {
				String num = "";
				int x1 = (156 - alphabetFont.stringWidth(num = "£")) >> 1;
				mainFont.drawTextBox(ng, num, x1, 212, 156, 0, 30, 20);
			}
		}

		String title = texts[173];
		int w = alphabetFont.stringWidth(title);
		drawFrame(ng, 1, 90, 9, 270);
		animateWobble(5);
		alphabetFont.drawString(ng, title, (360 - w) >> 1, 9);
		String subTitle = texts[172];
		w = alphabetFont.stringWidth(subTitle);
		alphabetFont.drawString(ng, subTitle, (360 - w) >> 1, 72);

		String month = "20 " + texts[174] + " " + texts[175] + "  ";

		int x = (165 - mainFont.stringWidth(month)) >> 1;
		mainFont.drawString(ng, month, x + 156, 439);

		if (viewMode == 0) {
			drawSoftKeys(ng, 40, 35);
		} else if (blinkCounter++ < 5) {
			String str = texts[50];
			addWidget(0, 0, 360, 640, TOUCH_SCREEN);
			mainFont.drawString(ng, str, 360 - mainFont.stringWidth(str) >> 1, 598);
		} else if (blinkCounter > 10) {
			blinkCounter = 0;
		}

		needsRepaint = true;
	}

	private void drawHelp(Graphics ng) {
		drawBackdrop(ng);
		if ((widgets.size()) - 1 > 3) {
			clearWidgets();
		}
		drawTextLines(ng, mainFont.wrapText(texts[20], 360), 30,
				13, mainFont, false);
		drawSoftKeys(ng, 41, 42);
	}


	private void drawKeypad(Graphics ng) {
		if (fullRedraw) {
			drawBackdrop(ng);

			drawLogo(ng);

			String title = texts[confirming ? 46 : 43];
			if (confirming) {
				mainFont.drawString(ng, title, 180 - (mainFont.stringWidth(title) >> 1), 227);
				title = texts[confirming ? 47 : 44];
				int w1 = mainFont.stringWidth(title); 
				mainFont.drawString(ng, title, 180 - (w1 >> 1), 287);
			} else {
				mainFont.drawString(ng, title, 180 - (mainFont.stringWidth(title) >> 1), 2);
				title = texts[confirming ? 47 : 44];
				int w1 = mainFont.stringWidth(title); 
				mainFont.drawString(ng, title, 180 - (w1 >> 1), 42);
			}
		}

		int w = labelFont.stringWidth(paddingFor(0));

		if (!confirming) {

			int y = 202 + keypadOffsetY;
			int x = keypadStartX;
			for (int i = 0; i < keypadChars.length; i++) {
				int countainer = addTextWidget("" + keypadChars[i], x - 4, y - 2, 2, 0, i);
				drawWidget(ng, countainer);

				x += keySpacing;

				// keypad rows are staggered
				if (i == 9 || i == 35) {
					x = keypadStartX;
					y += 55;
				} else if (i == 19) {
					x = keypadStartX + keySpacing / 2;
					y += 55;
				} else if (i == 28) {
					x = keypadStartX + keySpacing * 3 / 2;
					y += 55;
				}
			}
			y = y + 85;
			// Its widget id is keypadChars.length, one past the last key index.
			drawWidget(ng, addTextWidget("BORRAR", ((360 - (w << 1)) >> 1), y + eraseOffsetY,
					0, 0, keypadChars.length));

			nameDisplay = enteredName;
			// Pads to the 9-character limit that addDigit enforces, e.g. "ANA" becomes
			// "ANA______".
			for (int j = 0; j < 9 - enteredName.length(); j++) {
				nameDisplay = nameDisplay + "_";
			}

			w = mainFont.stringWidth(nameDisplay);

			mainFont.drawString(ng, nameDisplay, 180 - (w >> 1), 120);
		} else {
			if ((widgets.size()) - 1 > 5) {
				clearWidgets();
			}
			int y = 465;
			// Repaints the background only behind the two buttons, then restores the full 360x640
			// clip for the rest of the frame.
			ng.setClip(120, 465, 120, 130);
			drawBackdrop(ng);
			drawLogo(ng);
			ng.setClip(0, 0, 360, 640);

			for (int i = 0; i < 2; i++) {
				mainFont.stringWidth(texts[confirmLabels[i]]);

				int countainer = addTextWidget(texts[confirmLabels[i]], (360 - (w << 1)) >> 1, y - 6, 0,
						0, i);
				drawWidget(ng, countainer);

				y = y + 65;
			}
		}

		if (fullRedraw) {
			if (!confirming) {
				String toMark = "3 - 9 " + texts[45];
				mainFont.stringWidth(toMark);
				// text up to the last comma
				int comaPos = toMark.lastIndexOf(44);

				int constant = 428 + hintOffsetY;
				String p = toMark.substring(0, comaPos);
				mainFont.drawString(ng, p, 180 - (mainFont.stringWidth(p) >> 1), constant);

				// Soft key 34 appears only once three characters are entered, the minimum in the
				// "3 - 9" hint.
				drawSoftKeys(ng, (charsEntered > 2) ? 34 : 40, 35);
			} else {
				if (initials.length() < 3) {
					initials = "XZY";
				}
				mainFont.drawString(ng, "''" + initials + "''",
						180 - (mainFont.stringWidth("''" + initials + "''") >> 1),
						359);
				drawSoftKeys(ng, 40, 35);
			}

			// Titles, hint and soft keys are drawn only on a full redraw. The keys and the name
			// line are redrawn on every call.
			fullRedraw = false;
		}
		needsRepaint = true;
	}

	/**
	 * Multi-tap entry: repeated presses of one key, 1 to 10, cycle through keyChars[keyCode - 1].
	 * A key holding A, B, C gives A, B, C, A on four presses.
	 */
	private void addDigit(int keyCode) {

		if (nameComplete) {
			return;
		}
		// a different key commits the pending character
		if (this.lastKey != keyCode && this.lastKey > -1 && keyCode >= 1
				&& keyCode <= 10) {
			keyCharCount = 0;
			enteredName = enteredName + pendingChar;
			charsEntered++;
			keyCharIndex = 0;
			lastActionTime = -1L;
		}

		// Checked after the commit, so the commit that reaches 9 characters locks further input
		// through nameComplete.
		if (enteredName.length() >= 9) {
			this.lastKey = -1;
			nameComplete = true;
			return;
		}

		if (keyCode >= 1 && keyCode <= 10) {
			this.lastKey = keyCode;
			lastActionTime = System.currentTimeMillis();
			if (keyCharCount == 0) {
				keyCharCount = keyChars[keyCode - 1].length;
				frameCounter = 0;
			}
			// Falls back to the first character when keyCharIndex is past the end of this key's
			// list.
			try {
				pendingChar = keyChars[keyCode - 1][keyCharIndex];
			} catch (Exception e) {
				pendingChar = keyChars[keyCode - 1][0];
			}

			keyCharIndex = keyCharIndex + 1;
			if (keyCharIndex >= keyCharCount) {
				keyCharIndex = 0;
			}
		}
	}

	private void clearImage() {
		backgroundImage = null;
	}

	/**
	 * Only the first call sets the 40 recent entries to -1 and uses state 2. Later calls keep them
	 * and use state 1.
	 */
	private void startGame() {
		if (gameInitialized) {
			gameState = 1;
		} else {
			gameState = 2;
			for (int i = 0; i < 40; i++) {
				recentFirst[i] = -1;
				recentSecond[i] = -1;
				recentThird[i] = -1;
			}
			gameInitialized = true;
			resultLines = null;
		}
		setScreen(8);
	}

	private void drawLoading(Graphics ng) {
		drawBackdrop(ng);
		mainFont.drawTextBox(ng, texts[49], 0, 583, 360, 0, 30, 3);
		drawSoftKeys(ng, 40, 40);
		if (loadingDelay++ < 0) {
			needsRepaint = true;
		} else {
			frameCounter++;
			// Frame 1 only repaints. Frame 2 loads fonts, and frame 4 loads the ep sprite and
			// picks the next screen. loaded is set on every call from frame 2 on.
			if (frameCounter < 2) {
				needsRepaint = true;
				return;
			} else if (frameCounter == 2) {
				loadFonts();
			} else if (frameCounter == 4) {
				loadResourceTable("/ep");
				epSprite = createFont(0, 0, null);
				releaseResources();
				if (resumeAvailable) {
					int count = 0;
					for (int i = 0; i < 20; i++) {
						if (rowStates[i] != 0)
							count++;
					}
					// Storing the count makes reaching 20 completed rows unlock the bonus once. A
					// later load with 20 still goes to state 1.
					if (count == 20 && completedCount != 20) {
						completedCount = count;
						lastActionTime = System.currentTimeMillis();
						gameState = 8;
						bonusUnlocked = true;
					} else {
						gameState = 1;
					}
					setScreen(8);
					countCompletedRows();
				} else {
					setScreen(7);
				}
			}
			loaded = true;
			screenChanged = true;
			needsRepaint = true;
		}
	}

	private void loadFonts()
	{
		// amountFont alone guards all three resource blocks, so they load together, once.
		if (amountFont == null)
		{
			loadResourceTable("/sf");
			amountFont = createFont(0, 0,
					"£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
			numberFont2 = createFont(1, 0,
					"£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
			releaseResources();

			loadResourceTable("/igms");
			alphabetFont = createFont(0, 0,
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
			releaseResources();

			loadResourceTable("/igp");
			igpSprite = createFont(0, 0, null);
			releaseResources();
		}
		if (smallFont == null)
		{
			loadAssets();
		}
	}

}
