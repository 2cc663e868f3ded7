import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    private static boolean paused = false;

    private static boolean muted = false;

    private boolean firstPaint = true;

    private boolean closing = false;

    private static boolean needsRepaint = true;

    private static boolean menuOpen = false;

    private long lastFrameTime = 0L;

    private static boolean keysLocked = false;

    private static int pressedKey = -1;

    private static int heldKey = -1;

    private static int keyRepeatTicks = 0;

    private static int[] openFrames = {2, 21, 22};

    private static int[] openDelays = {1, 1, 10};

    private static int[] closeFrames = {22, 21, 2};

    private static int[] closeDelays = {2, 2, 2};

    private static int[] shakeFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};

    private static int[] shakeDelays = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};

    private static int[] callFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};

    private static int[] callDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};

    private static int[] talkFrames = {12, 13, 14, 12, 13, 14};

    private static int[] hangUpFrames = {12, 11, 10, 9, 7, 8};

    private static int[] hangUpDelays = {5, 3, 2, 3, 2, 2};

    private static int[] buttonFrames = {0, 1, 2, 2, 3, 4};

    private static int[] buttonDelays = {1, 1, 2, 2, 1, 1};

    private static int pageTicks = 0;

    private static boolean redrawPanel = true;

    private static boolean redrawAll;

    private int offerRound = 1;

    private static int[] palette;

    private static int pulse;

    private boolean pulseDown = false;

    private boolean choiceMade = false;

    private boolean offerShown = false;

    private static boolean noDealChosen;

    private static int blinkPhase;

    private int pressTicks = 0;

    /**
     * Bit set choosing the banker animation: 1 idle, 2 open, 4 close, 8 call, 0x10 hang up, 0x20
     * shake, 0x40 talk, 0x80 reset to idle.
     */
    private static int animFlags;

    private static int animFrame;

    private static int idleFrame;

    private static int animTick;

    private int messageOffset = 0;

    private static int loadProgress;

    private int scrollSpeed = 12;

    private int scrollX = -65;

    private Graphics offscreenGraphics = null;

    private boolean resetPending = false;

    private static int selectTicks;

    private static int panelX;

    private static int panelY;

    private static int panelWidth;

    private static int panelHeight;

    private boolean offerPending = false;

    private boolean prompting = false;

    private Sprite offerSprite = null;

    private static int touchX;

    private static int touchY;

    private static int touchArea;

    private static char[] textChars;

    private static String resourcePath;

    private int winnings = 0;

    private boolean dealTaken = false;

    private String playerInitials = "XXX";

    private static String[] texts;

    private int currentSound = -1;

    private static int choiceIndex;

    private static String[] messageLines;

    private static int waitTicks;

    private static Random random;

    private static int linesPerPage;

    private static int firstLine;

    private static Sprite smallFont;

    private Sprite bigFont = null;

    private Sprite offerFont = null;

    private Sprite boxFont = null;

    private Sprite bankerSprite = null;

    private Sprite tableSprite = null;

    private Sprite dealButtons = null;

    private Sprite boxSprite = null;

    private static Sprite iconSprite;

    private int boardMode = 1;

    private static boolean roundActive;

    private static boolean showBoard;

    private static boolean bankerCalling;

    private static int openedCount;

    private static int playerBox;

    private static int iconIndex;

    private static int boxesToOpen;

    private static int roundNumber;

    private static String openText;

    private static String roundText;

    private int openTextX = 0;

    private int openTextWidth = 0;

    private int roundTextX = 0;

    private int roundTextWidth = 0;

    /**
     * Indexed by box number minus 1; boxRows hold numbers starting at 1.
     */
    private static boolean[] boxOpened;

    private static boolean[] valueRemoved;

    private static int[] boxX;

    private static int[][] boxRows;

    private static int[] offerPercent;

    private static int[] values;

    private static int[] valueTextIds;

    /**
     * -1 means the value is shown with "P" and used as is. Any other entry means it is shown with
     * "£" and scaled by 100 in sums.
     */
    private static int[] valueUnits;

    private static int rowCount;

    private static int maxDistance;

    private static int cursorRow;

    private static int cursorCol;

    private static int prevRow;

    private static int prevCol;

    private static int lastClosedBox;

    private static int buttonFrame;

    private static int hiddenRowY;

    private static int movingValue;

    private static int offerRevealStep;

    private static int offerTextLast;

    private static byte boardState;

    private static byte screen;

    private static int offer;

    private static int bestOffer;

    private static boolean lastTwoBoxes;

    private int revealedChars = 0;

    private int idleTicks = 0;

    private static Sprite softkeySprite;


    private void moveCursorCol(int step)
    {
        resetCursorBlink();
        if(cursorCol + step > boxRows[cursorRow].length - 1)
        {
            cursorCol = 0;
        }
        else if(cursorCol + step < 0)
        {
            cursorCol = boxRows[cursorRow].length - 1;
        }
        else
        {
            cursorCol += step;
        }
        // Opened boxes are skipped
        if(boxOpened[boxRows[cursorRow][cursorCol] - 1])
        {
            moveCursorCol(step);
            return;
        }
        // If the wrap leads back to the starting box, the row holds no other closed box. The same
        // step is then reused to move to another row.
        if(prevRow == cursorRow && prevCol == cursorCol)
        {
            moveCursorRow(step);
        }
    }


    private void moveCursorRow(int step)
    {
        resetCursorBlink();
        // The previous box's x is read before cursorRow changes. It is the reference point for the
        // nearest-box search below.
        int fromX = boxX[boxRows[prevRow][prevCol] - 1];
        if(cursorRow + step > rowCount - 1)
        {
            cursorRow = 0;
        }
        else if(cursorRow + step < 0)
        {
            cursorRow = rowCount - 1;
        }
        else
        {
            cursorRow += step;
        }
        boolean hasClosed = false;
        int col = 0;
        for(; col < boxRows[cursorRow].length; col++)
        {
            if(boxOpened[boxRows[cursorRow][col] - 1])
            {
                continue;
            }
            hasClosed = true;
            break;
        }
        // A row with every box opened is skipped by recursing with the same step. At least one
        // closed box must exist somewhere, or this never ends.
        if(!hasClosed)
        {
            cursorCol = boxRows[cursorRow].length - 1;
            if(prevCol < cursorCol)
            {
                cursorCol = prevCol;
            }
            moveCursorRow(step);
            return;
        }
        // Pick the closed box in the new row nearest to the previous column
        int bestDistance = maxDistance;
        for(int i = boxRows[cursorRow].length - 1; i >= 0; i--)
        {
            if(Math.abs(fromX - boxX[boxRows[cursorRow][i] - 1]) < bestDistance && !boxOpened[boxRows[cursorRow][i] - 1])
            {
                bestDistance = Math.abs(fromX - boxX[boxRows[cursorRow][i] - 1]);
                cursorCol = i;
            }
        }
    }


    private static void pickRandomBox()
    {
        int row;
        int col;
        do
        {
            // The remainder lies strictly between -length and length, so its absolute value is a
            // valid index.
            row = Math.abs(random.nextInt() % boxRows.length);
            col = Math.abs(random.nextInt() % boxRows[row].length);
        }
        while(boxOpened[boxRows[row][col] - 1]);
        cursorRow = row;
        cursorCol = col;
    }


    private static int countClosedBoxes()
    {
        int count = 0;
        // Covers all 22 boxes. Because the scan runs downward, lastClosedBox ends as the lowest
        // index of a closed box, and is left unchanged when none is closed.
        for(int i = 21; i >= 0; i--)
        {
            if(boxOpened[i])
            {
                continue;
            }
            lastClosedBox = i;
            count++;
        }
        return count;
    }


    // Average of the values still in play, scaled by this round's offer percentage
    private int computeOffer()
    {
        // The divisor is the count of closed boxes plus one. It doubles as the number of values
        // the average is taken over.
        int remaining = countClosedBoxes() + 1;
        // The player's box enters the sum separately, because the loop below only adds values not
        // yet removed. Amounts whose unit is not -1 are scaled by 100, so every term is in the
        // unit the board labels "P". Each term is divided by remaining before summing, so
        // truncation happens per term, not once at the end.
        long total = valueUnits[playerBox] != -1 ? (long)(values[Math.abs(playerBox)] * 100 / remaining) : values[Math.abs(playerBox)] / remaining;
        for(int i = 21; i >= 0; i--)
        {
            int value;
            if(valueUnits[i] == -1)
            {
                value = values[i];
            }
            else
            {
                value = 100 * values[i];
            }
            total += (long)(value * (valueRemoved[i] ? 0 : 1) / remaining);
        }
        // offerRound advances on every call, so each offer uses the next entry of offerPercent.
        // That array needs one entry per offer made in a game. Example: total 12345 at 50 percent
        // gives 6172, and the rounding below makes it 6100.
        long amount = total * offerPercent[offerRound] / 100L;
        offerRound++;
        // Amounts above 100 are rounded down to a whole multiple of 100. Smaller amounts are kept
        // exact.
        if(amount > 100L)
        {
            amount -= amount % 100L;
        }
        // A zero offer is raised to 1, so the offer shown is never zero.
        if(amount == 0L)
        {
            amount = 1L;
        }
        // bestOffer only ever grows; it keeps the highest offer made so far in the game.
        if(bestOffer < amount)
        {
            bestOffer = (int)amount;
        }
        return (int)amount;
    }


    private void drawBoard(Graphics graphics)
    {
        int y = 35;
        drawBoardBackground(graphics);
        // 11 rows 53 pixels apart, starting at y 35. Values 0 to 10 go in the left column and 11
        // to 21 in the right.
        for(int i = 0; i < 11; i++)
        {
            // An exception drawing one row is swallowed so the remaining rows still draw.
            try
            {
                int leftX = 0;
                // The value being animated is not drawn here; its row's y is stored in hiddenRowY
                // instead.
                if(i != movingValue)
                {
                    // A removed value slides off screen horizontally, but the player's own box
                    // stays in place.
                    if(valueRemoved[i] && i != playerBox)
                    {
                        leftX = -148;
                    }
                    String text;
                    if(valueUnits[i] == -1)
                    {
                        text = new StringBuffer().append(values[i]).append("P").toString();
                    }
                    else
                    {
                        text = new StringBuffer().append(values[i]).append("\u00a3").toString();
                    }
                    drawBox(graphics, i, leftX, y, leftX + 158 - 5, text, 0);
                }
                else
                {
                    hiddenRowY = y;
                }
                int rightX = 360;
                if(i + 11 != movingValue)
                {
                    if(valueRemoved[i + 11] && i + 11 != playerBox)
                    {
                        rightX = 508;
                    }
                    // Values 11 to 21 always get the "£" suffix without checking valueUnits.
                    drawBox(graphics, i + 11, rightX, y, rightX - 5, new StringBuffer().append(values[i + 11]).append("\u00a3").toString(), 1);
                }
                else
                {
                    hiddenRowY = y;
                }
                y += 53;
            }
            catch(Exception ex)
            {
            }
        }
        if(boardMode == 2 || boardMode == 1)
        {
            drawSoftkeys(graphics, 40, 35);
        }
        else if(boardMode == 3)
        {
            boardState = 2;
            needsRepaint = true;
        }
    }


    private void drawSelection(Graphics graphics, int x, int y)
    {
        // The outline shows only on even button frames up to 4, so it blinks during the press
        // animation.
        if(buttonFrame > 5)
        {
            return;
        }
        if(buttonFrame % 2 != 0)
        {
            return;
        }
        int thickness = 2;
        int height = 32;
        int width = 157;
        int top = y;
        int left = x;
        Graphics target = graphics;
        graphics.setColor(16777215);
        for(int i = 0; i < thickness; i++)
        {
            // Each pass draws one pixel further in and two smaller, building a frame of the given
            // thickness.
            target.drawRect(left + i, top + i, width - i * 2, height - i * 2);
        }
    }


    private void drawBox(Graphics graphics, int box, int x, int y, int textRight, String text, int flags)
    {
        if(box < 11)
        {
            boxSprite.drawAnimFrame(graphics, 0, 1, x, y, flags, 0, 0);
        }
        else
        {
            boxSprite.drawAnimFrame(graphics, 0, 2, x, y, flags, 0, 0);
        }
        String label = insertDecimalPoints(text);
        // A text entry, when one is set, replaces the numeric label.
        if(valueTextIds[box] != -1)
        {
            label = texts[valueTextIds[box]];
        }
        int textX = textRight - boxFont.stringWidth(label);
        boxFont.drawString(graphics, label, textX, y + 16 - 5);
    }


    private void showOpenPrompt()
    {
        int remaining = countClosedBoxes() + 1;
        // %N becomes 22 - (closed + 1). Example: 17 closed boxes give 4.
        showMessage(-1, replaceToken(new StringBuffer().append(texts[88]).append(texts[89]).append("^").append(openPromptText()).toString(), "%N", new StringBuffer().append(22 - remaining).append("").toString()), 340, 2);
        offerPending = false;
        prompting = false;
    }


    private void resetSelection()
    {
        idleTicks = 0;
        selectTicks = 0;
        pickRandomBox();
    }


    private void drawBankerScreen(Graphics graphics)
    {
        // The table sprite is loaded on first use and kept afterwards.
        if(tableSprite == null)
        {
            openResource("/ab");
            tableSprite = loadSprite(0, 0, null);
            closeResource();
        }
        if(redrawAll)
        {
            resetFrameState();
            drawTable(graphics);
            iconSprite.drawFrame(graphics, 24 + (iconIndex - 1), 30, 544, 0, 0, 0);
            // On screen 8 redrawAll stays set here; its own block below clears it once the buttons
            // are drawn.
            if(screen != 8)
            {
                addTouchArea(0, 0, 360, 640, 703);
                redrawAll = false;
            }
            if(screen == 5 || screen == 7)
            {
                animFrame = 0;
            }
            if(screen != 5)
            {
                bankerSprite.drawFrame(graphics, 0, 180, 310, 0, 0, 0);
                bankerSprite.drawFrame(graphics, 20, 180, 310, 0, 0, 0);
            }
            if(screen == 9)
            {
                drawSoftkeys(graphics, 38, 37);
            }
        }
        if(screen == 1 || screen == 2)
        {
            offerShown = false;
            paintBlink(graphics);
            drawSoftkeys(graphics, 38, 37);
        }
        else if(screen == 3)
        {
            paintBlink(graphics);
            redrawPanel = false;
            if(animFlags == 64)
            {
                startOffer();
            }
            needsRepaint = true;
        }
        else if(screen == 5)
        {
            offerShown = true;
            // The banker is snapped straight to the last call frame, and the softkey strip is
            // redrawn once.
            if(animFrame != callFrames.length - 1)
            {
                bankerSprite.drawFrame(graphics, callFrames[callFrames.length - 1], 180, 310, 0, 0, 0);
                animFrame = callFrames.length - 1;
                graphics.setClip(0, 595, 360, 45);
                restoreBackground(graphics);
                bankerSprite.drawFrame(graphics, callFrames[callFrames.length - 1], 180, 310, 0, 0, 0);
                drawSoftkeys(graphics, 38, 37);
                graphics.setClip(0, 0, 360, 640);
                redrawPanel = true;
            }
            paintBlink(graphics);
        }
        else if(screen == 4)
        {
            redrawPanel = false;
            if(animFrame == 0)
            {
                System.out.println("setclip cho nay___________");
                graphics.setClip(panelX - 13 + 10, 3, panelWidth + 26, 205);
                restoreBackground(graphics);
                bankerSprite.drawFrame(graphics, 0, 180, 310, 0, 0, 0);
                graphics.setClip(0, 0, 360, 640);
                graphics.setClip(0, 595, 360, 45);
                restoreBackground(graphics);
                drawSoftkeys(graphics, 40, 40);
                graphics.setClip(0, 0, 360, 640);
            }
            paintBlink(graphics);
            if(animFlags == 1)
            {
                redrawAll = true;
                if(lastTwoBoxes)
                {
                    enterFinalState();
                }
                else
                {
                    showMessage(121, new StringBuffer().append("^").append(texts[122]).toString(), 340, -1);
                    screen = 7;
                    resetFrameState();
                }
                animFrame = 0;
                animFlags = 1;
            }
            needsRepaint = true;
        }
        else if(screen == 7)
        {
            choiceMade = false;
            if(animFrame == 0)
            {
                drawSoftkeys(graphics, 38, 40);
            }
            paintBlink(graphics);
            if(offerRevealStep >= 1)
            {
                if(offerTextLast == 0 || redrawPanel)
                {
                    redrawPanel = false;
                    graphics.setClip(panelX - 13, -1, panelWidth + 26, 201);
                    restoreBackground(graphics);
                    graphics.setClip(0, 0, 360, 640);
                    drawPanel(graphics, 10, 33, 340, 120);
                }
                String offerText = decorateAmount(insertDecimalPoints(formatAmount(offer)));
                int textWidth = bigFont.stringWidth(offerText);
                offerTextLast = offerText.length() - 1;
                // Subtraction binds tighter than the shift, so this is (360 - width) / 2 and the
                // text is centred.
                int x = 360 - textWidth >> 1;
                // Reveal the offer one character at a time
                for(int i = 0; i <= revealedChars; i++)
                {
                    int charWidth = bigFont.stringWidth(new StringBuffer().append("").append(offerText.charAt(i)).toString());
                    bigFont.drawString(graphics, new StringBuffer().append("").append(offerText.charAt(i)).toString(), x, 84);
                    x += charWidth;
                }
            }
        }
        else if(screen == 9)
        {
            paintBlink(graphics);
            // The message pages have finished, and afterOffer runs once about 30 more ticks have
            // passed.
            if(pageTicks >= 2 * linesPerPage)
            {
                if(waitTicks++ > 30)
                {
                    afterOffer();
                }
            }
            needsRepaint = true;
        }
        else if(screen == 8)
        {
            if(redrawAll)
            {
                choiceIndex = 3;
                graphics.setColor(palette[10]);
                graphics.fillRect(70, 23, 220, 54);
                dealButtons.drawFrame(graphics, 0, 70, 23, 0, 0, 0);
                String offerText = insertDecimalPoints(formatAmount(offer));
                offerFont.drawString(graphics, offerText, 285 - offerFont.stringWidth(offerText), 40);
                String leftLabel = texts[28];
                String rightLabel = texts[29];
                // Softkey frame sizes are doubled for drawing. The keys sit 2 pixels above the
                // bottom edge.
                int softkeyHeight = softkeySprite.frameHeight(softkeyFrame(4)) << 1;
                int softkeyWidth = softkeySprite.frameWidth(softkeyFrame(5)) << 1;
                int softkeyY = 640 - softkeyHeight - 2;
                drawSoftkey(graphics, createSoftkey(leftLabel, 2, softkeyY, 4, 0, 701));
                drawSoftkey(graphics, createSoftkey(rightLabel, 360 - softkeyWidth - 2, softkeyY, 5, 0, 702));
                redrawPanel = false;
                redrawAll = false;
            }
            pulse = nextPulse(pulse);
            if(!choiceMade)
            {
                pressTicks = 0;
                dealButtons.drawFrame(graphics, 11, 264, 604, 0, 0, 0);
            }
            else
            {
                drawSoftkeys(graphics, 40, 40);
                pressTicks++;
                // The press animation runs at most 3 * 6 / 2 = 9 ticks, even if buttonFrame has
                // not reached the end.
                if(buttonFrame < buttonFrames.length && pressTicks < 3 * buttonFrames.length / 2)
                {
                    graphics.setClip(0, 515, 360, 125);
                    restoreBackground(graphics);
                    iconSprite.drawFrame(graphics, 24 + (iconIndex - 1), 30, 544, 0, 0, 0);
                    bankerSprite.drawFrame(graphics, 3, 180, 310, 0, 0, 0);
                    // Frames 1 to 5 are the deal button and 6 to 10 the no-deal button, offset by
                    // the press frame.
                    dealButtons.drawFrame(graphics, (noDealChosen ? 6 : 1) + buttonFrames[buttonFrame], 264, 604, 0, 0, 0);
                    if(waitTicks++ > buttonDelays[buttonFrame])
                    {
                        buttonFrame++;
                        waitTicks = 0;
                    }
                }
                else if(noDealChosen)
                {
                    screen = 9;
                    waitTicks = 0;
                    redrawAll = true;
                    showMessage(-1, resultText(), 340, -1);
                }
                else
                {
                    offerSprite = null;
                    winnings = offer;
                    dealTaken = true;
                    idleTicks = 0;
                    waitTicks = 0;
                    screen = 1;
                    dealButtons = null;
                    showBoard = true;
                    screen = 9;
                    waitTicks = 0;
                    redrawAll = true;
                    showMessage(-1, resultText(), 340, -1);
                }
                blinkPhase = 0;
                needsRepaint = true;
            }
            if(currentSound != 2 && !choiceMade && screen != 10 && currentSound != 7)
            {
                playSound(2);
            }
        }
        else if(screen == 10)
        {
            pulse = nextPulse(pulse);
            paintBlink(graphics);
            drawSoftkeys(graphics, 41, 42);
        }
        drawOverlay(graphics);
    }


    private void drawTable(Graphics graphics)
    {
        drawBackdrop(graphics);
        // The alternate table is used from screen 3 onward, except on screen 9.
        if(screen >= 3 && screen != 9)
        {
            tableSprite.setVariant(1);
        }
        else
        {
            tableSprite.setVariant(0);
        }
        tableSprite.drawFrame(graphics, 0, 180, 320, 0, 0, 0);
    }


    private void beginCall()
    {
        screen = 3;
        playSound(6);
    }


    private void enterFinalState()
    {
        animFlags = 1;
        waitTicks = 0;
        idleFrame = 0;
        pageTicks = 0;
        animTick = 0;
        screen = 10;
        resetFrameState();
        redrawAll = true;
        showMessage(141, "", 340, -1);
    }


    // Counts up to 5, then back down to 1, and so on
    private int nextPulse(int value)
    {
        if(!pulseDown)
        {
            if(value++ > 3)
            {
                value = 5;
                pulseDown = true;
            }
        }
        else
        {
            int previous = value--;
            if(previous < 2)
            {
                value = 1;
                pulseDown = false;
            }
        }
        return value;
    }


    private void nextPage()
    {
        waitTicks = 0;
        if(firstLine + linesPerPage < messageLines.length)
        {
            firstLine += linesPerPage;
            pageTicks = 0;
            redrawPanel = true;
        }
        else
        {
            messageOffset = 0;
            startRound();
        }
        needsRepaint = true;
    }


    private void nextPageOrCall()
    {
        waitTicks = 0;
        if(firstLine + linesPerPage < messageLines.length)
        {
            pageTicks = 0;
            firstLine += linesPerPage;
            // A five-line message switches to three lines per page after its first page. The panel
            // becomes 3 * 27 + 39 = 120 high at y 153 - 120 - 14 = 19.
            if(messageLines.length == 5)
            {
                linesPerPage = 3;
                panelHeight = 3 * 27 + 39;
                panelY = 153 - panelHeight - 1 - 13;
            }
            redrawPanel = true;
        }
        else
        {
            redrawAll = true;
            beginCall();
            // Bit 8 starts the call animation for the offer.
            animFlags = 8;
        }
        needsRepaint = true;
    }


    private void startOffer()
    {
        waitTicks = 1;
        // Picks one of the banker's messages at random.
        showMessage(112 + Math.abs(random.nextInt()) % 7, "", 340, 1);
        screen = 5;
        resetFrameState();
        resetOfferTimer();
        animFrame = 0;
        needsRepaint = true;
    }


    private void startRound()
    {
        messageOffset = 0;
        animFlags = 1;
        animFrame = 0;
        animTick = 0;
        roundActive = true;
        boardMode = 1;
        setPhase(2);
        // Text 78 or 79 is chosen by whether the round number is above 1. Text 202 or 201 is
        // chosen below by whether more than one box is to be opened.
        roundText = new StringBuffer().append(texts[77]).append(" ").append(roundNumber).append(" ").append(texts[roundNumber > 1 ? 78 : 79]).toString();
        roundTextWidth = smallFont.stringWidth(roundText);
        roundTextX = 370;
        openText = replaceToken(texts[76], "%N", new StringBuffer().append(boxesToOpen).append("").toString());
        openText = replaceToken(openText, "%S", new StringBuffer().append("").append(texts[boxesToOpen > 1 ? 202 : 201]).toString());
        openTextWidth = smallFont.stringWidth(openText);
        openTextX = -10 - (roundTextWidth - openTextWidth) - openTextWidth / 2;
        messageLines = null;
        blinkPhase = 0;
        openedCount = 0;
        noDealChosen = true;
        screen = 2;
        resetFrameState();
        bankerSprite.active = false;
        needsRepaint = true;
    }


    private void takeOwnBox()
    {
        // Winnings use the same unit as computeOffer: amounts not marked -1 are scaled by 100.
        if(valueUnits[playerBox] != -1)
        {
            winnings = values[playerBox] * 100;
        }
        else
        {
            winnings = values[playerBox];
        }
        lastTwoBoxes = false;
        bankerCalling = false;
        idleTicks = 0;
        showBoard = true;
        idleFrame = 0;
        pageTicks = 0;
        waitTicks = 0;
        setPhase(9);
        resetPending = true;
        dealButtons = null;
        screen = 1;
        resetFrameState();
        waitTicks = 0;
    }


    private void afterOffer()
    {
        waitTicks = 0;
        if(dealTaken)
        {
            offerSprite = null;
            waitTicks = 0;
            pageTicks = 0;
            idleFrame = 0;
            setPhase(9);
            resetPending = true;
            return;
        }
        buttonFrame = 0;
        choiceMade = false;
        // With only two boxes left, the banker makes a final call (lastTwoBoxes) instead of
        // starting another round.
        if(countClosedBoxes() + 1 == 2)
        {
            offerSprite = null;
            redrawAll = true;
            lastTwoBoxes = true;
            beginCall();
            animFrame = 0;
            animFlags = 8;
            needsRepaint = true;
            return;
        }
        startRound();
    }


    private static void advanceMessages()
    {
        if(firstLine + linesPerPage < messageLines.length)
        {
            // Each page waits about 20 ticks. After the first page the rest is shown one line at a
            // time while the banker talks (bit 0x40).
            if(waitTicks++ > 20)
            {
                firstLine += linesPerPage;
                waitTicks = 0;
                animFlags = 64;
                pageTicks = 0;
                linesPerPage = 1;
                needsRepaint = true;
                redrawPanel = true;
                return;
            }
        }
        else if(waitTicks++ > 20)
        {
            waitTicks = 0;
            needsRepaint = true;
            screen = 4;
            animFrame = 0;
            animFlags = 16;
        }
    }


    private static void toggleBlink()
    {
        // The blink flips on every fourth call, because animTick runs 0 to 3.
        if(animTick++ > 2)
        {
            animTick = 0;
            if(blinkPhase == 0)
            {
                blinkPhase = 1;
            }
            else
            {
                blinkPhase = 0;
            }
            needsRepaint = true;
        }
    }


    // Each bit of animFlags selects one banker animation
    private void paintBlink(Graphics graphics)
    {
        // Bit 0x80 only resets the banker to the idle animation.
        if((animFlags & 0x80) != 0)
        {
            animFlags = 1;
            needsRepaint = true;
        }
        if((animFlags & 2) != 0)
        {
            graphics.setClip(75, 293, 202, 214);
            restoreBackground(graphics);
            bankerSprite.drawFrame(graphics, openFrames[animFrame], 180, 310, 0, 0, 0);
            if(animTick++ > openDelays[animFrame])
            {
                if(++animFrame > openFrames.length - 1)
                {
                    animFlags = 1;
                    animFrame = 0;
                }
                animTick = 0;
            }
            needsRepaint = true;
            graphics.setClip(0, 0, 360, 640);
        }
        if((animFlags & 4) != 0)
        {
            graphics.setClip(75, 293, 202, 214);
            restoreBackground(graphics);
            bankerSprite.drawFrame(graphics, closeFrames[animFrame], 180, 310, 0, 0, 0);
            if(animTick++ > closeDelays[animFrame])
            {
                // The close animation wraps to its first frame and never clears its bit. Something
                // outside this block has to change animFlags to stop it.
                if(++animFrame > closeDelays.length - 1)
                {
                    animFrame = 0;
                }
                animTick = 0;
            }
            needsRepaint = true;
            graphics.setClip(0, 0, 360, 640);
        }
        if((animFlags & 0x20) != 0)
        {
            // The shake frame is redrawn only when animTick is 0, i.e. once per frame change, not
            // on every call.
            if(animTick == 0)
            {
                graphics.setClip(70, 280, 280, 250);
                restoreBackground(graphics);
                bankerSprite.drawFrame(graphics, 20, 180, 310, 0, 0, 0);
                iconSprite.drawFrame(graphics, 24 + (iconIndex - 1), 30, 544, 0, 0, 0);
                bankerSprite.drawFrame(graphics, shakeFrames[animFrame], 180, 310, 0, 0, 0);
                graphics.setClip(0, 0, 360, 640);
            }
            if(animTick++ > shakeDelays[animFrame])
            {
                if(++animFrame > shakeDelays.length - 1)
                {
                    animFlags = 1;
                    animFrame = 0;
                }
                animTick = 0;
            }
            needsRepaint = true;
        }
        if((animFlags & 1) != 0)
        {
            graphics.setClip(170, 260, 46, 58);
            bankerSprite.drawAnimFrame(graphics, 19, idleFrame, 180, 310, 0, 0, 0);
            stepIdleAnimation();
            graphics.setClip(0, 0, 360, 640);
        }
        if((animFlags & 0x40) != 0)
        {
            graphics.setClip(170, 260, 46, 58);
            bankerSprite.drawFrame(graphics, talkFrames[idleFrame], 180, 310, 0, 0, 0);
            stepIdleAnimation();
            graphics.setClip(0, 0, 360, 640);
        }
        if((animFlags & 8) != 0)
        {
            graphics.setClip(140, 232, 218, 288);
            restoreBackground(graphics);
            bankerSprite.drawFrame(graphics, callFrames[animFrame], 180, 310, 0, 0, 0);
            if(animTick++ > callDelays[animFrame])
            {
                // The call animation holds its last frame and hands over to the talk bit (0x40).
                // The talk block runs earlier in this method, so it only starts on the next paint.
                if(++animFrame > callDelays.length - 1)
                {
                    animFrame--;
                    animFlags = 64;
                    idleFrame = 0;
                    waitTicks = 0;
                }
                animTick = 0;
            }
            needsRepaint = true;
            graphics.setClip(0, 0, 360, 640);
        }
        if((animFlags & 0x10) != 0)
        {
            graphics.setClip(140, 232, 218, 288);
            restoreBackground(graphics);
            bankerSprite.drawFrame(graphics, hangUpFrames[animFrame], 180, 310, 0, 0, 0);
            if(animTick++ > hangUpDelays[animFrame])
            {
                // After hanging up the banker returns to idle (bit 1) on the next paint, with the
                // last hang-up frame still on screen.
                if(++animFrame > hangUpDelays.length - 1)
                {
                    animFrame--;
                    animFlags = 1;
                    idleFrame = 0;
                    waitTicks = 0;
                }
                animTick = 0;
            }
            needsRepaint = true;
            graphics.setClip(0, 0, 360, 640);
        }
    }
}
