import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static boolean gamePaused = false;
    private static boolean keyLocked = false;
    private boolean firstPaint = true;
    private boolean soundEnabled2 = false;
    private static boolean repaintNeeded = true;
    private static boolean finished2 = false;
    private static int pendingAction = -1;
    private static int[] menuFrames = {22, 21, 2};
    private static int[] menuFrameCounts = {2, 2, 2};
    private static int[] buttonFrames = {12, 13, 14, 12, 13, 14};
    private static int[] cursorFrames = {12, 11, 10, 9, 7, 8};
    private static int[] bonusTable;
    private static int currentAnimState;
    private static int blinkState;
    private static int animTick;
    private int cellSize = 12;
    private static int[] colorPalette;
    private int scrollPos = -65;
    private Graphics bufferGraphics = null;
    private static int frameCount;
    private static int stepCount;
    private static int holdCount;
    private static int idleCount;
    private static int repeatCount;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int animOffset = 0;
    private static String enteredText;
    private char currentChar = ' ';
    private static String statusText;
    private String placeholderText = "XXX";
    private static Sprite countdownSprite;
    private static int[] amounts;
    private static int[] iconX;
    private static int[] rowY;
    private static int[] boxX;
    private static int bonusCounter;
    private static int currentLevelIndex;
    private Sprite menuPanel = null;
    private Sprite labelFont2 = null;
    private boolean advancing = false;
    private boolean cheatEnabled = false;
    private int currentIndex = 0;
    private int itemTotal = 0;
    private int answerIdx = 0;
    private int fontSize = 12;
    private String[][] menuLabels;
    private String[][] menuTexts;
    private int[] choiceIds;
    private static int chosenOption;
    private boolean canSelect = true;
    private boolean lastRound = false;
    private Image background = null;
    private boolean busy = false;
    private int panelCenterY = 320;
    private int panelHalfHeight = 0;
    private int animFrame = 0;
    private boolean skipNextFrame = false;
    private boolean fromServer = false;
    private int firstVisibleItem = 0;
    private static int[] activeOptions;
    private static int progress;
    private String pendingText = null;
    private String answerText = null;
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static byte[][] imageData;
    private static InputStream resourceStream;
    private static String[] strings;
    private static String[] altStrings;
    private static int[] musicTypes;
    private Player player = null;
    private int currentScreen = -1;
    private static int currentState;
    private static boolean soundEnabled;
    private static String[] wrappedLines;
    private static int animCounter;
    private static Random random;
    private static Sprite bodyFont;
    private boolean adsDisabled = false;
    private static Sprite arrowSprite;
    private static int matchCount;
    private int pageOffset = 0;
    private static Vector entries;
    private static HitRegion pendingCell;
    private static Sprite labelFont;
    private static int pressedIndex;
    private static long actionStart;
    private static boolean dragging;
    private static HitRegion draggedCell;
    private static boolean inPlay;
    private static boolean dragging2;
    private static boolean dragActive;
    private static long pressTime;
    private static boolean dragEnabled;

    private void paintChoices(Graphics graphics) {
        // The widget list is cleared once it holds more than 5 entries, so hit regions from an
        // earlier layout do not stay active.
        if (entries.size() - 1 > 4) {
            clearWidgets();
        }

        fillBackground(graphics);
        drawIntroBackground(graphics);

        if (!advancing) {
            // Header panel
            graphics.setColor(196, 33, 0);
            graphics.fillRect(14, 14, 332, 132);
            this.menuPanel.drawFrame(graphics, 0, 14, 14, 0, 0, 0);

            // Draw labels (max 5 visible lines), centred vertically in the header box
            String[] labels = this.menuLabels[this.currentIndex];
            int[] box = {21, 21, 318, 118};
            int left = box[0];
            int top = box[1];
            int length = labels.length;
            int visible = length > 5 ? 5 : length;
            int lineY;
            // With an odd count the middle line lands on the box centre: 3 lines give 59 - 23 - 10
            // = 26 px below the top.
            if (visible % 2 == 1) {
                lineY = top + ((box[3] >> 1) - ((visible - 1) * 23 >> 1) - 10);
            } else {
                lineY = top + ((box[3] >> 1) - (length * 23 >> 1) + 1);
            }
            // At most 5 lines are drawn starting at firstVisibleItem, which must stay within
            // labels.length - visible.
            for (int line = this.firstVisibleItem; line < this.firstVisibleItem + visible; line++) {
                if (currentState != 14) {
                    this.labelFont2.drawTextInBox(graphics, labels[line], left, lineY, box[2], box[3], 20, 17);
                }
                lineY += 23;
            }
            // Scroll arrows when more lines exist below or above
            if (this.firstVisibleItem + 5 < labels.length) {
                this.labelFont2.drawSheetFrame(graphics, 1, 0, 172, 130, 0, 0, 0);
            }
            if (this.firstVisibleItem > 0) {
                this.labelFont2.drawSheetFrame(graphics, 1, 1, 172, 17, 0, 0, 0);
            }

            if (this.cheatEnabled) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 50, 10);
                graphics.setColor(-1);
                graphics.drawString(this.choiceIds[this.currentIndex] + "", 1, 1, 20);
            }

            // Everything related to the selected option inside the box
            int selectedIdx = chosenOption; // 1-based
            int currentItem = this.currentIndex;

            if (canSelect) {
                // Draw highlight box of selected option (normal state)
                currentAnimState = cycleTickState(currentAnimState);
                graphics.setColor(bonusTable[currentAnimState - 1]);
                graphics.fillRect(boxX[selectedIdx - 1], rowY[selectedIdx - 1], 346, 42);
                addWidget(boxX[selectedIdx - 1], rowY[selectedIdx - 1], 346, 42, selectedIdx);
            } else {
                drawSoftKey(graphics, 40, 40);
                // While the choice is confirmed, the bottom strip is repainted with the background
                // to hide the soft key, and then the full clip is restored.
                int clipY = 640 - (labelFont.frameHeight(paddingFor(0)) << 1) - 1;
                graphics.setClip(0, clipY, 360, 640 - clipY + 2);
                fillBackground(graphics);
                drawIntroBackground(graphics);
                graphics.setClip(0, 0, 360, 640);

                // Draw selected box at its default state
                graphics.setColor(0, 68, 196);
                graphics.fillRect(boxX[selectedIdx - 1], rowY[selectedIdx - 1], 346, 42);

                // Blink the selected option
                this.skipNextFrame = true;
                // The chosen box alternates between the two activeOptions colours while matchCount
                // is 0 to 5.
                if (matchCount <= 5) {
                    int color = activeOptions[0];
                    if (matchCount % 2 == 0) {
                        color = activeOptions[1];
                    }

                    graphics.setColor(color);
                    graphics.fillRect(boxX[chosenOption - 1], rowY[chosenOption - 1],
                            346, 42);
                } else {
                    // Blinking done: reset the selection and move on
                    chosenOption = 1;
                    matchCount = 0;
                    this.canSelect = true;
                    this.fontSize = 12;
                    this.firstVisibleItem = 0;
                    if (this.lastRound) {
                        this.answerIdx++;
                        if (this.answerIdx >= this.itemTotal - 1) {
                            this.fromServer = true;
                            bonusCounter = 6;
                        } else {
                            if (this.currentIndex >= this.itemTotal - 1) {
                                this.fromServer = false;
                                bonusCounter = 6;
                            } else {
                                this.currentIndex++;
                                this.advancing = true;
                                this.busy = true;
                                this.panelHalfHeight = 0;
                            }
                        }
                    } else {
                        ++progress;
                        // Outside the last round the sequence ends after two answered items or at
                        // the last item, whichever comes first.
                        if (this.currentIndex >= this.itemTotal - 1 || progress >= 2) {
                            this.fromServer = false;
                            bonusCounter = 6;
                        } else {
                            this.currentIndex++;
                            this.advancing = true;
                            this.busy = true;
                            this.panelHalfHeight = 0;
                        }
                    }

                    this.lastRound = false;
                }
                // matchCount rises once every 4 frames, so the blink runs for about 24 frames.
                if (animCounter++ > 2) {
                    ++matchCount;
                    animCounter = 0;
                }

                blinkState = 0; // reset cursor blink state
            }

            // Option boxes with their icons and texts
            for (int row = 0; row < 2; ++row) {
                if (selectedIdx - 1 != row) {
                    graphics.setColor(0, 68, 196);
                    graphics.fillRect(boxX[row], rowY[row], 346, 42);
                    if (canSelect) {
                        addWidget(boxX[row], rowY[row], 346, 42, row + 1);
                    } else {
                        clearWidgets();
                    }
                }

                this.menuPanel.drawFrame(graphics, 12, iconX[row], rowY[row],
                        0, 0, 0);
                this.menuPanel.drawFrame(graphics, this.fontSize, boxX[selectedIdx - 1],
                        rowY[selectedIdx - 1], 0, 0, 0);
                this.labelFont2.drawString(graphics, this.menuTexts[currentItem][row].trim(),
                        10, rowY[row] + 11);
            }

            // Animated arrow beside the selected option
            ++this.animFrame;
            // animFrame toggles between 0 and 1, so the arrow alternates frames 10 and 11.
            if (10 + this.animFrame > 11) { // only for 2 frames (10 to 11)
                this.animFrame = 0;
            }
            this.menuPanel.drawFrame(graphics, 10 + this.animFrame, iconX[selectedIdx - 1],
                    rowY[selectedIdx - 1], 0, 0, 0);

            // Show soft key
            if (canSelect && !skipNextFrame) {
                drawSoftKey(graphics, 34, 38);
            } else {
                skipNextFrame = false;
            }

            toggleBlinkState();

        } else {

            // Level banner: open the panel, then show the level title
            graphics.setColor(0);
            graphics.fillRect(0, panelCenterY - panelHalfHeight, 360, panelHalfHeight << 1);
            graphics.setColor(-867764);
            graphics.drawLine(0, panelCenterY - panelHalfHeight, 360,
                    panelCenterY - panelHalfHeight);
            graphics.drawLine(0, panelCenterY + panelHalfHeight, 360,
                    panelCenterY + panelHalfHeight);
            if (!this.busy) {
                // (360 - width) >> 1 centres the text, because the shift binds looser than the
                // minus.
                bodyFont.drawString(graphics, strings[209] + " " + (this.currentIndex + 1),
                        360 - bodyFont.stringWidth(strings[209] + " " +
                                (this.currentIndex + 1)) >> 1, 310);
                this.fontSize = 12;
                drawSoftKey(graphics, 36, 38);
            } else {
                // The banner grows by 2 px per frame until its half height reaches 24, which takes
                // 12 frames for a 48 px band around y 320. After that the title and soft key
                // appear.
                if (panelHalfHeight < 23) {
                    this.panelHalfHeight += 2;
                } else {
                    this.busy = false;
                }
            }
        }

        // Set every frame so the animations keep running.
        repaintNeeded = true; // force repaint each frame
    }

    // Moves the option focus (-1 for up, +1 for down, wrapping between the 2 choices)
    private static void advanceFocus(int delta) {
        // Wraps 3 to 1 and 0 to 2, so the value always stays in the 1 to 2 range that the box
        // arrays need.
        chosenOption += delta;
        if (chosenOption > 2) {
            chosenOption = 1;
            return;
        }
        if (chosenOption < 1) {
            chosenOption = 2;
        }
    }

    private void paintIntro(Graphics graphics) {
        if (entries.size() - 1 > 3) {
            clearWidgets();
        }

        // The text is wrapped only while wrappedLines is null, so it must be reset to null before
        // new text can be shown.
        if (wrappedLines == null) {
            String source;
            if (this.fromServer) {
                // For server text the menu images are dropped and the "/c" table is loaded just
                // long enough to build arrowSprite, and then freed.
                source = this.pendingText;
                releaseImages();
                loadResourceTable("/c");
                arrowSprite = createFont(0, 0, null);
                releaseResources();
            } else {
                source = this.answerText;
            }

            // Wrap text into lines for display
            wrappedLines = bodyFont.wrapText(source, 360);
        }

        fillBackground(graphics);
        drawLogo(graphics);

        if (this.fromServer) {
            // Draw colored dots animation
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    graphics.setColor(colorPalette[col]);
                    graphics.fillArc(Math.abs(random.nextInt()) % 360 - 3,
                            Math.abs(random.nextInt()) % 640 - 3, 3, 3, 0, 360);
                }
            }

            if (animTick++ > 10) {
                animTick = 0;
            }
        }

        drawTextLines(graphics, wrappedLines, 30, 13, bodyFont, false);
        drawSoftKey(graphics, 36, 38);

        repaintNeeded = true; // repaint every frame
    }

    /**
     * Frees the menu graphics so the larger table loaded for the intro has room.
     */
    private void releaseImages() {
        this.background = null;
        this.menuPanel = null;
        altStrings = null;
        this.labelFont2 = null;
    }

    private void paintResult(Graphics graphics) {

        if (entries.size() - 1 > 3) {
            clearWidgets();
        }

        String content;
        if (wrappedLines == null) {
            // amounts is indexed by currentLevelIndex - 1, so the level index is 1-based here.
            content = strings[207] +
                    formatCurrency(insertDecimalPoints(amounts[currentLevelIndex - 1] + "\u00a3")) +
                    strings[208];

            wrappedLines = bodyFont.wrapText(content, 355);
        }

        fillBackground(graphics);
        drawLogo(graphics);
        drawTextLines(graphics, wrappedLines, 30, 13, bodyFont, false);
        drawSoftKey(graphics, 36, 38);
    }

    private void paintTitle(Graphics graphics) {
        fillBackground(graphics);

        String note = strings[195];
        // A '^' in the string splits it into two centred lines; without one, only the second line
        // position is used.
        int separatorPos = note.lastIndexOf('^');  // find separator position
        String line1, line2;
        if (separatorPos >= 0) {
            line1 = note.substring(0, separatorPos);
            line2 = note.substring(separatorPos + 1);
            bodyFont.drawString(graphics, line1, 360 - bodyFont.stringWidth(line1) >> 1, 193);
            bodyFont.drawString(graphics, line2, 360 - bodyFont.stringWidth(line2) >> 1, 249);
        } else {
            line2 = note;
            bodyFont.drawString(graphics, line2, 360 - bodyFont.stringWidth(line2) >> 1, 249);
        }

        bodyFont.drawString(graphics, strings[196], 360 - bodyFont.stringWidth(strings[196]) >> 1, 305);
        bodyFont.drawString(graphics, strings[197], 360 - bodyFont.stringWidth(strings[197]) >> 1, 361);

        // The prompt and its full-screen tap area show for 5 frames out of each 12, because
        // animTick runs from 0 to 11 before it resets.
        if (animTick++ < 5) {
            bodyFont.drawString(graphics, strings[50], 360 - bodyFont.stringWidth(strings[50]) >> 1, 600);
            addWidget(0, 0, 360, 640, 703);
        } else {
            if (animTick > 10) {
                animTick = 0;
            }
        }

        // Handle a pending action
        if (pendingAction != -1) {
            // State is persisted only the first time a pending action is seen; after that the
            // canvas switches to state 14 and opens the overlay.
            if (!this.adsDisabled) {
                this.adsDisabled = true;
                persistState(true);
            }

            setScreen(14);
            OverlayScreen.open(strings[211], 0);
        }

        repaintNeeded = true; // trigger repaint every frame

    }

    /**
     * Reads a packed resource file: a 16-bit little-endian entry count, then one 32-bit
     * little-endian start offset per entry, then the data blocks back to back. Any exception is
     * swallowed, so on failure the tables may be left partly filled or null.
     */
    private static void loadResourceTable(String path) {
        try {
            resourceStream = "".getClass().getResourceAsStream(path);

            // Length of resource offset table
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;

            // Read resource offsets
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }

            // Read resource data blocks
            imageData = new byte[resourceCount][];
            int idx = 0;
            while (idx < resourceCount - 1) {
                // A block's size is the next entry's offset minus its own, so the last offset only
                // marks an end and its slot stays null. For offsets {0, 100, 100, 250}, block 0
                // gets 100 bytes, block 1 stays null (size 0) and block 2 gets 150 bytes.
                int size = resourceOffsets[idx + 1] - resourceOffsets[idx];
                if (size > 0) {
                    imageData[idx] = new byte[size];
                    resourceStream.read(imageData[idx]);
                }
                ++idx;
            }

            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            // Silently handle errors
        }
    }

    private static void releaseResources() {
        resourceOffsets = null;
        imageData = null;
        resourceCount = 0;
    }

    /**
     * String table layout: a 16-bit little-endian count, then for each string a 16-bit
     * little-endian byte length and that many bytes. Header bytes 0x03 0x01 give 3 + (1 << 8) =
     * 259 strings. Returns null if reading fails before the array exists; a later failure leaves
     * the remaining slots null.
     */
    private static String[] loadStringTable(String path) {
        String[] result = null;
        try {
            InputStream in = path.getClass().getResourceAsStream(path);

            byte[] header = new byte[2];
            in.read(header);
            int count = (header[0] & 255) | ((header[1] & 255) << 8);
            result = new String[count];

            for (int i = 0; i < count; ++i) {
                // Read size of current string
                byte[] lenBytes = new byte[2];
                in.read(lenBytes);
                int len = lenBytes[0] & 255 | (lenBytes[1] & 255) << 8;

                // Read raw characters
                byte[] raw = new byte[len];
                in.read(raw);

                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int j = 0; j < len; ++j) {
                    // Each byte becomes one char in the range 0 to 255, with no multi-byte
                    // decoding.
                    sb.setCharAt(j, (char) (raw[j] & 255));
                }
                result[i] = sb.toString();
            }

            in.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Tracks load from resource "/" plus the index. A musicTypes value of 0 means MIDI and 1 means
     * WAV. Nothing plays when sound is off or the index is negative.
     */
    private void playTrack(int trackIndex) {
        System.out.println("index------- " + trackIndex);

        if (!soundEnabled || trackIndex < 0) {
            return; // skip if muted or track index invalid
        }

        // The previous player is released first so that only one player holds the audio device.
        stopPlayer(); // stop current track before starting new one

        try {
            // Load and create player for current track
            InputStream in = "a".getClass().getResourceAsStream("/" + trackIndex);
            if (in != null) {
                if (musicTypes[trackIndex] == 0) {
                    this.player = Manager.createPlayer(in, "audio/midi");
                }
                if (musicTypes[trackIndex] == 1) {
                    this.player = Manager.createPlayer(in, "audio/x-wav");
                }

                this.player.addPlayerListener(this);

                if (this.player != null) {
                    this.player.realize();
                    this.player.prefetch();
                }

                System.gc(); // clean up temporary objects
            }

            if (this.player != null) {
                this.player.start();

                // The volume control is looked up but not used
                ((Controllable) this.player).getControl("VolumeControl");

                // currentScreen records the index of the playing track and is -1 when none is
                // playing.
                this.currentScreen = trackIndex;
            }
        } catch (Exception e) {
            // If anything fails, stop the player to release resources
            stopPlayer();
        }
    }

    /**
     * The player is stopped, deallocated and closed in that order, and the reference is cleared
     * even if one of these steps throws.
     */
    private void stopPlayer() {
        if (this.player != null && this.player.getState() != Player.CLOSED) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();

                this.currentScreen = -1;
                this.player = null;
                System.gc();
            } catch (Exception e) {
            }

            this.player = null;
        }
    }

    /**
     * Required by PlayerListener; player events are not acted on.
     */
    public final void playerUpdate(final Player updatedPlayer, final String event, final Object eventData) {
    }

    protected final void pointerPressed(final int x, final int y) {
        if (dragging) {
            pendingCell = null;
        } else {
            dragEnabled = false;
            inPlay = true;
            if (currentState == 14) {
                OverlayScreen.onPress(x, y);
            } else {
                // A press after a drag that has run longer than 300 ms only ends that drag and
                // selects nothing.
                if (dragActive && dragging2 && System.currentTimeMillis() - pressTime > 300L) {
                    dragActive = false;
                    pendingCell = null;
                    return;
                }

                int index;
                // Searching from the end lets later-added widgets take precedence over earlier
                // ones that overlap them. The index is -1 when nothing was hit.
                for (index = entries.size() - 1; index >= 0; --index) {
                    HitRegion region;
                    if ((region = (HitRegion) entries.elementAt(index)).contains(x, y)) {
                        pendingCell = region;
                        break;
                    }
                }

                pressedIndex = pendingCell == null ? -1 : index;
            }

        }
    }

    protected final void pointerDragged(final int x, final int y) {
        if (dragging) {
            pendingCell = null;
        } else {
            // The drag start time is taken only on the first drag event, so the 300 ms check
            // measures the whole drag.
            if (!dragActive) {
                pressTime = System.currentTimeMillis();
            }

            dragEnabled = false;
            dragActive = true;
            if (currentState == 14) {
                OverlayScreen.onDrag(x, y);
            } else {
                if (dragging2) {
                    int index;
                    for (index = entries.size() - 1; index >= 0; --index) {
                        HitRegion region;
                        if ((region = (HitRegion) entries.elementAt(index)).contains(x, y)) {
                            pendingCell = region;
                            break;
                        }
                    }

                    pressedIndex = pendingCell == null ? -1 : index;
                }

            }
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        if (dragging) {
            pendingCell = null;
        } else {
            // After a release, press, drag and release events only clear the pending cell until
            // dragging is reset, and setWidgetState is ignored meanwhile.
            dragging = true;
            actionStart = System.currentTimeMillis();
            dragEnabled = true;
            inPlay = false;
            dragActive = false;
            if (currentState == 14) {
                OverlayScreen.onRelease(x, y);
            } else {
                int index;
                for (index = entries.size() - 1; index >= 0; --index) {
                    HitRegion region;
                    if ((region = (HitRegion) entries.elementAt(index)).contains(x, y)) {
                        pendingCell = region;
                        draggedCell = region;
                        break;
                    }
                }

                pressedIndex = pendingCell == null ? -1 : index;
            }

        }
    }

    private static void clearWidgets() {
        entries.removeAllElements();
        System.gc();
    }

    private static void addWidget(int x, int y, int width, int height, int actionId) {
        // A full-screen tap area leaves the soft key row free
        if (actionId == 703 && width == 360 && height == 640) {
            height = 638 - (labelFont.frameHeight(paddingFor(0)) << 1);
        }
        HitRegion region = new HitRegion(x, y, width, height, actionId);
        // A region with the same bounds is already registered, so the call is ignored rather than
        // stacking duplicates.
        if (indexOfWidget(region) != -1) {
            return;
        }
        entries.addElement(region);
        pendingCell = null;
    }

    private static int pressedActionId() {
        int id = -1;
        if (pendingCell != null) {
            id = pendingCell.actionId;
        }
        return id;
    }

    private static int paddingFor(final int style) {
        switch (style) {
            case 0:
                return 0;
            case 1:
                return 8;
            case 2:
                return 16;
            case 3:
            case 6:
                return 8;
            case 4:
                return 24;
            case 5:
                return 24;
            default:
                return 0;
        }
    }

    // Frame index for a widget style; state 1 selects the pressed frame
    private static int frameForState(int style, int state) {
        int frame;
        switch (style) {
            case 0:
                frame = state == 1 ? 1 : 0;
                break;
            case 1:
                frame = state == 1 ? 3 : 2;
                break;
            case 2:
                frame = state == 1 ? 5 : 4;
                break;
            case 3:
            case 6:
                frame = state == 1 ? 3 : 2;
                break;
            case 4:
                frame = state == 1 ? 8 : 7;
                break;
            case 5:
                frame = state == 1 ? 8 : 6;
                break;
            default:
                frame = state == 1 ? 1 : 0;
                break;
        }
        return frame;
    }

    private static void drawWidget(Graphics graphics, int index) {
        HitRegion region = (HitRegion) entries.elementAt(index);
        if (region != null && region.style != -1) {
            labelFont.drawFrame(graphics, region.reserved3, region.x, region.y, 0, 0, 0);
            // reserved1 and reserved2 hold the content position and reserved3 the sprite frame,
            // all filled in by addTextWidget. Styles 3 and 6 draw icon 1 or 2 in place of text.
            if (region.style != 3 && region.style != 6) {
                bodyFont.drawString(graphics, region.label, region.reserved1, region.reserved2);
                return;
            }
            if (region.style == 3) {
                countdownSprite.drawIcon(graphics, 1, region.reserved1, region.reserved2, 0);
                return;
            }
            countdownSprite.drawIcon(graphics, 2, region.reserved1, region.reserved2, 0);
        }
    }

    private static int addTextWidget(final String text, final int x, final int y, final int style,
                                     final int spare, final int actionId) {
        // Create a preview widget
        final HitRegion previewCell = new HitRegion(text, x, y, style, 0, actionId);

        // Spritesheet frame for this element
        final int pad = paddingFor(style);
        final int closestFrame = frameForState(style, 0);

        // Widget size from the padded frame
        final int width = (labelFont.frameWidth(pad) << 1);
        final int height = (labelFont.frameHeight(pad) << 1);

        // Size of the inner content: text by default, an icon for styles 3 and 6
        int markerWidth = bodyFont.stringWidth(text);
        int markerHeight = 20;
        if (style == 3) {
            markerWidth = countdownSprite.frameWidth(1);
            markerHeight = countdownSprite.frameHeight(1);
        }
        if (style == 6) {
            markerWidth = countdownSprite.frameWidth(2);
            markerHeight = countdownSprite.frameHeight(2);
        }

        // Center the inner content inside the field
        final int markerX = (x + ((width - markerWidth) >> 1));
        int markerY = (y + ((height - markerHeight) >> 1));

        // Small manual offset for text styles
        if (style == 0 || style == 1) {
            markerY += 2;
        }

        // Fill cell data and register it
        previewCell.width = width;
        previewCell.height = height;
        previewCell.reserved1 = markerX;
        previewCell.reserved2 = markerY;
        previewCell.reserved3 = closestFrame;

        // Check for duplicate, update if needed
        int pos = indexOfWidget(previewCell);
        // Re-registering an existing widget keeps its stored state and the matching frame, so a
        // pressed state survives the widget being rebuilt each frame.
        if (pos != -1) {
            previewCell.itemId = getWidgetValue(pos);
            previewCell.reserved3 = frameForState(style, previewCell.itemId);
            entries.setElementAt(previewCell, pos);
            return pos;
        } else {
            entries.addElement(previewCell);
            pendingCell = null;
            return entries.size() - 1;
        }
    }

    private static void setWidgetState(int index, int state) {
        // Ignored while a release is being handled, so a widget's state cannot change under the
        // pending action.
        if (dragging) {
            return;
        }
        HitRegion region = (HitRegion) entries.elementAt(index);
        region.itemId = state;
        region.reserved3 = frameForState(region.style, state);
        entries.setElementAt(region, index);
    }

    private static int getWidgetValue(final int index) {
        final HitRegion region = (HitRegion) entries.elementAt(index);
        return region.itemId;
    }

    /**
     * Widgets count as the same when position and size match; label, style and action id are
     * ignored. The search runs from the end, so the most recently added match wins.
     */
    private static int indexOfWidget(final HitRegion cell) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            final HitRegion widget = (HitRegion) entries.elementAt(i);
            if (widget.x == cell.x &&
                    widget.y == cell.y &&
                    widget.width == cell.width &&
                    widget.height == cell.height) {
                return i;
            }
        }
        return -1;
    }
}
