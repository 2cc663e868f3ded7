import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so it is shared by every instance of this canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    private static boolean soundEnabled2 = false;
    private static boolean paused = false;
    private boolean active = true;
    private static boolean repaintNeeded = true;
    private static int pendingAction = -1;

    private static int[] cellCols = new int[]{12, 11, 10, 9, 7, 8};
    private static boolean blinkPending;
    private static int colorCursor;
    private static int animTick;

    private int baseY = 12;

    private Sprite epSprite = null;

    private static int accentColor;
    private static int retryCount;
    private static int cursorY;
    private static int currentLevel;
    private static int cellWidth;
    private static int cellHeight;
    private static int colCount;
    private static int cellCount;
    private static int gameSpeed;
    private static int listOffset;
    private static int cursorStep;
    private static int introPhase;

    private boolean blinkState2 = true;

    private static int[] barHeights;

    private static char[] char_array;
    private static String resourcePath;

    private char currentChar = ' ';
    private static String enteredText;

    private RecordStore recordStore = null;
    private boolean musicOn = false;
    private int[] boardCells = new int[20];
    private int coins = 0;
    private int keys = 0;
    private int gems = 0;
    private int lowestScoreRun = 0;
    private String placeholderText = "XXX";
    private static int nameLength;
    private static long betStake;
    private static int bestLevel;
    private static int[][] levelData;
    private static int[] emptyColors;
    private static int[] fillColors;
    private static int bonusCounter;
    private String[] introStrings = new String[1];
    private static int[] recentFirst;
    private static int[] recentSecond;
    private static int[] recentThird;
    private int recentFirstCount = 0;
    private int recentSecondCount = 0;
    private int recentThirdCount = 0;
    private static int completedRows;
    private static int cursorCol;
    private static int cursorCol2;
    private static int currentLevelIndex;
    private Sprite menuPanel = null;
    private Sprite labelFont2 = null;
    private boolean hasSubMenu = false;
    private boolean advancing = false;
    private int animTicks = 0;
    private int animFrameIdx = 0;
    private boolean cheatEnabled = false;
    private int currentIndex = 0;
    private int itemTotal = 0;
    private int answerIdx = 0;
    private String[][] menuLabels;
    private String[][] menuTexts;
    private int[] indexStart;
    private int[] stringBase;
    private int[] choiceIds;
    private static int chosenOption;
    private int[] positions;
    private boolean canSelect = true;
    private boolean lastRound = false;
    private boolean busy = false;
    private int stageStep = 0;
    private boolean fromServer = false;
    private static int progress;
    private String pendingText = null;
    private String answerText = null;
    private static String[] texts;
    private static String[] minigameTexts;
    private int currentScreen = -1;
    private static long lastTick;
    private static boolean autoAdvance;
    private static int currentState;

    private static String[] disp;
    private static String hintText;
    private static int animCounter;
    private static Random random;
    private static Sprite bodyFont;
    private boolean adsDisabled = false;
    private Sprite glossSprite = null;
    private Image backgroundImage = null;
    private Sprite abSprite = null;

    private static Sprite lwSprite;
    private int bannerStep = 0;
    private static Sprite labelFont;

    private void persistDond(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                int betDigits = (new StringBuffer().append(betStake).append("")).toString().length();
                placeholderText = enteredText;
                nameLength = placeholderText.length();
                // The fixed part is 2 flag bytes + 20 cells * 8 + 4 counters * 8 + 3 shorts * 2 +
                // a 9-byte name slot = 209. The stake digits follow it.
                byte[] buf = new byte[209 + betDigits];
                int pos = 0;
                buf[pos++] = (byte)(musicOn ? 1 : 0);
                buf[pos++] = (byte)(adsDisabled ? 1 : 0);
                for (int ix = 0; ix < 20; ++ix) {
                    pos = writeLong(buf, pos, boardCells[ix]);
                }
                pos = writeLong(buf, pos, coins);
                pos = writeLong(buf, pos, keys);
                pos = writeLong(buf, pos, gems);
                pos = writeLong(buf, pos, lowestScoreRun);
                pos = writeShort(buf, pos, bestLevel);
                pos = writeShort(buf, pos, nameLength);
                pos = writeShort(buf, pos, betDigits);
                pos = writeString(buf, pos, placeholderText);
                // the name occupies a fixed 9-byte slot
                if (nameLength != 9) {
                    pos += 9 - nameLength;
                }
                writeString(buf, pos, (new StringBuffer().append("").append(betStake)).toString());
                // Only the first record in the store is used. It is overwritten if present and
                // created otherwise.
                if (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    recordStore.setRecord(nextId, buf, 0, buf.length);
                } else {
                    recordStore.addRecord(buf, 0, buf.length);
                }
            } else if (enumeration.hasNextElement()) {
                // Fields are read back in exactly the order they are written above. Adding or
                // moving a field means changing both branches together.
                int pos = 0;
                int nextId = enumeration.nextRecordId();
                byte[] data = recordStore.getRecord(nextId);
                musicOn = data[pos++] != 0;
                adsDisabled = data[pos++] != 0;
                for (int ix = 0; ix < 20; ++ix) {
                    boardCells[ix] = readLong(data, pos);
                    pos += 8;
                }
                coins = readLong(data, pos);
                pos += 8;
                keys = readLong(data, pos);
                pos += 8;
                gems = readLong(data, pos);
                pos += 8;
                lowestScoreRun = readLong(data, pos);
                pos += 8;
                bestLevel = readShort(data, pos);
                pos += 2;
                nameLength = readShort(data, pos);
                pos += 2;
                // The stake is stored as decimal text, and its digit count tells the reader how
                // many bytes to parse.
                int betDigits = readShort(data, pos);
                pos += 2;
                placeholderText = readString(data, pos, nameLength);
                enteredText = placeholderText;
                // Always skip the full 9-byte name slot, whatever nameLength is, so the reader
                // stays aligned with the writer's padding.
                pos += 9;
                betStake = Long.parseLong(readString(data, pos, betDigits));
            }
            enumeration.destroy();
        } catch (Exception ex) {

        }
        // Closing sits in its own try, so the store is still closed after a failed read or write.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {

        }
    }

    private void findEmptySlot(int startCol, int startRow) {
        // Returns only when it finds an empty cell or reaches the cursor cell again.
        do {
            int ix;
            // Steps to the next row within group startCol and wraps from row 4 back to 0, so the
            // starting cell is checked last. For example, startCol 1 and startRow 4 check cell
            // offset 5 first.
            if ((ix = startRow + 1 + startCol * 5) > startCol * 5 + 4) {
                startRow = 0;
            } else {
                ++startRow;
            }
            if (boardCells[startRow + startCol * 5] != 0) {
                // Coming back to the cursor cell means the group has no empty cell. The cursor
                // then moves to row 0 of the next group, or to cell 20 when it is already in group
                // 3.
                if (cursorCol == startCol && cursorCol2 == startRow) {

                    if (startCol != 3) {
                        cursorCol = startCol + 1;
                        cursorCol2 = 0;
                        currentLevelIndex = (startCol + 1) * 5 + 1;
                        return;
                    }
                    currentLevelIndex = 20;
                    cursorCol2 = 4;
                    cursorCol = 3;
                    return;
                }
            } else {
                // currentLevelIndex is 1-based. Group 2, row 3 gives 14.
                currentLevelIndex = startCol * 5 + startRow + 1;
                cursorCol2 = startRow;
                cursorCol = startCol;
                return;
            }
        } while (true);
    }

    // Writes the value into 8 little-endian bytes.
    private static int writeLong(byte[] data, int pos, int v) {
        // Always returns pos + 8, matching the readers' pos += 8 steps.
        data[pos++] = (byte)v;
        data[pos++] = (byte)(v >>> 8);
        data[pos++] = (byte)(v >>> 16);
        data[pos++] = (byte)(v >>> 24);
        data[pos++] = (byte)(v >>> 32);
        data[pos++] = (byte)(v >>> 40);
        data[pos++] = (byte)(v >>> 48);
        data[pos++] = (byte)(v >>> 56);
        return pos;
    }

    private static int writeShort(byte[] data, int pos, int v) {
        // Writes the low byte first and keeps only the low 16 bits of v.
        data[pos++] = (byte)v;
        data[pos++] = (byte)(v >>> 8);
        return pos;
    }

    private static int readLong(byte[] data, int pos) {
        return (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 24)
                | ((data[pos++] & 0xFF) << 32) | ((data[pos++] & 0xFF) << 40) | ((data[pos++] & 0xFF) << 48) | ((data[pos] & 0xFF) << 56);
    }

    private static int readShort(byte[] data, int pos) {
        // Returns an unsigned value in 0..65535.
        return (data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8);
    }

    private static int writeString(byte[] data, int pos, String s) {
        // Copies one byte per char of s, so the destination needs s.length() bytes free from pos.
        byte[] bytes = s.getBytes();
        for (int j = 0; j < s.length(); j++)
            data[pos++] = bytes[j];
        return pos;
    }

    private static String readString(byte[] data, int pos, int len) {
        return new String(data, pos, len);
    }

    private void persistAmt(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception ex) {

        }
        if (save) {
            try {
                // Holds 20 bar heights at 8 bytes each.
                byte[] buf = new byte[160];
                int pos = 0;
                for (int i = 0; i < 20; ++i) {
                    pos = writeLong(buf, pos, barHeights[i]);
                }
                // A single record is kept, and later saves overwrite record id 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(buf, 0, buf.length);
                } else {
                    recordStore.setRecord(1, buf, 0, buf.length);
                }
            } catch (Exception ex) {

            }
        } else {
            try {
                // With no record, barHeights keeps its current values. In both branches it must
                // already hold at least 20 entries.
                if (recordStore.getNumRecords() != 0) {
                    byte[] data = recordStore.getRecord(1);
                    int pos = 0;
                    for (int i = 0; i < 20; ++i) {
                        barHeights[i] = readLong(data, pos);
                        pos += 8;
                    }
                }
            } catch (Exception ex) {

            }
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {

        }
    }

    private void drawHeader(Graphics g) {
        fillBackground(g);
        // The gloss sprite is loaded once and kept, while labelFont is loaded again on every call.
        if (glossSprite == null) {
            loadResourceTable("/gl");
            glossSprite = createFont(0, 0, null);
            releaseResources();
        }
        glossSprite.drawFrame(g, 0, 180, 320, 0, 0, 0);
        loadResourceTable("/tb");
        labelFont = createFont(0, 0, null);
        releaseResources();
    }

    private void drawBackdrop(Graphics g) {
        fillBackground(g);
        if (backgroundImage != null) {
            // Anchor 3 is HCENTER | VCENTER, which centres the image on (180, 320), the middle of
            // the 360x640 layout.
            g.drawImage(backgroundImage, 180, 320, 3);
        }
    }

    private void drawTimedText(Graphics g) {
        fillBackground(g);
        // The wrapped text is cached in disp. Setting disp to null makes it wrap again and
        // restamps lastTick.
        if (disp == null) {
            disp = bodyFont.wrapText(texts[52], 360);
            lastTick = System.currentTimeMillis() + 0L;
        }
        drawTextLines(g, disp, 30, 13, bodyFont, false);
    }

    private void drawTextLines(Graphics g, String[] lines, int x, int lineHeight, Sprite font, boolean hasHeader) {
        int currentY;
        int i;
        if (lines.length % 2 == 1) {
            // Centres the block of lines vertically around y = 320. Three lines of height 13 start
            // at 320 - 43 - 15 = 262, and four lines start at 320 - 86 = 234.
            currentY = 320 - ((lines.length - 1) * (lineHeight + 30) >> 1) - 15;
        } else {
            currentY = 320 - (lines.length * (lineHeight + 30) >> 1);
        }
        for (i = 0; i < lines.length; ++i) {
            // In state 14 nothing is drawn, but the y position still advances.
            if (currentState != 14) {
                // In this state-8 case the first line is replaced by lwSprite frame 0 while
                // animTick is below 5, and by frame 1 otherwise.
                if (currentState == 8 && bonusCounter == 6 && fromServer && i == 0) {
                    if (animTick < 5) {
                        lwSprite.drawFrame(g, 0, 180, currentY - 20, 0, 0, 0);
                    } else {
                        lwSprite.drawFrame(g, 1, 180, currentY - 20, 0, 0, 0);
                    }
                } else {
                    font.drawTextBox(g, lines[i], 0, currentY - 20, 360, 640, 30, 17);
                }
            }
            currentY += lineHeight + 30;
        }
    }

    private void drawHelpText(Graphics g) {
        fillBackground(g);
        if (disp == null) {
            disp = bodyFont.wrapText(texts[51], 360);
            lastTick = System.currentTimeMillis() + 0L;
        }
        drawTextLines(g, disp, 30, 13, bodyFont, false);
    }

    private void drawTitleScreen(Graphics g) {
        fillBackground(g);
        bodyFont.drawTextBox(g, texts[22], 0, 0, 360, 640, 30, 3);
        drawCornerPanel(g, 41, 42);
    }

    private void drawAnimatedHint(Graphics g) {
        // Anchor 33 is HCENTER | BOTTOM, which pins the image to the bottom edge.
        g.drawImage(backgroundImage, 180, 640, 33);
        // The hint shows while the counter is 0 to 4 before increment and hides from 5 to 10.
        // Reaching 11 resets it, giving a blink period of 11 frames.
        if (animCounter++ < 5) {
            if (hintText == null) {
                hintText = texts[50];
            }
            bodyFont.drawText(g, hintText, 180 - (bodyFont.textWidth(hintText) >> 1), 582);
        } else if (animCounter > 10) {
            animCounter = 0;
        }

        addWidget(0, 0, 360, 640, 703);
        drawCornerPanel(g, 40, 40);

        toggleBlink();
        // Keeps repainting so the blink and toggleBlink keep running without input.
        repaintNeeded = true;
    }

    private void toggleBlink() {
        if ((currentState == 7 || currentState == 6) && currentScreen != 3 && autoAdvance) {
            // Track 3 plays on every second call while state 6 or 7 auto-advances outside screen
            // 3.
            if (blinkState2) {
                blinkState2 = false;
                playTrack(3);
            } else {
                blinkState2 = true;
            }
        }
    }

    private void drawScoreScreen(Graphics g) {
        fillBackground(g);
        drawLogo(g);
        if (disp == null) {
            disp = bodyFont.wrapText(introStrings[0], 360);
        }
        drawTextLines(g, disp, 30, 11, bodyFont, false);
        drawCornerPanel(g, 36, 35);
    }

    private void drawLevelInfo(Graphics g) {
        if (disp == null) {
            int levelLen = levelData[currentLevelIndex - 1].length;
            disp = bodyFont.wrapText((new StringBuffer().append(texts[198]).append(" ").append(levelLen - 1).append(" ")
                    .append(texts[199]).append(" ").append(levelLen).append(" ").append(texts[200])).toString(), 360);
        }
        fillBackground(g);
        drawLogo(g);
        drawTextLines(g, disp, 30, 13, bodyFont, false);
        drawCornerPanel(g, 36, 35);
    }

    private void drawStageTransition(Graphics g) {
        int levelLen;
        fillBackground(g);
        bodyFont.drawTextBox(g, texts[211], 0, 583, 360, 0, 30, 3);
        // Forces another frame so the next step runs.
        repaintNeeded = true;
        // Runs one loading step per frame, keyed on the post-incremented animCounter. Values 0, 1
        // and anything above 8 load nothing here.
        switch (animCounter++) {
            case 2:
                disp = null;
                // retryCount rises through 40, 50, 60, 70, 80 and 100 across the steps, before
                // drawProgressBar runs.
                retryCount = 40;
                backgroundImage = null;
                minigameTexts = loadStringTable("/minigame_4.str");
                break;
            case 3:
                retryCount = 50;
                loadResourceTable("/mf");
                labelFont2 = createFont(0, 0,
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"");
                releaseResources();
                pendingText = minigameTexts[1200];
                // Needs minigameTexts from step 2. Step 5 drops that table, so every lookup into
                // it must happen in steps 3 and 4.
                answerText = minigameTexts[1201 + (currentLevelIndex - 1)];
                break;
            case 4:
                retryCount = 60;
                canSelect = true;
                lastRound = false;
                int li = currentLevelIndex - 1;
                levelLen = levelData[li].length;
                positions = new int[levelLen];
                itemTotal = levelLen;
                currentIndex = 0;
                answerIdx = 0;
                progress = 0;
                chosenOption = 1;
                menuLabels = new String[itemTotal][];
                menuTexts = new String[itemTotal][4];
                // Each pick excludes up to the last 40 picks of the same type. Once that history
                // is full, type 3 has only 16 of its 56 values left, and levelLen must fit within
                // that.
                int[] list1 = pickDistinct(levelLen, 80, recentFirst, recentFirstCount);
                int[] list2 = pickDistinct(levelLen, 64, recentSecond, recentSecondCount);
                int[] list3 = pickDistinct(levelLen, 56, recentThird, recentThirdCount);
                int firstIdx = 0; int secondIdx = 0; int thirdIdx = 0;
                for (int idx = 0; idx < levelLen; ++idx) {
                    if (levelData[li][idx] == 1) {
                        // Type 1 picks map to offsets 0 to 9 of one of eight 150-string blocks.
                        // Pick 37 gives 3 * 150 + 7 = 457.
                        positions[idx] = list1[firstIdx] / 10 * 150 + list1[firstIdx] % 10;
                        // Keeps a rolling window of the 40 most recent picks and drops the oldest
                        // once it is full.
                        if (recentFirstCount < 40) {
                            recentFirst[recentFirstCount++] = list1[firstIdx];
                        } else {
                            for (int k = 0; k < 39; ++k) {
                                recentFirst[k] = recentFirst[k + 1];
                            }
                            recentFirst[39] = list1[firstIdx];
                        }
                        ++firstIdx;
                    } else if (levelData[li][idx] == 2) {
                        // Type 2 picks use offsets 10 to 17. Pick 37 gives 4 * 150 + 5 + 10 = 615.
                        positions[idx] = list2[secondIdx] / 8 * 150 + list2[secondIdx] % 8 + 10;
                        if (recentSecondCount < 40) {
                            recentSecond[recentSecondCount++] = list2[secondIdx];
                        } else {
                            for (int k = 0; k < 39; ++k) {
                                recentSecond[k] = recentSecond[k + 1];
                            }
                            recentSecond[39] = list2[secondIdx];
                        }
                        ++secondIdx;
                    } else if (levelData[li][idx] == 3) {
                        // Type 3 picks use offsets 18 to 24. Pick 37 gives 5 * 150 + 2 + 18 = 770.
                        // Eight blocks of 150 end at index 1199, just below the strings read from
                        // 1200 on.
                        positions[idx] = list3[thirdIdx] / 7 * 150 + list3[thirdIdx] % 7 + 10 + 8;
                        if (recentThirdCount < 40) {
                            recentThird[recentThirdCount++] = list3[thirdIdx];
                        } else {
                            for (int k = 0; k < 39; ++k) {
                                recentThird[k] = recentThird[k + 1];
                            }
                            recentThird[39] = list3[thirdIdx];
                        }
                        ++thirdIdx;
                    }
                }
                indexStart = new int[levelLen];
                stringBase = new int[levelLen];
                choiceIds = new int[levelLen];
                for (int idx = 0; idx < levelLen; ++idx) {
                    indexStart[idx] = 0 + positions[idx];
                    int mod = positions[idx] % 150;
                    // Each 150-string block holds 25 question texts, then five strings per
                    // question: four answers and a choice id. Position 457 has offset 7, so its
                    // answers start at 450 + 25 + 35 = 510 and its choice id is at 514.
                    stringBase[idx] = 25 + positions[idx] - mod + mod * 5;
                    choiceIds[idx] = Integer.parseInt(minigameTexts[stringBase[idx] + 4].trim());
                    // Uses labelFont2, which is created in step 3.
                    menuLabels[idx] = labelFont2.wrapText(minigameTexts[indexStart[idx]], 318);
                    menuTexts[idx][0] = minigameTexts[stringBase[idx]];
                    menuTexts[idx][1] = minigameTexts[stringBase[idx] + 1];
                    menuTexts[idx][2] = minigameTexts[stringBase[idx] + 2];
                    menuTexts[idx][3] = minigameTexts[stringBase[idx] + 3];
                }
                break;
            case 5:
                retryCount = 70;
                minigameTexts = null;
                loadResourceTable("/qu");
                menuPanel = createFont(0, 0, null);
                releaseResources();
                break;
            case 6:
                retryCount = 80;
                loadResourceTable("/igmus");
                createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:");
                releaseResources();
                disp = null;
                break;
            case 7:
                retryCount = 100;
                loadResourceTable("/ab");
                abSprite = createFont(0, 0, null);
                releaseResources();
                break;
            case 8:
                retryCount = 100;
                bonusCounter = 5;
                hasSubMenu = true;
                advancing = true;
                busy = true;
                stageStep = 0;
                break;
        }
        drawProgressBar(g);
        drawCornerPanel(g, 40, 40);
    }

    private void drawBoard(Graphics g) {
        int offsetX = 0; int offsetY = 0; int cellId = 1;
        if (epSprite == null) {
            loadResourceTable("/ep");
            epSprite = createFont(0, 0, null);
            releaseResources();
        }
        fillBackground(g);
        drawLogo(g);
        String header = texts[193];

        // Negative ids mark three 60x60 hit areas along the top edge, keeping them apart from cell
        // ids 1 to 20.
        addWidget(0, 0, 60, 60, -2);
        addWidget(150, 0, 60, 60, -3);
        addWidget(300, 0, 60, 60, -4);

        bodyFont.drawText(g, header, 180 - (bodyFont.textWidth(header) >> 1), 95);
        if (boardCells[cellIndex(cursorCol, cursorCol2) - 1] != 0) {

            header = (new StringBuffer().append(texts[194]).append(" ").append(insertDecimalPoints((new StringBuffer().append(boardCells[cellIndex(cursorCol, cursorCol2) - 1]).append("\u00a3")).toString()))).toString();
            // This parses as (360 - width) >> 1, which centres the text like the 180 - width / 2
            // form above.
            bodyFont.drawText(g, header, 360 - bodyFont.textWidth(header) >> 1, 515);
        }
        blinkPending = false;
        for (int row = 0; row < 4; ++row) {
            // Only rows up to completedRows are open. Later rows are drawn as a locked bar with no
            // hit areas. Because the open rows form a prefix, cellId matches the cell number from
            // 1 to 20.
            if (completedRows >= row) {
                for (int col = 0; col < 5; ++col) {
                    if (boardCells[col + row * 5] != 0) {
                        g.setColor(fillColors[0]);
                        g.fillRect(offsetX + 66 + 2, offsetY + 220 + 2, 40, 40);
                        addWidget(offsetX + 66 + 2, offsetY + 220 + 2, 40, 40, cellId);
                        epSprite.drawFrame(g, 2, offsetX + 66, offsetY + 220, 0, 0, 0);
                    } else {
                        g.setColor(0xFF33134B);
                        g.fillRect(offsetX + 66, offsetY + 220, 44, 44);
                        addWidget(offsetX + 66, offsetY + 220, 44, 44, cellId);
                    }
                    epSprite.drawFrame(g, 1, offsetX + 66, offsetY + 220, 0, 0, 0);
                    epSprite.drawFrame(g, 10 + cellIndex(row, col) - 1, offsetX + 66, offsetY + 220, 0, 0, 0);
                    // Cells are 46 pixels apart horizontally and rows 52 pixels apart vertically,
                    // starting from (66, 220).
                    offsetX += 46;
                    ++cellId;
                }
            } else {
                g.setColor(0xFF34134C);
                g.fillRect(65, offsetY + 220, 231, 45);
                epSprite.drawFrame(g, 0, 180, offsetY + 220, 0, 0, 0);
            }
            offsetX = 0;
            offsetY += 52;
        }
        if (cellIndex(cursorCol, cursorCol2) - 1 <= (completedRows + 1) * 5) {
            drawCornerPanel(g, 34, 35);
        } else {
            drawCornerPanel(g, 40, 35);
        }
        int ox = cursorCol2 * 46; int oy = cursorCol * 52;
        int frame = animFrameIdx;
        // Advances the cursor animation every third call, cycling frame 0 to 3, which maps to
        // sprite frames 6 to 9.
        if (animTicks++ > 1) {
            animTicks = 0;
            if (++frame + 6 > 9) {
                frame = 0;
            }
            animFrameIdx = frame;
        }
        colorCursor = cycleTickState(colorCursor);
        if (boardCells[cellIndex(cursorCol, cursorCol2) - 1] != 0) {
            // colorCursor is used as a 1-based index into the colour tables.
            g.setColor(fillColors[colorCursor - 1]);
            g.fillRect(ox + 66 + 2, oy + 220 + 2, 40, 40);
            epSprite.drawFrame(g, 2, ox + 66, oy + 220, 0, 0, 0);
        } else {
            g.setColor(emptyColors[colorCursor - 1]);
            g.fillRect(ox + 66 + 2, oy + 220 + 2, 40, 40);
        }
        epSprite.drawFrame(g, 6 + animFrameIdx, ox + 66, oy + 220, 0, 0, 0);
        epSprite.drawFrame(g, 10 + cellIndex(cursorCol, cursorCol2) - 1, ox + 66, oy + 220, 0, 0, 0);
        repaintNeeded = true;
        if (cheatEnabled) {
            g.setColor(0);
            g.fillRect(0, 0, 50, 15);
            g.setColor(0xFFFFFF);
            g.drawString("CHEAT ENABLE", 1, 1, 20);
        }
    }

    private static int cellIndex(int require, int row) {
        if (require > 3) {
            require = 0;
        } else if (require < 0) {
            require = 3;
        }
        // This reduces to require * 5 + row + 1, a 1-based cell number from 1 to 20. Require 2 and
        // row 3 give 14. A group of 4 wraps to 0 and a group of -1 wraps to 3.
        return 20 - (4 - require) * 5 + row + 1;
    }

    // Picks count distinct random values below max that are not among the first reqCount entries of required.
    private static int[] pickDistinct(int count, int max, int[] required, int reqCount) {
        int[] buffer = new int[count];
        int index = 0;
        boolean finished = false;
        // Loops until count acceptable values are drawn. The caller must leave at least count
        // values below max outside the excluded entries.
        while (!finished) {
            boolean isUnique = true;
            // The remainder lies in -(max-1)..max-1, so its absolute value is in 0..max-1.
            int value = Math.abs(random.nextInt() % max);
            if (index != 0) {
                for (int i = 0; i < index; ++i) {
                    if (buffer[i] == value) {
                        isUnique = false;
                        break;
                    }
                    for (int j = 0; j < reqCount; ++j) {
                        if (required[j] == value) {
                            isUnique = false;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < reqCount; ++i) {
                    if (required[i] == value) {
                        isUnique = false;
                        break;
                    }
                }
            }
            if (isUnique) {
                buffer[index++] = value;
                if (index > count - 1) {
                    finished = true;
                }
            }
        }
        return buffer;
    }

}
