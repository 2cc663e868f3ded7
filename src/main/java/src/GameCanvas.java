import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen 360 by 640 game canvas. Most state is static and shared by every instance, while
 * instance fields hold per-game sprites and scores.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean musicOn = false;
    private static boolean paused = false;
    private boolean running = true;
    private boolean dirtyFlag = false;
    private static boolean repaintNeeded = true;
    private long lastTickTime = 0L;
    private static boolean exiting = false;
    private static int pendingAction = -1;
    private static int lastKeyAction = -1;
    private static int[] frameIndices = {2, 21, 22};
    private static int[] cellRows = {12, 13, 14, 12, 13, 14};
    private static int[] cellCols = {12, 11, 10, 9, 7, 8};
    private static int[] blinkDurations = {1, 1, 2, 2, 1, 1};
    private static int lastSelected = 0;
    private static int menuReturnState = 0;
    private static int scrollLimit = 63;
    private static int animTicks2 = 0;
    private static boolean needsRedraw = true;
    private static boolean blinkPending;
    private static int[] bonusTable;
    private static boolean musicOn2;
    private static int bgOffset;
    private static int scoreTicks;
    private static int auxCounter;
    private boolean bonusUnlocked = false;
    private static int animTick;
    private int baseY = 12;
    private static int[] colorPalette;
    private int scrollPos = -65;
    private boolean ending = false;
    private int hintCount = 0;
    private Graphics cachedGraphics = null;
    private boolean hiddenPanel = false;
    private boolean graphicsPending = false;
    private static int cursorX;
    private static int colOffset;
    private int idleTicks = 0;
    private static int boxLeft;
    private static int boxTop;
    private static int alertLevel;
    private static int boxHeight;
    private boolean leftPressed = false;
    private boolean exitRequested = false;
    private static String[] aboutLines;
    private Sprite epSprite = null;
    private Sprite activeWidget = null;
    private static int retryCount;
    private static int cursorY;
    private static int currentLevel;
    private int dragStartX = 0;
    private static int[] barHeights;
    private static String currentResource;
    private int bonusAmount = 0;
    private boolean hasPendingDialog = false;
    private int[] boardCells = new int[20];
    private int coins = 0;
    private int keys = 0;
    private int gems = 0;
    private int lowestScoreRun = 0;
    private String placeholderText = "XXX";
    private static long betStake;
    private static int bestLevel;
    private static int[] amounts;
    private static int bonusCounter;
    private static int cursorCol;
    private static int cursorCol2;
    private static int currentLevelIndex;
    private boolean hasSubMenu = false;
    private boolean bonusMode = false;
    private int filledCount = 0;
    private static String[] strings;
    private int currentScreen = -1;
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
    private Image backgroundImage = null;
    private Sprite alphabetFont = null;
    private Sprite lineSprite = null;
    private Sprite iconSprites = null;
    private Sprite arrowSprites = null;
    private Sprite labelFont3 = null;
    private Sprite numberFont = null;
    private Sprite characterSprite = null;
    private Sprite bannerSprites = null;
    private Sprite dialogSprite = null;
    private Sprite cellSprites = null;
    private Sprite coinSprites = null;
    private Sprite boardSprites = null;
    private static Sprite boardSprite;
    private static Sprite cardBackSprite;
    private static Sprite arrowSprite;
    private int boardStage = 1;
    private static boolean boardHidden;
    private static boolean hasSavedGame;
    private static int lastMenuId;
    private static int levelNumber;
    private static int[] cardIdsShuffled;
    private static int[][] boardLayout;
    private static int[] basePrices;
    private static int[] cardMeta;
    private static int[] cardBacks;
    private static int currentRow;
    private static int colIndex;
    private static int targetRow;
    private static int targetCol;
    private static int selectedCard;
    private static byte gameMode2;
    private static int currentTextIndex;
    private static int bankMoney;
    private static boolean confirmExit;
    private int cardsDealt = 0;
    private int bannerStep = 0;
    private static Vector entries;
    private static Sprite labelFont;

    private static void updateStage() {
        // Advances one stage every 21 calls. animCounter passes 5 once per 7 calls, raising
        // scoreTicks, and three scoreTicks make a stage. It stops at 2 * linesCount stages and
        // then holds scoreTicks at 3. With linesCount 2 that is 4 stages after 84 calls.
        if (animTicks2 < 2 * linesCount) {
            if (animCounter++ > 5) {
                scoreTicks++;
                animCounter = 0;
            }
            if (scoreTicks > 2) {
                animTicks2++;
                scoreTicks = 0;
                // Bit 2 is set in bgOffset only at the final stage, and only when scrollLimit is
                // 64.
                if ((scrollLimit == 64) && (animTicks2 >= 2 * linesCount)) {
                    bgOffset |= 2;
                }
                if (animTicks2 >= 2 * linesCount) {
                    scoreTicks = 3;
                }
            }
        }
        // Requests a repaint on every call, including after the stages have run out.
        repaintNeeded = true;
    }

    private void startGame3() {
    	if (!hasSavedGame) {
            changeState(2);
            resetSelection();
            boardStage = 1;
        } else {
            showBuyPrompt();
            animCounter = 0;
            selectedCard = -1;
            changeState(4);
            resetSelection();
            // Starts updateStage over with two lines, giving four stages.
            currentTextIndex = computeRoundPrice();
            gameMode2 = 2;
            linesCount = 2;
            animTicks2 = 0;
            lineIndex = 0;
        }
    }

    private void paintGame(Graphics g) {
    	drawOverlay(0, 0, 360, 640, 0x2bf);
        repaintNeeded = true;
        needsRedraw = false;
        if (graphicsPending) {
            cachedGraphics = g;
            graphicsPending = false;
        }

        // hintCount moves through phases 1, 2 and 3, one step each time animCounter passes 20, and
        // then stays at 3.
        if (animCounter++ > 20) {
            if (hintCount < 3) {
                animCounter = 0;
                hintCount++;
            }
        }
        
        // Sprites and fonts load lazily, and each createFont sits between loadResourceTable and
        // releaseResources for its own table. resetState sets arrowSprite back to null, which
        // makes this block load again.
        if (arrowSprite == null) {
            cachedGraphics = g;            
            loadResourceTable("/c");
            arrowSprite = createFont(0, 0, null);
            releaseResources();
            loadResourceTable("/cf");
            numberFont = createFont(0, 0, "\u00a30123456789,@.ABCDEFGHIJLMNOPRSTUZ\u00D3\u00C9\u00D1");
            releaseResources();           
            lastTickTime = System.currentTimeMillis();
        }
        try {
        	int limit;
            int amount;
            // When cardBacks holds a value other than -1, the base price is in pounds, so the
            // limit is scaled to pence and the amount to pounds before comparing. Otherwise both
            // are pence. Example: a base of 5 with currentTextIndex 750 gives a limit of 500 and
            // an amount of 7.
            if (cardBacks[lastMenuId] != -1) {
                limit = basePrices[Math.abs(lastMenuId)] * 100;
                amount = currentTextIndex / 100;
            } else {
                limit = basePrices[Math.abs(lastMenuId)];
                amount = currentTextIndex;
            }
            int[] pair = {limit, currentTextIndex};            
            // With a pending dialog the bonus unlocks once the amount reaches the base price.
            // Otherwise it unlocks while the base price is at least the amount. A locked state
            // also clears blinkPending, so the slide-in below is not started.
            if (hasPendingDialog) {
                if (amount >= basePrices[Math.abs(lastMenuId)]) {
                    bonusUnlocked = true;
                } else {
                    bonusUnlocked = false;
                    blinkPending = false;
                }
            } else {
                if (basePrices[Math.abs(lastMenuId)] >= amount) {
                    bonusUnlocked = true;
                } else {
                    bonusUnlocked = false;
                    blinkPending = false;
                }
            }
            fillBackground(cachedGraphics);
            drawLogo(cachedGraphics);
            String title = strings[hasPendingDialog ? 146 : 143];
            // The shift binds after the subtraction, so this is (360 - width) / 2, which centres
            // text on the 360-pixel-wide screen. Every centred string below uses the same form.
            bodyFont.drawString(cachedGraphics, title, 360 - bodyFont.stringWidth(title) >> 1, 6);
            String subtitle = strings[hasPendingDialog ? 147 : 144];
            bodyFont.drawString(cachedGraphics, subtitle, 360 - bodyFont.stringWidth(subtitle) >> 1, 59);           
            String priceText;
            priceText = formatPrice(currentTextIndex);
            String priceLabel = insertDecimalPoints(priceText);
            numberFont.drawString(cachedGraphics, priceLabel, 360 - numberFont.stringWidth(priceLabel) >> 1, 112);
            if (hintCount == 1) {               
                String hint1 = strings[149];
                bodyFont.drawString(cachedGraphics, hint1, 360 - bodyFont.stringWidth(hint1) >> 1, 320);
                String hint2 = strings[150];
                bodyFont.drawString(cachedGraphics, hint2, 360 - bodyFont.stringWidth(hint2) >> 1, 373);
                // Cleared straight away, so the score bookkeeping below runs once per raise of
                // hiddenPanel even though phase 1 lasts many frames.
                if (hiddenPanel) {
                    hiddenPanel = false;
                    
                    GameCanvas game = this;
                    if (game.bonusMode) {                        
                    	// currentLevelIndex must be at least 1. The cell takes the pound value
                    	// only when it reaches both the amounts entry and the value already
                    	// stored.
                    	if ((game.bonusAmount / 100 >= amounts[currentLevelIndex - 1]) &&
                    		    (game.bonusAmount / 100 >= game.boardCells[currentLevelIndex - 1])){
                            game.boardCells[currentLevelIndex - 1] = game.bonusAmount / 100;
                        }                    	
                    	if (game.boardCells[currentLevelIndex - 1] != 0 && game.filledCount != 20) {
                            game.findEmptySlot(cursorCol, cursorCol2);
                        }
                    }
                    // Amounts of 100 or more are pence, and they are credited to betStake as whole
                    // pounds only. Smaller amounts build up in bestLevel, which carries a pound
                    // over at 100. Example: bestLevel 70 plus 45 gives 115, stored as 15 with
                    // betStake raised by one.
                    if (game.bonusAmount >= 100) {
                        betStake += game.bonusAmount / 100;
                    } else {
                        bestLevel += game.bonusAmount;
                        if (bestLevel >= 100) {
                            bestLevel -= 100;
                            betStake += 1;
                        }
                    }
                    // In dialog mode gems keeps the highest amount and lowestScoreRun the lowest.
                    // Both are seeded with the first amount while lowestScoreRun is still 0. An
                    // amount that sets a new high is not also checked against the low. The coins
                    // and keys pair follows the same rule outside dialog mode.
                    if (game.hasPendingDialog) {
                        if ((game.lowestScoreRun == 0) && (game.lowestScoreRun == 0)) {
                            game.gems = game.bonusAmount;
                            game.lowestScoreRun = game.bonusAmount;
                        } else {
                            if (game.bonusAmount > game.gems) {
                                game.gems = game.bonusAmount;
                            } else {
                                if (game.bonusAmount < game.lowestScoreRun) {
                                    game.lowestScoreRun = game.bonusAmount;
                                }
                            }
                        }
                    } else if ((game.coins == 0) && (game.coins == 0)) {
                        game.coins = game.bonusAmount;
                        game.keys = game.bonusAmount;
                    } else if (game.bonusAmount > game.coins) {
                        game.coins = game.bonusAmount;
                    } else if (game.bonusAmount < game.keys) {
                        game.keys = game.bonusAmount;
                    }                    
                    game.persistDond(true);    
                    GameCanvas game2 = this;                      
                    // Shifts barHeights left by one, dropping the oldest entry and putting the
                    // newest in the last slot. The newest is stored in pounds when it is 100 or
                    // more and in pence below that. barHeights must hold at least one entry.
                    int[] scores = new int[barHeights.length];
                    System.arraycopy(barHeights, 1, scores, 0, scores.length - 1);
                    if (game2.bonusAmount >= 100) {
                        scores[scores.length - 1] = game2.bonusAmount / 100;
                    } else {
                        scores[scores.length - 1] = game2.bonusAmount;
                    }
                    System.arraycopy(scores, 0, barHeights, 0, barHeights.length);                   
                    game2.persistAmt(true);
                }
            } else if (hintCount == 2) {              
            	// Redraws background and logo only inside this band, which covers the panel area,
            	// and then restores the full-screen clip.
            	cachedGraphics.setClip(0, 225, 360, 190);
                fillBackground(cachedGraphics);
                drawLogo(cachedGraphics);
                
                cachedGraphics.setClip(0, 0, 360, 640); 
                
                if (hasPendingDialog) {
                    String bankText;
                    bankText = formatPrice(bankMoney);
                    String bankLabel = insertDecimalPoints(bankText);
                    bodyFont.drawString(cachedGraphics, bankLabel, 360 - bodyFont.stringWidth(bankLabel) >> 1, 556);
                    String bankHint = strings[151];
                    bodyFont.drawString(cachedGraphics, bankHint, 360 - bodyFont.stringWidth(bankHint) >> 1, 511);
                }               
                drawPanel(cachedGraphics);
                // Set above 20 so that the next frame moves straight on to phase 3.
                animCounter = 21;
            } else if ((hintCount == 3) && boardHidden) {
                drawPanel(cachedGraphics);
            }
            if (hintCount >= 2) {
                if (hasPendingDialog) {
                    // Below 100 the bank is shown in pence with "P", otherwise as whole pounds
                    // with "£".
                    String bankText = bankMoney < 100 ? bankMoney + "P" : bankMoney / 100 + "\u00a3";
                    bodyFont.drawString(cachedGraphics, insertDecimalPoints(bankText), 360 - bodyFont.stringWidth(bankText) >> 1, 565);
                    String bankHint = strings[151];
                    bodyFont.drawString(cachedGraphics, bankHint, 360 - bodyFont.stringWidth(bankHint) >> 1, 533);
                }
            }
            
            if (!boardHidden) {
            	if (bonusUnlocked && (!boardHidden)) {
                    int col = 0;
                    // Scatters 100 three-pixel dots at random positions, coloured from the first
                    // ten entries of colorPalette, so that array needs at least ten entries.
                    while (col < 10) {
                        int row = 0;
                        while (row < 10) {
                            cachedGraphics.setColor(colorPalette[row]);
                            cachedGraphics.fillArc(Math.abs(random.nextInt()) % 360 - 3, Math.abs(random.nextInt()) % 640 - 3, 3, 3, 0, 360);
                            row++;
                        }
                        col++;
                    }               
                    drawPanel(cachedGraphics);
                }
            	if (!boardHidden) {
                    if (bonusUnlocked) {
                        if (animTick < 5) {
                            arrowSprite.drawFrame(cachedGraphics, 0, 180, 437, 0, 0, 0);
                        } else {
                            arrowSprite.drawFrame(cachedGraphics, 1, 180, 437, 0, 0, 0);
                        }
                    } else {
                        if ((currentScreen != 11)) {
                            playTrack(11);
                        }
                        if (!bonusUnlocked) {
                            drawPanel(cachedGraphics);
                        } 
                        arrowSprite.drawFrame(cachedGraphics, 2, 180, 437, 0, 0, 0);
                    }
                }
            	if ((!boardHidden) && (!ending)) {
                    // The hint shows while animTick is below 5 before the increment and is hidden
                    // after that. The counter returns to 0 once it passes 10, so the hint shows on
                    // 5 of every 11 frames.
                    if (animTick++ < 5) {
                        String hint3 = strings[50];
                        drawOverlay(0, 0, 360, 640, 0x2bf);
                        bodyFont.drawString(cachedGraphics, hint3, 360 - bodyFont.stringWidth(hint3) >> 1, 597);
                    } else if (animTick > 10) {
                        animTick = 0;
                    }
                }
            	if ((!boardHidden) && ending) {
                    // Slides the character in from scrollPos -65 by 10 pixels per frame once
                    // animCounter passes 1, clamping at 0. After seven steps blinkPending clears
                    // and the rest of the scene is drawn.
                    if (bonusUnlocked && blinkPending) {                        
                    	if (animCounter++ > 1) {
                            scrollPos += 10;
                        }
                        if (scrollPos >= 0) {
                            scrollPos = 0;
                            blinkPending = false;
                        }
                    }
                    if (bonusUnlocked) {                    	
                        characterSprite.drawFrame(cachedGraphics, 26, scrollPos, 470, 0, 0, 0);
                        if (!blinkPending) {
                            // The 46 by 58 clip limits drawSubFrame to one window. scoreTicks,
                            // advanced by updateStage, chooses the sub-frame and is held at 3 once
                            // the stages end.
                            cachedGraphics.setClip(47, 155, 46, 58);
                            characterSprite.drawSubFrame(cachedGraphics, 28, scoreTicks, 0, 470, 0, 0, 0);
                            updateStage();
                            cachedGraphics.setClip(0, 0, 360, 640);  

                        }
                    } else {
                        blinkPending = false;
                    }                    
                    if (!blinkPending) {
                        // The wrapped message is built once and reused while wrappedLines stays
                        // non-null; setMessage sets it back to null. linesCount is taken from the
                        // result.
                        if (wrappedLines == null) {
                            if (!hasPendingDialog) {
                                wrappedLines = lineSprite.wrapText(strings[186], 340);
                            } else {
                                String priceText2;
                                priceText2 = formatPrice(currentTextIndex);
                                String priceText3 = formatCurrency(insertDecimalPoints(priceText2));
                                wrappedLines = lineSprite.wrapText(strings[187] + " " + priceText3, 340);
                            }
                            lineIndex = 0;
                            linesCount = wrappedLines.length;
                        }                       
                        // Allows 27 pixels per line plus 26, and places the box so its bottom edge
                        // stays at 469 whatever the line count. Example: 3 lines give boxH 107, a
                        // top of 349 and a height of 120.
                        int boxH = linesCount * 27 + 26;
                        drawMessageBox(cachedGraphics, wrappedLines, 10, (470 - boxH) - 1 - 13, 340, boxH + 13);
                        if (animTick++ < 5) {
                            String hint4 = strings[50];
                            drawOverlay(0, 0, 360, 640, 0x2bf);
                            bodyFont.drawString(cachedGraphics, hint4, 360 - bodyFont.stringWidth(hint4) >> 1, 597);
                        } else if (animTick > 10) {
                            animTick = 0;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        
        // Runs even when drawing above threw, since the exception is caught before this point.
        if (!boardHidden) {

            if (bonusUnlocked && currentScreen != 1) {
                playTrack(1);
            }
        } 
    }

    private static String formatPrice(int value) {
        String suffix = "P";
        String suffix2 = "\u00a3";
        // Values under 100 are pence with "P". Larger ones are whole pounds with "£" and the
        // remaining pence are dropped, so 250 becomes "2£".
        if (value < 100) {
            return value + suffix;
        } else {
            return value / 100 + suffix2;
        }
    }

    // Turns a pence amount such as "5P" into "0,05\u00a3" and moves a leading "\u00a3" to the end.
    public static String formatCurrency(String text) {
        int length;
        // Empty and one-character texts come back unchanged. Example: "45P" becomes "0,45£" and
        // "5P" becomes "0,05£".
        if ((length = text.length()) > 1) {
            if (text.charAt(length - 1) == 'P' && (text.charAt(length - 2) >= '0') && (text.charAt(length - 2) <= '9')) {
                if (length <= 2) {
                    text = "0,0" + text.substring(0, length - 1) + "\u00a3";
                } else {
                    text = "0," + text.substring(0, length - 1) + "\u00a3";
                }
            } else if (text.charAt(0) == '\u00a3') {
                text = text.substring(1) + "\u00a3";
            }
        }
        return text;
    }

    // Inserts '.' thousands separators, allowing for the one-character currency suffix.
    private static String insertDecimalPoints(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int length = text.length();
        // Nothing changes under five characters. Example: "12345£" becomes "12.345£".
        if (text.length() >= 5) {
            buffer.insert(length - 4, '.');
            // The second point goes in at a lower index than the first, so the first insertion
            // does not shift it, and both use the original length. Example: "1234567£" becomes
            // "1234.567£" and then "1.234.567£".
            if (text.length() >= 8) {
                buffer.insert(length - 7, '.');
            }
        }
        return new String(buffer);
    }

    /**
     * Nulling the sprites and fonts makes their lazy loaders run again on next use. scrollPos and
     * baseY go back to their field defaults.
     */
    private void resetState() {
        backgroundImage = null;
        bannerSprites = null;
        coinSprites = null;
        activeWidget = null;
        hintCount = 0;
        ending = false;
        scrollPos = -65;
        animCounter = 0;
        hasSavedGame = false;
        cursorX = 0;
        cardsDealt = 0;
        confirmExit = false;
        boardHidden = false;
        bannerSprites = null;
        boardSprite = null;
        arrowSprite = null;
        cardBackSprite = null;
        iconSprites = null;
        coinSprites = null;
        numberFont = null;
        cellSprites = null;
        arrowSprites = null;
        dialogSprite = null;
        boardSprites = null;
        labelFont3 = null;
        characterSprite = null;
        baseY = 12;
    }
    
    /**
     * Draws the card panel and moves its animation on by one step per call. Once bannerStep passes
     * 10, the else branch waits before hiding ends or a tile is chosen.
     */
    private void drawPanel(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(88, 217, 183, 193);
        g.setColor(-7178423);
        g.drawRect(88 + 1, 217 + 1, 183 - 2, 193 - 2);
        g.setColor(0x000000);
        g.fillRect(90, 219, 180, 190);
        cardBackSprite.drawFrame(g, bannerStep, 164 + colOffset, 305 + baseY, 0, 0, 0);
        if (gameMode == 9) {            
            cardBackSprite.drawFrame(g, cursorX + 18 + (levelNumber - 1), 164 + colOffset, 305 + baseY, 0, 0, 0);
        } else {            
            cardBackSprite.drawFrame(g, cursorX + 18 + (boardLayout[currentRow][colIndex] - 1), 164 + colOffset, 305 + baseY, 0, 0, 0);
        }
        if (bannerStep == 10) {
            String label = getCardPrice();
            int cardValue;
            if (gameMode != 9) {
                drawCard(g, cardIdsShuffled[boardLayout[currentRow][colIndex] - 1], 0);
                cardValue = selectedCard;  
            } else {
                drawCard(g, lastMenuId, 0);
                cardValue = lastMenuId;
            }
            // A cardMeta entry other than -1 replaces the price with a string from strings.
            if (cardMeta[cardValue] != -1) {
                label = strings[cardMeta[cardValue]];
            }
            int textX = 194 - (labelFont3.stringWidth(label) >> 1);
            int textY = 264 + baseY;
            textX = (textX - 3);
            // Draws the label in two clipped bands, the lower one shifted by a pixel.
            g.setClip(0 + 0, textY + 0, 360, 5);
            labelFont3.drawString(g, label, textX + 0, textY+0);
            g.setClip(0 + 0, textY + 0 + 5, 360, 5);
            labelFont3.drawString(g, label, textX+0+1, textY+0);
            g.setClip(0, 0, 360, 640);
        } else if (bannerStep > 10) {
            String label = getCardPrice();
            int cardValue;
            if (gameMode != 9) {
                drawCard(g, cardIdsShuffled[boardLayout[currentRow][colIndex] - 1], 0 + 1);
                cardValue = selectedCard;
            } else {
                drawCard(g, lastMenuId, 0 + 1);
                cardValue =  lastMenuId;
            }
            if (cardMeta[cardValue] != -1) {
                label =  strings[cardMeta[cardValue]];
            }
            int textX = 194 - (labelFont3.stringWidth(label) >> 1) + colOffset;
            int textY = 265 + baseY - 7;
            labelFont3.drawString(g, label, textX + 0, textY + 0 - 3 + 1);
        }
        // animCounter is reset to 0 on each step, so bannerStep rises once per call up to 11.
        // cursorX climbs by 22 to at most 66, which shifts the frame picked above.
        if (bannerStep < 11) {
            if (animCounter++ >= 0) {
                animCounter = 0;
                bannerStep++;
                if (cursorX < 66) {
                    cursorX += 22;
                }
            } 
        } else {
            if (gameMode == 9) {
                if (animCounter++ > 1) {
                    boardHidden = false;
                }
            } else {
                // In this branch animCounter is raised both here and in the nested check below. It
                // therefore grows by two per call and passes 14 after about eight calls.
                if (animCounter++ > 14) {
                    if (gameMode == 2) {
                        bannerStep = 0;
                        cursorX = 0;
                        boardHidden = false;
                        onTileChosen();
                    }
                } else {
                    if ((animCounter++ > 1) && (gameMode != 9)) {
                        // Cards with an id below 11 play track 4 and set leftPressed, and others
                        // play track 5 and set exitRequested. currentScreen keeps each track from
                        // restarting every frame.
                        if (cardIdsShuffled[boardLayout[targetRow][targetCol] - 1] < 11) {
                            if (currentScreen != 4) {
                                currentScreen = 4;
                                playTrack(4);
                                leftPressed = true;
                            }
                        } else {
                            if (currentScreen != 5) {
                                currentScreen = 5;
                                playTrack(5);
                                exitRequested = true;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private String getCardPrice() {
        String text;
        // A cardBacks value of -1 marks a price held in pence, and any other value a price in
        // whole pounds. Example: a base price of 5 with a pound marker gives "5£".
        if (gameMode != 9) {
            int row1 = currentRow;
            int col1 = colIndex;
            int index = row1;
            GameCanvas game = this;
            String base1 = "" + basePrices[cardIdsShuffled[boardLayout[index][col1] - 1]];
            String base2;
            if (cardBacks[cardIdsShuffled[boardLayout[index][col1] - 1]] == -1) {
                base2 = base1 + "P";                
            } else {
                base2 = base1 + "\u00a3"; 
            }            
            text = insertDecimalPoints(base2);
        } else {
        	String base1;
            if (cardBacks[lastMenuId] != -1) {
            	int value;
                if ((value = basePrices[Math.abs(lastMenuId)] * 100) < 100) {
                    base1 = value + "P";
                } else {
                    base1 = value / 100 + "\u00a3";
                }
            } else {
                int value = basePrices[Math.abs(lastMenuId)];
                base1 = value + "P";
            }
            text = insertDecimalPoints(base1);
        }           
        return text;
    }
   
    private void drawCard(Graphics g, int cardIndex, int offset) {
    	Sprite cardSprite;
        Graphics graphics2;
        int frame;
        // Card ids below 11 use frame 14, ids 11 to 16 use frame 12, and 17 or above use frame 16.
        // An offset of 1 picks the following frame.
        if (cardIndex < 11) {
            cardSprite = cardBackSprite;
            graphics2 = g;            
            frame = 14;
        } else {
            cardSprite = cardBackSprite;
            graphics2 = g;
            frame = cardIndex < 17 ? 12 : 16;
        }
        cardSprite.drawFrame(graphics2, frame + offset, 164 + colOffset, 305 + baseY, 0, 0, 0);
    }
    
    private void drawMenu(Graphics g) {
    	g.setClip(0, 0, 360, 640);
    	int col;
        int startX;
        if (alphabetFont == null) {
        	GameCanvas game = this;
            loadResourceTable("/igms");
            game.alphabetFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00C1\u00C9\u00DA\u00CD\u00D3\u00BF\u00A1\u00D1:");
            releaseResources();
            game.lastTickTime = System.currentTimeMillis();
        }
        fillBackground(g);
        drawLogo(g);
        col = 15;
        int row = 0;
        // The menu entries are strings 15 to 19, matching the range menuCursor wraps within in
        // handleKeyInput.
        startX = (360 - (labelFont.charWidth(glyphCode(1)) << 1)) / 2;
        // The widget list is cleared once it holds more than seven entries.
        if (entries.size() > 7) {
            clearWidgets();
        }
        while (col <= 19) {
            String text = strings[col];
            if (col == 16) {
                if (soundEnabled) {
                    text = text + " " + strings[11];
                } else {
                    text = text + " " + strings[12];
                }
            }
            bodyFont.stringWidth(text);
            // Rows sit 75 pixels apart, at y 145, 220, 295, 370 and 445.
            int widgetId = addTextWidget(text, startX, 320 - ((2 - row) * 75) - 25, 1, 0, col);
            drawWidget(g, widgetId);
            col++;
            row++;
        }
        drawSoftKeys(g, 40, 40);
        repaintNeeded = true;
    }

    private void handleKeyInput() {
        switch (pendingAction) {
        case 9:
        case 14:
            menuCursor++;
            if (menuCursor > 19) {
                menuCursor = 15;
            }
            repaintNeeded = true;
            return;
        case 3:
        case 13:
            menuCursor--;
            if (menuCursor < 15) {
                menuCursor = 19;
            }
            repaintNeeded = true;
            return;
        }
        // Action 19 moves the cursor to the first entry before confirming, so it always takes that
        // entry.
        if (pendingAction == 19) {
            menuCursor = 15;
        }
        if (pendingAction == 6 || pendingAction == 17 || pendingAction == 19) {
        	GameCanvas game = this;
            switch (menuCursor) {
            case 15:
                blinkPending = true;
                if (game.hasSubMenu) {
                	currentState = 8;
                    game.playTrack(9);
                } else {
                    if (lastSelected != 2) {
                        needsRedraw = true;
                    } else if (game.bannerStep == 0) {
                        game.boardStage = 1;
                    }
                    game.changeState(menuReturnState);
                }
                break;
            case 16:
                // Turning sound off also stops the player.
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    game.stopPlayer();
                }
                if (game.hasSubMenu) {
                    game.playTrack(9);
                }
                break;
            case 17:
                blinkPending = true;
                game.menuCursor = 0;
                currentState = 23;
                if (game.hasSubMenu) {
                    game.playTrack(9);
                }
                break;
            case 18:
                if (game.hasSubMenu) {
                	currentState = 22;
                    game.playTrack(9);
                } else {
                    gameMode = 6;
                }
                break;
            case 19:
            	currentState= 16;
                if (game.hasSubMenu) {
                    game.playTrack(9);
                }
                break;
            }
            // Any gameMode above 1 plays track 9 here, in addition to the plays inside the cases.
            if (gameMode > 1) {
                game.playTrack(9);
            }
            repaintNeeded = true;
        }
    }
   
    private void drawSplash(Graphics g) {
        if (entries.size() > 2) {
            clearWidgets();
        }
        fillBackground(g);
        String text = strings[21];
        bodyFont.drawString(g, text, 180 - (bodyFont.stringWidth(text) >> 1), 310);
        drawSoftKeys(g, 41, 42);
    }

    private void handleFireAction() {
        // Action 18 returns to screen 20 and resets the round. Action 19 opens state 21 when there
        // is a sub-menu, or sets gameMode 5 when there is none. Every other action returns without
        // a repaint.
        if (pendingAction == 18) {
            lastSelected = -1;
            gameMode = 0;
            menuCursor = dragStartX;
            idleTicks = -10;
            setScreen(20);
            hasSubMenu = false;
            bonusMode = false;
            bonusCounter = 1;
            resetState();
        } else {
            if (pendingAction != 19) {
                return;
            }
            if (hasSubMenu) {
            	currentState = 21;
            } else {
                gameMode = 5;
            }
        }
        repaintNeeded = true;
    }

    private void setMessage(int textId, String text, int width, int lineCount) {
        wrappedLines = null;
        // A textId of -1 uses the text alone; otherwise the text is appended to that string.
        // Wrapping leaves 6 pixels of the width spare.
        if (textId != -1) {
            wrappedLines = lineSprite.wrapText(strings[textId] + text, width - 6);
        } else {
            wrappedLines = lineSprite.wrapText(text, width - 6);
        }
        // A lineCount other than -1 fixes the box height at that many lines, whatever the wrapped
        // count.
        if (lineCount == -1) {
            linesCount = wrappedLines.length;
        } else {
            linesCount = lineCount;
        }
        lineIndex = 0;
        // Allows 27 pixels per line plus 39. boxLeft centres the width on x 180, so a width of 300
        // starts at 30.
        int boxH = linesCount * 27 + 39;
        boxLeft = 180 - (width >> 1);
        boxTop = (153 - boxH) - 1 - 13 - 64;
        alertLevel = width;
        boxHeight = boxH;
        // Restarts the stage count that updateStage advances.
        animTicks2 = 0;
        needsRedraw = true;
    }

    private void drawMessageBox(Graphics g, String[] snakeSeg, int x, int y, int boxWidth, int boxHeight) {
        drawPanelFrame(g, 10, y, 340, boxHeight);
        drawTextLines(g, snakeSeg, y);
    }    
}
