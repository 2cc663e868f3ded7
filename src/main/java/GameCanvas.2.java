import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean soundEnabled2 = false;

    private static boolean paused = false;
    private boolean running = true;
    private boolean dirtyFlag = false;
    private static boolean repaintNeeded = true, finished2 = false, exiting = false;
    private static int pendingAction = -1, lastKeyAction = -1;
    private static int[] frameIndices = {2, 21, 22};
    private static int[] cellRows = {12, 13, 14, 12, 13, 14};
    private static int[] cellCols = {12, 11, 10, 9, 7, 8};
    private static int[] cellScores = {5, 3, 2, 3, 2, 2};
    private static int[] blinkFrames = {0, 1, 2, 2, 3, 4};
    private static int[] blinkDurations = {1, 1, 2, 2, 1, 1};

    private static int lastSelected = 0, menuReturnState = 0,
        scrollLimit = 63, animTicks2 = 0;
    private int blinkTimer = 0;

    private static boolean needsRedraw = true;

    private static boolean blinkPending;
    private boolean showHint = true;
    private int priceStep = 1;
    private static int[] bonusTable;

    private static boolean musicOn2;

    private static int menuStyle;
    private int frameCounter = 0;
    private int baseY = 12;
    private static int boxLeft;
    private static int boxTop;
    private static int alertLevel;
    private static int boxHeight;
    private Sprite transitionSprite = null;
    private static int retryCount;
    private static int cursorY;
    private static int currentLevel;
    private static int gameSpeed;
    private static int listOffset;
    private static int introPhase;
    private static boolean transitionDone;
    private int dragStartX = 0;

    private static char[] charBuffer;
    private static String currentResource;

    private boolean finished = false, hasPendingDialog = false;
    private String placeholderText = "XXX";

    private static int bonusCounter;
    private Sprite menuPanel = null, labelFont2 = null;
    private boolean hasSubMenu = false, bonusMode = false, cheatEnabled = false;


    private Image background = null;
    private static String[] strings, altStrings;
    private int currentScreen = -1;
    private static int inputDelay;
    private static int currentState;

    private static int gameMode;

    private static boolean soundEnabled;

    private static String[] wrappedLines;
    private static int animCounter;
    private int menuCursor = 0;
    private static Random random;
    private static int linesCount;
    private static int lineIndex;
    private static Sprite bodyFont;

    private Sprite smallFont = null;
    private Image backgroundImage = null;
    private Sprite alphabetFont = null;
    private Sprite lineSprite = null;
    private Sprite arrowSprites = null;
    private Sprite characterSprite = null;
    private Sprite bannerSprites = null;
    private Sprite abSprite = null;
    private Sprite coinSprites = null;
    private static Sprite boardSprite;
    private int boardStage = 1;
    private static boolean animating;
    private static boolean bounceDirection;
    private static boolean boardHidden, hasSavedGame;
    private static int bounceOffset;
    private static int lastMenuId;
    private static int levelNumber;
    private static int playerCount;
    private static final int[] stageTileCounts;
    private static int itemCount;
    private static String statusText, scoreText;
    private int offsetA = 0;
    private int labelWidth = 0, labelY = 0, scoreWidth = 0;
    private static boolean[] cardFlipped;
    private static boolean[] cardMatched;
    private static int[] cardIdsShuffled;
    private static int[] cellValues;
    private static int[] cellYs;
    private static int[][] boardLayout;
    private static int[] basePrices;
    private static int[] cardBacks;
    private static int currentRow;
    private static int colIndex;
    private static int targetRow;
    private static int targetCol;
    private static int progressBar;
    private static int moveCount;
    private static int selectedCard;
    private static int introStep;
    private static int introLimit;
    private static int randomIndex;
    private static int bankMoney;
    private int cardsDealt = 0;
    private static byte moveMode;
    private static byte gameMode2;
    private static Sprite labelFont;

    /**
     * Screens 17, 20 and 27 start animCounter at -2, two ticks later than the other screens. Every
     * screen change clears pending input and restarts the input delay of 3.
     */
    private void setScreen(int screen) {
        clearWidgets();
        pendingAction = -1;
        if (screen == 17 || screen == 20 || screen == 27) {
            animCounter = -2;
        } else {
            animCounter = 0;
        }
        menuStyle = 0;

        int previous = currentState;
        currentState = screen;
        repaintNeeded = true;
        blinkPending = true;

        if (currentState == 7) {
            retryCount = 0;
            bonusMode = false;
            hasSubMenu = false;
            bonusCounter = 1;
            if (labelFont2 != null) {
                background = null;
                menuPanel = null;
                labelFont2 = null;
                altStrings = null;
            }
            menuCursor = dragStartX;
            introPhase = 4;
            transitionDone = true;
            // Track 3 is not restarted when coming from screen 6.
            if (previous != 6) {
                playTrack(3);
            }
        }

        gameSpeed = 0;

        listOffset = 0;

        int delay = 3;
        inputDelay = 3;
    }

    private static void fillBackground(Graphics g) {
        int color = 0;
        // States 0 and 1 clear to white, and every other state clears to black, over the full
        // 360x640 screen.
        if (currentState == 0 || currentState == 1) {
            color = 0xFFFFFF;
        }
        g.setColor(color);
        g.fillRect(0, 0, 360, 640);
    }

    /**
     * Any failure to create the image yields null, so callers must check.
     */
    private static Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (Exception e) {
        }
        return null;
    }

    private void drawCenteredText(Graphics g, String text, int y) {
        int textWidth = alphabetFont.textWidth(text);
        // The shift binds after the subtraction, so this is (360 - width) / 2; a 100-pixel string
        // starts at x = 130.
        alphabetFont.drawText(g, text, 360 - textWidth >> 1, y);
    }

    private void drawLogo(Graphics g) {
        smallFont.paintFrame(g, 0, 180, 320, 0, 0, 0);
    }

    private static void setInputDelay(int delay) {
        inputDelay = delay;
    }

    public final void keyPressed(int keyCode) {
        // In this combination of modes, the listed keys do nothing except restart the input delay
        // of 3.
        if ((gameMode2 == 7) &&
            (currentState == 9) &&
            (gameMode == 4) &&
            ((keyCode == 5) ||
                (keyCode == 6) ||
                (keyCode == 4) ||
                (keyCode == 3) ||
                (keyCode == 5))) {
            int delay = 3;
            inputDelay = 3;
            return;
        }
        int code = keyCode;
        GameCanvas game = this;
        // Key presses that arrive while inputDelay is still positive are dropped, not queued.
        if (game.inputDelay <= 0) {
            if (game.currentState == 14) {
                // Math.abs maps a negative key code to the same action as its positive
                // counterpart. In state 14 the result goes to lastKeyAction and pendingAction is
                // cleared; every other state does the reverse.
                switch (Math.abs(code)) {
                    case 1:
                        lastKeyAction = 21;
                        break;
                    case 2:
                        lastKeyAction = 32;
                        break;
                    case 3:
                        lastKeyAction = 23;
                        break;
                    case 4:
                        lastKeyAction = 24;
                        break;
                    case 5:
                        lastKeyAction = 25;
                        break;
                    case 6:
                        lastKeyAction = 25;
                        break;
                    case 7:
                        lastKeyAction = 26;
                        break;
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR:
                        lastKeyAction = 11;
                        break;
                    case Canvas.KEY_NUM0:
                        lastKeyAction = 1;
                        break;
                    case Canvas.KEY_NUM1:
                        lastKeyAction = 2;
                        break;
                    case Canvas.KEY_NUM2:
                        lastKeyAction = 3;
                        break;
                    case Canvas.KEY_NUM3:
                        lastKeyAction = 4;
                        break;
                    case Canvas.KEY_NUM4:
                        lastKeyAction = 5;
                        break;
                    case Canvas.KEY_NUM5:
                        lastKeyAction = 6;
                        break;
                    case Canvas.KEY_NUM6:
                        lastKeyAction = 7;
                        break;
                    case Canvas.KEY_NUM7:
                        lastKeyAction = 8;
                        break;
                    case Canvas.KEY_NUM8:
                        lastKeyAction = 9;
                        break;
                    case Canvas.KEY_NUM9:
                        lastKeyAction = 10;
                        break;
                    default:
                        lastKeyAction = -1;
                        break;
                }
                pendingAction = -1;
            } else {
                switch (Math.abs(code)) {
                    case 1:
                        pendingAction = 13;
                        break;
                    case 2:
                        pendingAction = 14;
                        break;
                    case 3:
                        pendingAction = 15;
                        break;
                    case 4:
                        pendingAction = 16;
                        break;
                    case 5:
                        pendingAction = 17;
                        break;
                    case 6:
                        pendingAction = 18;
                        break;
                    case 7:
                        pendingAction = 19;
                        break;
                    case Canvas.KEY_POUND:
                        pendingAction = 12;
                        break;
                    case Canvas.KEY_STAR:
                        pendingAction = 11;
                        break;
                    case Canvas.KEY_NUM0:
                        pendingAction = 1;
                        break;
                    case Canvas.KEY_NUM1:
                        pendingAction = 2;
                        break;
                    case Canvas.KEY_NUM2:
                        pendingAction = 3;
                        break;
                    case Canvas.KEY_NUM3:
                        pendingAction = 4;
                        break;
                    case Canvas.KEY_NUM4:
                        pendingAction = 5;
                        break;
                    case Canvas.KEY_NUM5:
                        pendingAction = 6;
                        break;
                    case Canvas.KEY_NUM6:
                        pendingAction = 7;
                        break;
                    case Canvas.KEY_NUM7:
                        pendingAction = 8;
                        break;
                    case Canvas.KEY_NUM8:
                        pendingAction = 9;
                        break;
                    case Canvas.KEY_NUM9:
                        pendingAction = 10;
                        break;
                    default:
                        pendingAction = -1;
                        break;
                }
                lastKeyAction = -1;
            }
        }
    }

    private void paintState(Graphics g) {
        switch (gameMode) {
            case 0:
                Graphics g0 = g;
                GameCanvas game0 = this;
                if (blinkPending) {
                    game0.paintTitle2(g0);
                    // The last entry of frameIndices is shown at scrollLimit 64 once animTicks2
                    // reaches twice linesCount, and for 65..67. Any other value shows frame 0.
                    if ((scrollLimit == 64 && animTicks2 >= 2 * linesCount) ||
                        (scrollLimit > 64 && scrollLimit < 68)) {
                        game0.characterSprite.paintFrame(g0, frameIndices[frameIndices.length -
                            1], 180, 310, 0, 0, 0);
                    } else {
                        game0.characterSprite.paintFrame(g0, 0, 180, 310, 0, 0, 0);
                    }
                    addWidget(0, 0, 360, 640, 703);
                    drawSlot(g0, 38, 37);
                    blinkPending = false;
                }
                game0.paintOverlay(g0);
                game0.paintBlink(g0);
                // frameCounter is post-incremented, so track 1 starts on the second paint after
                // frameCounter was reset. It is skipped when currentScreen is already 1.
                if (game0.currentScreen != 1 && game0.frameCounter++ == 1) {
                    game0.playTrack(1);
                }
                break;
            case 1:
                GameCanvas game = this;
                try {
                    String template = game.strings[74];
                    String text = template;
                    String token = "%S";
                    String value = game.placeholderText;

                    // Every "%S" in strings[74] is replaced with placeholderText.
                    String message = replaceAll(text, token, value);

                    game.setMessage(-1, message, 340, -1);
                    game.backgroundImage = null;
                    // Both paths release backgroundImage and return to state 0, so state 1 never
                    // lasts past a single paint, even when building the message throws.
                    game.characterSprite.visible = false;
                    System.gc();
                    game.changeState(0);
                    animCounter = 0;
                } catch (Exception ex) {
                    game.backgroundImage = null;
                    System.gc();
                    game.changeState(0);
                }
                repaintNeeded = true;
                break;
            case 2:
                Graphics g2 = g;
                GameCanvas game2 = this;
                if (game2.smallFont == null) {
                    game2.loadAssets();
                }
                if (game2.boardStage == 1) {
                    needsRedraw = false;
                    if (!animating) {
                        drawSlot(g2, 38, 39);
                        game2.boardStage = 2;
                    }
                    int delay = 3;
                    inputDelay = 3;
                    game2.paintBoard(g2);
                } else if (game2.boardStage == 3) {
                    if (blinkPending) {
                        game2.paintBoard(g2);
                        blinkPending = false;
                    } else {
                        drawSlot(g2, 40, 40);
                        // The bottom strip is twice the label height plus one pixel. Its clip
                        // reaches two rows past the screen edge, which covers the strip even after
                        // rounding.
                        int clipTop = 640 - (labelFont.heightOf(paddingFor(0)) << 1) -
                            1;
                        int clipHeight = 640 - clipTop + 1 + 1;
                        g2.setClip(0, clipTop, 360, clipHeight);
                        game2.drawLogo(g2);
                        g2.setClip(0, 0, 360, 640);
                        clearWidgets();
                        game2.drawPanel(g2);
                    }
                    repaintNeeded = true;
                } else {
                    if (blinkPending) {
                        game2.paintBoard(g2);
                        blinkPending = false;
                    }
                    Graphics pg2 = g2;
                    GameCanvas pgame2 = game2;
                    // boardLayout holds 1-based cell numbers, so each lookup subtracts 1 to index
                    // cellValues, cellYs and cardFlipped.
                    int clipX = cellValues[boardLayout[targetRow][targetCol] - 1] -
                        1 - 4;
                    int clipY = cellYs[boardLayout[targetRow][targetCol] - 1] -
                        1 - 7;
                    int clipW = 67 + 4;
                    int clipH = 59 + 7;
                    pg2.setClip(clipX, clipY, clipW, clipH);
                    fillBackground(pg2);
                    clipX = cellValues[boardLayout[targetRow][targetCol] - 1] -
                        1 - 4;
                    clipY = cellYs[boardLayout[targetRow][targetCol] - 1] - 1 -
                        7;
                    clipW = 67 + 5;
                    clipH = 60 + 7;
                    pg2.setClip(clipX, clipY, clipW, clipH);
                    pgame2.drawLogo(pg2);
                    // The card face is drawn back only while the target cell is still unflipped
                    // and the board is shown.
                    if (!boardHidden && !cardFlipped[boardLayout[targetRow][targetCol] -
                        1]) {
                        boardSprite.paintFrame(pg2, 2 +
                                boardLayout[targetRow][targetCol] - 1,
                            cellValues[boardLayout[targetRow][targetCol] - 1],
                            cellYs[boardLayout[targetRow][targetCol] - 1], 0, 0,
                            0);
                    }
                    pg2.setClip(0, 0, 360, 640);
                    if (game2.boardStage != 3) {
                        paintSelection(g2);
                    } else {
                        game2.drawPanel(g2);
                    }
                    if (game2.currentScreen != 2) {
                        if (game2.showHint) {
                            game2.showHint = false;
                            game2.playTrack(2);
                        }
                    }
                    if (game2.cheatEnabled && game2.cheatEnabled) {
                        int curPrice = basePrices[cardIdsShuffled[boardLayout[currentRow][colIndex] -
                            1]];
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 50, 10);
                        g.setColor(0xffffff);
                        if (cardBacks[cardIdsShuffled[boardLayout[currentRow][colIndex] -
                            1]] == -1) {
                            g.drawString(
                                new StringBuffer().append("0.").append(
                                    curPrice).
                                    toString(), 0, 0, 0);
                        } else {
                            g.drawString(
                                new StringBuffer().append("").append(
                                    curPrice).
                                    toString(), 0, 0, 0);
                        }
                    }
                }
                repaintNeeded = true;
                break;
            case 3:
                Graphics g3 = g;
                GameCanvas game3 = this;
                if (moveMode == 1) {
                    fillBackground(g3);
                    game3.drawPriceTags(g3);
                }
                if (moveMode == 2) {
                    if (blinkPending) {
                        fillBackground(g3);
                        game3.drawPriceTags(g3);
                        needsRedraw = false;
                        blinkPending = false;
                    }
                    Graphics pg3 = g3;
                    GameCanvas pgame3 = game3;
                    // The slide is capped at 148, which is 10 short of the 158-pixel tag width.
                    int slide = progressBar <= 148 ? progressBar : 148;
                    String priceText;
                    // Cards below 11 slide in from the left edge and the rest from the right. Each
                    // side first clears only its own 158x33 strip at row moveCount.
                    if (selectedCard < 11) {
                        // A cardBacks value of -1 selects the "P" suffix; any other value gives
                        // "£".
                        if (cardBacks[selectedCard] == -1) {
                            priceText = new StringBuffer().append(
                                basePrices[selectedCard]).
                                append("P").toString();
                        } else {
                            priceText = new StringBuffer().append(
                                basePrices[selectedCard]).
                                append("£").
                                toString();

                        }
                        pg3.setClip(0, moveCount, 158, 33);
                        fillBackground(pg3);
                        pgame3.drawLogo(pg3);
                        pg3.setClip(0, 0, 360, 640);
                        pgame3.drawPriceTag(pg3, selectedCard, -slide,
                            moveCount, -slide + 158 - 5, priceText, 0);
                        pgame3.drawBlinkFrame(pg3, -slide, moveCount);
                    } else {
                        priceText = new StringBuffer().append(
                            basePrices[selectedCard]).
                            append("£").toString();

                        pg3.setClip(202, moveCount, 158, 33);
                        fillBackground(pg3);
                        pgame3.drawLogo(pg3);
                        pg3.setClip(0, 0, 360, 640);
                        pgame3.drawPriceTag(pg3, selectedCard,
                            slide + 360, moveCount,
                            slide + 360 + 5 - 10, priceText, 1);
                        pgame3.drawBlinkFrame(pg3, slide + 360 - 158,
                            moveCount);
                    }
                    repaintNeeded = true;
                }
                break;
            case 4:
                paintMainScreen(g);
                break;
            case 5:
                drawMenu(g);
                break;
            case 6:
                drawSplash(g);
                break;
            case 7:
                Graphics g7 = g;
                GameCanvas game7 = this;
                if (blinkPending) {
                    fillBackground(g7);
                    game7.abSprite.paintFrame(g7, 0, 180, 320, 0, 0, 0);
                    game7.characterSprite.paintFrame(g7, 0, 180, 310, 0, 0, 0);
                    game7.characterSprite.paintFrame(g7, 20, 180, 310, 0, 0,
                        0);
                    boardSprite.paintFrame(g7, 24 + (levelNumber - 1), 30, 544,
                        0, 0, 0);
                    drawSlot(g7, 38, 37);
                    blinkPending = false;
                }
                if (!game7.transitionSprite.visible) {
                    game7.paintOverlay(g7);
                } else {
                    // Track 12 starts on the sixth paint while the transition is visible, unless
                    // currentScreen is already 12.
                    if (game7.currentScreen != 12 && game7.frameCounter++ == 5) {
                        game7.playTrack(12);
                    }
                    game7.transitionSprite.paintAt(g7, 0, 0);
                    // Re-arming blinkPending forces a full repaint of the scene on the frame after
                    // the transition sprite is drawn.
                    blinkPending = true;
                }
                repaintNeeded = true;
                break;
            case 9:
                paintGame(g);
                break;
        }
        // The popup text is painted only once the state's own full redraw has consumed
        // blinkPending, so the popup stays on top.
        if (needsRedraw && !blinkPending) {
            if (wrappedLines != null) {
                int left = boxLeft;
                int top = boxTop;
                int width = alertLevel;
                int height = boxHeight;
                Graphics pg = g;
                // setClip replaces the clip rather than intersecting it, so the clip in effect
                // while paintMain runs is the top 150 rows.
                pg.setClip(left - 13, -56, width + 26, 265);
                pg.setClip(0, 0, 360, 150);
                GameCanvas pgame = this;
                pgame.paintMain(pg);
                pg.setClip(0, 0, 360, 640);
                // A negative box top is clamped to 1 before the frame and text are drawn.
                if (top < 0) {
                    top = 1;
                }
                pgame.drawPanelFrame(pg, left, top, width, height);
                pgame.drawTextLines(pg, wrappedLines, top);
            }
            needsRedraw = false;
        }
    }

    private void changeState(int newState) {
        clearWidgets();
        pendingAction = -1;
        // menuReturnState is not overwritten by state 5, so it keeps the state that state 5 was
        // entered from.
        if (newState != 5) {
            menuReturnState = newState;
        }
        // Resetting frameCounter on entering state 0 restarts the frame count that times track 1.
        if (newState == 0) {
            frameCounter = 0;
        }
        int delay = 3;
        inputDelay = 3;
        menuStyle = 0;
        blinkPending = true;
        repaintNeeded = true;
        pendingAction = -1;
        lastSelected = gameMode;
        gameMode = newState;
        // Entering state 5 stops the player only when sound is enabled.
        if (soundEnabled && gameMode == 5) {
            stopPlayer();
        }
        // Entering state 2 drops the coin and arrow sprites.
        if (gameMode == 2) {
            coinSprites = null;
            arrowSprites = null;
        }
    }

    private void enterEndingState() {
        menuCursor = 15;
        repaintNeeded = true;
        changeState(5);
    }

    private void paintMain(Graphics g) {
        if (gameMode == 0) {
            paintTitle2(g);
        } else {
            paintBackground(g);
        }
    }

    private void paintTitle2(Graphics g) {
        fillBackground(g);

        bannerSprites.paintFrame(g, 0, 180, 320, 0, 0, 0);
    }

    private void paintBlink(Graphics g) {
        // The post-increment compares the old value. Over each 52-frame cycle, sub-frame 0 is
        // drawn on two frames (old values 49 and 50) and sub-frame 1 on the third (old value 51),
        // after which the timer restarts at 0.
        if (blinkTimer++ > 50) {
            blinkTimer = 0;
            characterSprite.paintSubFrame(g, 15, 1, 180, 310, 0, 0, 0);
        } else if (blinkTimer >= 50) {
            characterSprite.paintSubFrame(g, 15, 0, 180, 310, 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void advanceStage() {
        animCounter = 0;
        // scrollLimit runs from its start of 63 up to 67, choosing one message per step. At 66 the
        // message is picked at random from 67..70, and at 67 it is 66; every other step uses
        // scrollLimit itself. Once 67 has been passed, it is set to 68 and state 1 is entered.
        if (scrollLimit < 67) {
            scrollLimit++;
            wrappedLines = null;
            if (scrollLimit == 66) {
                // Math.abs of Integer.MIN_VALUE stays negative, but MIN_VALUE % 4 is 0, so the
                // offset is always 0..3.
                setMessage(67 + Math.abs(random.nextInt()) % 4, "", 340, -1);
            } else if (scrollLimit == 67) {
                setMessage(66, "", 340, -1);
            } else {
                setMessage(scrollLimit, "", 340, -1);
            }
        } else {
            GameCanvas game = this;

            game.alphabetFont.textWidth(game.placeholderText);
            scrollLimit = 68;
            game.finished = false;
            game.changeState(1);
            animCounter = 0;
        }
        repaintNeeded = true;
    }

    private void startGame2() {
        frameCounter = 0;
        gameMode2 = 1;
        bankMoney = 0;
        hasPendingDialog = false;
        playerCount = 1;
        // Each stage begins with its count from stageTileCounts; play starts at stage 0 with
        // playerCount 1 pointing at the next stage.
        itemCount = stageTileCounts[0];
        currentRow = 0;
        colIndex = 0;
        animCounter = 0;
        cardsDealt = 0;
        introStep = 0;
        introLimit = 0;
        priceStep = 0;
        lastMenuId = -1;
        changeState(2);
        pickRandomCell();
        linesCount = 2;
        lineIndex = 0;
        wrappedLines = null;
        // The intro text is wrapped to 340 pixels and shown two lines at a time.
        wrappedLines = lineSprite.wrapText(
            strings[75], 340);
        bannerSprites = null;
        boardStage = 1;
        if (gameMode == 2) {
            playTrack(2);
        }
        pendingAction = -1;
        repaintNeeded = true;
    }

    private static String replaceAll(String text, String target,
                                    String replacement) {
        int targetLength = target.length();
        int replacementLength = replacement.length();
        int currentIndex = 0;
        int i;
        // The search resumes after the inserted replacement, so a replacement that contains the
        // target is not matched again. The target must be non-empty, or indexOf keeps returning a
        // match and the loop never ends. Example: "a%Sb" with "%S" -> "X" gives "aXb".
        while ((i = text.indexOf(target, currentIndex)) >= 0) {
            text = new StringBuffer().append(text.substring(0, i)).append(
                replacement).append(text.substring(i +
                targetLength)).toString();
            currentIndex = i + replacementLength;
        }
        return text;
    }

    private void loadAssets() {
        // smallFont is built while the "/sb" table is loaded, and the table is released right
        // after.
        loadResourceTable("/sb");
        smallFont = createFont(0, 0, null);
        releaseResources();
    }

    private void paintBoard(Graphics g) {
        if (blinkPending) {

            fillBackground(g);
            drawLogo(g);

            clearWidgets();
            // A full redraw draws each of the 22 cells that is neither flipped nor currently
            // chosen. It registers a 64x59 area for each, tagged with the cell index.
            for (int i = 0; i < 22; ++i) {
                if (cardFlipped[i] ||
                    i ==
                        boardLayout[currentRow][colIndex] -
                            1) {
                    continue;
                }
                boardSprite.paintFrame(g, 2 + i, cellValues[i],
                    cellYs[i], 0, 0, 0);
                addWidget(cellValues[i], cellYs[i], 64, 59, i);
            }
            if (!animating) {
                drawSlot(g, 38, 39);
            }

            blinkPending = false;
        } else {
            // The partial redraw covers only the label strip from y 467, with a fill clip one row
            // shorter than the backdrop clip.
            g.setClip(0, 467, 360, 106);
            fillBackground(g);
            g.setClip(0, 467, 360, 107);
            drawLogo(g);
            g.setClip(0, 0, 360, 640);
        }
        if (!animating) {
            if (lastMenuId != -1) {
                bodyFont.drawText(g, statusText, 360 - labelWidth >> 1,
                    468);
                bodyFont.drawText(g, scoreText, 360 - scoreWidth >> 1,
                    521);
            } else {
                // The message box grows by 27 pixels per line plus 39 and sits 60 pixels above the
                // bottom. Two lines give a height of 93 at y 487.
                int listHeight = wrappedLines.length * 27 + 39;
                drawMessageBox(g, wrappedLines, 10,
                    640 - listHeight - 60, 340, listHeight);
            }
        }
        if (animating) {
            Graphics slideG = g;
            GameCanvas slideGame = this;

            // Slide both labels towards their centred positions
            bodyFont.drawText(slideG, statusText, slideGame.offsetA, 468);
            bodyFont.drawText(slideG, scoreText, slideGame.labelY, 521);
            // The status label moves right and the score label moves left, 8 pixels per frame.
            // When the status label reaches its centre, both are snapped to their centred x
            // positions and the slide ends.
            if (slideGame.offsetA < 360 - slideGame.labelWidth >> 1) {
                slideGame.offsetA += 8;
                slideGame.labelY -= 8;
            } else {
                animating = false;
                slideGame.showHint = true;
            }
            if (slideGame.offsetA > 360 - slideGame.labelWidth >> 1 ||
                !animating
                ) {
                slideGame.offsetA = 360 - slideGame.labelWidth >> 1;
                slideGame.labelY = 360 - slideGame.scoreWidth >> 1;
                animating = false;
                slideGame.showHint = true;
            }

            boardSprite.paintFrame(g, 2 +
                    boardLayout[currentRow][colIndex] - 1,
                cellValues[boardLayout[currentRow][colIndex] - 1],
                cellYs[boardLayout[currentRow][colIndex] - 1], 0, 0,
                0);
            return;
        }
        if (!boardHidden) {
            paintSelection(g);
        } else {
            drawPanel(g);
        }
    }

    private static void paintSelection(Graphics g) {
        // The highlight frame for cell k is 23 + k, taken from frames 24..45, following the face
        // frames 2..23.
        boardSprite.paintFrame(g, 24 +
                boardLayout[currentRow][colIndex] - 1,
            cellValues[boardLayout[currentRow][colIndex] - 1],
            cellYs[boardLayout[currentRow][colIndex] - 1], 0, 0, 0);
        boardSprite.paintFrame(g, 46 + bounceOffset,
            cellValues[boardLayout[currentRow][colIndex] - 1],
            cellYs[boardLayout[currentRow][colIndex] - 1], 0, 0, 0);
        addWidget(cellValues[boardLayout[currentRow][colIndex] - 1],
            cellYs[boardLayout[currentRow][colIndex] - 1], 64, 59,
            boardLayout[currentRow][colIndex] - 1);
        // The bounce steps through frames 46..51, advancing one frame every second call. After
        // frame 51 it rests on offset 0 for about 12 calls before bouncing again.
        if (46 + bounceOffset < 52 && bounceDirection) {
            if (animCounter++ >= 1) {
                animCounter = 0;
                bounceOffset++;
            }
        } else {
            bounceDirection = false;
            bounceOffset = 0;
            if (animCounter++ > 10) {
                animCounter = 0;
                bounceDirection = true;
            }
        }
    }

    private void onTileChosen() {
        animCounter = 0;
        progressBar = 0;
        // The chosen cell is marked flipped by cell index and matched by the shuffled card id.
        // These are two different index spaces.
        cardFlipped[boardLayout[currentRow][colIndex] -
            1] = true;
        cardMatched[cardIdsShuffled[boardLayout[currentRow][colIndex] -
            1]] = true;
        // lastMenuId is -1 only before the first pick of a game. That pick records the card,
        // stores the 1-based cell number in levelNumber and shows the opening message.
        if (lastMenuId == -1) {
            changeState(4);
            lastMenuId = cardIdsShuffled[boardLayout[currentRow][colIndex] -
                1];
            levelNumber = boardLayout[currentRow][colIndex];
            wrappedLines = null;
            // The result is 0..5, so the message is one of strings 82..87.
            randomIndex = Math.abs(random.nextInt() % 6);
            setMessage(
                -1,
                replaceAll(
                    new StringBuffer().append(
                        strings[80]).append(
                        " ").
                        append(strings[81])
                        .
                            append("^").append(
                            strings[82 +
                                randomIndex]).
                        toString(),
                    "%N", new StringBuffer().append(
                        boardLayout[currentRow][colIndex]).
                        append("").
                        toString()), 340, 2);
            animCounter = 0;
            resetSelection();
            return;
        } else {
            linesCount = 2;
            animTicks2 = 0;
            lineIndex = 0;
            // After the last stage (playerCount equal to stageTileCounts.length), a pick only
            // marks the card.
            if (playerCount < stageTileCounts.length) {
                itemCount--;
                int cardId = cardIdsShuffled[boardLayout[currentRow][colIndex] -
                    1];
                // When this stage's count drops below 1, the next stage's count is loaded and
                // hasSavedGame marks the stage change. Otherwise the remaining count is shown,
                // with strings[78] when more than one remains and strings[79] for exactly one.
                if (itemCount < 1) {
                    itemCount = stageTileCounts[playerCount];
                    playerCount++;
                    hasSavedGame = true;
                } else {
                    hasSavedGame = false;
                    scoreText = new StringBuffer().append(strings[77])
                        .append(" ").append(
                            itemCount).append(" ").append(
                            strings[itemCount
                                > 1 ? 78 : 79]).
                        toString();
                    scoreWidth = bodyFont.textWidth(scoreText);
                }
                // Cards 0, 1, 20 and 21 go to the state-7 transition. All others go to the price
                // state 3.
                if (cardId == 0 || cardId == 1 || cardId == 20 ||
                    cardId == 21) {
                    int msgId = 0;
                    // The transition sprite is built once from "/s" and reused on later picks.
                    if (transitionSprite == null) {
                        loadResourceTable("/s");
                        transitionSprite = createFont(0, 0, null);
                        releaseResources();
                    }
                    transitionSprite.visible = false;
                    changeState(7);
                    if (cardId == 21) {
                        transitionSprite.moveTo(0, 180, 236);
                    }

                    // Cards 20 and 21 use messages 176..179, card 0 uses 180..182, and card 1 uses
                    // 183..185.
                    if (cardId >= 20) {
                        msgId = 176 + Math.abs(random.nextInt() % 4);
                    } else if (cardId == 0) {
                        msgId = 180 +
                            Math.abs(random.nextInt() % 3);
                    } else if (cardId == 1) {
                        msgId = 183 + Math.abs(random.nextInt() % 3);
                    }

                    setMessage(msgId, "", 350, -1);
                } else {
                    changeState(3);
                }
            }
        }
    }

    private static void resetRound() {
        bounceOffset = 0;
        bounceDirection = true;
        animCounter = 0;
        repaintNeeded = true;
    }

}
