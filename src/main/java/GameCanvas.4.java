import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * One canvas paints loading, menus and play. Most of its state is static, so every instance shares
 * it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean paused = false;
    private static boolean exitRequested = false;
    private boolean enabled = true;
    private static boolean isLoading = true;
    private long lastTime = 0L;
    private static int frameCounter = 0;
    private static int[] stepValues = {1, 1, 10};
    private static int[] sequenceTable = {12, 11, 10, 9, 7, 8};
    private static int textIndex = 63;
    private static boolean fullRepaint;
    private boolean pulseReversed = false;
    private static int fadeLevel;
    private static int scrollOffset;
    private static int roundNumber;
    private int pendingAction = 0;
    private static int stateTimer;
    private int lineGap = 12;
    private int offsetY = -65;
    private int offsetX = 0;
    private static int selectedRow;
    private static int selectedColumn;
    private static int selectedCase;
    private boolean dealAccepted = false;
    private boolean dealDeclined = false;
    private int lastBankerPhrase = 0;
    private int lastHostPhrase = 0;
    private static String[] aboutLines;
    private Sprite logoSprite = null;
    private Sprite stageSprite = null;
    private static int barBorderColor;
    private static int barFillColor;
    private static int loadProgress;
    private static int menuX;
    private static int menuY;
    private static final int[] pulseSteps;
    private static int pulseIndex;
    private static boolean menuRedraw;
    private static int blinkTimer;
    private int lastMenuChoice = 0;
    private int previousSelection = 0;
    private static int[] promoMenuItems;
    private static int[] extendedPromoMenuItems;
    private static int[] basicMenuItems;
    private boolean redrawBackground = true;
    private int[] menuItems;
    private int promoItemBox = 0;
    private static int menuTick;
    private String[] textLines;
    private int gameStep = 0;
    private static String statusText;
    private boolean showHints = false;
    private boolean caseChosen = false;
    private char lastChar = ' ';
    private static String inputText;
    private int roundIndex = 0;
    private int openedCount = 0;
    private int offerCount = 0;
    private int selectedBox = -1;
    private boolean finalRound = false;
    private boolean hintsEnabled = false;
    private int[] recordTable = new int[20];
    private String initials = "XXX";
    private static Sprite promoSprite;
    private String[] introLines = new String[1];
    private static int completedRows;
    private static int freeRow;
    private static int freeColumn;
    private static int freeSlot;
    private boolean continueMode = false;
    private int filledSlots = 0;
    private boolean unlockAll = false;
    private static byte[][] spriteData;
    private static String[] strings;
    private static boolean forceRedraw;
    private static int state;
    private static int dialogType;
    private static boolean soundOn;
    private static int loadStep;
    private int menuSelection = 0;
    private static Random random;
    private static int visibleLines;
    private static int firstLine;
    private static Sprite plainFont;
    private boolean promoEnabled = true;
    private boolean promoExtended = true;
    private boolean promoVisited = false;
    private Sprite splashSprite = null;
    private Image endemolLogo = null;
    private Sprite menuFont = null;
    private Sprite lineFont = null;
    private Sprite prizeFont = null;
    private Sprite prizeFontLarge = null;
    private Sprite sceneSprite = null;
    private Sprite sceneOverlaySprite = null;
    private Sprite backgroundSprite = null;
    private Sprite dialogFrame = null;
    private Sprite dialogArrow = null;
    private Sprite prizeSymbols = null;
    private static Sprite boxSprite;
    private static Sprite closedBoxSprite;
    private static Sprite scoreFont;
    private static Sprite scoreFontAlt;
    private static int lastOpened;
    private static int highlightedBox;
    private static boolean[] boxOpened;
    private static boolean[] prizeRevealed;
    private static int[] boxPrizes;
    private static int[] boxX;
    private static int[] boxY;
    private static int[] rowIndent;
    private static int[][] boxRows;
    private static int[] prizeValues;
    private static int[] randomSlots;
    private static int[] randomValues;
    private static int[] randomIconIds;
    private static int[] prizeIconIds;
    private static int[] prizeKinds;
    private static int rowCount;
    private static int maxRowLength;
    private static int maxRowWidth;
    private static Sprite menuTextFont;

    /**
     * Draws a white dialog box from tiles in the dialogFrame sprite. The screen is 360x640, so
     * each clip is reset to that full area before a new one is set.
     */
    private void drawDialog(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        dialogFrame.getModuleHeight(0);
        int tileWidth = dialogFrame.getModuleWidth(0);
        int tileHeight = dialogFrame.getModuleHeight(1);
        int rowY = y + dialogFrame.getModuleHeight(0);
        int tileX = x;
        int borderWidth = dialogFrame.getModuleWidth(1);
        g.setClip(0, 0, 360, 640);
        // The top edge runs only between x+6 and x+width-6. The outer 6 px on each side are left
        // to the corner pieces drawn below.
        g.setClip(x + 6, y, width - 12, height);
        int right = x + width;
        for (; tileX < right; tileX += tileWidth) {
            dialogFrame.paintModule(g, 0, 0, tileX, y, 0, 0, 0);
        }
        g.setClip(0, 0, 360, 640);
        int bottom = rowY + height;
        // Side rows are clipped 6 px short of the bottom so they stop above the bottom corners.
        g.setClip(x, y, width, height - 6);
        for (; rowY < bottom; rowY += tileHeight) {
            dialogFrame.paintModule(g, 0, 1, x, rowY, 0, 0, 0);
            g.setColor(-1);
            g.fillRect(x + borderWidth, rowY, width - borderWidth, tileHeight);
            // The right side reuses the left module with transform 1, placed at x+width.
            dialogFrame.paintModule(g, 0, 1, right, rowY, 1, 0, 0);
        }
        g.setClip(0, 0, 360, 640);
        g.setClip(x, y, width, height);
        // The four corners are one module drawn with transforms 0 to 3.
        dialogFrame.paintModule(g, 0, 2, x, y, 0, 0, 0);
        dialogFrame.paintModule(g, 0, 2, right, y, 1, 0, 0);
        dialogFrame.paintModule(g, 0, 2, x, y + height, 2, 0, 0);
        dialogFrame.paintModule(g, 0, 2, right, y + height, 3, 0, 0);
        g.setClip(0, 0, 360, 640);
        g.setClip(x + 6, y, width - 12, height);
        for (int xp = x; xp < right; xp += tileWidth) {
            dialogFrame.paintModule(g, 0, 0, xp, y + height, 2, 0, 0);
        }
        g.setClip(0, 0, 360, 640);
        // Only dialog types 0, 4 and 7 get the arrow at x=114. Type 9 gets it at x=104 with
        // transform 1, and all other types get none.
        if (dialogType != 0 && dialogType != 4 && dialogType != 7) {
            if (dialogType == 9) {
                dialogArrow.paintModule(g, 0, 0, 104, y + height - 2, 1, 0, 0);
            }
            return;
        }
        dialogArrow.paintModule(g, 0, 0, 114, y + height - 2, 0, 0, 0);
    }

    private void drawTextLines(Graphics g, String[] text, int y) {
        y += 26;
        for (int line = firstLine; line < firstLine + visibleLines; line++) {
            if (line < text.length) {
                lineFont.drawString(g, text[line], 180 - (lineFont.getStringWidth(text[line]) >> 1), y);
                y += 27;
            }
        }
    }

    /**
     * Picks a random banker phrase from fixed ranges of strings: 90–94 after an accepted deal,
     * 95–98 after a declined one, then 99–111 depending on which of indices 17–21 are revealed.
     */
    private String getBankerPhrase() {
        if (dealAccepted && !dealDeclined) {
            return strings[90 + Math.abs(random.nextInt() % 5)];
        }
        if (dealDeclined && !dealAccepted) {
            return strings[95 + Math.abs(random.nextInt() % 4)];
        }
        // This is true when prizeRevealed[21] matches whether box 21 was the one just opened. That
        // covers both "not yet revealed" and "revealed this turn".
        if (!prizeRevealed[21] && lastOpened != 21 || lastOpened == 21 && prizeRevealed[21]) {
            return strings[99 + Math.abs(random.nextInt() % 4)];
        }
        if (prizeRevealed[21] && lastOpened != 21 || prizeRevealed[20] || prizeRevealed[19] || prizeRevealed[18] || prizeRevealed[17]) {
            // Reached when at least one of 17–21 is revealed but not all of them. Once every one
            // is revealed, 106–108 is used instead.
            if (!prizeRevealed[21] && lastOpened != 21 || !prizeRevealed[20] || !prizeRevealed[19] || !prizeRevealed[18] || !prizeRevealed[17]) {
                // never repeat the previous phrase
                int phrase;
                // lastBankerPhrase starts at 0, so the first pick here is 1 or 2. The loop needs
                // at least two choices to end.
                while ((phrase = Math.abs(random.nextInt()) % 3) == lastBankerPhrase) {}
                lastBankerPhrase = phrase;
                return strings[109 + lastBankerPhrase];
            }
            return strings[106 + Math.abs(random.nextInt() % 3)];
        }
        return strings[103 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Outside the final round the phrase depends on the round number: round 2 uses 128–130, an
     * unrevealed index 21 uses 134–136, and round 5 with exactly one of 17–19 still hidden uses
     * 131–133. Otherwise 137–140 is used, never repeating the last pick.
     */
    private String getHostPhrase() {
        if (!finalRound) {
            int round;
            if ((round = getRound() + 1) == 2) {
                return strings[128 + Math.abs(random.nextInt() % 3)];
            }
            if (!prizeRevealed[21]) {
                return strings[134 + Math.abs(random.nextInt() % 3)];
            }
            if (round == 5) {
                int remaining = 0;
                for (int box = 17; box < 20; box++) {
                    if (!prizeRevealed[box]) {
                        remaining++;
                    }
                }
                if (remaining == 1) {
                    return strings[131 + Math.abs(random.nextInt() % 3)];
                }
            }
            // never repeat the previous phrase
            int phrase;
            // lastHostPhrase starts at 0, so the first phrase from this range is 137+1 to 137+3.
            while ((phrase = Math.abs(random.nextInt()) % 4) == lastHostPhrase) {}
            lastHostPhrase = phrase;
            return strings[137 + lastHostPhrase];
        }
        // Same test on index 21 as in getBankerPhrase: 126–127 when it holds, otherwise 123–125.
        if (!prizeRevealed[21] && lastOpened != 21 || lastOpened == 21 && prizeRevealed[21]) {
            return strings[126 + Math.abs(random.nextInt() % 2)];
        }
        return strings[123 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Runs one loading step per paint, because loadStep is incremented on every call. Exceptions
     * are swallowed, so a failing step still advances to the next one.
     */
    private void paintLoading(Graphics g) {
        if (fullRepaint) {
            clearScreen(g);
            drawProgressBar(g);
            splashSprite.paintFrame(g, 0, 180, 320, 0, 0, 0);
        }
        try {
            // Steps 0 and above 10 do nothing. Step 10 moves to state 3, which ends this loader.
            switch (loadStep++) {
                case 1:
                    loadProgress = 10;
                    Vector vTemp = new Vector();
                    // strings is borrowed as a temporary table for the about text, taking entries
                    // 1–33 and then 1–30. The main table must therefore be loaded last, on the
                    // line after.
                    strings = loadStrings("/aboutmaster_4.str");
                    for (int i2 = 1; i2 < 34; i2++) {
                        vTemp.addElement(strings[i2]);
                    }
                    strings = loadStrings("/aboutport_4.str");
                    for (int i3 = 1; i3 < 31; i3++) {
                        vTemp.addElement(strings[i3]);
                    }
                    aboutLines = new String[vTemp.size()];
                    vTemp.copyInto(aboutLines);
                    introLines = loadStrings("/introminigame_4.str");
                    strings = loadStrings("/strings_4.str");
                    Painter.init(GloftALTU.instance, GloftALTU.canvas, 360, 640);
                    break;
                case 2:
                    loadProgress = 20;
                    stopSound(false);
                    stopMusic(false);
                    endemolLogo = loadImage("/endemol.png");
                    break;
                case 3:
                    loadProgress = 35;
                    loadSettings();
                    promoEnabled = Painter.isEnabled();
                    promoExtended = Painter.isExtended();
                    break;
                case 4:
                    loadProgress = 50;
                    // Each loadSprite index refers to the pack opened just before it, so every
                    // load has to sit between openPack and closePack.
                    openPack("/f");
                    lineFont = loadSprite(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ\"");
                    plainFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ\"");
                    closePack();
                    break;
                case 5:
                    loadProgress = 65;
                    openPack("/igms");
                    menuFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
                    closePack();
                    break;
                case 6:
                    loadProgress = 75;
                    openPack("/ab");
                    backgroundSprite = loadSprite(0, 0, null);
                    closePack();
                    break;
                case 7:
                    loadProgress = 75;
                    openPack("/igp");
                    promoSprite = loadSprite(0, 0, null);
                    closePack();
                    break;
                case 8:
                    loadProgress = 100;
                    openPack("/ep");
                    logoSprite = loadSprite(0, 0, null);
                    closePack();
                    break;
                case 9:
                    loadProgress = 100;
                    openPack("/sf");
                    scoreFont = loadSprite(0, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    scoreFontAlt = loadSprite(1, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    closePack();
                    break;
                case 10:
                    loadProgress = 100;
                    splashSprite = null;
                    setState(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e2) {
        }
        // The bar is drawn again after the step, so the new loadProgress shows in the same frame.
        drawProgressBar(g);
        isLoading = true;
    }

    /**
     * Game-loading counterpart of paintLoading: one step per paint, with a prize value shown under
     * the bar.
     */
    private void paintGameLoading(Graphics g) {
        clearScreen(g);
        drawProgressBar(g);
        if (loadStep >= 2) {
            // loadStep is read before its increment. Step 2 shows prizeValues[9] and step 8 shows
            // prizeValues[21], so prizeValues needs at least 22 entries.
            plainFont.drawWrappedString(g, formatNumber(new StringBuffer().append(prizeValues[(loadStep << 1) + 5]).append("£").toString()), 0, 583, 360, 0, 30, 3);
        } else {
            plainFont.drawWrappedString(g, formatNumber(new StringBuffer().append(prizeValues[3]).append("£").toString()), 0, 583, 360, 0, 30, 3);
        }
        drawProgressBar(g);
        try {
            switch (loadStep++) {
                case 1:
                    forceRedraw = true;
                    logoSprite = null;
                    // The scene sprites and box sprites are kept between games. They are loaded
                    // only when still null.
                    if (sceneSprite != null && sceneOverlaySprite != null) {
                        break;
                    }
                    openPack("/w");
                    if (sceneSprite == null) {
                        sceneSprite = loadSprite(2, 0, null);
                    }
                    if (sceneOverlaySprite == null) {
                        sceneOverlaySprite = loadSprite(1, 0, null);
                    }
                    closePack();
                    break;
                case 2:
                    loadProgress = 30;
                    if (boxSprite == null) {
                        openPack("/b");
                        boxSprite = loadSprite(0, 0, null);
                        closePack();
                    }
                    break;
                case 3:
                    loadProgress = 40;
                    if (closedBoxSprite == null) {
                        openPack("/cb");
                        closedBoxSprite = loadSprite(0, 0, null);
                        closePack();
                    }
                    break;
                case 4:
                    loadProgress = 50;
                    openPack("/pt");
                    prizeFont = loadSprite(0, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    prizeSymbols = loadSprite(1, 0, null);
                    prizeFontLarge = loadSprite(2, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    closePack();
                    // The large prize font is switched to fixed width only after it has loaded.
                    prizeFontLarge.fixedWidth = true;
                    break;
                case 5:
                    loadProgress = 70;
                    openPack("/d");
                    dialogFrame = loadSprite(0, 0, null);
                    dialogArrow = loadSprite(1, 0, null);
                    closePack();
                    break;
                case 6:
                    loadProgress = 90;
                    break;
                case 7: {
                    loadProgress = 100;
                    openPack("/igmus");
                    loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
                    closePack();
                    // the first two random slots must get different values
                    int firstPick = -1;
                    int secondPick = -1;
                    // From the third slot on, a pick only has to differ from the first two, so
                    // later slots may repeat values. randomValues needs at least 3 entries when
                    // there are 3 or more slots, or this loop never ends.
                    for (int slot = 0; slot < randomSlots.length; slot++) {
                        int pick;
                        while ((pick = Math.abs(random.nextInt() % randomValues.length)) == firstPick || pick == secondPick) {}
                        if (slot == 0) {
                            firstPick = pick;
                        } else if (slot == 1) {
                            secondPick = pick;
                        }
                        prizeValues[randomSlots[slot]] = randomValues[pick];
                        prizeIconIds[randomSlots[slot]] = randomIconIds[pick];
                        // Picks 0 and 1 are given kind -1 and all other picks kind 0.
                        prizeKinds[randomSlots[slot]] = pick < 2 ? -1 : 0;
                    }
                    int longest = 0;
                    for (int row = rowCount - 1; row >= 0; row--) {
                        if (boxRows[row].length > longest) {
                            longest = boxRows[row].length;
                        }
                    }
                    maxRowLength = longest;
                    // Each box column is 71 px wide, so a row of 5 boxes is 355 px.
                    maxRowWidth = longest * 71;
                    highlightedBox = -1;
                    // shuffle the 22 prizes into the boxes
                    int count = 0;
                    // Rejection sampling over 0–21 gives a permutation: each box gets a distinct
                    // prize, and its opened and revealed flags are reset. It stops after box 21,
                    // so boxPrizes, boxOpened and prizeRevealed need 22 entries.
                    int prize = Math.abs(random.nextInt() % 22);
                    boxPrizes[0] = prize;
                    boxOpened[0] = false;
                    prizeRevealed[0] = false;
                    count++;
                    boolean done = false;
                    while (!done) {
                        boolean unique = true;
                        int candidate = Math.abs(random.nextInt() % 22);
                        for (int k = 0; k < count; k++) {
                            if (boxPrizes[k] == candidate) {
                                unique = false;
                                break;
                            }
                        }
                        if (unique) {
                            boxPrizes[count] = candidate;
                            boxOpened[count] = false;
                            prizeRevealed[count] = false;
                            if (++count > 21) {
                                done = true;
                            }
                        }
                    }
                    for (int row = rowCount - 1; row >= 0; row--) {
                        int indent;
                        // An even indent n shifts the row by n/2 box widths (n=2 gives 71 px). An
                        // odd n shifts it by n*16 px (n=3 gives 48 px).
                        if (rowIndent[row] == 0) {
                            indent = 0;
                        } else if (rowIndent[row] % 2 == 0) {
                            indent = (rowIndent[row] >> 1) * 71;
                        } else {
                            indent = rowIndent[row] << 4;
                        }
                        for (int col = boxRows[row].length - 1; col >= 0; col--) {
                            // boxRows holds 1-based box numbers. Rows are 73 px apart, starting at
                            // y=64 with a 6 px left margin.
                            boxX[boxRows[row][col] - 1] = indent + 6 + col * 71;
                            boxY[boxRows[row][col] - 1] = 64 + row * 73;
                        }
                    }
                    break;
                }
                case 8:
                    roundNumber = 0;
                    openPack("/s");
                    stageSprite = loadSprite(0, 0, null);
                    closePack();
                    loadProgress = 100;
                    dialogType = -1;
                    textIndex = 63;
                    scrollOffset = 0;
                    setSubState(0);
                    fadeLevel = 128;
                    setState(9);
                    showMessage(63, "", 340, -1);
                    // Resetting loadStep here lets the next loader start from step 0.
                    loadStep = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e2) {
        }
        drawSoftKeys(g, 40, 40);
        isLoading = true;
    }

    /**
     * The fill is 160 px at 100%; loadProgress 50 gives 80 px. The border is drawn black in states
     * 0 and 1.
     */
    private static void drawProgressBar(Graphics g) {
        g.setClip(0, 0, 360, 640);
        int borderColor = barBorderColor;
        if (state == 0 || state == 1) {
            borderColor = 0;
        }
        g.setColor(borderColor);
        g.drawRoundRect(99, 614, 161, 3, 2, 2);
        g.setColor(barFillColor);
        g.fillRect(100, 615, loadProgress * 160 / 100, 2);
    }

    /**
     * Builds a sprite from spriteData[index] of the open pack. Any exception yields null, so a
     * failed load reaches callers as a null sprite.
     */
    private static Sprite loadSprite(int index, int variant, String charset) {
        try {
            Sprite sprite = new Sprite(charset);
            sprite.load(spriteData[index], 0);
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    private void drawMenuBackground(Graphics g) {
        clearScreen(g);
        backgroundSprite.setAnimation(1);
        backgroundSprite.paintFrame(g, 1, 180, 320, 0, 0, 0);
    }

    /**
     * The item list depends on the promo flags. Item id 3 is the promo entry, which has no text
     * label.
     */
    private void paintMainMenu(Graphics g) {
        menuTick = 0;
        if (promoEnabled) {
            if (promoExtended) {
                menuItems = extendedPromoMenuItems;
            } else {
                menuItems = promoMenuItems;
            }
        } else {
            menuItems = basicMenuItems;
        }
        // The background is reloaded here if freeResources had dropped it.
        if (backgroundSprite == null) {
            freeResources();
            openPack("/ab");
            backgroundSprite = loadSprite(0, 0, null);
            closePack();
        }
        int item = 0;
        int textX = (360 - (menuTextFont.getModuleWidth(getMenuModule(1)) << 1)) / 2;
        if (fullRepaint) {
            drawMenuBackground(g);
            menuRedraw = true;
            fullRepaint = false;
            redrawBackground = false;
        }
        // A frame that finds menuY off 332 only snaps it back. Items are drawn on a later frame
        // while menuRedraw is set.
        if (menuY != 332) {
            menuY = 332;
        } else if (menuRedraw) {
            menuRedraw = false;
            for (; item < menuItems.length && menuY == 332; item++) {
                String label = "";
                if (menuItems[item] != 3) {
                    label = getMenuLabel(menuItems[item]);
                    plainFont.getStringWidth(label);
                }
                int itemY = getMenuItemY(item);
                if (menuSelection == item) {
                    // The highlight pulse runs back and forth across pulseSteps. It advances only
                    // on frames where the selected item is drawn.
                    if (!pulseReversed) {
                        if (++pulseIndex >= pulseSteps.length) {
                            pulseIndex = pulseSteps.length - 1;
                            pulseReversed = true;
                        }
                    } else if (--pulseIndex <= 0) {
                        pulseIndex = 0;
                        pulseReversed = false;
                    }
                }
                if (menuItems[item] != 3) {
                    int box;
                    if (menuItems[item] == 218) {
                        box = layoutMenuItem(label, textX, itemY - 6, 6, 0, item);
                    } else {
                        box = layoutMenuItem(label, textX, itemY - 6, 1, 0, item);
                    }
                    drawHighlight(g, box);
                } else {
                    int box = layoutMenuItem(label, textX, itemY - 6, 3, 0, item);
                    // The promo item's box is kept so drawPromoIcon can repaint its highlight.
                    promoItemBox = box;
                    drawHighlight(g, box);
                    if (!promoVisited && promoEnabled) {
                        drawPromoIcon(g, itemY);
                    }
                }
            }
        } else {
            if (menuItems[menuSelection] != 3) {
                String label = getMenuLabel(menuItems[menuSelection]);
                plainFont.getStringWidth(label);
            }
            if (previousSelection != menuSelection) {
                if (menuItems[previousSelection] != 3) {
                    String label = getMenuLabel(menuItems[previousSelection]);
                    plainFont.getStringWidth(label);
                }
                previousSelection = menuSelection;
            }
            if (!promoVisited && promoEnabled) {
                drawPromoIcon(g, getMenuItemY(2));
            }
        }
        g.setClip(0, 0, 360, 640);
        if (menuY == 332) {
            drawSoftKeys(g, 40, 40);
        } else if (menuX == 180) {
            if ((menuY += 6) >= 332) {
                menuY = 332;
                menuRedraw = true;
            }
        } else {
            drawSoftKeys(g, 40, 40);
            if ((menuX += 10) >= 180) {
                menuX = 180;
            }
        }
        isLoading = true;
    }

    /**
     * Items are centred on y=320 and spaced 65 px apart. With 5 items, index 0 sits at 170 and
     * index 2 at 300; with 4 items, index 0 sits at 202.
     */
    private int getMenuItemY(int index) {
        if (menuItems.length % 2 == 1) {
            return 320 - ((menuItems.length >> 1) - index) * 65 - 20;
        }
        return 320 - ((menuItems.length >> 1) - index) * 65 + 12;
    }

    /**
     * index is a position in strings. Entry 9 gets an ON or OFF suffix from soundOn.
     */
    private static String getMenuLabel(int index) {
        String label = strings[index];
        if (index == 9) {
            if (soundOn) {
                label = new StringBuffer().append(label).append(" ON").toString();
            } else {
                label = new StringBuffer().append(label).append(" OFF").toString();
            }
        }
        return label;
    }

    private void drawPromoIcon(Graphics g, int y) {
        // The background and highlight are redrawn inside a 50x50 square to erase the previous
        // blink frame.
        g.setClip(4, y, 50, 50);
        drawMenuBackground(g);
        drawHighlight(g, promoItemBox);
        // blink: visible for 8 frames, hidden for the next 8
        if (blinkTimer++ < 8) {
            promoSprite.paintModule(g, 0, 0, 180, y, 0, 0, 0);
        } else if (blinkTimer > 16) {
            blinkTimer = 0;
        }
        g.setClip(0, 0, 360, 640);
    }

    private void resetGame() {
        stopSound(false);
        showHints = hintsEnabled;
        gameStep = 0;
        setState(18);
        loadProgress = 5;
        // Starting at -1 gives two idle frames before step 1 of paintGameLoading. Those frames
        // show prizeValues[3].
        loadStep = -1;
        roundIndex = 0;
        openedCount = 0;
        offerCount = 0;
        inputText = "";
        selectedBox = -1;
        caseChosen = false;
    }

    private void selectMenuItem() {
        forceRedraw = true;
        redrawBackground = true;
        lastMenuChoice = menuSelection;
        // Menu ids are indices into strings, which is why the option below is 218.
        switch (menuItems[menuSelection]) {
            case 1:
                resetGame();
                continueMode = false;
                playSound(9);
                return;
            case 2:
                continueMode = true;
                resetGame();
                // find the first empty record slot
                for (int row = 0; row < 4; row++) {
                    boolean rowFull = true;
                    int col = 0;
                    while (col < 5) {
                        if (recordTable[col + row * 5] != 0) {
                            col++;
                            continue;
                        }
                        freeSlot = col + row * 5;
                        freeRow = row;
                        freeColumn = col;
                        rowFull = false;
                        break;
                    }
                    if (!rowFull) {
                        break;
                    }
                }
                if (promoEnabled) {
                    filledSlots = 0;
                    for (int slot = 0; slot < 20; slot++) {
                        if (recordTable[slot] != 0) {
                            filledSlots++;
                        }
                    }
                }
                countCompletedRows();
                playSound(9);
                return;
            case 3:
                forceRedraw = true;
                redrawBackground = true;
                // Sound is stopped only on the first visit to the promo entry.
                if (!promoVisited) {
                    promoVisited = true;
                    stopSound(true);
                }
                setState(14);
                Painter.open(strings[211], 0);
                playSound(9);
                return;
            case 4:
                stopSound(false);
                setState(11);
                playSound(9);
                return;
            case 5:
                setState(26);
                // The next screen opens with selection 9.
                menuSelection = 9;
                playSound(9);
                return;
            case 6:
                menuSelection = 0;
                setState(23);
                playSound(9);
                return;
            case 7:
                setState(15);
                playSound(9);
                return;
            case 8:
                setState(16);
                playSound(9);
                break;
            case 218:
                forceRedraw = true;
                redrawBackground = true;
                setState(14);
                Painter.openAlternate();
                playSound(9);
                return;
            default:
                break;
        }
    }

    /**
     * Counts full rows from the top and stops at the first row with an empty slot, so a full row
     * below a gap is not counted.
     */
    private void countCompletedRows() {
        completedRows = 0;
        for (int row = 0; row < 4; row++) {
            boolean rowFull = true;
            for (int col = 0; col < 5; col++) {
                if (recordTable[col + row * 5] == 0) {
                    rowFull = false;
                    break;
                }
            }
            if (!rowFull) {
                break;
            }
            completedRows++;
        }
        // unlockAll forces 3 completed rows and fills empty slots 0–18 with 250000. Slot 19 is
        // left as it is.
        if (unlockAll) {
            completedRows = 3;
            for (int slot = 0; slot < 19; slot++) {
                if (recordTable[slot] == 0) {
                    recordTable[slot] = 250000;
                }
            }
        }
    }
}
