/*
 * Runs a box-opening prize game, plus an episode quiz mode, on one full-screen 360 by 640 MIDP
 * Canvas. A thread started by the constructor repaints about every 50 ms. Each paint turns a
 * released touch widget or a queued key into one action for handleInput, and then paintScreen
 * draws the screen chosen by currentState; state 9 is split further by gameMode and state 8 by
 * episodeState. Most state is static and shared between screens, including animCounter,
 * wrappedLines, fullRedrawPending and the entries list of touch widgets. Graphics come from packed
 * tables read through loadResourceTable, loadSprite and releaseResources in that order, and
 * progress is kept in the DOND and AMT record stores.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Set by drawButtonPair when it draws a real left label, and cleared when label id 40 removes
     * that label again. The about screen accepts action 18 only while it is set.
     */
    private static boolean firstSoftKeyShown = false;
    /**
     * The same flag for the right label. The about screen accepts action 19 only while it is set.
     */
    private static boolean secondSoftKeyShown = false;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set the run loop keeps spinning but
     * skips repaint, so no frame logic or input handling runs.
     */
    private static boolean paused = false;
    /**
     * True at start and after hideNotify pauses, so the next showNotify resets input and redraw
     * state. Any other showNotify returns at once.
     */
    private boolean resumePending = true;
    /**
     * Armed by showNotify so that only the first hideNotify after a show pauses the game and stops
     * the music.
     */
    private boolean pauseArmed = false;
    private static boolean repaintNeeded = true;
    /**
     * Set when exit is confirmed on screen 16. The run loop then ends and tears the MIDlet down on
     * its own thread.
     */
    private static boolean quitRequested = false;
    /**
     * Time at which the current frame started; the run loop waits until 50 ms have passed since
     * then. Some painters restamp it after a slow resource load.
     */
    private long lastTickTime = 0L;
    private static boolean exiting = false;
    /**
     * Action queued by keyPressed and taken by paint once per frame. Digits 0 to 9 give 1 to 10,
     * star gives 11, pound 12, and key codes 1 to 7, taken by absolute value, give 13 to 19.
     */
    private static int pendingAction = -1;
    /**
     * Action for the overlay of state 14, with its own coding: key codes 1 to 7 give 21 to 26 (5
     * and 6 both give 25), digits give 1 to 10, and star or pound 11.
     */
    private static int lastKeyAction = -1;
    private static int currentEffectMode = 0;
    /**
     * Frame and hold tables come in pairs of equal length for animateBanker, and each bit of
     * bankerAnimFlags plays one pair. This pair plays under bit 2, and its last frame is also the
     * pose paintState keeps in gameMode 0 after the intro's second message.
     */
    private static int[] bankerOpenFrames = {2, 21, 22};
    private static int[] bankerOpenDelays = {1, 1, 10};
    /**
     * Bit 4 plays this pair, wrapping back to its first entry instead of ending.
     */
    private static int[] bankerCloseFrames = {22, 21, 2};
    private static int[] bankerCloseDelays = {2, 2, 2};
    /**
     * bankerShakeFrames and bankerShakeDelays both hold 14 entries, and the durations add up to 122.
     */
    private static int[] bankerShakeFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    /**
     * Bit 0x20 plays this pair and hands back to bit 1 after its last entry.
     */
    private static int[] bankerShakeDelays = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    /**
     * Bit 8 plays this pair. After its last entry animateBanker keeps that frame and switches to
     * bit 0x40.
     */
    private static int[] bankerCallFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    private static int[] bankerCallDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Indexed by mouthFrame while bit 0x40 is set. mouthFrame stays between 0 and 3, so only the
     * first four entries are used.
     */
    private static int[] bankerTalkFrames = {12, 13, 14, 12, 13, 14};
    /**
     * Bit 0x10 plays this pair and hands back to bit 1 after its last entry.
     */
    private static int[] bankerHangUpFrames = {12, 11, 10, 9, 7, 8};
    private static int[] bankerHangUpDelays = {5, 3, 2, 3, 2, 2};
    /**
     * The button press on banker screen 8 steps through this pair. Each frame number is offset by
     * 1 after an accepted offer and by 6 after a refused one.
     */
    private static int[] dealButtonFrames = {0, 1, 2, 2, 3, 4};
    private static int[] dealButtonDelays = {1, 1, 2, 2, 1, 1};
    /**
     * gameMode before the last changeState. Resuming from pause checks it to decide between a
     * board redraw and a popup redraw.
     */
    private static int previousGameMode = 0;
    /**
     * The last gameMode entered through changeState other than the pause menu, 5. Resuming from
     * pause returns to it.
     */
    private static int menuReturnState = 0;
    /**
     * Index into strings of the intro message in gameMode 0. advanceStage moves it from 63 to 67,
     * and 68 marks the intro as finished, so the next key starts the board.
     */
    private static int introMessageId = 63;
    /**
     * Mouth cycles counted by updateStage. Talking stops once it reaches twice linesCount;
     * setMessage and the paging methods reset it.
     */
    private static int talkCycles = 0;
    /**
     * Counts calls to paintBlink; one blink cycle spans 52 calls.
     */
    private int blinkTimer = 0;
    /**
     * Asks paintState to redraw the speech popup from wrappedLines once the screen's own full
     * redraw is done. setMessage raises it and the painters clear it.
     */
    private static boolean popupRedrawPending = true;
    /**
     * Tells the current painter to redraw its whole background instead of only the parts that
     * change; most painters clear it after drawing. setScreen and changeState raise it.
     */
    private static boolean fullRedrawPending;
    /**
     * Lets the board restart track 2 once after the round labels finish sliding in.
     */
    private boolean boardTrackPending = true;
    /**
     * Index of the next priceMultipliers entry. computeOffer advances it on every call and
     * startBoard resets it to 0.
     */
    private int offerRound = 1;
    /**
     * Pulse colours for the quiz option highlight, picked with colorCursor - 1. Entry 10 fills the
     * offer panel background.
     */
    private static int[] highlightColors;
    /**
     * Position returned by nextPulse, 1 to 5 once running, used as a 1-based colour index by the
     * quiz and the episode board.
     */
    private static int colorCursor;
    /**
     * Direction flag shared by nextPulse and the main menu pulse in paintMainMenu, so advancing
     * one can turn the other round.
     */
    private boolean countingDown = false;
    /**
     * Set when one of the two offer answers is pressed on banker screen 8. It starts the press
     * animation and blocks a second answer.
     */
    private boolean dealChoiceMade = false;
    private boolean bankerTalkShown = false;
    /**
     * True when the last offer was refused. It picks the press animation frames and decides what
     * follows the animation.
     */
    private static boolean noDealChosen;
    private static int blinkState;
    /**
     * Tick counter reused on banker screen 7, for the character reveal and the pause before the
     * offer panel, and on screen 8 to cap the press animation.
     */
    private int offerTicks = 0;
    /**
     * Bit mask of the animations played by animateBanker: 1 the mouth sub-frame with updateStage,
     * 2 the bankerOpen pair, 4 the bankerClose pair, 8 the bankerCall pair, 0x10 the bankerHangUp
     * pair, 0x20 the bankerShake pair and 0x40 bankerTalkFrames. 0x80 is turned into 1 by the
     * first call.
     */
    private static int bankerAnimFlags;
    /**
     * Index into whichever frame table the active animation bit uses.
     */
    private static int bankerAnimStep;
    /**
     * Sub-frame of the talking mouth: 0 to 2 while talking, held at 3 once updateStage finishes.
     */
    private static int mouthFrame;
    /**
     * Calls spent on the current animation frame. A frame advances once this passes its entry in
     * the delay table; toggleBlinkState also counts with it.
     */
    private static int animHoldTicks;
    /**
     * Counts paints since its last reset, so a music track can start a fixed number of frames
     * later.
     */
    private int frameCounter = 0;
    /**
     * Set by paintFinalResult from its comparison of the offer with the own box. It chooses the
     * dots, the arrow frame and track 1 or 11.
     */
    private boolean bonusUnlocked = false;
    /**
     * Blink counter for the tap prompts. Most users show the prompt while it is below 5 and reset
     * it after 10.
     */
    private static int promptBlinkTicks;
    /**
     * Vertical offset added to every part of the card panel drawn by drawPanel and drawCard.
     */
    private int baseY = 12;
    private static int[] colorPalette;
    /**
     * X of the character sliding in on the final result screen, from -65 to 0.
     */
    private int scrollPos = -65;
    /**
     * Set by the first tap on the final result screen; the next tap goes on to the statistics.
     */
    private boolean ending = false;
    /**
     * Final result phase, 0 to 3, advanced in paintFinalResult.
     */
    private int resultPhase = 0;
    /**
     * Graphics that paintFinalResult draws into. It is replaced while arrowSprite is still
     * unloaded and whenever graphicsPending is set.
     */
    private Graphics cachedGraphics = null;
    /**
     * Raised when a game ends so that paintFinalResult records the result once.
     */
    private boolean resultRecordPending = false;
    /**
     * Set by hideNotify so that paintFinalResult takes the next Graphics it is given.
     */
    private boolean graphicsPending = false;
    /**
     * Added to the card frame in drawPanel. It climbs in steps of 22 up to 66.
     */
    private static int panelFrameOffset;
    /**
     * Horizontal shift of the card panel drawings.
     */
    private static int panelOffsetX;
    /**
     * A negative value makes drawLoading idle that many frames first; callers set it to -10.
     */
    private int loadingDelay = 0;
    /**
     * Position and size of the speech popup, set by setMessage and read when paintState redraws
     * it.
     */
    private static int boxLeft;
    private static int boxTop;
    private static int messageBoxWidth;
    private static int boxHeight;
    /**
     * Set by drawPanel when an opened prize below index 11 starts its track. Read by
     * getBankerPhrase and cleared by showOpenPrompt.
     */
    private boolean lowValueOpened = false;
    /**
     * The same flag for prizes of index 11 and above.
     */
    private boolean highValueOpened = false;
    /**
     * Previous picks among the rotating phrases, so the same phrase is not chosen twice in a row.
     */
    private int lastBankerPhrase = 0;
    private int lastHostPhrase = 0;
    /**
     * Lines for the about screen, gathered from two string tables by paintLoading.
     */
    private static String[] aboutLines;
    private Sprite epSprite = null;
    /**
     * Sprite shown for the special prizes in gameMode 7, loaded from /s. Its visible flag drives
     * that mode.
     */
    private Sprite transitionSprite = null;
    /**
     * Progress bar colours and fill percentage, 0 to 100, drawn by drawProgressBar.
     */
    private static int progressBorderColor;
    private static int progressFillColor;
    private static int loadProgress;
    /**
     * Indices into strings for the labels of the two option rows.
     */
    private static int[] optionLabelIds;
    /**
     * Indices into strings for the two help rows.
     */
    private static int[] helpLabelIds;
    /**
     * Indices into strings for the two rows of the saved-name question.
     */
    private static int[] confirmIds;
    /**
     * Keypad layout for drawKeypad: vertical shift, key pitch, erase-key offset, hint offset and
     * left margin.
     */
    private static int keypadOffsetY;
    private static int keySpacing;
    private static int eraseOffsetY;
    private static int hintOffsetY;
    private static int keypadStartX;
    private static int cellCount;
    /**
     * Counter for the menu's slide-in, capped at 180.
     */
    private static int menuIntroTicks;
    /**
     * Vertical position of the menu list. 332 is its resting value, and the rows are drawn only
     * there.
     */
    private static int listOffset;
    private static final int[] menuPulseColors;
    /**
     * Position in menuPulseColors, moved back and forth while the selected menu row is drawn.
     */
    private static int menuPulseStep;
    /**
     * Extra spacing of the arrow pairs, 0 to 4, stepped by animateWobble.
     */
    private static int wobbleOffset;
    private static boolean wobbleShrinking;
    /**
     * Set when the menu rows must be drawn again, for example after highlightRows changes a row's
     * state.
     */
    private static boolean listRebuild;
    /**
     * Blink counter for the promo icon.
     */
    private static int promoBlinkTicks;
    /**
     * Main menu row remembered when an item is chosen, restored when the menu opens again.
     */
    private int lastMenuChoice = 0;
    /**
     * Main menu lists of string indices. Item 3 is the promo row drawn with an icon and 218 the
     * alternate overlay row; paintMainMenu picks one list from promoEnabled and promoExtended.
     */
    private static int[] menuItemsWithPromo;
    private static int[] menuItemsExtended;
    private static int[] menuItemsNoPromo;
    /**
     * Toggled by replayMenuTrack so that track 3 restarts only on every other call.
     */
    private boolean menuTrackDue = true;
    /**
     * The list paintMainMenu chose. handleInput and highlightRows use its length as the row count.
     */
    private int[] currentMenuItems;
    /**
     * Index in entries of the promo row widget, redrawn under the blinking icon.
     */
    private int promoWidgetIndex = 0;
    /**
     * First about line shown; the arrows move it by one.
     */
    private static int aboutFirstLine;
    /**
     * Set by drawAboutScreen from the current position and read by handleInput before scrolling.
     */
    private boolean canScrollUp = false;
    private boolean canScrollDown = true;
    /**
     * Wrapped text of the current rules page, cached until turnRulesPage clears it.
     */
    private String[] rulesLines;
    /**
     * First shown line of the rules page.
     */
    private int lineOffset = 0;
    private int optionIndex = 0;
    /**
     * Last 20 results for the graph, oldest first and newest at index 19; 0 marks an empty slot.
     */
    private static int[] winningsHistory;
    /**
     * Cursor on the saved-name question, 0 for the first row and 1 for the second.
     */
    private int cursorIndex = 0;
    /**
     * Touch keypad characters: 36 keys in rows of 10, 10, 9 and 7, matching the breaks drawKeypad
     * makes after keys 9, 19, 28 and 35.
     */
    private static char[] keypadChars;
    /**
     * The name as drawn, padded with underscores.
     */
    private static String nameDisplay;
    /**
     * True when a saved name exists, so the keypad screen asks whether to use it instead of
     * showing keys.
     */
    private boolean savedNamePrompt = false;
    /**
     * Set once the name reaches 9 characters. multiTapKey then ignores keys until a character is
     * erased.
     */
    private boolean nameComplete = false;
    /**
     * Character chosen so far by the pending multi-tap key, added on commit.
     */
    private char currentChar = ' ';
    /**
     * Name being typed, at most 9 characters.
     */
    private static String enteredText;
    /**
     * Multi-tap sets indexed by action minus 1. Action 1, digit 0, gives a space; action 2, digit
     * 1, an underscore; action 3, digit 2, A, B or C; and so on up to action 10.
     */
    private static char[][] keyCharSets;
    /**
     * Length of the pending key's set, 0 when no key is pending.
     */
    private int keyCharCount = 0;
    /**
     * Next position in the pending key's set.
     */
    private int cycleIndex = 0;
    /**
     * Characters added so far. The keypad offers to continue once it passes 2.
     */
    private int entryCount = 0;
    /**
     * Action of the pending multi-tap key, or -1.
     */
    private int lastKey = -1;
    private RecordStore recordStore = null;
    /**
     * Winnings of the last game in pence, from the accepted offer or the own box.
     */
    private int finalWinnings = 0;
    /**
     * Set when an offer was accepted. It changes the result texts and which statistics pair is
     * updated.
     */
    private boolean dealTaken = false;
    /**
     * Set once a name has been saved; stored in the first byte of the DOND record.
     */
    private boolean nameSaved = false;
    /**
     * Episode results for 20 levels, in pounds; 0 marks an unplayed cell.
     */
    private int[] boardCells = new int[20];
    /**
     * Best and worst results in pence, kept apart for games with and without an accepted offer; 0
     * means none yet.
     */
    private int highestNoDeal = 0;
    private int lowestNoDeal = 0;
    private int highestDeal = 0;
    private int lowestDeal = 0;
    /**
     * Saved player name. persistDond(true) copies enteredText into it.
     */
    private String playerName = "XXX";
    private static int nameLength;
    /**
     * Running total of all winnings: whole pounds here, and the remaining pence, 0 to 99, in
     * totalWonPence.
     */
    private static long totalWonPounds;
    private static int totalWonPence;
    private static Sprite promoSprite;
    /**
     * Question tiers for each of the 20 episode levels. The length is the number of questions and
     * each value, 1 to 3, picks the pool.
     */
    private static int[][] levelData;
    /**
     * Target in pounds for each level. A result is stored only if it reaches the level's entry.
     */
    private static int[] amounts;
    /**
     * Pulse colours for the episode cursor on empty and on filled cells, picked with colorCursor -
     * 1.
     */
    private static int[] emptyColors;
    private static int[] fillColors;
    /**
     * Positions of the quiz option rows, indexed by option minus 1.
     */
    private static int[] iconX;
    private static int[] rowY;
    private static int[] boxX;
    /**
     * Sub-screen of state 8: 1 board, 2 intro, 3 level info, 4 quiz loading, 5 questions, 6 quiz
     * result, 7 level target and 8 all levels filled.
     */
    private static int episodeState;
    /**
     * Set after the first episode entry, so later entries skip the intro and keep the
     * recent-question lists.
     */
    private boolean initialized = false;
    /**
     * Intro text of the episode mode, loaded by paintLoading.
     */
    private String[] introStrings = new String[1];
    /**
     * Recently used question numbers of each tier, up to 40, which pickDistinct avoids; -1 fills
     * unused slots.
     */
    private static int[] recentFirst;
    private static int[] recentSecond;
    private static int[] recentThird;
    /**
     * Number of used slots in each recent list.
     */
    private int recentFirstCount = 0;
    private int recentSecondCount = 0;
    private int recentThirdCount = 0;
    /**
     * Number of full episode rows from the top. One row beyond them is open for play.
     */
    private static int completedRows;
    /**
     * Episode cursor cell, with the matching 1-based level number in currentLevelIndex.
     */
    private static int episodeRow;
    private static int episodeCol;
    private static int currentLevelIndex;
    private Sprite quizSprite = null;
    private Sprite quizFont = null;
    /**
     * Set while a quiz is running. The pause menu then works through states 8 and 21 instead of
     * gameMode.
     */
    private boolean quizActive = false;
    /**
     * Set when the game was started from the episode board, so its result is stored in boardCells.
     */
    private boolean episodeMode = false;
    /**
     * Set while the question-number banner is shown before a question.
     */
    private boolean showingBanner = false;
    /**
     * Filled episode cells when last counted. drawLoading compares against it to notice the moment
     * all 20 become filled.
     */
    private int filledCount = 0;
    /**
     * Tick counter and frame of the episode cursor animation.
     */
    private int animTicks = 0;
    private int animFrameIdx = 0;
    private boolean cheatEnabled = false;
    private boolean fullGridMode = false;
    private int[] comboA = {1, 12, 11, 12, 1};
    private int[] comboB = {11, 12, 11, 12, 1};
    private int comboAIndex = 0;
    private int comboBIndex = 0;
    /**
     * Current question, number of questions and correct answers in the quiz.
     */
    private int questionIndex = 0;
    private int questionCount = 0;
    private int correctAnswers = 0;
    /**
     * Quiz sprite frame drawn on the selected option.
     */
    private int selectedBoxFrame = 12;
    /**
     * Per question: wrapped question lines, four answer texts, string indices and the correct
     * option, 1-based.
     */
    private String[][] questionLines;
    private String[][] answerTexts;
    private int[] questionTextIds;
    private int[] answerTextBase;
    private int[] correctChoices;
    /**
     * Selected quiz option, 1 or 2.
     */
    private static int chosenOption;
    /**
     * String index of each question, built by paintQuizLoading.
     */
    private int[] questionSlots;
    /**
     * False while the chosen answer blinks, which blocks further choices.
     */
    private boolean canSelect = true;
    private boolean answerCorrect = false;
    private Image background = null;
    /**
     * True while the banner grows by 2 per frame up to a half height of 23.
     */
    private boolean bannerOpening = false;
    /**
     * Centre line and half height of the banner.
     */
    private int panelCenterY = 320;
    private int panelHalfHeight = 0;
    /**
     * Arrow animation frame beside the selected option, 0 or 1.
     */
    private int animFrame = 0;
    /**
     * Skips the soft keys for one frame after an answer blink.
     */
    private boolean skipNextFrame = false;
    /**
     * Outcome of the last quiz, set when episodeState becomes 6.
     */
    private boolean quizPassed = false;
    /**
     * First question line shown in the header.
     */
    private int firstVisibleItem = 0;
    /**
     * Colours for the blinking answer; blinkColors takes a copy of the right or wrong pair.
     */
    private static int[] correctBlinkColors;
    private static int[] wrongBlinkColors;
    private static int[] blinkColors;
    /**
     * Wrong answers in this quiz; the second one ends it.
     */
    private static int wrongAnswers;
    /**
     * Texts for the two quiz outcomes, read from the quiz string table while it is loaded.
     */
    private String quizPassText = null;
    private String quizFailText = null;
    /**
     * Contents of the resource table opened by loadResourceTable. loadSprite reads imageData by
     * index, so it only works between the open and releaseResources.
     */
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static byte[][] imageData;
    private static InputStream resourceStream;
    /**
     * Main string table, indexed by the numeric ids used throughout.
     */
    private static String[] strings;
    /**
     * Quiz strings, kept only while paintQuizLoading builds the questions.
     */
    private static String[] quizStrings;
    /**
     * Format of each track resource /0 to /12: 0 is MIDI and 1 WAV.
     */
    private static int[] musicTypes;
    /**
     * Player of the current track, or null.
     */
    private Player player = null;
    private int currentTrack = -1;
    /**
     * Time stamp shared by the splash delay, the timed notices, the multi-tap timeout and the
     * all-levels check; -1 clears it.
     */
    private static long lastTick;
    /**
     * Frames left during which keyPressed ignores keys and paint drops releases. The run loop
     * counts it down once per frame.
     */
    private static int inputDelay;
    /**
     * Cleared when hideNotify interrupts track 3, which stops replayMenuTrack from restarting it.
     */
    private static boolean menuMusicAllowed;
    /**
     * Current screen, chosen by setScreen and dispatched by paintScreen and handleInput.
     */
    private static int currentState;
    /**
     * Sub-state of screen 9: 0 intro messages, 1 greeting, 2 board, 3 price list, 4 banker, 5
     * pause menu, 6 quit question, 7 special prize and 9 final result.
     */
    private static int gameMode;
    /**
     * Whether music plays; playTrack returns at once while it is false.
     */
    private static boolean soundEnabled;
    /**
     * Wrapped lines of the current message, shared by many screens. Setting it to null makes the
     * next painter wrap its own text again.
     */
    private static String[] wrappedLines;
    private static String hintText;
    /**
     * General tick counter shared by animations, loaders and timers. setScreen and changeState
     * reset it, and screens that run several users at once share its timing.
     */
    private static int animCounter;
    /**
     * Cursor of the menu on screen: main menu rows, pause rows 15 to 19, option rows 9 and 10,
     * help rows or rules pages.
     */
    private int menuCursor = 0;
    private static Random random;
    /**
     * Lines per popup page and the first line of the current page.
     */
    private static int linesCount;
    private static int lineIndex;
    private static Sprite bodyFont;
    private static String appVersion;
    /**
     * Promo flags. The first two come from OverlayScreen and promoVisited is saved in the DOND
     * record.
     */
    private boolean promoEnabled = true;
    private boolean promoExtended = true;
    private boolean promoVisited = false;
    /**
     * Set when all 20 episode cells first become filled.
     */
    private boolean bonusPending = false;
    /**
     * Background sprite from /sb, drawn centred by drawBackgroundSprite and used under clips to
     * erase parts of a screen.
     */
    private Sprite backgroundSprite = null;
    /**
     * Loading-screen sprite from /gl, dropped when loading ends.
     */
    private Sprite glossSprite = null;
    /**
     * Image from a PNG resource, drawn by drawBackdrop and the hint screen, and dropped before a
     * game.
     */
    private Image backgroundImage = null;
    /**
     * Title font from /igms.
     */
    private Sprite alphabetFont = null;
    /**
     * Font of the speech popups, which also wraps their text.
     */
    private Sprite lineSprite = null;
    /**
     * Font of the revealed offer, from /pt.
     */
    private Sprite offerFont = null;
    private Sprite dealOfferFont = null;
    /**
     * Fixed-width font of the price labels, from /pt.
     */
    private Sprite prizeLabelFont = null;
    /**
     * Font of the final amount, from /cf.
     */
    private Sprite numberFont = null;
    /**
     * Banker sprite from /w. Frames 15, 19 and 28 have sub-frames drawn by drawSubFrame for small
     * animations.
     */
    private Sprite characterSprite = null;
    /**
     * Title background sprite from /w, dropped once the board starts.
     */
    private Sprite bannerSprites = null;
    /**
     * Table sprite from /ab, with variants 0 and 1.
     */
    private Sprite tableSprite = null;
    /**
     * Dialog tiles from /d; dialogArrowSprite holds the pointer drawn under the box.
     */
    private Sprite dialogSprite = null;
    private Sprite dialogArrowSprite = null;
    /**
     * Offer panel and its button frames from /w, loaded only when an offer is shown.
     */
    private Sprite dealPanelSprite = null;
    private Sprite priceTagSprite = null;
    /**
     * Box sprite from /b: frame 2 plus the box index draws a closed box, 24 plus the index the
     * cursor's box and 46 to 51 the bounce overlay.
     */
    private static Sprite boardSprite;
    /**
     * Card panel frames from /cb.
     */
    private static Sprite cardBackSprite;
    /**
     * Result arrow frames from /c: 0 and 1 alternate, 2 is the other outcome.
     */
    private static Sprite arrowSprite;
    /**
     * Fonts of the statistics screen, from /sf.
     */
    private static Sprite amountFont;
    private static Sprite statsFont;
    /**
     * Board step in gameMode 2: 1 while the prompt or labels show, 2 while choosing, 3 while the
     * card panel shows the opened box.
     */
    private int boardStage = 1;
    /**
     * Set while the round labels slide in; board input waits for it to clear.
     */
    private static boolean animating;
    /**
     * Set while the selection overlay steps through its bounce frames.
     */
    private static boolean bounceActive;
    /**
     * Set while the card panel covers the board or the result screen.
     */
    private static boolean boardHidden;
    /**
     * Set by onTileChosen when the last box of a stage was opened, so the price list hands over to
     * the banker.
     */
    private static boolean roundOver;
    /**
     * Step of the selection bounce, 0 to 5, reused as the blink step of a quiz answer.
     */
    private static int bounceOffset;
    /**
     * Prize index in the player's own box, or -1 before it is chosen.
     */
    private static int ownBoxPrize;
    /**
     * 1-based number of the player's own box.
     */
    private static int ownBoxNumber;
    /**
     * Number of the next stage; getRound subtracts one.
     */
    private static int roundNumber;
    /**
     * Boxes to open in each stage. They add up to 21, one less than the 22 boxes, since the own
     * box stays closed.
     */
    private static final int[] stageTileCounts = new int[]{6, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    /**
     * Boxes still to open in the current stage.
     */
    private static int boxesToOpen;
    /**
     * Texts of the two round labels, with their slide positions and widths below.
     */
    private static String roundTitle;
    private static String boxesToOpenText;
    private int roundTitleX = 0;
    private int roundTitleWidth = 0;
    private int boxesToOpenX = 0;
    private int boxesToOpenWidth = 0;
    /**
     * Opened flag per box, indexed by box number minus 1.
     */
    private static boolean[] cardFlipped;
    /**
     * Revealed flag per prize index, so the price list and offers can leave the prize out.
     */
    private static boolean[] prizeRevealed;
    /**
     * Prize index in each box, a permutation of 0 to 21 built by paintGameLoading.
     */
    private static int[] cardIdsShuffled;
    /**
     * Top-left corner of each box, indexed by box number minus 1.
     */
    private static int[] cellXs;
    private static int[] cellYs;
    /**
     * Indent code per board row, turned into pixels by paintGameLoading.
     */
    private static int[] rowOffsets;
    private static int[][] boardLayout;
    /**
     * Percent of the average remaining value offered, one entry per offer.
     */
    private static int[] priceMultipliers;
    /**
     * Value of each prize, in pence where cardPriceUnits is -1 and in pounds elsewhere.
     */
    private static int[] basePrices;
    /**
     * Three prizes get a random value from the six in shuffleValues, with their texts from
     * shuffleTextIds; picks 0 and 1 become pence values.
     */
    private static int[] shuffleSlots;
    private static int[] shuffleValues;
    private static int[] shuffleTextIds;
    /**
     * String index shown instead of the price for a prize, or -1.
     */
    private static int[] cardTextIds;
    /**
     * -1 marks a prize in pence, 0 one in pounds.
     */
    private static int[] cardPriceUnits;
    /**
     * Board row count, and the widest row in cells and in pixels.
     */
    private static int rowCount;
    private static int maxCellsPerRow;
    private static int maxRowWidth;
    /**
     * Board cursor row and column, with the previous position below used for the redraw and the
     * nearest-box search.
     */
    private static int currentRow;
    private static int colIndex;
    private static int prevRow;
    private static int prevCol;
    /**
     * Lowest index of a closed box found by countClosedBoxes.
     */
    private static int lastFreeIndex;
    /**
     * Slide distance of the opened price tag, 0 to 148.
     */
    private static int tagSlideOffset;
    /**
     * Step of the offer button press, also read by drawSelection.
     */
    private static int pressStep;
    /**
     * Y of the row where the opened price tag sits.
     */
    private static int slidingTagY;
    /**
     * Prize index being opened, or -1.
     */
    private static int selectedCard;
    /**
     * Offer reveal state: 0 before it starts and 1 while characters appear; lastOfferCharIndex
     * holds the index of the offer's last character.
     */
    private static int offerRevealStep;
    private static int lastOfferCharIndex;
    /**
     * 1 draws the price list still, 2 slides the opened tag away.
     */
    private static byte moveMode;
    /**
     * Banker sub-screen within gameMode 4.
     */
    private static byte bankerScreen;
    /**
     * Random choice among strings 82 to 87 for the first message.
     */
    private static int randomIndex;
    /**
     * Current and best offer in pence.
     */
    private static int currentOffer;
    private static int bestOffer;
    /**
     * Set for the last offer, when only two boxes remain; the hang-up then leads to the swap
     * question.
     */
    private static boolean finalCall;
    /**
     * Last character of the offer already shown.
     */
    private int revealedCharIndex = 0;
    /**
     * Step of the card panel animation, 0 to 11.
     */
    private int panelAnimStep = 0;
    /**
     * Touch widgets for the current frame, as HitRegion objects. Hit tests run from the end, so
     * later entries win.
     */
    private static Vector entries;
    /**
     * Widget under the pointer, or null.
     */
    private static HitRegion pendingCell;
    /**
     * Sprite sheet of the soft keys and row buttons, loaded by drawSplashLogo.
     */
    private static Sprite buttonSprite;
    /**
     * Index in entries of pendingCell, or -1.
     */
    private static int pressedIndex;
    private static long actionStart;
    /**
     * Set on release and cleared by the next paint, so one release yields one action.
     */
    private static boolean touchLocked;
    private static HitRegion draggedCell;
    /**
     * Pointer state: held down, dragging since dragStartTime, and a release waiting for paint.
     */
    private static boolean pointerDown;
    /**
     * Lets dragging move the pressed widget.
     */
    private static boolean dragSelectEnabled;
    private static boolean dragActive;
    private static long dragStartTime;
    private static boolean releasePending;
    /**
     * Action ids of widgets that act as keys: a tap anywhere, previous and next.
     */
    private static final int TOUCH_SCREEN = 703;
    private static final int TOUCH_PREVIOUS = 704;
    private static final int TOUCH_NEXT = 705;
    // Set while the special-box transition of gameMode 7 has been started
    private boolean transitionPlayed = false;

    static {
        fullRedrawPending = true;
        highlightColors = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        colorCursor = 0;
        noDealChosen = true;
        blinkState = 0;
        // 128 is bit 0x80, which the first animateBanker call turns into 1.
        bankerAnimFlags = 128;
        bankerAnimStep = 0;
        mouthFrame = 0;
        animHoldTicks = 0;
        promptBlinkTicks = 0;
        colorPalette = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        panelFrameOffset = 0;
        panelOffsetX = -11;
        boxLeft = 0;
        boxTop = 0;
        messageBoxWidth = 0;
        boxHeight = 0;
        progressBorderColor = -1;
        progressFillColor = -30929;
        loadProgress = 0;
        optionLabelIds = new int[]{9, 10};
        helpLabelIds = new int[]{13, 14};
        confirmIds = new int[]{41, 42};
        keypadOffsetY = -15;
        keySpacing = 36;
        eraseOffsetY = -37;
        hintOffsetY = 80;
        keypadStartX = 0;
        cellCount = 3;
        menuIntroTicks = 0;
        listOffset = 0;
        menuPulseColors = new int[]{-4027866, -2515402, -676045};
        menuPulseStep = 0;
        wobbleOffset = 0;
        wobbleShrinking = false;
        listRebuild = false;
        promoBlinkTicks = 0;
        menuItemsWithPromo = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        // Same list as menuItemsWithPromo with 218 inserted after 3. menuItemsNoPromo instead leaves 3
        // out.
        menuItemsExtended = new int[]{1, 2, 3, 218, 4, 5, 6, 7, 8};
        menuItemsNoPromo = new int[]{1, 2, 4, 5, 6, 7, 8};
        aboutFirstLine = 0;
        winningsHistory = new int[20];
        keypadChars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O',
                'P', 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'Z', 'X', 'C', 'V', 'B', 'N', 'M'};
        nameDisplay = "";
        enteredText = "";
        keyCharSets = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        nameLength = 0;
        totalWonPounds = 0L;
        totalWonPence = 0;
        promoSprite = null;
        // Twenty levels; a level with n questions needs n - 1 right answers.
        levelData = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        amounts = new int[]{5000, 7500, 10000, 12000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 70000, 80000,
                90000, 100000, 110000, 125000, 150000, 200000};
        emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        fillColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        iconX = new int[]{5, 5, 5, 5};
        // Only the first two entries are used, by the two quiz options.
        rowY = new int[]{444, 491, 491, 538};
        boxX = new int[]{5, 5, 5, 5};
        // 2 opens the episode intro on the first entry.
        episodeState = 2;
        recentFirst = new int[40];
        recentSecond = new int[40];
        recentThird = new int[40];
        completedRows = 0;
        episodeRow = 0;
        episodeCol = 0;
        currentLevelIndex = 0;
        chosenOption = 1;
        correctBlinkColors = new int[]{-13409237, -12855263};
        wrongBlinkColors = new int[]{-65536, -6153959};
        blinkColors = new int[2];
        wrongAnswers = 0;
        // Thirteen tracks, /0 to /12, all MIDI except 8, 9, 10 and 12.
        musicTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1};
        lastTick = 0L;
        menuMusicAllowed = true;
        currentState = 0;
        gameMode = 0;
        soundEnabled = false;
        hintText = null;
        animCounter = 0;
        random = new Random();
        linesCount = 2;
        lineIndex = 0;
        bodyFont = null;
        // Read once, when the class loads.
        appVersion = GloftALTU.instance.getAppProperty("MIDlet-Version");
        boardSprite = null;
        cardBackSprite = null;
        arrowSprite = null;
        amountFont = null;
        statsFont = null;
        animating = false;
        bounceActive = false;
        boardHidden = false;
        roundOver = false;
        bounceOffset = 0;
        ownBoxPrize = -1;
        ownBoxNumber = -1;
        roundNumber = 1;
        boxesToOpen = stageTileCounts[0];
        roundTitle = null;
        boxesToOpenText = null;
        cardFlipped = new boolean[22];
        prizeRevealed = new boolean[22];
        cardIdsShuffled = new int[22];
        cellXs = new int[22];
        cellYs = new int[22];
        // Row indent codes: 0 means none, an even code c gives c / 2 * 71 pixels and an odd code c
        // gives 16 * c pixels, so row 0 moves 71 and row 2 moves 16.
        rowOffsets = new int[]{2, 0, 1, 0, 0};
        // Five rows of 3, 5, 4, 5 and 5 ids, 22 in all, counting down from 22 to 1. This matches
        // the 22-entry card arrays above and cardTextIds and cardPriceUnits below.
        boardLayout = new int[][]{{22, 21, 20}, {19, 18, 17, 16, 15}, {14, 13, 12, 11}, {10, 9, 8, 7, 6}, {5, 4, 3, 2, 1}};
        // Nine percentages from 10 to 90, one per offer.
        priceMultipliers = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90};
        // Entries 1, 5 and 8 are replaced by the shuffle in paintGameLoading.
        basePrices = new int[]{10, 0, 1, 5, 10, 0, 50, 100, 0, 600, 900, 1500, 3000, 6000, 12000, 18000, 24000, 30000, 60000,
                120000, 240000, 600000};
        shuffleSlots = new int[]{1, 5, 8};
        shuffleValues = new int[]{10, 10, 50, 100, 100, 10};
        shuffleTextIds = new int[]{212, 213, 214, 215, 216, 217};
        cardTextIds = new int[]{-1, 203, -1, -1, -1, 204, -1, -1, 205, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        cardPriceUnits = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        rowCount = boardLayout.length;
        maxCellsPerRow = 0;
        maxRowWidth = 0;
        currentRow = 0;
        colIndex = 0;
        prevRow = currentRow;
        prevCol = colIndex;
        lastFreeIndex = -1;
        tagSlideOffset = 0;
        pressStep = 0;
        slidingTagY = 0;
        selectedCard = 0;
        offerRevealStep = 0;
        lastOfferCharIndex = 0;
        // The price list starts still and the banker on screen 1.
        moveMode = 1;
        bankerScreen = 1;
        randomIndex = -1;
        currentOffer = 0;
        bestOffer = 0;
        finalCall = false;
        entries = new Vector(10);
        pendingCell = null;
        buttonSprite = null;
        pressedIndex = -1;
        actionStart = 0L;
        touchLocked = false;
        draggedCell = null;
        pointerDown = false;
        dragSelectEnabled = true;
        dragActive = false;
        dragStartTime = 0L;
        releasePending = false;
    }

    /**
     * Shows the canvas full screen and starts the frame thread; lastTick starts the one-second
     * splash.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        currentState = 0;
        lastTick = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Places the two soft-key labels; ids 41/42 are laid out side by side in the middle of the screen.
    private static void drawButtonPair(Graphics graphics, int first, int second) {
        // addTextWidget takes the horizontal position before the vertical one, so y here holds the
        // x of the left label, 2, and x holds its y.
        int y = 2;
        // Button sizes are twice the sprite frame, as for every widget.
        int width = buttonSprite.getFrameWidth(paddingFor(0)) << 1;
        int height = buttonSprite.getFrameHeight(paddingFor(0)) << 1;
        int x = 640 - width - 1;
        firstSoftKeyShown = true;
        if (first == 41 && second == 42) {
            // For the 41/42 pair both labels share the x (360 - height) / 2 and stand one and a
            // half widths apart vertically.
            y = 360 - height >> 1;
            x = (320 + (width * 3 >> 1)) - 40;
        }
        int widget = addTextWidget(strings[first], y, x, 0, 0, 701);
        // Id 40 means no label: the entry just added is removed again, with the returned value
        // used as its index in entries, and firstSoftKeyShown is cleared.
        if (first != 40) {
            drawWidget(graphics, widget);
        } else {
            firstSoftKeyShown = false;
            entries.removeElementAt(widget);
        }
        // 360 - height - 1 puts the right label against the right edge.
        int y2 = 360 - height - 1;
        secondSoftKeyShown = true;
        if (first == 41 && second == 42) {
            y2 = (360 - height) >> 1;
            x += (width * 3) >> 1;
        }
        int widget2 = addTextWidget(strings[second], y2, x, 0, 0, 702);
        // Same rule for the second label, which clears secondSoftKeyShown instead.
        if (second != 40) {
            drawWidget(graphics, widget2);
            return;
        }
        entries.removeElementAt(widget2);
        secondSoftKeyShown = false;
    }

    public final void showNotify() {
        // resumePending is true at start and after a hideNotify that paused the game. Otherwise this
        // call returns without touching any state.
        if (!resumePending) {
            return;
        }
        // menuMusicAllowed lets replayMenuTrack restart the menu music after a pause.
        menuMusicAllowed = true;
        cursorIndex = 0;
        fullRedrawPending = true;
        resumePending = false;
        pauseArmed = true;
        paused = false;
        fullRedrawPending = true;
        repaintNeeded = true;
        pendingAction = -1;
        // Keys are ignored for six frames after resuming.
        inputDelay = 6;
    }

    public final void hideNotify() {
        // The result screen must take a fresh Graphics after the canvas was hidden.
        graphicsPending = true;
        // Only the first hide after a show pauses, and never while the pause menu or the quit
        // question of the game is open.
        if (pauseArmed && gameMode != 5 && gameMode != 6) {
            resumePending = true;
            pauseArmed = false;
            // Stopping the menu track here also keeps replayMenuTrack from restarting it until the
            // menu is shown again.
            if (currentTrack == 3) {
                menuMusicAllowed = false;
            }
            stopPlayer();
            paused = true;
            // State 9 opens the pause menu. State 8 with episodeState above 4 moves the cursor
            // to 15, and it also switches to state 21 unless episodeState is exactly 8.
            if (currentState == 9) {
                openPauseMenu();
            } else if (currentState == 8 && episodeState > 4) {
                menuCursor = 15;
                if (episodeState != 8) {
                    currentState = 21;
                }
            }
            repaintNeeded = true;
            inputDelay = 6;
            return;
        }
        // When not pausing, the screen is only redrawn; in the pause menu the cursor returns to
        // its first row unless the help or rules screen is open.
        repaintNeeded = true;
        fullRedrawPending = true;
        if (gameMode == 5 && currentState != 24 && currentState != 23) {
            menuCursor = 15;
        }
    }

    public final void run() {
        // Runs until quitRequested is set. The teardown after the loop then happens on this thread,
        // not on the UI thread.
        while (!quitRequested) {
            // Yielding on every pass lets the UI thread run while the game is paused.
            Thread.yield();
            if (!paused) {
                this.lastTickTime = System.currentTimeMillis();
                try {
                    if (inputDelay > 0) {
                        inputDelay--;
                    }
                    // serviceRepaints waits for paint to finish, so each frame's input and logic
                    // complete before the wait starts.
                    repaint();
                    serviceRepaints();
                    // Wait until at least 50 ms of the frame have passed.
                    long elapsed;
                    do {
                        elapsed = System.currentTimeMillis() - this.lastTickTime;
                        Thread.yield();
                    } while (elapsed >= 0L && elapsed < 50);
                    // Garbage is collected whenever free memory drops below about 12 KB.
                    if (Runtime.getRuntime().freeMemory() < 12480L) {
                        System.gc();
                    }
                } catch (Exception ex) {
                }
            }
        }
        GloftALTU.canvas.setFullScreenMode(false);
        Display.getDisplay(GloftALTU.instance).setCurrent(null);
        GloftALTU.instance.destroyApp(true);
    }

    /**
     * Switches to another screen: widgets and the queued action are dropped, the screen is fully
     * redrawn and keys are ignored for three frames.
     */
    private void setScreen(int screen) {
        clearWidgets();
        pendingAction = -1;
        // Screens 17, 20 and 27 start their counter at -2, giving two idle frames before their
        // timed steps.
        if (screen == 17 || screen == 20 || screen == 27) {
            animCounter = -2;
        } else {
            animCounter = 0;
        }
        animHoldTicks = 0;

        int previous = currentState;
        currentState = screen;
        repaintNeeded = true;
        fullRedrawPending = true;

        // Entering the main menu ends any episode or quiz, drops the quiz assets and restores the
        // last chosen row.
        if (currentState == 7) {
            loadProgress = 0;
            episodeMode = false;
            quizActive = false;
            episodeState = 1;
            if (quizFont != null) {
                background = null;
                quizSprite = null;
                quizFont = null;
                quizStrings = null;
            }
            menuCursor = lastMenuChoice;
            wobbleOffset = 4;
            wobbleShrinking = true;
            // Coming from screen 6, the menu track is left to replayMenuTrack instead of
            // restarting here.
            if (previous != 6) {
                playTrack(3);
            }
        }

        menuIntroTicks = 0;

        listOffset = 0;

        inputDelay = 3;
    }

    private static void fillBackground(Graphics g) {
        int color = 0;
        // The splash and first loading screens use white, all others black.
        if (currentState == 0 || currentState == 1) {
            color = 0xFFFFFF;
        }
        g.setColor(color);
        g.fillRect(0, 0, 360, 640);
    }

    /**
     * Returns null when the image cannot be created.
     */
    private static Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (Exception e) {
        }
        return null;
    }

    private void drawCenteredText(Graphics g, String text, int y) {
        int textWidth = alphabetFont.stringWidth(text);
        // The subtraction binds before the shift, so x is (360 - width) / 2.
        alphabetFont.drawString(g, text, 360 - textWidth >> 1, y);
    }

    /**
     * Draws backgroundSprite centred at 180, 320; many screens redraw it under a clip to erase
     * parts of themselves.
     */
    private void drawBackgroundSprite(Graphics g) {
        backgroundSprite.drawFrame(g, 0, 180, 320, 0, 0, 0);
    }

    private static void setInputDelay(int delay) {
        inputDelay = delay;
    }

    /**
     * Turns a key into an action for the next paint, unless inputDelay is still running.
     */
    public final void keyPressed(int keyCode) {
        // On banker screen 7 in gameMode 4, key codes 3 to 6 are swallowed and hold input off for
        // three more frames instead.
        if ((bankerScreen == 7) &&
            (currentState == 9) &&
            (gameMode == 4) &&
            ((keyCode == 5) ||
                (keyCode == 6) ||
                (keyCode == 4) ||
                (keyCode == 3))) {
            inputDelay = 3;
            return;
        }
        if (inputDelay <= 0) {
            // The overlay of state 14 gets lastKeyAction and pendingAction is cleared; every other
            // screen gets pendingAction.
            if (currentState == 14) {
                switch (Math.abs(keyCode)) {
                    case 1:
                        lastKeyAction = 21;
                        break;
                    case 2:
                        lastKeyAction = 22;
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
                switch (Math.abs(keyCode)) {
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

    /**
     * Draws one frame of screen 9 according to gameMode, then the speech popup on top if it is
     * due.
     */
    private void paintState(Graphics g) {
        switch (gameMode) {
            case 0:
                // Intro: the title background, the banker, a full-screen tap area and soft keys
                // once, then the banker animation and blink on every frame.
                if (fullRedrawPending) {
                    drawTitleBackground(g);
                    // The last entry of bankerOpenFrames is shown at introMessageId 64 once talkCycles
                    // reaches twice linesCount, and for 65..67. Any other value shows frame 0.
                    if ((introMessageId == 64 && talkCycles >= 2 * linesCount) ||
                        (introMessageId > 64 && introMessageId < 68)) {
                        characterSprite.drawFrame(g, bankerOpenFrames[bankerOpenFrames.length -
                            1], 180, 310, 0, 0, 0);
                    } else {
                        characterSprite.drawFrame(g, 0, 180, 310, 0, 0, 0);
                    }
                    addWidget(0, 0, 360, 640, TOUCH_SCREEN);
                    drawButtonPair(g, 38, 37);
                    fullRedrawPending = false;
                }
                animateBanker(g);
                paintBlink(g);
                // frameCounter is post-incremented, so track 1 starts on the second paint after
                // frameCounter was reset. It is skipped when currentTrack is already 1.
                if (currentTrack != 1 && frameCounter++ == 1) {
                    playTrack(1);
                }
                break;
            case 1:
                // Greeting: strings[74] with the name becomes the popup of gameMode 0 from the
                // next frame, and backgroundImage is dropped.
                try {
                    String template = strings[74];
                    String text = template;
                    String token = "%S";
                    String value = playerName;

                    // Every "%S" in strings[74] is replaced with playerName.
                    String message = replaceAll(text, token, value);

                    setMessage(-1, message, 340, -1);
                    backgroundImage = null;
                    characterSprite.visible = false;
                    System.gc();
                    changeState(0);
                    animCounter = 0;
                } catch (Exception ex) {
                    backgroundImage = null;
                    System.gc();
                    changeState(0);
                }
                repaintNeeded = true;
                break;
            case 2:
                // The board background is loaded the first time it is needed.
                if (backgroundSprite == null) {
                    loadAssets();
                }
                // Stage 1 keeps input blocked and draws the soft keys once the round labels have
                // stopped, which moves the board on to stage 2.
                if (boardStage == 1) {
                    popupRedrawPending = false;
                    if (!animating) {
                        drawButtonPair(g, 38, 39);
                        boardStage = 2;
                    }
                    inputDelay = 3;
                    paintBoard(g);
                } else if (boardStage == 3) {
                    if (fullRedrawPending) {
                        paintBoard(g);
                        fullRedrawPending = false;
                    } else {
                        drawButtonPair(g, 40, 40);
                        int clipTop = 640 - (buttonSprite.getFrameHeight(paddingFor(0)) << 1) -
                            1;
                        int clipHeight = 640 - clipTop + 1 + 1;
                        g.setClip(0, clipTop, 360, clipHeight);
                        drawBackgroundSprite(g);
                        g.setClip(0, 0, 360, 640);
                        clearWidgets();
                        drawPanel(g);
                    }
                    repaintNeeded = true;
                } else {
                    // Stage 2 restores the cell of the previous cursor position and draws the
                    // selection again.
                    if (fullRedrawPending) {
                        paintBoard(g);
                        fullRedrawPending = false;
                    }
                    // boardLayout holds 1-based cell numbers, so each lookup subtracts 1 to index
                    // cellXs, cellYs and cardFlipped.
                    int clipX = cellXs[boardLayout[prevRow][prevCol] - 1] -
                        1 - 4;
                    int clipY = cellYs[boardLayout[prevRow][prevCol] - 1] -
                        1 - 7;
                    int clipW = 67 + 4;
                    int clipH = 59 + 7;
                    g.setClip(clipX, clipY, clipW, clipH);
                    fillBackground(g);
                    clipX = cellXs[boardLayout[prevRow][prevCol] - 1] -
                        1 - 4;
                    clipY = cellYs[boardLayout[prevRow][prevCol] - 1] - 1 -
                        7;
                    clipW = 67 + 5;
                    clipH = 60 + 7;
                    g.setClip(clipX, clipY, clipW, clipH);
                    drawBackgroundSprite(g);
                    if (!boardHidden && !cardFlipped[boardLayout[prevRow][prevCol] -
                        1]) {
                        boardSprite.drawFrame(g, 2 +
                                boardLayout[prevRow][prevCol] - 1,
                            cellXs[boardLayout[prevRow][prevCol] - 1],
                            cellYs[boardLayout[prevRow][prevCol] - 1], 0, 0,
                            0);
                    }
                    g.setClip(0, 0, 360, 640);
                    if (boardStage != 3) {
                        paintSelection(g);
                    } else {
                        drawPanel(g);
                    }
                    // Track 2 starts once when the board becomes playable after the labels.
                    if (currentTrack != 2) {
                        if (boardTrackPending) {
                            boardTrackPending = false;
                            playTrack(2);
                        }
                    }
                    if (cheatEnabled) {
                        int curPrice = basePrices[cardIdsShuffled[boardLayout[currentRow][colIndex] -
                            1]];
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 50, 10);
                        g.setColor(0xffffff);
                        if (cardPriceUnits[cardIdsShuffled[boardLayout[currentRow][colIndex] -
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
                // Price list: moveMode 1 draws it still; in mode 2 the opened tag slides off while
                // handleGameInput raises tagSlideOffset by 10 per frame.
                if (moveMode == 1) {
                    fillBackground(g);
                    drawPriceTags(g);
                }
                if (moveMode == 2) {
                    if (fullRedrawPending) {
                        fillBackground(g);
                        drawPriceTags(g);
                        popupRedrawPending = false;
                        fullRedrawPending = false;
                    }
                    int slide = tagSlideOffset <= 148 ? tagSlideOffset : 148;
                    String priceText;
                    // Cards below 11 slide in from the left edge and the rest from the right. Each
                    // side first clears only its own 158x33 strip at row slidingTagY.
                    if (selectedCard < 11) {
                        // A cardPriceUnits value of -1 selects the "P" suffix; any other value gives
                        // "£".
                        if (cardPriceUnits[selectedCard] == -1) {
                            priceText = new StringBuffer().append(
                                basePrices[selectedCard]).
                                append("P").toString();
                        } else {
                            priceText = new StringBuffer().append(
                                basePrices[selectedCard]).
                                append("£").
                                toString();

                        }
                        g.setClip(0, slidingTagY, 158, 33);
                        fillBackground(g);
                        drawBackgroundSprite(g);
                        g.setClip(0, 0, 360, 640);
                        drawBox(g, selectedCard, -slide,
                            slidingTagY, -slide + 158 - 5, priceText, 0);
                        drawSelection(g, -slide, slidingTagY);
                    } else {
                        priceText = new StringBuffer().append(
                            basePrices[selectedCard]).
                            append("£").toString();

                        g.setClip(202, slidingTagY, 158, 33);
                        fillBackground(g);
                        drawBackgroundSprite(g);
                        g.setClip(0, 0, 360, 640);
                        drawBox(g, selectedCard,
                            slide + 360, slidingTagY,
                            slide + 360 + 5 - 10, priceText, 1);
                        drawSelection(g, slide + 360 - 158,
                            slidingTagY);
                    }
                    repaintNeeded = true;
                }
                break;
            case 4:
                drawBankerScreen(g);
                break;
            case 5:
                drawPauseMenu(g);
                break;
            case 6:
                drawQuitGameConfirm(g);
                break;
            case 7:
                // Special prize: table, banker and own box are drawn once, then the banker
                // animates until a key makes the transition sprite visible.
                if (fullRedrawPending) {
                    fillBackground(g);
                    tableSprite.drawFrame(g, 0, 180, 320, 0, 0, 0);
                    characterSprite.drawFrame(g, 0, 180, 310, 0, 0, 0);
                    characterSprite.drawFrame(g, 20, 180, 310, 0, 0,
                        0);
                    boardSprite.drawFrame(g, 24 + (ownBoxNumber - 1), 30, 544,
                        0, 0, 0);
                    drawButtonPair(g, 38, 37);
                    fullRedrawPending = false;
                }
                if (!transitionSprite.visible) {
                    animateBanker(g);
                } else {
                    // Track 12 starts on the sixth paint while the transition is visible, unless
                    // currentTrack is already 12.
                    if (currentTrack != 12 && frameCounter++ == 5) {
                        playTrack(12);
                    }
                    transitionSprite.paintAt(g, 0, 0);
                    // Re-arming fullRedrawPending forces a full repaint of the scene on the frame after
                    // the transition sprite is drawn.
                    fullRedrawPending = true;
                }
                repaintNeeded = true;
                break;
            case 9:
                paintFinalResult(g);
                break;
        }
        // The popup text is painted only once the state's own full redraw has consumed
        // fullRedrawPending, so the popup stays on top.
        if (popupRedrawPending && !fullRedrawPending) {
            if (wrappedLines != null) {
                int left = boxLeft;
                int top = boxTop;
                int width = messageBoxWidth;
                int height = boxHeight;
                // setClip replaces the clip rather than intersecting it, so the clip in effect
                // while drawSceneBackground runs is the top 150 rows.
                g.setClip(left - 13, -56, width + 26, 265);
                g.setClip(0, 0, 360, 150);
                drawSceneBackground(g);
                g.setClip(0, 0, 360, 640);
                // setMessage gives a negative top for most boxes, so it is pinned to 1.
                if (top < 0) {
                    top = 1;
                }
                drawDialog(g, left, top, width, height);
                drawPopupLines(g, wrappedLines, top);
            }
            popupRedrawPending = false;
        }
    }

    /**
     * Switches gameMode inside screen 9: widgets and the queued action are dropped, a full redraw
     * is requested and keys wait three frames.
     */
    private void changeState(int newState) {
        clearWidgets();
        pendingAction = -1;
        // The pause menu is not remembered here, so resuming returns to the mode it interrupted.
        if (newState != 5) {
            menuReturnState = newState;
        }
        if (newState == 0) {
            frameCounter = 0;
        }
        inputDelay = 3;
        animHoldTicks = 0;
        fullRedrawPending = true;
        repaintNeeded = true;
        pendingAction = -1;
        previousGameMode = gameMode;
        gameMode = newState;
        // Entering the pause menu silences the music.
        if (soundEnabled && gameMode == 5) {
            stopPlayer();
        }
        // The offer panel sprite and font are dropped on the board and reloaded when the next
        // offer is shown.
        if (gameMode == 2) {
            dealPanelSprite = null;
            dealOfferFont = null;
        }
    }

    /**
     * Opens the pause menu with its cursor on row 15, the first entry.
     */
    private void openPauseMenu() {
        menuCursor = 15;
        repaintNeeded = true;
        changeState(5);
    }

    /**
     * Repaints the backdrop, normally under a clip, to erase part of the scene before redrawing
     * it.
     */
    private void drawSceneBackground(Graphics g) {
        if (gameMode == 0) {
            drawTitleBackground(g);
        } else {
            drawTable(g);
        }
    }

    private void drawTitleBackground(Graphics g) {
        fillBackground(g);

        bannerSprites.drawFrame(g, 0, 180, 320, 0, 0, 0);
    }

    /**
     * Over each 52-call cycle, draws sub-frame 0 of frame 15 on two calls and sub-frame 1 on the
     * next, then starts again.
     */
    private void paintBlink(Graphics g) {
        if (blinkTimer++ > 50) {
            blinkTimer = 0;
            characterSprite.drawSubFrame(g, 15, 1, 180, 310, 0, 0, 0);
        } else if (blinkTimer >= 50) {
            characterSprite.drawSubFrame(g, 15, 0, 180, 310, 0, 0, 0);
        }
        repaintNeeded = true;
    }

    private void advanceStage() {
        animCounter = 0;
        // introMessageId runs from its start of 63 up to 67, choosing one message per step. At 66 the
        // message is picked at random from 67..70, and at 67 it is 66; every other step uses
        // introMessageId itself. Once 67 has been passed, it is set to 68 and state 1 is entered.
        if (introMessageId < 67) {
            introMessageId++;
            wrappedLines = null;
            if (introMessageId == 66) {
                setMessage(67 + Math.abs(random.nextInt()) % 4, "", 340, -1);
            } else if (introMessageId == 67) {
                setMessage(66, "", 340, -1);
            } else {
                setMessage(introMessageId, "", 340, -1);
            }
        } else {
            introMessageId = 68;
            nameComplete = false;
            changeState(1);
            animCounter = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Starts a new board game: resets offer, round and selection state, enters gameMode 2 with a
     * random cursor and shows strings[75] as the prompt.
     */
    private void startBoard() {
        frameCounter = 0;
        bankerScreen = 1;
        bestOffer = 0;
        dealTaken = false;
        roundNumber = 1;
        // Each stage begins with its count from stageTileCounts; play starts at stage 0 with
        // roundNumber 1 pointing at the next stage.
        boxesToOpen = stageTileCounts[0];
        currentRow = 0;
        colIndex = 0;
        animCounter = 0;
        revealedCharIndex = 0;
        offerRevealStep = 0;
        lastOfferCharIndex = 0;
        // 0 makes the first offer use priceMultipliers[0].
        offerRound = 0;
        // -1 makes the next pick choose the player's own box.
        ownBoxPrize = -1;
        selectedCard = -1;
        changeState(2);
        pickRandomBox();
        linesCount = 2;
        lineIndex = 0;
        wrappedLines = null;
        // Wrapped straight into wrappedLines; paintBoard draws it with drawMessageBox while
        // ownBoxPrize is -1.
        wrappedLines = lineSprite.wrapText(
            strings[75], 340);
        // The title banner sprites are not needed on the board.
        bannerSprites = null;
        boardStage = 1;
        if (gameMode == 2) {
            playTrack(2);
        }
        pendingAction = -1;
        repaintNeeded = true;
    }

    /**
     * Replaces every occurrence, resuming after each inserted replacement so it is not scanned
     * again. Example: "BOX %N" with "%N" replaced by "7" gives "BOX 7".
     */
    private static String replaceAll(String text, String target,
                                    String replacement) {
        int targetLength = target.length();
        int replacementLength = replacement.length();
        int currentIndex = 0;
        int i;
        while ((i = text.indexOf(target, currentIndex)) >= 0) {
            text = new StringBuffer().append(text.substring(0, i)).append(
                replacement).append(text.substring(i +
                targetLength)).toString();
            currentIndex = i + replacementLength;
        }
        return text;
    }

    private void loadAssets() {
        // backgroundSprite is built while the "/sb" table is loaded, and the table is released right
        // after.
        loadResourceTable("/sb");
        backgroundSprite = loadSprite(0, 0, null);
        releaseResources();
    }

    /**
     * Draws the board of gameMode 2: all closed boxes with their touch widgets on a full redraw,
     * the label or prompt area on every frame, and then the cursor or the card panel.
     */
    private void paintBoard(Graphics g) {
        if (fullRedrawPending) {

            fillBackground(g);
            drawBackgroundSprite(g);

            clearWidgets();
            for (int i = 0; i < 22; ++i) {
                // The cursor's box is left out here because paintSelection draws it highlighted.
                if (cardFlipped[i] ||
                    i ==
                        boardLayout[currentRow][colIndex] -
                            1) {
                    continue;
                }
                boardSprite.drawFrame(g, 2 + i, cellXs[i],
                    cellYs[i], 0, 0, 0);
                // Widget ids are box indices 0 to 21, which handleGameInput maps back to a row and
                // column.
                addWidget(cellXs[i], cellYs[i], 64, 59, i);
            }
            if (!animating) {
                drawButtonPair(g, 38, 39);
            }

            fullRedrawPending = false;
        } else {
            // Partial frames only clear the band from y 467 that holds the labels.
            g.setClip(0, 467, 360, 106);
            fillBackground(g);
            g.setClip(0, 467, 360, 107);
            drawBackgroundSprite(g);
            g.setClip(0, 0, 360, 640);
        }
        if (!animating) {
            // After the own box is chosen the round title and count are shown centred; before
            // that, the prompt in a message box.
            if (ownBoxPrize != -1) {
                bodyFont.drawString(g, roundTitle, 360 - roundTitleWidth >> 1,
                    468);
                bodyFont.drawString(g, boxesToOpenText, 360 - boxesToOpenWidth >> 1,
                    521);
            } else {
                // Two prompt lines give a box 93 high at y 640 - 93 - 60 = 487.
                int listHeight = wrappedLines.length * 27 + 39;
                drawMessageBox(g, wrappedLines, 10,
                    640 - listHeight - 60, 340, listHeight);
            }
        }
        if (animating) {

            // Slide both labels towards their centred positions
            bodyFont.drawString(g, roundTitle, roundTitleX, 468);
            bodyFont.drawString(g, boxesToOpenText, boxesToOpenX, 521);
            // The shift binds after the subtraction, so the target is (360 - width) / 2; a title
            // 200 wide stops at x 80.
            if (roundTitleX < 360 - roundTitleWidth >> 1) {
                roundTitleX += 8;
                boxesToOpenX -= 8;
            } else {
                animating = false;
                boardTrackPending = true;
            }
            if (roundTitleX > 360 - roundTitleWidth >> 1 ||
                !animating
                ) {
                roundTitleX = 360 - roundTitleWidth >> 1;
                boxesToOpenX = 360 - boxesToOpenWidth >> 1;
                animating = false;
                boardTrackPending = true;
            }

            // The cursor's box is drawn plain during the slide, since paintSelection is skipped.
            boardSprite.drawFrame(g, 2 +
                    boardLayout[currentRow][colIndex] - 1,
                cellXs[boardLayout[currentRow][colIndex] - 1],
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

    /**
     * Draws the cursor's box in frame 24 plus its index with overlay 46 plus bounceOffset, and
     * registers its widget.
     */
    private static void paintSelection(Graphics g) {
        boardSprite.drawFrame(g, 24 +
                boardLayout[currentRow][colIndex] - 1,
            cellXs[boardLayout[currentRow][colIndex] - 1],
            cellYs[boardLayout[currentRow][colIndex] - 1], 0, 0, 0);
        boardSprite.drawFrame(g, 46 + bounceOffset,
            cellXs[boardLayout[currentRow][colIndex] - 1],
            cellYs[boardLayout[currentRow][colIndex] - 1], 0, 0, 0);
        addWidget(cellXs[boardLayout[currentRow][colIndex] - 1],
            cellYs[boardLayout[currentRow][colIndex] - 1], 64, 59,
            boardLayout[currentRow][colIndex] - 1);
        // While bouncing, bounceOffset rises every second call up to 5. It then drops to 0, and a
        // new bounce starts twelve calls later.
        if (46 + bounceOffset < 51 && bounceActive) {
            if (animCounter++ >= 1) {
                animCounter = 0;
                bounceOffset++;
            }
        } else {
            bounceActive = false;
            bounceOffset = 0;
            if (animCounter++ > 10) {
                animCounter = 0;
                bounceActive = true;
            }
        }
    }

    /**
     * Handles a chosen box: marks it opened and its prize revealed, then either records it as the
     * own box or counts it against the stage and goes on to the price list or a special prize.
     */
    private void onTileChosen() {
        animCounter = 0;
        tagSlideOffset = 0;
        cardFlipped[boardLayout[currentRow][colIndex] -
            1] = true;
        prizeRevealed[cardIdsShuffled[boardLayout[currentRow][colIndex] -
            1]] = true;
        // ownBoxPrize is -1 only before the first pick of a game. That pick records the card,
        // stores the 1-based cell number in ownBoxNumber and shows the opening message.
        if (ownBoxPrize == -1) {
            changeState(4);
            ownBoxPrize = cardIdsShuffled[boardLayout[currentRow][colIndex] -
                1];
            ownBoxNumber = boardLayout[currentRow][colIndex];
            wrappedLines = null;
            randomIndex = Math.abs(random.nextInt() % 6);
            // The message joins strings 80 and 81 and one of 82 to 87 with '^', with %N as the box
            // number, shown two lines per page.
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
            talkCycles = 0;
            lineIndex = 0;
            // After the last stage (roundNumber equal to stageTileCounts.length), a pick only
            // marks the card.
            if (roundNumber < stageTileCounts.length) {
                // Example: in the first stage boxesToOpen goes from 6 to 0 over six picks; the
                // sixth loads stageTileCounts[1], 3, and raises roundNumber to 2.
                boxesToOpen--;
                int cardId = cardIdsShuffled[boardLayout[currentRow][colIndex] -
                    1];
                // When this stage's count drops below 1, the next stage's count is loaded and
                // roundOver marks the stage change. Otherwise the remaining count is shown,
                // with strings[78] when more than one remains and strings[79] for exactly one.
                if (boxesToOpen < 1) {
                    boxesToOpen = stageTileCounts[roundNumber];
                    roundNumber++;
                    roundOver = true;
                } else {
                    roundOver = false;
                    boxesToOpenText = new StringBuffer().append(strings[77])
                        .append(" ").append(
                            boxesToOpen).append(" ").append(
                            strings[boxesToOpen
                                > 1 ? 78 : 79]).
                        toString();
                    boxesToOpenWidth = bodyFont.stringWidth(boxesToOpenText);
                }
                // Prizes 0, 1, 20 and 21 lead to the transition of gameMode 7 with a message; all
                // others go to the price list.
                if (cardId == 0 || cardId == 1 || cardId == 20 ||
                    cardId == 21) {
                    int msgId = 0;
                    // The transition sprite is loaded again if resetState or an offer dropped it.
                    if (transitionSprite == null) {
                        loadResourceTable("/s");
                        transitionSprite = loadSprite(0, 0, null);
                        releaseResources();
                    }
                    transitionSprite.visible = false;
                    changeState(7);
                    if (cardId == 21) {
                        transitionSprite.moveTo(0, 180, 236);
                    }

                    // Prizes 20 and 21 pick one of strings 176 to 179, prize 0 one of 180 to 182
                    // and prize 1 one of 183 to 185.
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

    /**
     * Starts the selection bounce from its first frame after the cursor moves.
     */
    private static void restartBounce() {
        bounceOffset = 0;
        bounceActive = true;
        animCounter = 0;
        repaintNeeded = true;
    }

    /**
     * Moves the cursor by step within its row, wrapping at both ends.
     */
    private void moveCursorCol(int step)
    {
        restartBounce();
        if(colIndex + step > boardLayout[currentRow].length - 1)
        {
            colIndex = 0;
        }
        else if(colIndex + step < 0)
        {
            colIndex = boardLayout[currentRow].length - 1;
        }
        else
        {
            colIndex += step;
        }
        // Opened boxes are skipped
        if(cardFlipped[boardLayout[currentRow][colIndex] - 1])
        {
            moveCursorCol(step);
            return;
        }
        // A row with no other closed box brings the cursor back to where it started, so it moves
        // on to another row in the same direction.
        if(prevRow == currentRow && prevCol == colIndex)
        {
            moveCursorRow(step);
        }
    }


    /**
     * Moves the cursor by step rows, wrapping, and picks the closed box nearest in x to the
     * previous position.
     */
    private void moveCursorRow(int step)
    {
        restartBounce();
        // The previous box's x is read before currentRow changes. It is the reference point for the
        // nearest-box search below.
        int fromX = cellXs[boardLayout[prevRow][prevCol] - 1];
        if(currentRow + step > rowCount - 1)
        {
            currentRow = 0;
        }
        else if(currentRow + step < 0)
        {
            currentRow = rowCount - 1;
        }
        else
        {
            currentRow += step;
        }
        boolean hasClosed = false;
        int col = 0;
        for(; col < boardLayout[currentRow].length; col++)
        {
            if(cardFlipped[boardLayout[currentRow][col] - 1])
            {
                continue;
            }
            hasClosed = true;
            break;
        }
        // A row whose boxes are all opened is passed over by moving again; colIndex is first kept
        // inside that row's length.
        if(!hasClosed)
        {
            colIndex = boardLayout[currentRow].length - 1;
            if(prevCol < colIndex)
            {
                colIndex = prevCol;
            }
            moveCursorRow(step);
            return;
        }
        // Pick the closed box in the new row nearest to the previous column
        int bestDistance = maxRowWidth;
        // Scanning from the right with a strict comparison lets the rightmost box win a tie.
        for(int i = boardLayout[currentRow].length - 1; i >= 0; i--)
        {
            if(Math.abs(fromX - cellXs[boardLayout[currentRow][i] - 1]) < bestDistance && !cardFlipped[boardLayout[currentRow][i] - 1])
            {
                bestDistance = Math.abs(fromX - cellXs[boardLayout[currentRow][i] - 1]);
                colIndex = i;
            }
        }
    }


    /**
     * Places the cursor on a random closed box; at least one box must still be closed or the loop
     * never ends.
     */
    private static void pickRandomBox()
    {
        int row;
        int col;
        do
        {
            row = Math.abs(random.nextInt() % boardLayout.length);
            col = Math.abs(random.nextInt() % boardLayout[row].length);
        }
        while(cardFlipped[boardLayout[row][col] - 1]);
        currentRow = row;
        colIndex = col;
    }


    private static int countClosedBoxes()
    {
        int count = 0;
        // Covers all 22 boxes. Because the scan runs downward, lastFreeIndex ends as the lowest
        // index of a closed box, and is left unchanged when none is closed.
        for(int i = 21; i >= 0; i--)
        {
            if(cardFlipped[i])
            {
                continue;
            }
            lastFreeIndex = i;
            count++;
        }
        return count;
    }


    // Average of the values still in play, scaled by this round's offer percentage
    private int computeOffer()
    {
        // The own box is marked opened when chosen, so one is added back: remaining counts the own
        // box and all closed boxes.
        int remaining = countClosedBoxes() + 1;
        // The own prize is always counted in pence, a pound value being multiplied by 100.
        // Example: 1000 pounds with remaining 4 adds 100000 / 4 = 25000.
        long total = cardPriceUnits[ownBoxPrize] != -1 ? (long)(basePrices[Math.abs(ownBoxPrize)] * 100 / remaining) : basePrices[Math.abs(ownBoxPrize)] / remaining;
        for(int i = 21; i >= 0; i--)
        {
            int value;
            if(cardPriceUnits[i] == -1)
            {
                value = basePrices[i];
            }
            else
            {
                value = 100 * basePrices[i];
            }
            // Revealed prizes add 0, and each term is divided by remaining before it is added, so
            // rounding happens per term.
            total += (long)(value * (prizeRevealed[i] ? 0 : 1) / remaining);
        }
        // offerRound advances on every call, so each offer uses the next entry of priceMultipliers.
        // That array needs one entry per offer made in a game. Example: total 12345 at 50 percent
        // gives 6172, and the rounding below makes it 6100.
        long amount = total * priceMultipliers[offerRound] / 100L;
        offerRound++;
        if(amount > 100L)
        {
            amount -= amount % 100L;
        }
        // An offer is never below 1 pence.
        if(amount == 0L)
        {
            amount = 1L;
        }
        // bestOffer keeps the highest offer of the game for the result screen.
        if(bestOffer < amount)
        {
            bestOffer = (int)amount;
        }
        return (int)amount;
    }


    /**
     * Draws the price list: prizes 0 to 10 on the left and 11 to 21 on the right, one row every 53
     * pixels from y 35.
     */
    private void drawPriceTags(Graphics graphics)
    {
        int y = 35;
        drawBackgroundSprite(graphics);
        for(int i = 0; i < 11; i++)
        {
            try
            {
                int leftX = 0;
                // The value being animated is not drawn here; its row's y is stored in slidingTagY
                // instead.
                if(i != selectedCard)
                {
                    // Revealed prizes other than the own one are pushed 148 pixels toward their
                    // edge.
                    if(prizeRevealed[i] && i != ownBoxPrize)
                    {
                        leftX = -148;
                    }
                    String text;
                    if(cardPriceUnits[i] == -1)
                    {
                        text = new StringBuffer().append(basePrices[i]).append("P").toString();
                    }
                    else
                    {
                        text = new StringBuffer().append(basePrices[i]).append("\u00a3").toString();
                    }
                    drawBox(graphics, i, leftX, y, leftX + 158 - 5, text, 0);
                }
                else
                {
                    slidingTagY = y;
                }
                int rightX = 360;
                if(i + 11 != selectedCard)
                {
                    if(prizeRevealed[i + 11] && i + 11 != ownBoxPrize)
                    {
                        rightX = 508;
                    }
                    // Values 11 to 21 always get the "£" suffix without checking cardPriceUnits.
                    drawBox(graphics, i + 11, rightX, y, rightX - 5, new StringBuffer().append(basePrices[i + 11]).append("\u00a3").toString(), 1);
                }
                else
                {
                    slidingTagY = y;
                }
                y += 53;
            }
            catch(Exception ex)
            {
            }
        }
        // In board stages 1 and 2 the list shows its soft keys; in stage 3 the opened tag starts
        // sliding.
        if(boardStage == 2 || boardStage == 1)
        {
            drawButtonPair(graphics, 40, 35);
        }
        else if(boardStage == 3)
        {
            moveMode = 2;
            repaintNeeded = true;
        }
    }


    /**
     * Draws a white two-pixel frame around the sliding tag on pressStep 0, 2 and 4 only, so it
     * blinks.
     */
    private void drawSelection(Graphics graphics, int x, int y)
    {
        if(pressStep > 5)
        {
            return;
        }
        if(pressStep % 2 != 0)
        {
            return;
        }
        int thickness = 2;
        int height = 32;
        int width = 157;
        graphics.setColor(16777215);
        for(int i = 0; i < thickness; i++)
        {
            graphics.drawRect(x + i, y + i, width - i * 2, height - i * 2);
        }
    }


    /**
     * Draws one price tag, sprite sub-frame 1 for the left column and 2 for the right, with its
     * label right-aligned at textRight.
     */
    private void drawBox(Graphics graphics, int box, int x, int y, int textRight, String text, int flags)
    {
        if(box < 11)
        {
            priceTagSprite.drawSubFrame(graphics, 0, 1, x, y, flags, 0, 0);
        }
        else
        {
            priceTagSprite.drawSubFrame(graphics, 0, 2, x, y, flags, 0, 0);
        }
        // Example: "12000£" becomes "12.000£".
        String label = insertThousandsSeparators(text);
        if(cardTextIds[box] != -1)
        {
            label = strings[cardTextIds[box]];
        }
        int textX = textRight - prizeLabelFont.stringWidth(label);
        prizeLabelFont.drawString(graphics, label, textX, y + 16 - 5);
    }


    /**
     * Builds the banker's message after a stage: strings 88 and 89 plus a phrase, with %N as the
     * number of boxes opened besides the own one. Example: 15 closed boxes give remaining 16, so
     * %N is 6.
     */
    private void showOpenPrompt()
    {
        int remaining = countClosedBoxes() + 1;
        setMessage(-1, replaceAll(new StringBuffer().append(strings[88]).append(strings[89]).append("^").append(getBankerPhrase()).toString(), "%N", new StringBuffer().append(22 - remaining).append("").toString()), 340, 2);
        // The low and high flags start over for the next stage.
        lowValueOpened = false;
        highValueOpened = false;
    }


    /**
     * Resets the card panel and puts the cursor on a random closed box.
     */
    private void resetSelection()
    {
        panelAnimStep = 0;
        panelFrameOffset = 0;
        pickRandomBox();
    }


    /**
     * Draws gameMode 4. bankerScreen runs 1 or 2 (messages), 3 (call), 5 (call message), 4
     * (hang-up), 7 (offer), 8 (answer), 9 (host reply) and 10 (final swap); handleBankerInput and
     * the timers here move between them.
     */
    private void drawBankerScreen(Graphics graphics)
    {
        if(tableSprite == null)
        {
            loadResourceTable("/ab");
            tableSprite = loadSprite(0, 0, null);
            releaseResources();
        }
        if(fullRedrawPending)
        {
            clearWidgets();
            drawTable(graphics);
            boardSprite.drawFrame(graphics, 24 + (ownBoxNumber - 1), 30, 544, 0, 0, 0);
            // On screen 8 fullRedrawPending stays set here; its own block below clears it once the buttons
            // are drawn.
            if(bankerScreen != 8)
            {
                addWidget(0, 0, 360, 640, TOUCH_SCREEN);
                fullRedrawPending = false;
            }
            if(bankerScreen == 5 || bankerScreen == 7)
            {
                bankerAnimStep = 0;
            }
            if(bankerScreen != 5)
            {
                characterSprite.drawFrame(graphics, 0, 180, 310, 0, 0, 0);
                characterSprite.drawFrame(graphics, 20, 180, 310, 0, 0, 0);
            }
            if(bankerScreen == 9)
            {
                drawButtonPair(graphics, 38, 37);
            }
        }
        // Message screens animate and keep the soft keys; nextPage and nextPageOrCall do the
        // paging.
        if(bankerScreen == 1 || bankerScreen == 2)
        {
            bankerTalkShown = false;
            animateBanker(graphics);
            drawButtonPair(graphics, 38, 37);
        }
        else if(bankerScreen == 3)
        {
            animateBanker(graphics);
            popupRedrawPending = false;
            // The call animation sets 0x40 at its end, which starts the call message.
            if(bankerAnimFlags == 64)
            {
                startOffer();
            }
            repaintNeeded = true;
        }
        else if(bankerScreen == 5)
        {
            bankerTalkShown = true;
            // The first frame of screen 5 draws the last call frame and the soft key row, then
            // asks for the popup.
            if(bankerAnimStep != bankerCallFrames.length - 1)
            {
                characterSprite.drawFrame(graphics, bankerCallFrames[bankerCallFrames.length - 1], 180, 310, 0, 0, 0);
                bankerAnimStep = bankerCallFrames.length - 1;
                graphics.setClip(0, 595, 360, 45);
                drawSceneBackground(graphics);
                characterSprite.drawFrame(graphics, bankerCallFrames[bankerCallFrames.length - 1], 180, 310, 0, 0, 0);
                drawButtonPair(graphics, 38, 37);
                graphics.setClip(0, 0, 360, 640);
                popupRedrawPending = true;
            }
            animateBanker(graphics);
        }
        else if(bankerScreen == 4)
        {
            popupRedrawPending = false;
            // The first hang-up frame erases the popup and the soft key row.
            if(bankerAnimStep == 0)
            {
                System.out.println("setclip cho nay___________");
                graphics.setClip(boxLeft - 13 + 10, 3, messageBoxWidth + 26, 205);
                drawSceneBackground(graphics);
                characterSprite.drawFrame(graphics, 0, 180, 310, 0, 0, 0);
                graphics.setClip(0, 0, 360, 640);
                graphics.setClip(0, 595, 360, 45);
                drawSceneBackground(graphics);
                drawButtonPair(graphics, 40, 40);
                graphics.setClip(0, 0, 360, 640);
            }
            animateBanker(graphics);
            // Once the hang-up has handed back to bit 1, the final call goes to the swap question
            // and any other call to the offer reveal.
            if(bankerAnimFlags == 1)
            {
                fullRedrawPending = true;
                if(finalCall)
                {
                    enterFinalState();
                }
                else
                {
                    setMessage(121, new StringBuffer().append("^").append(strings[122]).toString(), 340, -1);
                    bankerScreen = 7;
                    clearWidgets();
                }
                bankerAnimStep = 0;
                bankerAnimFlags = 1;
            }
            repaintNeeded = true;
        }
        else if(bankerScreen == 7)
        {
            dealChoiceMade = false;
            if(bankerAnimStep == 0)
            {
                drawButtonPair(graphics, 38, 40);
            }
            animateBanker(graphics);
            // Once the reveal starts, the popup is cleared on the first pass and the offer is
            // drawn up to revealedCharIndex, centred at y 84.
            if(offerRevealStep >= 1)
            {
                if(lastOfferCharIndex == 0 || popupRedrawPending)
                {
                    popupRedrawPending = false;
                    graphics.setClip(boxLeft - 13, -1, messageBoxWidth + 26, 201);
                    drawSceneBackground(graphics);
                    graphics.setClip(0, 0, 360, 640);
                    drawDialog(graphics, 10, 33, 340, 120);
                }
                // Example: an offer of 1234500 pence becomes "12345£", then "12.345£", which
                // formatCurrency leaves as it is.
                String offerText = formatCurrency(insertThousandsSeparators(formatPrice(currentOffer)));
                int textWidth = offerFont.stringWidth(offerText);
                lastOfferCharIndex = offerText.length() - 1;
                int x = 360 - textWidth >> 1;
                // Reveal the offer one character at a time
                for(int i = 0; i <= revealedCharIndex; i++)
                {
                    int charWidth = offerFont.stringWidth(new StringBuffer().append("").append(offerText.charAt(i)).toString());
                    offerFont.drawString(graphics, new StringBuffer().append("").append(offerText.charAt(i)).toString(), x, 84);
                    x += charWidth;
                }
            }
        }
        else if(bankerScreen == 9)
        {
            animateBanker(graphics);
            // Once the host's lines have been spoken, about 30 more frames pass before afterOffer
            // runs.
            if(talkCycles >= 2 * linesCount)
            {
                if(animCounter++ > 30)
                {
                    afterOffer();
                }
            }
            repaintNeeded = true;
        }
        else if(bankerScreen == 8)
        {
            if(fullRedrawPending)
            {
                // The offer panel is drawn once, with the offer right-aligned at x 285 and the two
                // answers as soft key widgets 701 and 702.
                inputDelay = 3;
                graphics.setColor(highlightColors[10]);
                graphics.fillRect(70, 23, 220, 54);
                dealPanelSprite.drawFrame(graphics, 0, 70, 23, 0, 0, 0);
                String offerText = insertThousandsSeparators(formatPrice(currentOffer));
                dealOfferFont.drawString(graphics, offerText, 285 - dealOfferFont.stringWidth(offerText), 40);
                String leftLabel = strings[28];
                String rightLabel = strings[29];
                int softkeyHeight = buttonSprite.getFrameHeight(paddingFor(4)) << 1;
                int softkeyWidth = buttonSprite.getFrameWidth(paddingFor(5)) << 1;
                int softkeyY = 640 - softkeyHeight - 2;
                drawWidget(graphics, addTextWidget(leftLabel, 2, softkeyY, 4, 0, 701));
                drawWidget(graphics, addTextWidget(rightLabel, 360 - softkeyWidth - 2, softkeyY, 5, 0, 702));
                popupRedrawPending = false;
                fullRedrawPending = false;
            }
            colorCursor = nextPulse(colorCursor);
            if(!dealChoiceMade)
            {
                offerTicks = 0;
                dealPanelSprite.drawFrame(graphics, 11, 264, 604, 0, 0, 0);
            }
            else
            {
                drawButtonPair(graphics, 40, 40);
                offerTicks++;
                // The press animation runs at most 3 * 6 / 2 = 9 ticks, even if pressStep has
                // not reached the end.
                if(pressStep < dealButtonFrames.length && offerTicks < 3 * dealButtonFrames.length / 2)
                {
                    graphics.setClip(0, 515, 360, 125);
                    drawSceneBackground(graphics);
                    boardSprite.drawFrame(graphics, 24 + (ownBoxNumber - 1), 30, 544, 0, 0, 0);
                    characterSprite.drawFrame(graphics, 3, 180, 310, 0, 0, 0);
                    dealPanelSprite.drawFrame(graphics, (noDealChosen ? 6 : 1) + dealButtonFrames[pressStep], 264, 604, 0, 0, 0);
                    if(animCounter++ > dealButtonDelays[pressStep])
                    {
                        pressStep++;
                        animCounter = 0;
                    }
                }
                else if(noDealChosen)
                {
                    // Refused: the host replies and the game goes on afterwards.
                    bankerScreen = 9;
                    animCounter = 0;
                    fullRedrawPending = true;
                    setMessage(-1, getHostPhrase(), 340, -1);
                }
                else
                {
                    // Accepted: the offer becomes the winnings and the board is covered before the
                    // host replies.
                    transitionSprite = null;
                    finalWinnings = currentOffer;
                    dealTaken = true;
                    panelAnimStep = 0;
                    animCounter = 0;
                    bankerScreen = 1;
                    dealPanelSprite = null;
                    boardHidden = true;
                    bankerScreen = 9;
                    animCounter = 0;
                    fullRedrawPending = true;
                    setMessage(-1, getHostPhrase(), 340, -1);
                }
                blinkState = 0;
                repaintNeeded = true;
            }
            if(currentTrack != 2 && !dealChoiceMade && bankerScreen != 10 && currentTrack != 7)
            {
                playTrack(2);
            }
        }
        else if(bankerScreen == 10)
        {
            colorCursor = nextPulse(colorCursor);
            animateBanker(graphics);
            drawButtonPair(graphics, 41, 42);
        }
        paintBlink(graphics);
    }


    /**
     * Draws the backdrop and table, using table variant 1 from the call on and variant 0 on
     * screens 1, 2 and 9.
     */
    private void drawTable(Graphics graphics)
    {
        drawBackdrop(graphics);
        if(bankerScreen >= 3 && bankerScreen != 9)
        {
            tableSprite.setVariant(1);
        }
        else
        {
            tableSprite.setVariant(0);
        }
        tableSprite.drawFrame(graphics, 0, 180, 320, 0, 0, 0);
    }


    /**
     * Starts banker screen 3 with track 6; callers set bit 8 so the call animation plays.
     */
    private void beginCall()
    {
        bankerScreen = 3;
        playTrack(6);
    }


    /**
     * Opens the swap question of screen 10 with strings[141].
     */
    private void enterFinalState()
    {
        bankerAnimFlags = 1;
        animCounter = 0;
        mouthFrame = 0;
        talkCycles = 0;
        animHoldTicks = 0;
        bankerScreen = 10;
        clearWidgets();
        fullRedrawPending = true;
        setMessage(141, "", 340, -1);
    }


    // Counts up to 5, then back down to 1, and so on
    private int nextPulse(int value)
    {
        // Example from 1: 2, 3, 4, 5, 4, 3, 2, 1, 1, 2, so the bottom value shows twice and the
        // top once.
        if(!countingDown)
        {
            if(value++ > 3)
            {
                value = 5;
                countingDown = true;
            }
        }
        else
        {
            int previous = value--;
            if(previous < 2)
            {
                value = 1;
                countingDown = false;
            }
        }
        return value;
    }


    /**
     * Shows the next page of the first banker message, or starts the first round after the last
     * page.
     */
    private void nextPage()
    {
        animCounter = 0;
        if(lineIndex + linesCount < wrappedLines.length)
        {
            lineIndex += linesCount;
            talkCycles = 0;
            popupRedrawPending = true;
        }
        else
        {
            frameCounter = 0;
            startRound();
        }
        repaintNeeded = true;
    }


    /**
     * Shows the next page of the round-end message, or starts the banker's call after the last
     * page.
     */
    private void nextPageOrCall()
    {
        animCounter = 0;
        if(lineIndex + linesCount < wrappedLines.length)
        {
            talkCycles = 0;
            lineIndex += linesCount;
            // A five-line message shows its last three lines together on the second page, with the
            // popup resized to fit.
            if(wrappedLines.length == 5)
            {
                linesCount = 3;
                boxHeight = 3 * 27 + 39;
                boxTop = 153 - boxHeight - 1 - 13;
            }
            popupRedrawPending = true;
        }
        else
        {
            fullRedrawPending = true;
            beginCall();
            bankerAnimFlags = 8;
        }
        repaintNeeded = true;
    }


    /**
     * Starts the call message, a random one of strings 112 to 118, shown one line per page on
     * screen 5.
     */
    private void startOffer()
    {
        animCounter = 1;
        setMessage(112 + Math.abs(random.nextInt()) % 7, "", 340, 1);
        bankerScreen = 5;
        clearWidgets();
        resetOfferReveal();
        bankerAnimStep = 0;
        repaintNeeded = true;
    }


    // The offer is revealed from its first character again
    private void resetOfferReveal()
    {
        revealedCharIndex = 0;
        offerRevealStep = 0;
        lastOfferCharIndex = 0;
    }


    /**
     * Returns to the board for the next stage, with the two round labels sliding in from opposite
     * sides.
     */
    private void startRound()
    {
        frameCounter = 0;
        bankerAnimFlags = 1;
        bankerAnimStep = 0;
        animHoldTicks = 0;
        animating = true;
        boardStage = 1;
        changeState(2);
        // Text 78 or 79 is chosen by whether more than one box is to be opened. Text 202 or 201
        // is chosen below by whether the round number is above 1.
        boxesToOpenText = new StringBuffer().append(strings[77]).append(" ").append(boxesToOpen).append(" ").append(strings[boxesToOpen > 1 ? 78 : 79]).toString();
        boxesToOpenWidth = bodyFont.stringWidth(boxesToOpenText);
        // The count label starts just past the right edge and moves left 8 pixels per frame; the
        // title starts off the left edge and moves right.
        boxesToOpenX = 370;
        roundTitle = replaceAll(strings[76], "%N", new StringBuffer().append(roundNumber).append("").toString());
        roundTitle = replaceAll(roundTitle, "%S", new StringBuffer().append("").append(strings[roundNumber > 1 ? 202 : 201]).toString());
        roundTitleWidth = bodyFont.stringWidth(roundTitle);
        roundTitleX = -10 - (boxesToOpenWidth - roundTitleWidth) - roundTitleWidth / 2;
        wrappedLines = null;
        blinkState = 0;
        bounceOffset = 0;
        noDealChosen = true;
        bankerScreen = 2;
        clearWidgets();
        characterSprite.visible = false;
        repaintNeeded = true;
    }


    /**
     * Ends the game with the own box's prize, in pence, and moves to the final result of gameMode
     * 9.
     */
    private void takeOwnBox()
    {
        if(cardPriceUnits[ownBoxPrize] != -1)
        {
            finalWinnings = basePrices[ownBoxPrize] * 100;
        }
        else
        {
            finalWinnings = basePrices[ownBoxPrize];
        }
        finalCall = false;
        roundOver = false;
        panelAnimStep = 0;
        boardHidden = true;
        mouthFrame = 0;
        talkCycles = 0;
        animCounter = 0;
        changeState(9);
        resultRecordPending = true;
        dealPanelSprite = null;
        bankerScreen = 1;
        clearWidgets();
        animCounter = 0;
    }


    /**
     * Runs after the host's reply: a taken offer ends the game, two boxes left start the final
     * call, and otherwise the next round begins.
     */
    private void afterOffer()
    {
        animCounter = 0;
        if(dealTaken)
        {
            transitionSprite = null;
            animCounter = 0;
            talkCycles = 0;
            mouthFrame = 0;
            changeState(9);
            resultRecordPending = true;
            return;
        }
        pressStep = 0;
        dealChoiceMade = false;
        // With only two boxes left, the banker makes a final call (finalCall) instead of
        // starting another round.
        if(countClosedBoxes() + 1 == 2)
        {
            transitionSprite = null;
            fullRedrawPending = true;
            finalCall = true;
            beginCall();
            bankerAnimStep = 0;
            bankerAnimFlags = 8;
            repaintNeeded = true;
            return;
        }
        startRound();
    }


    /**
     * Pages the call message each time animCounter passes 20, then starts the hang-up on screen 4.
     * handleBankerInput forces a page by setting animCounter to 21.
     */
    private static void advanceMessages()
    {
        if(lineIndex + linesCount < wrappedLines.length)
        {
            if(animCounter++ > 20)
            {
                lineIndex += linesCount;
                animCounter = 0;
                bankerAnimFlags = 64;
                talkCycles = 0;
                // Pages after the first show one line each.
                linesCount = 1;
                repaintNeeded = true;
                popupRedrawPending = true;
                return;
            }
        }
        else if(animCounter++ > 20)
        {
            animCounter = 0;
            repaintNeeded = true;
            bankerScreen = 4;
            bankerAnimStep = 0;
            bankerAnimFlags = 16;
        }
    }


    private static void toggleBlinkState()
    {
        // The blink flips on every fourth call, because animHoldTicks runs 0 to 3.
        if(animHoldTicks++ > 2)
        {
            animHoldTicks = 0;
            if(blinkState == 0)
            {
                blinkState = 1;
            }
            else
            {
                blinkState = 0;
            }
            repaintNeeded = true;
        }
    }


    // Each bit of bankerAnimFlags selects one banker animation
    private void animateBanker(Graphics graphics)
    {
        if((bankerAnimFlags & 0x80) != 0)
        {
            bankerAnimFlags = 1;
            repaintNeeded = true;
        }
        // Bit 2 plays the open pair once, then returns to bit 1.
        if((bankerAnimFlags & 2) != 0)
        {
            graphics.setClip(75, 293, 202, 214);
            drawSceneBackground(graphics);
            characterSprite.drawFrame(graphics, bankerOpenFrames[bankerAnimStep], 180, 310, 0, 0, 0);
            if(animHoldTicks++ > bankerOpenDelays[bankerAnimStep])
            {
                if(++bankerAnimStep > bankerOpenFrames.length - 1)
                {
                    bankerAnimFlags = 1;
                    bankerAnimStep = 0;
                }
                animHoldTicks = 0;
            }
            repaintNeeded = true;
            graphics.setClip(0, 0, 360, 640);
        }
        if((bankerAnimFlags & 4) != 0)
        {
            graphics.setClip(75, 293, 202, 214);
            drawSceneBackground(graphics);
            characterSprite.drawFrame(graphics, bankerCloseFrames[bankerAnimStep], 180, 310, 0, 0, 0);
            if(animHoldTicks++ > bankerCloseDelays[bankerAnimStep])
            {
                // The close animation wraps to its first frame and never clears its bit. Something
                // outside this block has to change bankerAnimFlags to stop it.
                if(++bankerAnimStep > bankerCloseDelays.length - 1)
                {
                    bankerAnimStep = 0;
                }
                animHoldTicks = 0;
            }
            repaintNeeded = true;
            graphics.setClip(0, 0, 360, 640);
        }
        if((bankerAnimFlags & 0x20) != 0)
        {
            // The shake frame is redrawn only when animHoldTicks is 0, i.e. once per frame change, not
            // on every call.
            if(animHoldTicks == 0)
            {
                graphics.setClip(70, 280, 280, 250);
                drawSceneBackground(graphics);
                characterSprite.drawFrame(graphics, 20, 180, 310, 0, 0, 0);
                boardSprite.drawFrame(graphics, 24 + (ownBoxNumber - 1), 30, 544, 0, 0, 0);
                characterSprite.drawFrame(graphics, bankerShakeFrames[bankerAnimStep], 180, 310, 0, 0, 0);
                graphics.setClip(0, 0, 360, 640);
            }
            if(animHoldTicks++ > bankerShakeDelays[bankerAnimStep])
            {
                if(++bankerAnimStep > bankerShakeDelays.length - 1)
                {
                    bankerAnimFlags = 1;
                    bankerAnimStep = 0;
                }
                animHoldTicks = 0;
            }
            repaintNeeded = true;
        }
        if((bankerAnimFlags & 1) != 0)
        {
            // Bit 1 draws only the mouth sub-frame inside a small clip and advances talking.
            graphics.setClip(170, 260, 46, 58);
            characterSprite.drawSubFrame(graphics, 19, mouthFrame, 180, 310, 0, 0, 0);
            updateStage();
            graphics.setClip(0, 0, 360, 640);
        }
        if((bankerAnimFlags & 0x40) != 0)
        {
            graphics.setClip(170, 260, 46, 58);
            characterSprite.drawFrame(graphics, bankerTalkFrames[mouthFrame], 180, 310, 0, 0, 0);
            updateStage();
            graphics.setClip(0, 0, 360, 640);
        }
        if((bankerAnimFlags & 8) != 0)
        {
            graphics.setClip(140, 232, 218, 288);
            drawSceneBackground(graphics);
            characterSprite.drawFrame(graphics, bankerCallFrames[bankerAnimStep], 180, 310, 0, 0, 0);
            if(animHoldTicks++ > bankerCallDelays[bankerAnimStep])
            {
                // At its end the call keeps its last frame and talking starts from mouth frame 0.
                if(++bankerAnimStep > bankerCallDelays.length - 1)
                {
                    bankerAnimStep--;
                    bankerAnimFlags = 64;
                    mouthFrame = 0;
                    animCounter = 0;
                }
                animHoldTicks = 0;
            }
            repaintNeeded = true;
            graphics.setClip(0, 0, 360, 640);
        }
        if((bankerAnimFlags & 0x10) != 0)
        {
            graphics.setClip(140, 232, 218, 288);
            drawSceneBackground(graphics);
            characterSprite.drawFrame(graphics, bankerHangUpFrames[bankerAnimStep], 180, 310, 0, 0, 0);
            if(animHoldTicks++ > bankerHangUpDelays[bankerAnimStep])
            {
                if(++bankerAnimStep > bankerHangUpDelays.length - 1)
                {
                    bankerAnimStep--;
                    bankerAnimFlags = 1;
                    mouthFrame = 0;
                    animCounter = 0;
                }
                animHoldTicks = 0;
            }
            repaintNeeded = true;
            graphics.setClip(0, 0, 360, 640);
        }
    }

    /**
     * Draws a white dialog box from tiles in the dialogSprite sprite. The screen is 360x640, so
     * each clip is reset to that full area before a new one is set.
     */
    private void drawDialog(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        int tileWidth = dialogSprite.getFrameWidth(0);
        int tileHeight = dialogSprite.getFrameHeight(1);
        int rowY = y + dialogSprite.getFrameHeight(0);
        int tileX = x;
        int borderWidth = dialogSprite.getFrameWidth(1);
        g.setClip(0, 0, 360, 640);
        g.setClip(x + 6, y, width - 12, height);
        int right = x + width;
        // Top edge: tile 0 repeated across, clipped 6 pixels in from each side so the corners stay
        // clear.
        for (; tileX < right; tileX += tileWidth) {
            dialogSprite.drawSubFrame(g, 0, 0, tileX, y, 0, 0, 0);
        }
        g.setClip(0, 0, 360, 640);
        int bottom = rowY + height;
        g.setClip(x, y, width, height - 6);
        // Side rows: tile 1 on the left, a white fill, and tile 1 mirrored on the right.
        for (; rowY < bottom; rowY += tileHeight) {
            dialogSprite.drawSubFrame(g, 0, 1, x, rowY, 0, 0, 0);
            g.setColor(-1);
            g.fillRect(x + borderWidth, rowY, width - borderWidth, tileHeight);
            dialogSprite.drawSubFrame(g, 0, 1, right, rowY, 1, 0, 0);
        }
        g.setClip(0, 0, 360, 640);
        g.setClip(x, y, width, height);
        // Corners: tile 2 with transforms 0 to 3.
        dialogSprite.drawSubFrame(g, 0, 2, x, y, 0, 0, 0);
        dialogSprite.drawSubFrame(g, 0, 2, right, y, 1, 0, 0);
        dialogSprite.drawSubFrame(g, 0, 2, x, y + height, 2, 0, 0);
        dialogSprite.drawSubFrame(g, 0, 2, right, y + height, 3, 0, 0);
        g.setClip(0, 0, 360, 640);
        g.setClip(x + 6, y, width - 12, height);
        // Bottom edge: tile 0 with transform 2.
        for (int xp = x; xp < right; xp += tileWidth) {
            dialogSprite.drawSubFrame(g, 0, 0, xp, y + height, 2, 0, 0);
        }
        g.setClip(0, 0, 360, 640);
        // gameModes 0, 4 and 7 get the pointer at x 114, gameMode 9 gets it at 104 with transform
        // 1, and the rest none.
        if (gameMode != 0 && gameMode != 4 && gameMode != 7) {
            if (gameMode == 9) {
                dialogArrowSprite.drawSubFrame(g, 0, 0, 104, y + height - 2, 1, 0, 0);
            }
            return;
        }
        dialogArrowSprite.drawSubFrame(g, 0, 0, 114, y + height - 2, 0, 0, 0);
    }

    /**
     * Draws the current page, lines lineIndex to lineIndex + linesCount - 1, centred on x 180 and
     * 27 pixels apart from y + 26; lines past the end are left out.
     */
    private void drawPopupLines(Graphics g, String[] lines, int y) {
        y += 26;
        for (int line = lineIndex; line < lineIndex + linesCount; line++) {
            if (line < lines.length) {
                lineSprite.drawString(g, lines[line], 180 - (lineSprite.stringWidth(lines[line]) >> 1), y);
                y += 27;
            }
        }
    }

    /**
     * Picks a random banker phrase from fixed ranges of strings: 90–94 when only a low-value box
     * was opened, 95–98 when only a high-value one was, then 99–111 depending on which of indices
     * 17–21 are revealed.
     */
    private String getBankerPhrase() {
        if (lowValueOpened && !highValueOpened) {
            return strings[90 + Math.abs(random.nextInt() % 5)];
        }
        if (highValueOpened && !lowValueOpened) {
            return strings[95 + Math.abs(random.nextInt() % 4)];
        }
        if (!prizeRevealed[21] && ownBoxPrize != 21 || ownBoxPrize == 21 && prizeRevealed[21]) {
            return strings[99 + Math.abs(random.nextInt() % 4)];
        }
        if (prizeRevealed[21] && ownBoxPrize != 21 || prizeRevealed[20] || prizeRevealed[19] || prizeRevealed[18] || prizeRevealed[17]) {
            if (!prizeRevealed[21] && ownBoxPrize != 21 || !prizeRevealed[20] || !prizeRevealed[19] || !prizeRevealed[18] || !prizeRevealed[17]) {
                // never repeat the previous phrase
                int phrase;
                while ((phrase = Math.abs(random.nextInt()) % 3) == lastBankerPhrase) {}
                lastBankerPhrase = phrase;
                return strings[109 + lastBankerPhrase];
            }
            return strings[106 + Math.abs(random.nextInt() % 3)];
        }
        return strings[103 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Picks the host's reply after an offer. When no offer was taken it uses strings 128 to 130 at
     * roundNumber 2, 134 to 136 while prize 21 is unrevealed, 131 to 133 in round 5 with one of
     * prizes 17 to 19 left, and otherwise a rotating one of 137 to 140. After an accepted offer it
     * uses 126 or 127, or 123 to 125.
     */
    private String getHostPhrase() {
        if (!dealTaken) {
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
            while ((phrase = Math.abs(random.nextInt()) % 4) == lastHostPhrase) {}
            lastHostPhrase = phrase;
            return strings[137 + lastHostPhrase];
        }
        // Prize 21 counts as still in play when it sits in a closed box or in the own box, whose
        // prize is marked revealed when chosen.
        if (!prizeRevealed[21] && ownBoxPrize != 21 || ownBoxPrize == 21 && prizeRevealed[21]) {
            return strings[126 + Math.abs(random.nextInt() % 2)];
        }
        return strings[123 + Math.abs(random.nextInt() % 3)];
    }

    // Rounds played so far: roundNumber already points at the next stage
    private int getRound() {
        return roundNumber - 1;
    }

    // Episode progress from the loaded record: filled cells and open rows
    private void loadSettings() {
        filledCount = 0;
        for (int slot = 0; slot < 20; slot++) {
            if (boardCells[slot] != 0) {
                filledCount++;
            }
        }
        countCompletedRows();
    }

    /**
     * Runs one loading step per paint, because animCounter is incremented on every call. Exceptions
     * are swallowed, so a failing step still advances to the next one.
     */
    private void paintLoading(Graphics g) {
        if (fullRedrawPending) {
            fillBackground(g);
            drawProgressBar(g);
            glossSprite.drawFrame(g, 0, 180, 320, 0, 0, 0);
        }
        try {
            switch (animCounter++) {
                case 1:
                    loadProgress = 10;
                    Vector aboutText = new Vector();
                    strings = loadStringTable("/aboutmaster_4.str");
                    // Entries 1 to 33 of one table and 1 to 30 of the other form the about lines,
                    // in that order.
                    for (int i = 1; i < 34; i++) {
                        aboutText.addElement(strings[i]);
                    }
                    strings = loadStringTable("/aboutport_4.str");
                    for (int i = 1; i < 31; i++) {
                        aboutText.addElement(strings[i]);
                    }
                    aboutLines = new String[aboutText.size()];
                    aboutText.copyInto(aboutLines);
                    introStrings = loadStringTable("/introminigame_4.str");
                    strings = loadStringTable("/strings_4.str");
                    OverlayScreen.init(GloftALTU.instance, GloftALTU.canvas, 360, 640);
                    break;
                case 2:
                    loadProgress = 20;
                    // The saved name, flags, statistics and winnings history are read before any
                    // screen needs them.
                    persistDond(false);
                    persistAmt(false);
                    backgroundImage = loadImage("/endemol.png");
                    break;
                case 3:
                    loadProgress = 35;
                    loadSettings();
                    promoEnabled = OverlayScreen.isEnabled();
                    promoExtended = OverlayScreen.isExtended();
                    break;
                case 4:
                    loadProgress = 50;
                    // Each loadSprite index refers to the pack opened just before it, so every
                    // load has to sit between loadResourceTable and releaseResources.
                    loadResourceTable("/f");
                    lineSprite = loadSprite(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ\"");
                    bodyFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ\"");
                    releaseResources();
                    break;
                case 5:
                    loadProgress = 65;
                    loadResourceTable("/igms");
                    alphabetFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
                    releaseResources();
                    break;
                case 6:
                    loadProgress = 75;
                    loadResourceTable("/ab");
                    tableSprite = loadSprite(0, 0, null);
                    releaseResources();
                    break;
                case 7:
                    loadProgress = 75;
                    loadResourceTable("/igp");
                    promoSprite = loadSprite(0, 0, null);
                    releaseResources();
                    break;
                case 8:
                    loadProgress = 100;
                    loadResourceTable("/ep");
                    epSprite = loadSprite(0, 0, null);
                    releaseResources();
                    break;
                case 9:
                    loadProgress = 100;
                    loadResourceTable("/sf");
                    amountFont = loadSprite(0, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    statsFont = loadSprite(1, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    releaseResources();
                    break;
                case 10:
                    loadProgress = 100;
                    glossSprite = null;
                    // Loading ends on screen 3.
                    setScreen(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e2) {
        }
        drawProgressBar(g);
        repaintNeeded = true;
    }

    /**
     * Loads a game in steps, one per frame, while a prize value is shown under the progress bar;
     * step 8 enters screen 9 with the first intro message.
     */
    private void paintGameLoading(Graphics g) {
        fillBackground(g);
        drawProgressBar(g);
        if (animCounter >= 2) {
            // animCounter is read before its increment. Step 2 shows basePrices[9] and step 8 shows
            // basePrices[21], so basePrices needs at least 22 entries.
            bodyFont.drawTextBox(g, insertThousandsSeparators(new StringBuffer().append(basePrices[(animCounter << 1) + 5]).append("£").toString()), 0, 583, 360, 0, 30, 3);
        } else {
            bodyFont.drawTextBox(g, insertThousandsSeparators(new StringBuffer().append(basePrices[3]).append("£").toString()), 0, 583, 360, 0, 30, 3);
        }
        drawProgressBar(g);
        try {
            switch (animCounter++) {
                case 1:
                    menuMusicAllowed = true;
                    epSprite = null;
                    // The character and banner sprites are kept between games unless resetState
                    // dropped them.
                    if (characterSprite != null && bannerSprites != null) {
                        break;
                    }
                    loadResourceTable("/w");
                    if (characterSprite == null) {
                        characterSprite = loadSprite(2, 0, null);
                    }
                    if (bannerSprites == null) {
                        bannerSprites = loadSprite(1, 0, null);
                    }
                    releaseResources();
                    break;
                case 2:
                    loadProgress = 30;
                    if (boardSprite == null) {
                        loadResourceTable("/b");
                        boardSprite = loadSprite(0, 0, null);
                        releaseResources();
                    }
                    break;
                case 3:
                    loadProgress = 40;
                    if (cardBackSprite == null) {
                        loadResourceTable("/cb");
                        cardBackSprite = loadSprite(0, 0, null);
                        releaseResources();
                    }
                    break;
                case 4:
                    loadProgress = 50;
                    loadResourceTable("/pt");
                    offerFont = loadSprite(0, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    priceTagSprite = loadSprite(1, 0, null);
                    prizeLabelFont = loadSprite(2, 0, "£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
                    releaseResources();
                    prizeLabelFont.fixedWidth = true;
                    break;
                case 5:
                    loadProgress = 70;
                    loadResourceTable("/d");
                    dialogSprite = loadSprite(0, 0, null);
                    dialogArrowSprite = loadSprite(1, 0, null);
                    releaseResources();
                    break;
                case 6:
                    loadProgress = 90;
                    break;
                case 7: {
                    loadProgress = 100;
                    loadResourceTable("/igmus");
                    loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
                    releaseResources();
                    // the first two random slots must get different values
                    int firstPick = -1;
                    int secondPick = -1;
                    // From the third slot on, a pick only has to differ from the first two, so
                    // later slots may repeat values. shuffleValues needs at least 3 entries when
                    // there are 3 or more slots, or this loop never ends.
                    for (int slot = 0; slot < shuffleSlots.length; slot++) {
                        int pick;
                        while ((pick = Math.abs(random.nextInt() % shuffleValues.length)) == firstPick || pick == secondPick) {}
                        if (slot == 0) {
                            firstPick = pick;
                        } else if (slot == 1) {
                            secondPick = pick;
                        }
                        basePrices[shuffleSlots[slot]] = shuffleValues[pick];
                        cardTextIds[shuffleSlots[slot]] = shuffleTextIds[pick];
                        cardPriceUnits[shuffleSlots[slot]] = pick < 2 ? -1 : 0;
                    }
                    // The widest row sets maxRowWidth at 71 pixels per cell, the starting distance
                    // of the nearest-box search.
                    int longest = 0;
                    for (int row = rowCount - 1; row >= 0; row--) {
                        if (boardLayout[row].length > longest) {
                            longest = boardLayout[row].length;
                        }
                    }
                    maxCellsPerRow = longest;
                    maxRowWidth = longest * 71;
                    ownBoxNumber = -1;
                    // shuffle the 22 prizes into the boxes
                    int count = 0;
                    // Rejection sampling over 0–21 gives a permutation: each box gets a distinct
                    // prize, and its opened and revealed flags are reset. It stops after box 21,
                    // so cardIdsShuffled, cardFlipped and prizeRevealed need 22 entries.
                    int prize = Math.abs(random.nextInt() % 22);
                    cardIdsShuffled[0] = prize;
                    cardFlipped[0] = false;
                    prizeRevealed[0] = false;
                    count++;
                    boolean done = false;
                    while (!done) {
                        boolean unique = true;
                        int candidate = Math.abs(random.nextInt() % 22);
                        for (int k = 0; k < count; k++) {
                            if (cardIdsShuffled[k] == candidate) {
                                unique = false;
                                break;
                            }
                        }
                        if (unique) {
                            cardIdsShuffled[count] = candidate;
                            cardFlipped[count] = false;
                            prizeRevealed[count] = false;
                            if (++count > 21) {
                                done = true;
                            }
                        }
                    }
                    // Example: row 0 has code 2, an indent of 71, so its first box sits at x 77
                    // and y 64.
                    for (int row = rowCount - 1; row >= 0; row--) {
                        int indent;
                        if (rowOffsets[row] == 0) {
                            indent = 0;
                        } else if (rowOffsets[row] % 2 == 0) {
                            indent = (rowOffsets[row] >> 1) * 71;
                        } else {
                            indent = rowOffsets[row] << 4;
                        }
                        for (int col = boardLayout[row].length - 1; col >= 0; col--) {
                            // boardLayout holds 1-based box numbers. Rows are 73 px apart, starting at
                            // y=64 with a 6 px left margin.
                            cellXs[boardLayout[row][col] - 1] = indent + 6 + col * 71;
                            cellYs[boardLayout[row][col] - 1] = 64 + row * 73;
                        }
                    }
                    break;
                }
                case 8:
                    mouthFrame = 0;
                    loadResourceTable("/s");
                    transitionSprite = loadSprite(0, 0, null);
                    releaseResources();
                    loadProgress = 100;
                    // gameMode -1 before changeState(0) makes previousGameMode -1 for the new
                    // game.
                    gameMode = -1;
                    introMessageId = 63;
                    bankerAnimStep = 0;
                    changeState(0);
                    // Bit 0x80 lets the first banker frame start the mouth from scratch.
                    bankerAnimFlags = 128;
                    setScreen(9);
                    setMessage(63, "", 340, -1);
                    // Resetting animCounter here lets the next loader start from step 0.
                    animCounter = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e2) {
        }
        drawButtonPair(g, 40, 40);
        repaintNeeded = true;
    }

    /**
     * Draws the progress bar at y 614. The fill is loadProgress percent of 160 pixels, so 50 gives
     * 80.
     */
    private static void drawProgressBar(Graphics g) {
        g.setClip(0, 0, 360, 640);
        int borderColor = progressBorderColor;
        // The border is black on the white splash and first loading screens.
        if (currentState == 0 || currentState == 1) {
            borderColor = 0;
        }
        g.setColor(borderColor);
        g.drawRoundRect(99, 614, 161, 3, 2, 2);
        g.setColor(progressFillColor);
        g.fillRect(100, 615, loadProgress * 160 / 100, 2);
    }

    /**
     * Builds a sprite from imageData[index] of the open pack. Any exception yields null, so a
     * failed load reaches callers as a null sprite.
     */
    private static Sprite loadSprite(int index, int variant, String charset) {
        try {
            Sprite sprite = new Sprite(charset);
            sprite.load(imageData[index], 0);
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the screen and draws frame 1 of table variant 1 as the menu backdrop.
     */
    private void drawMenuBackground(Graphics g) {
        fillBackground(g);
        tableSprite.setVariant(1);
        tableSprite.drawFrame(g, 1, 180, 320, 0, 0, 0);
    }

    /**
     * Draws the main menu: picks the item list from the promo flags, draws the backdrop on a full
     * redraw and the rows whenever listRebuild is set, with the promo icon blinking.
     */
    private void paintMainMenu(Graphics g) {
        aboutFirstLine = 0;
        if (promoEnabled) {
            if (promoExtended) {
                currentMenuItems = menuItemsExtended;
            } else {
                currentMenuItems = menuItemsWithPromo;
            }
        } else {
            currentMenuItems = menuItemsNoPromo;
        }
        // The background is reloaded here if resetState had dropped it.
        if (tableSprite == null) {
            resetState();
            loadResourceTable("/ab");
            tableSprite = loadSprite(0, 0, null);
            releaseResources();
        }
        int item = 0;
        int textX = (360 - (buttonSprite.getFrameWidth(paddingFor(1)) << 1)) / 2;
        if (fullRedrawPending) {
            drawMenuBackground(g);
            listRebuild = true;
            fullRedrawPending = false;
            menuTrackDue = false;
        }
        // A frame that finds listOffset off 332 only snaps it back. Items are drawn on a later frame
        // while listRebuild is set.
        if (listOffset != 332) {
            listOffset = 332;
        } else if (listRebuild) {
            listRebuild = false;
            for (; item < currentMenuItems.length && listOffset == 332; item++) {
                String label = "";
                // The promo row, item 3, has no text; style 3 draws an icon in its place.
                if (currentMenuItems[item] != 3) {
                    label = getMenuLabel(currentMenuItems[item]);
                }
                int itemY = getMenuItemY(item);
                if (menuCursor == item) {
                    // The highlight pulse runs back and forth across menuPulseColors. It advances only
                    // on frames where the selected item is drawn.
                    if (!countingDown) {
                        if (++menuPulseStep >= menuPulseColors.length) {
                            menuPulseStep = menuPulseColors.length - 1;
                            countingDown = true;
                        }
                    } else if (--menuPulseStep <= 0) {
                        menuPulseStep = 0;
                        countingDown = false;
                    }
                }
                if (currentMenuItems[item] != 3) {
                    int widget;
                    // Item 218 uses style 6, which draws icon 2 in place of its label.
                    if (currentMenuItems[item] == 218) {
                        widget = addTextWidget(label, textX, itemY - 6, 6, 0, item);
                    } else {
                        widget = addTextWidget(label, textX, itemY - 6, 1, 0, item);
                    }
                    drawWidget(g, widget);
                } else {
                    int widget = addTextWidget(label, textX, itemY - 6, 3, 0, item);
                    // The promo item's widget is kept so drawPromoIcon can repaint its highlight.
                    promoWidgetIndex = widget;
                    drawWidget(g, widget);
                    if (!promoVisited && promoEnabled) {
                        drawPromoIcon(g, itemY);
                    }
                }
            }
        } else {
            if (!promoVisited && promoEnabled) {
                drawPromoIcon(g, getMenuItemY(2));
            }
        }
        g.setClip(0, 0, 360, 640);
        if (listOffset == 332) {
            drawButtonPair(g, 40, 40);
        } else if (menuIntroTicks == 180) {
            if ((listOffset += 6) >= 332) {
                listOffset = 332;
                listRebuild = true;
            }
        } else {
            drawButtonPair(g, 40, 40);
            if ((menuIntroTicks += 10) >= 180) {
                menuIntroTicks = 180;
            }
        }
        repaintNeeded = true;
    }

    /**
     * Spaces rows 65 pixels apart around y 320. Example: 8 items put row 0 at 320 - 4 * 65 + 12 =
     * 72; 9 items put row 0 at 40 and row 4 at 300.
     */
    private int getMenuItemY(int index) {
        if (currentMenuItems.length % 2 == 1) {
            return 320 - ((currentMenuItems.length >> 1) - index) * 65 - 20;
        }
        return 320 - ((currentMenuItems.length >> 1) - index) * 65 + 12;
    }

    /**
     * index is a position in strings. Entry 9 gets an ON or OFF suffix from soundEnabled.
     */
    private static String getMenuLabel(int index) {
        String label = strings[index];
        if (index == 9) {
            if (soundEnabled) {
                label = new StringBuffer().append(label).append(" ON").toString();
            } else {
                label = new StringBuffer().append(label).append(" OFF").toString();
            }
        }
        return label;
    }

    /**
     * Redraws the promo row under a 50 by 50 clip at x 4 and blinks the promo icon over it.
     */
    private void drawPromoIcon(Graphics g, int y) {
        g.setClip(4, y, 50, 50);
        drawMenuBackground(g);
        drawWidget(g, promoWidgetIndex);
        // blink: visible for 8 frames, hidden for the next 8
        if (promoBlinkTicks++ < 8) {
            promoSprite.drawSubFrame(g, 0, 0, 180, y, 0, 0, 0);
        } else if (promoBlinkTicks > 16) {
            promoBlinkTicks = 0;
        }
        g.setClip(0, 0, 360, 640);
    }

    /**
     * Opens the name keypad with the saved record reloaded; a saved name opens the two-row
     * question instead of the keys.
     */
    private void openNameEntry() {
        persistDond(false);
        savedNamePrompt = nameSaved;
        cursorIndex = 0;
        setScreen(18);
        loadProgress = 5;
        // Starting at -1 gives two idle frames before step 1 of paintGameLoading. Those frames
        // show basePrices[3].
        animCounter = -1;
        keyCharCount = 0;
        cycleIndex = 0;
        entryCount = 0;
        enteredText = "";
        lastKey = -1;
        nameComplete = false;
    }

    /**
     * Acts on the chosen main menu row by its item value: 1 a normal game, 2 the episode board, 3
     * and 218 the overlay, 4 statistics, 5 options, 6 help, 7 about and 8 the exit question.
     */
    private void selectMenuItem() {
        menuMusicAllowed = true;
        menuTrackDue = true;
        lastMenuChoice = menuCursor;
        switch (currentMenuItems[menuCursor]) {
            case 1:
                openNameEntry();
                episodeMode = false;
                playTrack(9);
                return;
            case 2:
                episodeMode = true;
                openNameEntry();
                // find the first empty record slot
                for (int row = 0; row < 4; row++) {
                    boolean rowFull = true;
                    int col = 0;
                    while (col < 5) {
                        if (boardCells[col + row * 5] != 0) {
                            col++;
                            continue;
                        }
                        currentLevelIndex = col + row * 5;
                        episodeRow = row;
                        episodeCol = col;
                        rowFull = false;
                        break;
                    }
                    if (!rowFull) {
                        break;
                    }
                }
                // With promo enabled the filled count is refreshed, so drawLoading can spot a
                // newly completed board.
                if (promoEnabled) {
                    filledCount = 0;
                    for (int slot = 0; slot < 20; slot++) {
                        if (boardCells[slot] != 0) {
                            filledCount++;
                        }
                    }
                }
                countCompletedRows();
                playTrack(9);
                return;
            case 3:
                menuMusicAllowed = true;
                menuTrackDue = true;
                // The first visit is saved, and the promo icon stops blinking.
                if (!promoVisited) {
                    promoVisited = true;
                    persistDond(true);
                }
                setScreen(14);
                OverlayScreen.open(strings[211], 0);
                playTrack(9);
                return;
            case 4:
                persistDond(false);
                setScreen(11);
                playTrack(9);
                return;
            case 5:
                setScreen(26);
                menuCursor = 9;
                playTrack(9);
                return;
            case 6:
                menuCursor = 0;
                setScreen(23);
                playTrack(9);
                return;
            case 7:
                setScreen(15);
                playTrack(9);
                return;
            case 8:
                setScreen(16);
                playTrack(9);
                break;
            case 218:
                menuMusicAllowed = true;
                menuTrackDue = true;
                setScreen(14);
                OverlayScreen.openAlternate();
                playTrack(9);
                return;
            default:
                break;
        }
    }

    /**
     * Counts full rows of five from the top, stopping at the first row with an empty cell.
     */
    private void countCompletedRows() {
        completedRows = 0;
        for (int row = 0; row < 4; row++) {
            boolean rowFull = true;
            for (int col = 0; col < 5; col++) {
                if (boardCells[col + row * 5] == 0) {
                    rowFull = false;
                    break;
                }
            }
            if (!rowFull) {
                break;
            }
            completedRows++;
        }
        // fullGridMode forces 3 completed rows and fills empty slots 0–18 with 250000. Slot 19 is
        // left as it is.
        if (fullGridMode) {
            completedRows = 3;
            for (int slot = 0; slot < 19; slot++) {
                if (boardCells[slot] == 0) {
                    boardCells[slot] = 250000;
                }
            }
        }
    }

	/**
	 * Draws 11 about lines from aboutFirstLine, 43 pixels apart from y 84, with scroll arrows and
	 * their widgets only where scrolling is possible.
	 */
	private void drawAboutScreen(Graphics g) {
		drawBackdrop(g);
		drawCenteredText(g, strings[7], 2);

		int y = 84;
		for (int i = aboutFirstLine; i < aboutFirstLine + 11; i++) {
			String text;
			if(i == 1){
				text = aboutLines[i] + appVersion;
			} else {
				text = aboutLines[i];
			}

			if (!text.equals("^")) {
				bodyFont.drawTextBox(g, text, 0, y, 360, 640, 30, 17);
			}
			y += 43;

			// Stops after the last entry. The first read still needs aboutFirstLine below
			// aboutLines.length.
			if (i + 1 < aboutLines.length){
			} else
				break;
		}

		canScrollUp = true;
		canScrollDown = true;

		if (aboutFirstLine <= 0)
			canScrollUp = false;

		if (aboutFirstLine + 11 >= aboutLines.length)
			canScrollDown = false;

		// An arrow that cannot be used is moved off screen, to x -50 or 410.
		int linesX1 = canScrollUp ? 175 : -50;

		int linesX2 = canScrollDown ? 185 : 410;

		drawArrowPair(g, 1, linesX1, 552, linesX2);
		if(canScrollUp){
			addWidget(linesX1-30, 552, 37, 37, TOUCH_PREVIOUS);
		}
		if(canScrollDown){
			addWidget(180, 552, 37, 37, TOUCH_NEXT);
		}

		// With a pending bonus the left soft key shows label 36 and the right one none.
		if(promoEnabled && bonusPending){
			drawButtonPair(g, 36, 40);
			return;
		}
		drawButtonPair(g, 40, 35);
	}

	/**
	 * Draws the two option rows with ids 9 and 10, the first showing the sound state with strings
	 * 11 or 12.
	 */
	private void drawOptionsMenu(Graphics g) {
		fullRedrawPending = false;
		drawBackdrop(g);
		drawBackgroundSprite(g);
		drawCenteredText(g, strings[5], 2);
		drawButtonPair(g, 40, 35);
		int y = menuRowY(0, 2);
		int x = (360 - (buttonSprite.getFrameWidth(paddingFor(1)) << 1)) / 2;
		for(int i = 9;i < 11; i++)
		{
			String value;
			if(i != 9){
				value = strings[optionLabelIds[1]];
			}
			else{
				value = strings[optionLabelIds[0]] + " " + (soundEnabled ? strings[11] : strings[12]);
			}
			int widget = addTextWidget(value, x, y-6, 1, 0, i);
			drawWidget(g, widget);
			y = menuRowY(i+1 - 9, 2);
		}
		repaintNeeded = true;
	}

	/**
	 * Shows a wait message for a few frames, clears the saved progress and statistics, then
	 * returns to the options with the cursor on row 10.
	 */
	private void paintDataReset(Graphics g) {
		drawBackdrop(g);
		drawButtonPair(g, 40, 40);
		bodyFont.drawTextBox(g, strings[49], 0, 583, 360, 0, 30, 3);
		animCounter++;
		// setScreen started animCounter at -2, so counts up to 2 only repaint, 3 and 4 both clear
		// and save, and 5 leaves.
		if (animCounter <= 2) {
			repaintNeeded = true;
		}else{
			if(animCounter > 4){
				setScreen(26);
				menuCursor = 10;
			}
			else if(animCounter > 2){
				playerName = "XXX";
				enteredText = "";
				nameSaved = false;
				highestNoDeal = 0;
				lowestNoDeal = 0;
				highestDeal = 0;
				lowestDeal = 0;
				totalWonPounds = 0L;
				totalWonPence = 0;
				for (int k = 0; k < 20; k++) {
					winningsHistory[k] = 0;
				}

				for (int k = 0; k < 20; k++) {
					boardCells[k] = 0;
				}
				persistDond(true);
				persistAmt(true);
			}
			repaintNeeded = true;
		}
	}
	
	/**
	 * Asks strings[21] with the two answer keys; action 18 quits and 19 goes back.
	 */
	private void drawExitConfirm(Graphics g)
	{
		drawBackdrop(g);
		drawBackgroundSprite(g);

		String title = strings[21];

		bodyFont.drawString(g, title, 360 - bodyFont.stringWidth(title) >> 1, 305);

		drawButtonPair(g, 41, 42);
	}

	/**
	 * Draws the two help rows with ids 0 and 1, which open the rules and the controls.
	 */
	private void drawHelpMenu(Graphics g) {
		int x = (360 - (buttonSprite.getFrameWidth(paddingFor(1)) << 1)) / 2;
		// A leftover widget list from another screen is cleared first.
		if(entries.size() > 4)
		{
			clearWidgets();
		}
		fullRedrawPending = false;
		drawBackdrop(g);

		drawBackgroundSprite(g);

		drawCenteredText(g, strings[6], 2);

		drawButtonPair(g, 40, 35);

		int y = menuRowY(0, 2);
		for(int i = 0; i < 2; i++)
		{
			int widget = addTextWidget(strings[helpLabelIds[i]], x, y-6, 1, 0, i);
			drawWidget(g, widget);
			y = menuRowY(i+1, 2);
		}

		repaintNeeded = true;
	}

	/**
	 * Row 0 is at y 267 and row 1 at 332, 65 pixels apart.
	 */
	private static int menuRowY(int row, int n2) {
		return 320 - (1 - row) * 65 + 12;
	}

	/**
	 * The two tiles sit wobbleOffset further apart, so the pair widens and narrows with animateWobble.
	 */
	private static void drawArrowPair(Graphics g, int si, int leftX, int y, int rightX) {
		bodyFont.drawSubFrame(g, 1, 1, leftX - wobbleOffset, y, 1, 0, 0);
		bodyFont.drawSubFrame(g, 1, 1, rightX + wobbleOffset, y, 0, 0, 0);
	}

	/**
	 * wobbleOffset changes only on every seventh call, as animCounter runs 0 to 6, so it cycles 0, 2,
	 * 4, 2, 0. animCounter is shared with the loading, start and keypad code, so calling this
	 * also shifts their timing.
	 */
	private static void animateWobble(int i) {
		if (animCounter++ > 5) {
			animCounter = 0;
			if (wobbleShrinking) {
				wobbleOffset = wobbleOffset - 2;
				if (wobbleOffset <= 0) {
					wobbleShrinking = false;
					return;
				}
			} else {
				wobbleOffset += 2;
				if (wobbleOffset >= 4) {
					wobbleShrinking = true;
				}
			}
		}
	}

	/**
	 * Draws one of five rules pages, strings 188 to 192 chosen by menuCursor, with a page counter
	 * and tap areas for previous and next.
	 */
	private void drawRules(Graphics g) {
		drawBackdrop(g);
		drawBackgroundSprite(g);
		drawCenteredText(g, strings[13], 2);

		String pageIndicator = "[" + (menuCursor + 1) + "/" + 5 + "]";
		bodyFont.drawString(g, pageIndicator, 180 - (bodyFont.stringWidth(pageIndicator) >> 1), 48);

		drawArrowPair(g, 1, 90, 2, 270);
		animateWobble(5);

		// Wrapped once per page; turnRulesPage clears the cache.
		if (rulesLines == null) {
			rulesLines = bodyFont.wrapText(strings[188+menuCursor], 360);
		}
		int[] clip = new int[] { 0, 73, 360, 520 };
		drawWrappedList(g, rulesLines, clip, 30, 13, 12, bodyFont,true);

		addWidget(0, 0, 360, 640, TOUCH_SCREEN);
		addWidget(0, 2, 180, 30, TOUCH_PREVIOUS);
		addWidget(180, 2, 180, 30, TOUCH_NEXT);

		drawButtonPair(g, 40, 35);
		repaintNeeded = true;
	}

	private void turnRulesPage(int step) {
		// Nulling the cache makes drawRules wrap the new page's text, strings[188 + menuCursor].
		rulesLines = null;
		menuCursor += step;
		if (menuCursor > 4) {
			menuCursor = 0;
		} else if (menuCursor < 0) {
			menuCursor = 4;
		}
		lineOffset = 0;
	}

	/**
	 * Draws up to 12 lines from lineOffset, 43 pixels apart and centred in box, with arrows at the
	 * bottom when more lines lie below or above.
	 */
	private void drawWrappedList(Graphics g, String[] lines, int[] box, int n2, int n, int yi2, Sprite font, boolean centered) {
		int left = box[0];
		int top = box[1];
		int length = lines.length;
		int visibleCount = length;
		int lineY;
		// at most 12 lines are shown at once
		if (visibleCount > 12) {
			visibleCount = 12;
		}
		// centre the visible lines vertically inside the box
		if ((visibleCount % 2) == 1) {
			lineY = top + ((box[3] >> 1) - ((length - 1) * 43 >> 1) - 15);
		} else {
			lineY = top + ((box[3] >> 1) - (visibleCount * 43 >> 1) + 6);
		}
		for (int i = lineOffset; i < lineOffset + visibleCount; i++) {
			font.drawTextBox(g, lines[i].trim(), left, lineY, box[2], box[3], 30, 17);
			if (i + 1 > lines.length) {
				break;
			}
			lineY += 43;
		}
		if (lineOffset + 12 < lines.length){
			bodyFont.drawSubFrame(g, 1, 4, 172, 625, 0, 0, 0);
		}
		if (lineOffset > 0){
			bodyFont.drawSubFrame(g, 1, 4, 172, 624, 2, 0, 0);
		}
	}

	/**
	 * Draws the controls page: an icon from the board sprite and a fixed text split into lines at
	 * each '^', 33 pixels apart from y 320.
	 */
	private void drawControls(Graphics g) {
		drawBackdrop(g);
		drawBackgroundSprite(g);
		g.setColor(204, 204, 204);

		drawCenteredText(g, strings[14], 2);

		if (boardSprite == null) {
			loadResourceTable("/b");
			boardSprite = loadSprite(0, 0, null);
			releaseResources();
		}

		boardSprite.prepareFrame(1);
		int bonusWidth = boardSprite.getFrameWidth(1);
		boardSprite.drawIcon(g, 1, (360 - bonusWidth) >> 1, 160, 0);

		String howToPlay = "TOQUE EN LA CAJA PARA^ELEGIR Y LA LIBERACIÓN DE^ESCOGER PARA CONFIRMAR";
		int y = 320;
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

			int w = (360 - bodyFont.stringWidth(line)) >> 1;
			bodyFont.drawString(g, line, w, y);
			y += 33;
		}

		drawButtonPair(g, 40, 35);
	}

	/**
	 * Draws the statistics: the total winnings and the highest and lowest results with and without
	 * an accepted offer, all centred, with arrows to the winnings graph.
	 */
	private void drawStatsScreen(Graphics g) {
		drawBackdrop(g);
		int[] stats = new int[]{highestNoDeal, lowestNoDeal, highestDeal, lowestDeal};
		drawBackgroundSprite(g);

		String header = strings[4];

		drawArrowPair(g, 1, 45, 9, 315);
		animateWobble(5);

		drawCenteredText(g, header, 9);

		String totalLabel = strings[25] + " " + strings[24] + " " + strings[32];

		int w = bodyFont.stringWidth(totalLabel);
		bodyFont.drawString(g, totalLabel, (360 - w) >> 1, 50);

		String totalText;
		// The P suffix makes the separators skip one character and is then cut off. Example: 12345
		// pounds and 5 pence give "12.345P", then "12.345", then "12.345,05£".
		String poundsText = insertThousandsSeparators(String.valueOf(totalWonPounds) + "P");
		poundsText = poundsText.substring(0, poundsText.length() - 1);
		if (totalWonPence <= 9){
			totalText = poundsText + ",0" + String.valueOf(totalWonPence);
		}
		else{
			totalText = poundsText + "," + String.valueOf(totalWonPence);
		}
		totalText = totalText + "£";
		w = amountFont.stringWidth(totalText);
		amountFont.drawString(g, totalText, (360 - w) >> 1, 104);
		String noDealLabel = replaceAll(strings[26], "%N", strings[33]);
		w = bodyFont.stringWidth(noDealLabel);
		bodyFont.drawString(g, noDealLabel, (360 - w) >> 1, 142);

		String highestNoDealText = insertThousandsSeparators(formatPrice(highestNoDeal));
		int w2 = statsFont.stringWidth(highestNoDealText);
		statsFont.drawString(g, highestNoDealText, (360 - w2) >> 1, 196);

		noDealLabel = replaceAll(strings[27], "%N", strings[33]);
		w = bodyFont.stringWidth(noDealLabel);
		bodyFont.drawString(g, noDealLabel, (360 - w) >> 1, 234);

		String lowestNoDealText = insertThousandsSeparators(formatPrice(lowestNoDeal));
		int w3 = statsFont.stringWidth(lowestNoDealText);
		statsFont.drawString(g, lowestNoDealText, (360 - w3) >> 1, 288);

		String highestDealLabel = strings[31] + " " + strings[219];
		w = bodyFont.stringWidth(highestDealLabel);
		bodyFont.drawString(g, highestDealLabel, (360 - w) >> 1, 326);
		String highestDealText = insertThousandsSeparators(formatPrice(highestDeal));
		w = statsFont.stringWidth(highestDealText);
		statsFont.drawString(g, highestDealText, (360 - w) >> 1, 380);
		
		String lowestDealLabel = strings[30] + " " + strings[219];
		w = bodyFont.stringWidth(lowestDealLabel);
		bodyFont.drawString(g, lowestDealLabel, (360 - w) >> 1, 418);
		String lowestDealText = insertThousandsSeparators(formatPrice(lowestDeal));
		w = statsFont.stringWidth(lowestDealText);
		statsFont.drawString(g, lowestDealText, (360 - w) >> 1, 472);
		
		// From the main menu the soft keys lead back; after a game a blinking prompt and a
		// full-screen tap go on.
		if (gameMode == 0) {
			drawButtonPair(g, 40, 35);
		} else {
			// blinking prompt
			if (promptBlinkTicks++ < 5) {
				String str = strings[50];
				bodyFont.drawString(g, str, 360 - bodyFont.stringWidth(str) >> 1, 598);
			} else if (promptBlinkTicks > 10) {
				promptBlinkTicks = 0;
			}
			addWidget(0, 0, 360, 640, TOUCH_SCREEN);
		}

		addWidget(0, 0, 180, 50, TOUCH_PREVIOUS);
		addWidget(180, 0, 180, 50, TOUCH_NEXT);

		repaintNeeded = true;
	}

	/**
	 * Draws the last 20 results as bars 8 pixels apart from x 161, rising from y 400 by the value
	 * divided by 4285, so 150000 reaches 35 pixels, the step of the scale labels.
	 */
	private void drawWinningsGraph(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		drawBackgroundSprite(g);
		g.setColor(237, 222, 191);
		g.drawRect(154, 251, 169, 151);

		g.setColor(143, 119, 73);
		g.drawRect(155, 252, 167, 149);

		// start of the trailing run of recorded values
		int first = 20;
		for (int i = 19; i >= 0 && winningsHistory[i] != 0; i--) {
			first--;
		}
		int column = 0;
		for (int i = first; i < 20; i++) {
			if (winningsHistory[i] != 0) {
				int barTop = 400 - winningsHistory[i] / 4285;
				// The newest bar, index 19, gets its own colours.
				g.setColor(i != 19 ? 13400576 : 13374464);
				g.drawLine(161 + ((column << 3) + 1), barTop, 161 + ((column << 3) + 1), 400);
				g.drawLine(161 + ((column << 3) + 2), barTop, 161 + ((column << 3) + 2), 400);
				g.setColor(i != 19 ? 16759895 : 16738135);
				g.drawLine(161 + ((column << 3) + 3), barTop, 161 + ((column << 3) + 3), 400);
			}
			column++;
		}
		// small bouncing marker above the latest bar
		if (winningsHistory[19] != 0) {
			int markerX = 161 + ((19 - first) << 3);
			// wobbleOffset runs 0-4, so the marker bobs by 0-2 px.
			int markerY = 400 - winningsHistory[19] / 4285 + wobbleOffset / 2 - 6;
			g.drawLine(markerX, markerY, markerX + 4, markerY);
			g.drawLine(markerX + 1, markerY + 1, markerX + 3, markerY + 1);
			g.drawLine(markerX + 2, markerY + 2, markerX + 2, markerY + 2);
		}

		for (int i = 0; i <= 5; i++) {
			if (i == 0) {
				String num = "" + (i * 150) + " M";
				bodyFont.drawTextBox(g, num, 151, 400-i*35-15,156, 0, 30, 24);
			} else if (i != 5) {
				String num = "" + (i * 150) + " M";
				bodyFont.drawTextBox(g, num, 151, 400 - (i * 35) - 15, 156, 0, 30, 24);
			} else {
				String num = "";
				int x1 = (156 - alphabetFont.stringWidth(num = "£")) >> 1;
				bodyFont.drawTextBox(g, num, x1, 212, 156, 0, 30, 20);
			}
		}

		String title = strings[173];
		int w = alphabetFont.stringWidth(title);
		drawArrowPair(g, 1, 90, 9, 270);
		animateWobble(5);
		alphabetFont.drawString(g, title, (360 - w) >> 1, 9);
		String subTitle = strings[172];
		w = alphabetFont.stringWidth(subTitle);
		alphabetFont.drawString(g, subTitle, (360 - w) >> 1, 72);

		String lastGamesLabel = "20 " + strings[174] + " " + strings[175] + "  ";

		int x = (165 - bodyFont.stringWidth(lastGamesLabel)) >> 1;
		bodyFont.drawString(g, lastGamesLabel, x + 156, 439);

		if (gameMode == 0) {
			drawButtonPair(g, 40, 35);
		} else if (promptBlinkTicks++ < 5) {
			String str = strings[50];
			addWidget(0, 0, 360, 640, TOUCH_SCREEN);
			bodyFont.drawString(g, str, 360 - bodyFont.stringWidth(str) >> 1, 598);
		} else if (promptBlinkTicks > 10) {
			promptBlinkTicks = 0;
		}

		repaintNeeded = true;
	}

	/**
	 * Asks strings[20] before clearing data; action 18 resets and 19 returns to the options.
	 */
	private void drawResetConfirm(Graphics g) {
		drawBackdrop(g);
		if ((entries.size()) - 1 > 3) {
			clearWidgets();
		}
		drawCenteredLines(g, bodyFont.wrapText(strings[20], 360), 30,
				13, bodyFont, false);
		drawButtonPair(g, 41, 42);
	}


	/**
	 * Draws the name entry: the titles on a full redraw, then either the 36 touch keys, the erase
	 * key and the padded name, or for a saved name the two answer rows.
	 */
	private void drawKeypad(Graphics g) {
		if (fullRedrawPending) {
			drawBackdrop(g);

			drawBackgroundSprite(g);

			String title = strings[savedNamePrompt ? 46 : 43];
			if (savedNamePrompt) {
				bodyFont.drawString(g, title, 180 - (bodyFont.stringWidth(title) >> 1), 227);
				title = strings[savedNamePrompt ? 47 : 44];
				int w1 = bodyFont.stringWidth(title); 
				bodyFont.drawString(g, title, 180 - (w1 >> 1), 287);
			} else {
				bodyFont.drawString(g, title, 180 - (bodyFont.stringWidth(title) >> 1), 2);
				title = strings[savedNamePrompt ? 47 : 44];
				int w1 = bodyFont.stringWidth(title); 
				bodyFont.drawString(g, title, 180 - (w1 >> 1), 42);
			}
		}

		int w = buttonSprite.getFrameWidth(paddingFor(0));

		if (!savedNamePrompt) {

			int y = 202 + keypadOffsetY;
			int x = keypadStartX;
			for (int i = 0; i < keypadChars.length; i++) {
				// Widget ids are key indices 0 to 35, and the erase key gets 36, which is
				// keypadChars.length.
				int widget = addTextWidget("" + keypadChars[i], x - 4, y - 2, 2, 0, i);
				drawWidget(g, widget);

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
			drawWidget(g, addTextWidget("BORRAR", ((360 - (w << 1)) >> 1), y + eraseOffsetY,
					0, 0, keypadChars.length));

			nameDisplay = enteredText;
			// Pads to the 9-character limit that multiTapKey enforces, e.g. "ANA" becomes
			// "ANA______".
			for (int j = 0; j < 9 - enteredText.length(); j++) {
				nameDisplay = nameDisplay + "_";
			}

			w = bodyFont.stringWidth(nameDisplay);

			bodyFont.drawString(g, nameDisplay, 180 - (w >> 1), 120);
		} else {
			if ((entries.size()) - 1 > 5) {
				clearWidgets();
			}
			int y = 465;
			g.setClip(120, 465, 120, 130);
			drawBackdrop(g);
			drawBackgroundSprite(g);
			g.setClip(0, 0, 360, 640);

			for (int i = 0; i < 2; i++) {
				int widget = addTextWidget(strings[confirmIds[i]], (360 - (w << 1)) >> 1, y - 6, 0,
						0, i);
				drawWidget(g, widget);

				y = y + 65;
			}
		}

		if (fullRedrawPending) {
			if (!savedNamePrompt) {
				// The hint joins "3 - 9 " and strings[45] and is cut at its last comma.
				String hint = "3 - 9 " + strings[45];
				// text up to the last comma
				int commaPos = hint.lastIndexOf(44);

				int hintY = 428 + hintOffsetY;
				String hintLine = hint.substring(0, commaPos);
				bodyFont.drawString(g, hintLine, 180 - (bodyFont.stringWidth(hintLine) >> 1), hintY);

				// The left soft key, label 34, appears once three characters are in, the minimum
				// handleNameInput accepts.
				drawButtonPair(g, (entryCount > 2) ? 34 : 40, 35);
			} else {
				if (playerName.length() < 3) {
					playerName = "XZY";
				}
				bodyFont.drawString(g, "''" + playerName + "''",
						180 - (bodyFont.stringWidth("''" + playerName + "''") >> 1),
						359);
				drawButtonPair(g, 40, 35);
			}

			fullRedrawPending = false;
		}
		repaintNeeded = true;
	}

	/**
	 * Multi-tap entry: repeated presses of one key, 1 to 10, cycle through keyCharSets[keyCode - 1].
	 * A key holding A, B, C gives A, B, C, A on four presses.
	 */
	private void multiTapKey(int key) {

		if (nameComplete) {
			return;
		}
		// a different key commits the pending character
		if (this.lastKey != key && this.lastKey > -1 && key >= 1
				&& key <= 10) {
			keyCharCount = 0;
			enteredText = enteredText + currentChar;
			entryCount++;
			cycleIndex = 0;
			lastTick = -1L;
		}

		// Once 9 characters are in, further keys only mark the name complete.
		if (enteredText.length() >= 9) {
			this.lastKey = -1;
			nameComplete = true;
			return;
		}

		if (key >= 1 && key <= 10) {
			this.lastKey = key;
			lastTick = System.currentTimeMillis();
			// keyCharCount is loaded on the first press of a key and cleared when the letter is
			// committed.
			if (keyCharCount == 0) {
				keyCharCount = keyCharSets[key - 1].length;
				animCounter = 0;
			}
			// Falls back to the first character when cycleIndex is past the end of this key's
			// list.
			try {
				currentChar = keyCharSets[key - 1][cycleIndex];
			} catch (Exception e) {
				currentChar = keyCharSets[key - 1][0];
			}

			cycleIndex = cycleIndex + 1;
			if (cycleIndex >= keyCharCount) {
				cycleIndex = 0;
			}
		}
	}

	/**
	 * Drops backgroundImage to free memory before the game loads.
	 */
	private void clearImage() {
		backgroundImage = null;
	}

	/**
	 * Opens screen 8: straight to the board after the first visit, otherwise the intro with the
	 * recent-question lists cleared.
	 */
	private void openEpisodeBoard() {
		if (initialized) {
			episodeState = 1;
		} else {
			episodeState = 2;
			for (int i = 0; i < 40; i++) {
				recentFirst[i] = -1;
				recentSecond[i] = -1;
				recentThird[i] = -1;
			}
			initialized = true;
			wrappedLines = null;
		}
		setScreen(8);
	}

	private void drawLoading(Graphics g) {
		drawBackdrop(g);
		bodyFont.drawTextBox(g, strings[49], 0, 583, 360, 0, 30, 3);
		drawButtonPair(g, 40, 40);
		// Callers set loadingDelay to -10, so ten idle frames come first.
		if (loadingDelay++ < 0) {
			repaintNeeded = true;
		} else {
			animCounter++;
			// Frame 1 only repaints. Frame 2 loads fonts, and frame 4 loads the ep sprite and
			// picks the next screen. menuMusicAllowed is set on every call from frame 2 on.
			if (animCounter < 2) {
				repaintNeeded = true;
				return;
			} else if (animCounter == 2) {
				loadFonts();
			} else if (animCounter == 4) {
				loadResourceTable("/ep");
				epSprite = loadSprite(0, 0, null);
				releaseResources();
				if (episodeMode) {
					int count = 0;
					for (int i = 0; i < 20; i++) {
						if (boardCells[i] != 0)
							count++;
					}
					// Finding all 20 cells filled for the first time shows the all-levels screen,
					// episodeState 8.
					if (count == 20 && filledCount != 20) {
						filledCount = count;
						lastTick = System.currentTimeMillis();
						episodeState = 8;
						bonusPending = true;
					} else {
						episodeState = 1;
					}
					setScreen(8);
					countCompletedRows();
				} else {
					setScreen(7);
				}
			}
			menuMusicAllowed = true;
			menuTrackDue = true;
			repaintNeeded = true;
		}
	}

	/**
	 * Loads the fonts, the promo sprite and the board background if they were dropped, each
	 * between its own table open and release.
	 */
	private void loadFonts()
	{
		if (amountFont == null)
		{
			loadResourceTable("/sf");
			amountFont = loadSprite(0, 0,
					"£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
			statsFont = loadSprite(1, 0,
					"£0123456789,@.ABCDEFGHIJLMNOPRSTUZÓÉÑ");
			releaseResources();

			loadResourceTable("/igms");
			alphabetFont = loadSprite(0, 0,
					"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
			releaseResources();

			loadResourceTable("/igp");
			promoSprite = loadSprite(0, 0, null);
			releaseResources();
		}
		if (backgroundSprite == null)
		{
			loadAssets();
		}
	}

    /**
     * Reads or writes the first record of the DOND store: two flag bytes, 20 cells and 4
     * statistics at 8 bytes each, three 2-byte fields (pence, name length, digit count), a 9-byte
     * name slot, then totalWonPounds as digit text, so 2 + 160 + 32 + 6 + 9 = 209 bytes plus the
     * digits.
     */
    private void persistDond(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (save) {
                int betDigits = (new StringBuffer().append(totalWonPounds).append("")).toString().length();
                // Saving copies enteredText into playerName first.
                playerName = enteredText;
                nameLength = playerName.length();
                byte[] buf = new byte[209 + betDigits];
                int pos = 0;
                buf[pos++] = (byte)(nameSaved ? 1 : 0);
                buf[pos++] = (byte)(promoVisited ? 1 : 0);
                for (int ix = 0; ix < 20; ++ix) {
                    pos = writeLong(buf, pos, boardCells[ix]);
                }
                pos = writeLong(buf, pos, highestNoDeal);
                pos = writeLong(buf, pos, lowestNoDeal);
                pos = writeLong(buf, pos, highestDeal);
                pos = writeLong(buf, pos, lowestDeal);
                pos = writeShort(buf, pos, totalWonPence);
                pos = writeShort(buf, pos, nameLength);
                pos = writeShort(buf, pos, betDigits);
                pos = writeString(buf, pos, playerName);
                // the name occupies a fixed 9-byte slot
                if (nameLength != 9) {
                    pos += 9 - nameLength;
                }
                writeString(buf, pos, (new StringBuffer().append("").append(totalWonPounds)).toString());
                // The first record is overwritten if there is one, otherwise a new one is added.
                if (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    recordStore.setRecord(nextId, buf, 0, buf.length);
                } else {
                    recordStore.addRecord(buf, 0, buf.length);
                }
            } else if (enumeration.hasNextElement()) {
                int pos = 0;
                int nextId = enumeration.nextRecordId();
                byte[] data = recordStore.getRecord(nextId);
                nameSaved = data[pos++] != 0;
                promoVisited = data[pos++] != 0;
                for (int ix = 0; ix < 20; ++ix) {
                    boardCells[ix] = readLong(data, pos);
                    pos += 8;
                }
                highestNoDeal = readLong(data, pos);
                pos += 8;
                lowestNoDeal = readLong(data, pos);
                pos += 8;
                highestDeal = readLong(data, pos);
                pos += 8;
                lowestDeal = readLong(data, pos);
                pos += 8;
                totalWonPence = readShort(data, pos);
                pos += 2;
                nameLength = readShort(data, pos);
                pos += 2;
                int betDigits = readShort(data, pos);
                pos += 2;
                playerName = readString(data, pos, nameLength);
                enteredText = playerName;
                pos += 9;
                // totalWonPounds is read back from its digit text, betDigits characters after the
                // name slot.
                totalWonPounds = Long.parseLong(readString(data, pos, betDigits));
            }
            // A failure skips the remaining fields; the store is closed below in either case.
            enumeration.destroy();
        } catch (Exception ex) {

        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {

        }
    }

    private void findEmptySlot(int row, int col) {
        do {
            // Steps to the next column within the row and wraps from column 4 back to 0, so the
            // starting cell is checked last. For example, row 1 and col 4 check cell
            // offset 5 first.
            if (col + 1 + row * 5 > row * 5 + 4) {
                col = 0;
            } else {
                ++col;
            }
            if (boardCells[col + row * 5] != 0) {
                // Coming back to the cursor cell means the group has no empty cell. The cursor
                // then moves to column 0 of the next row, or to cell 20 when it is already in row
                // 3.
                if (episodeRow == row && episodeCol == col) {

                    if (row != 3) {
                        episodeRow = row + 1;
                        episodeCol = 0;
                        currentLevelIndex = (row + 1) * 5 + 1;
                        return;
                    }
                    currentLevelIndex = 20;
                    episodeCol = 4;
                    episodeRow = 3;
                    return;
                }
            } else {
                // currentLevelIndex is 1-based. Row 2, column 3 gives 14.
                currentLevelIndex = row * 5 + col + 1;
                episodeCol = col;
                episodeRow = row;
                return;
            }
        } while (true);
    }

    // Writes the value into 8 little-endian bytes.
    private static int writeLong(byte[] data, int pos, int v) {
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

    /**
     * Stores the low 16 bits, low byte first.
     */
    private static int writeShort(byte[] data, int pos, int v) {
        data[pos++] = (byte)v;
        data[pos++] = (byte)(v >>> 8);
        return pos;
    }

    private static int readLong(byte[] data, int pos) {
        return (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 24)
                | ((data[pos++] & 0xFF) << 32) | ((data[pos++] & 0xFF) << 40) | ((data[pos++] & 0xFF) << 48) | ((data[pos] & 0xFF) << 56);
    }

    /**
     * Reads the two bytes written by writeShort, low byte first.
     */
    private static int readShort(byte[] data, int pos) {
        return (data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8);
    }

    /**
     * Copies s.length() bytes of s in the default encoding and returns the next position.
     */
    private static int writeString(byte[] data, int pos, String s) {
        byte[] bytes = s.getBytes();
        for (int j = 0; j < s.length(); j++)
            data[pos++] = bytes[j];
        return pos;
    }

    /**
     * Decodes len bytes from pos with the default encoding.
     */
    private static String readString(byte[] data, int pos, int len) {
        return new String(data, pos, len);
    }

    /**
     * Reads or writes winningsHistory as record 1 of the AMT store.
     */
    private void persistAmt(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception ex) {

        }
        if (save) {
            try {
                // Holds the 20 recent winnings at 8 bytes each.
                byte[] buf = new byte[160];
                int pos = 0;
                for (int i = 0; i < 20; ++i) {
                    pos = writeLong(buf, pos, winningsHistory[i]);
                }
                // An empty store gets a new record, which is given id 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(buf, 0, buf.length);
                } else {
                    recordStore.setRecord(1, buf, 0, buf.length);
                }
            } catch (Exception ex) {

            }
        } else {
            try {
                // With no record, winningsHistory keeps its current values. In both branches it must
                // already hold at least 20 entries.
                if (recordStore.getNumRecords() != 0) {
                    byte[] data = recordStore.getRecord(1);
                    int pos = 0;
                    for (int i = 0; i < 20; ++i) {
                        winningsHistory[i] = readLong(data, pos);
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

    private void drawSplashLogo(Graphics g) {
        fillBackground(g);
        // The gloss sprite is loaded once and kept, while buttonSprite is loaded again on every call.
        if (glossSprite == null) {
            loadResourceTable("/gl");
            glossSprite = loadSprite(0, 0, null);
            releaseResources();
        }
        glossSprite.drawFrame(g, 0, 180, 320, 0, 0, 0);
        loadResourceTable("/tb");
        buttonSprite = loadSprite(0, 0, null);
        releaseResources();
    }

    /**
     * Draws backgroundImage centred over the fill when it is loaded; anchor 3 is HCENTER |
     * VCENTER.
     */
    private void drawBackdrop(Graphics g) {
        fillBackground(g);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 180, 320, 3);
        }
    }

    private void drawWelcomeText(Graphics g) {
        fillBackground(g);
        // The wrapped text is cached in wrappedLines. Setting wrappedLines to null makes it wrap again and
        // restamps lastTick.
        if (wrappedLines == null) {
            wrappedLines = bodyFont.wrapText(strings[52], 360);
            lastTick = System.currentTimeMillis() + 0L;
        }
        drawCenteredLines(g, wrappedLines, 30, 13, bodyFont, false);
    }

    /**
     * Centres lines vertically around y 320 with lineHeight + 30 between them. Example: three
     * lines of height 13 start at 320 - 43 - 15 = 262, and each is drawn 20 pixels above its y.
     */
    private void drawCenteredLines(Graphics g, String[] lines, int x, int lineHeight, Sprite font, boolean hasHeader) {
        int currentY;
        int i;
        if (lines.length % 2 == 1) {
            currentY = 320 - ((lines.length - 1) * (lineHeight + 30) >> 1) - 15;
        } else {
            currentY = 320 - (lines.length * (lineHeight + 30) >> 1);
        }
        for (i = 0; i < lines.length; ++i) {
            if (currentState != 14) {
                // In this state-8 case the first line is replaced by arrowSprite frame 0 while
                // promptBlinkTicks is below 5, and by frame 1 otherwise.
                if (currentState == 8 && episodeState == 6 && quizPassed && i == 0) {
                    if (promptBlinkTicks < 5) {
                        arrowSprite.drawFrame(g, 0, 180, currentY - 20, 0, 0, 0);
                    } else {
                        arrowSprite.drawFrame(g, 1, 180, currentY - 20, 0, 0, 0);
                    }
                } else {
                    font.drawTextBox(g, lines[i], 0, currentY - 20, 360, 640, 30, 17);
                }
            }
            currentY += lineHeight + 30;
        }
    }

    /**
     * Shows strings[51] until handleInput moves on after three seconds or any input.
     */
    private void drawDisclaimer(Graphics g) {
        fillBackground(g);
        if (wrappedLines == null) {
            wrappedLines = bodyFont.wrapText(strings[51], 360);
            lastTick = System.currentTimeMillis() + 0L;
        }
        drawCenteredLines(g, wrappedLines, 30, 13, bodyFont, false);
    }

    /**
     * Asks whether to enable sound; action 18 turns it on and 19 leaves it off.
     */
    private void drawSoundPrompt(Graphics g) {
        fillBackground(g);
        bodyFont.drawTextBox(g, strings[22], 0, 0, 360, 640, 30, 3);
        drawButtonPair(g, 41, 42);
    }

    private void drawAnimatedHint(Graphics g) {
        // Anchor 33 is HCENTER | BOTTOM, placing the image on the bottom edge.
        g.drawImage(backgroundImage, 180, 640, 33);
        // The hint shows on 5 of every 11 frames.
        if (animCounter++ < 5) {
            if (hintText == null) {
                hintText = strings[50];
            }
            bodyFont.drawString(g, hintText, 180 - (bodyFont.stringWidth(hintText) >> 1), 582);
        } else if (animCounter > 10) {
            animCounter = 0;
        }

        addWidget(0, 0, 360, 640, TOUCH_SCREEN);
        drawButtonPair(g, 40, 40);

        replayMenuTrack();
        // Keeps repainting so the blink and replayMenuTrack keep running without input.
        repaintNeeded = true;
    }

    /**
     * While the menu or hint screen is up and track 3 is not playing, restarts it on every second
     * call.
     */
    private void replayMenuTrack() {
        if ((currentState == 7 || currentState == 6) && currentTrack != 3 && menuMusicAllowed) {
            if (menuTrackDue) {
                menuTrackDue = false;
                playTrack(3);
            } else {
                menuTrackDue = true;
            }
        }
    }

    /**
     * Shows the episode intro text from introStrings[0].
     */
    private void drawEpisodeIntro(Graphics g) {
        fillBackground(g);
        drawBackgroundSprite(g);
        if (wrappedLines == null) {
            wrappedLines = bodyFont.wrapText(introStrings[0], 360);
        }
        drawCenteredLines(g, wrappedLines, 30, 11, bodyFont, false);
        drawButtonPair(g, 36, 35);
    }

    /**
     * Shows the chosen level's rule, filling in levelLen - 1 and levelLen; this matches
     * paintChoices, which passes a quiz at questionCount - 1 right answers.
     */
    private void drawLevelInfo(Graphics g) {
        if (wrappedLines == null) {
            int levelLen = levelData[currentLevelIndex - 1].length;
            wrappedLines = bodyFont.wrapText((new StringBuffer().append(strings[198]).append(" ").append(levelLen - 1).append(" ")
                    .append(strings[199]).append(" ").append(levelLen).append(" ").append(strings[200])).toString(), 360);
        }
        fillBackground(g);
        drawBackgroundSprite(g);
        drawCenteredLines(g, wrappedLines, 30, 13, bodyFont, false);
        drawButtonPair(g, 36, 35);
    }

    /**
     * Loads a quiz in steps, one per frame for animCounter 2 to 8, ending in episodeState 5 with
     * the first question's banner.
     */
    private void paintQuizLoading(Graphics g) {
        int levelLen;
        fillBackground(g);
        bodyFont.drawTextBox(g, strings[211], 0, 583, 360, 0, 30, 3);
        repaintNeeded = true;
        switch (animCounter++) {
            case 2:
                wrappedLines = null;
                // loadProgress rises through 40, 50, 60, 70, 80 and 100 across the steps, before
                // drawProgressBar runs.
                loadProgress = 40;
                backgroundImage = null;
                quizStrings = loadStringTable("/minigame_4.str");
                break;
            case 3:
                loadProgress = 50;
                loadResourceTable("/mf");
                quizFont = loadSprite(0, 0,
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"");
                releaseResources();
                quizPassText = quizStrings[1200];
                // Needs quizStrings from step 2. Step 5 drops that table, so every lookup into
                // it must happen in steps 3 and 4.
                quizFailText = quizStrings[1201 + (currentLevelIndex - 1)];
                break;
            case 4:
                loadProgress = 60;
                canSelect = true;
                answerCorrect = false;
                int li = currentLevelIndex - 1;
                levelLen = levelData[li].length;
                questionSlots = new int[levelLen];
                questionCount = levelLen;
                questionIndex = 0;
                correctAnswers = 0;
                wrongAnswers = 0;
                chosenOption = 1;
                questionLines = new String[questionCount][];
                answerTexts = new String[questionCount][4];
                // Each tier draws from its own range, 80, 64 and 56 values, avoiding its recent
                // list.
                int[] list1 = pickDistinct(levelLen, 80, recentFirst, recentFirstCount);
                int[] list2 = pickDistinct(levelLen, 64, recentSecond, recentSecondCount);
                int[] list3 = pickDistinct(levelLen, 56, recentThird, recentThirdCount);
                int firstIdx = 0; int secondIdx = 0; int thirdIdx = 0;
                for (int idx = 0; idx < levelLen; ++idx) {
                    if (levelData[li][idx] == 1) {
                        // Tier 1 value v gives v / 10 * 150 + v % 10; for example v 23 gives 303.
                        questionSlots[idx] = list1[firstIdx] / 10 * 150 + list1[firstIdx] % 10;
                        // Recent lists keep the last 40 values, dropping the oldest once full.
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
                        // Tier 2: v / 8 * 150 + v % 8 + 10; for example v 17 gives 311.
                        questionSlots[idx] = list2[secondIdx] / 8 * 150 + list2[secondIdx] % 8 + 10;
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
                        // Tier 3: v / 7 * 150 + v % 7 + 18. Each block of 150 strings thus starts
                        // with 10 + 8 + 7 = 25 question entries.
                        questionSlots[idx] = list3[thirdIdx] / 7 * 150 + list3[thirdIdx] % 7 + 10 + 8;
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
                questionTextIds = new int[levelLen];
                answerTextBase = new int[levelLen];
                correctChoices = new int[levelLen];
                for (int idx = 0; idx < levelLen; ++idx) {
                    questionTextIds[idx] = 0 + questionSlots[idx];
                    int mod = questionSlots[idx] % 150;
                    // Answers follow the 25 questions of a block, five strings each: four answers
                    // and the correct option. Example: slot 303 has mod 3, so its answers start at
                    // 25 + 300 + 15 = 340 and string 344 holds the correct option.
                    answerTextBase[idx] = 25 + questionSlots[idx] - mod + mod * 5;
                    correctChoices[idx] = Integer.parseInt(quizStrings[answerTextBase[idx] + 4].trim());
                    // Uses quizFont, which is created in step 3.
                    questionLines[idx] = quizFont.wrapText(quizStrings[questionTextIds[idx]], 318);
                    answerTexts[idx][0] = quizStrings[answerTextBase[idx]];
                    answerTexts[idx][1] = quizStrings[answerTextBase[idx] + 1];
                    answerTexts[idx][2] = quizStrings[answerTextBase[idx] + 2];
                    answerTexts[idx][3] = quizStrings[answerTextBase[idx] + 3];
                }
                break;
            case 5:
                loadProgress = 70;
                quizStrings = null;
                loadResourceTable("/qu");
                quizSprite = loadSprite(0, 0, null);
                releaseResources();
                break;
            case 6:
                loadProgress = 80;
                loadResourceTable("/igmus");
                loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:");
                releaseResources();
                wrappedLines = null;
                break;
            case 7:
                loadProgress = 100;
                loadResourceTable("/ab");
                tableSprite = loadSprite(0, 0, null);
                releaseResources();
                break;
            case 8:
                loadProgress = 100;
                episodeState = 5;
                quizActive = true;
                showingBanner = true;
                bannerOpening = true;
                panelHalfHeight = 0;
                break;
        }
        drawProgressBar(g);
        drawButtonPair(g, 40, 40);
    }

    /**
     * Draws the episode board: 20 cells in rows of five, 46 pixels apart from x 66 and 52 apart
     * from y 220. Rows beyond completedRows show as locked bars, and the cursor cell pulses and
     * animates.
     */
    private void drawBoard(Graphics g) {
        int offsetX = 0; int offsetY = 0; int cellId = 1;
        if (epSprite == null) {
            loadResourceTable("/ep");
            epSprite = loadSprite(0, 0, null);
            releaseResources();
        }
        fillBackground(g);
        drawBackgroundSprite(g);
        String header = strings[193];

        addWidget(0, 0, 60, 60, -2);
        addWidget(150, 0, 60, 60, -3);
        addWidget(300, 0, 60, 60, -4);

        bodyFont.drawString(g, header, 180 - (bodyFont.stringWidth(header) >> 1), 95);
        // When the cursor cell holds a result, it is shown in pounds below the grid.
        if (boardCells[cellIndex(episodeRow, episodeCol) - 1] != 0) {

            header = (new StringBuffer().append(strings[194]).append(" ").append(insertThousandsSeparators((new StringBuffer().append(boardCells[cellIndex(episodeRow, episodeCol) - 1]).append("\u00a3")).toString()))).toString();
            bodyFont.drawString(g, header, 360 - bodyFont.stringWidth(header) >> 1, 515);
        }
        fullRedrawPending = false;
        for (int row = 0; row < 4; ++row) {
            // Only open rows get widgets, with ids 1 to 20 as cell numbers.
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
        // The play key, label 34, shows only while the cursor is inside the open rows.
        if (cellIndex(episodeRow, episodeCol) - 1 < (completedRows + 1) * 5) {
            drawButtonPair(g, 34, 35);
        } else {
            drawButtonPair(g, 40, 35);
        }
        int ox = episodeCol * 46; int oy = episodeRow * 52;
        int frame = animFrameIdx;
        // Cursor frames 6 to 9 advance every third call.
        if (animTicks++ > 1) {
            animTicks = 0;
            if (++frame + 6 > 9) {
                frame = 0;
            }
            animFrameIdx = frame;
        }
        colorCursor = nextPulse(colorCursor);
        if (boardCells[cellIndex(episodeRow, episodeCol) - 1] != 0) {
            g.setColor(fillColors[colorCursor - 1]);
            g.fillRect(ox + 66 + 2, oy + 220 + 2, 40, 40);
            epSprite.drawFrame(g, 2, ox + 66, oy + 220, 0, 0, 0);
        } else {
            g.setColor(emptyColors[colorCursor - 1]);
            g.fillRect(ox + 66 + 2, oy + 220 + 2, 40, 40);
        }
        epSprite.drawFrame(g, 6 + animFrameIdx, ox + 66, oy + 220, 0, 0, 0);
        epSprite.drawFrame(g, 10 + cellIndex(episodeRow, episodeCol) - 1, ox + 66, oy + 220, 0, 0, 0);
        repaintNeeded = true;
        if (cheatEnabled) {
            g.setColor(0);
            g.fillRect(0, 0, 50, 15);
            g.setColor(0xFFFFFF);
            g.drawString("CHEAT ENABLE", 1, 1, 20);
        }
    }

    private static int cellIndex(int row, int col) {
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        // This reduces to row * 5 + col + 1, a 1-based cell number from 1 to 20. Row 2 and
        // col 3 give 14. A row of 4 wraps to 0 and a row of -1 wraps to 3.
        return 20 - (4 - row) * 5 + col + 1;
    }

    // Picks count distinct random values below max that are not among the first reqCount entries of required.
    private static int[] pickDistinct(int count, int max, int[] excluded, int excludedCount) {
        // There must be at least count values below max outside the excluded list, or the loop
        // never ends.
        int[] buffer = new int[count];
        int index = 0;
        boolean done = false;
        while (!done) {
            boolean isUnique = true;
            int value = Math.abs(random.nextInt() % max);
            if (index != 0) {
                for (int i = 0; i < index; ++i) {
                    if (buffer[i] == value) {
                        isUnique = false;
                        break;
                    }
                    for (int j = 0; j < excludedCount; ++j) {
                        if (excluded[j] == value) {
                            isUnique = false;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < excludedCount; ++i) {
                    if (excluded[i] == value) {
                        isUnique = false;
                        break;
                    }
                }
            }
            if (isUnique) {
                buffer[index++] = value;
                if (index > count - 1) {
                    done = true;
                }
            }
        }
        return buffer;
    }

    /**
     * Draws a quiz question with its two options, or the question-number banner before it; after
     * an answer it blinks the choice and then scores it.
     */
    private void paintChoices(Graphics graphics) {
        if (entries.size() - 1 > 4) {
            clearWidgets();
        }

        fillBackground(graphics);
        drawMenuBackground(graphics);

        if (!showingBanner) {
            // Header panel
            graphics.setColor(196, 33, 0);
            graphics.fillRect(14, 14, 332, 132);
            this.quizSprite.drawFrame(graphics, 0, 14, 14, 0, 0, 0);

            // Draw labels (max 5 visible lines), centred vertically in the header box
            String[] labels = this.questionLines[this.questionIndex];
            int[] box = {21, 21, 318, 118};
            int left = box[0];
            int top = box[1];
            int length = labels.length;
            int visible = length > 5 ? 5 : length;
            int lineY;
            if (visible % 2 == 1) {
                lineY = top + ((box[3] >> 1) - ((visible - 1) * 23 >> 1) - 10);
            } else {
                lineY = top + ((box[3] >> 1) - (length * 23 >> 1) + 1);
            }
            for (int line = this.firstVisibleItem; line < this.firstVisibleItem + visible; line++) {
                if (currentState != 14) {
                    this.quizFont.drawTextBox(graphics, labels[line], left, lineY, box[2], box[3], 20, 17);
                }
                lineY += 23;
            }
            // Scroll arrows when more lines exist below or above
            if (this.firstVisibleItem + 5 < labels.length) {
                this.quizFont.drawSubFrame(graphics, 1, 0, 172, 130, 0, 0, 0);
            }
            if (this.firstVisibleItem > 0) {
                this.quizFont.drawSubFrame(graphics, 1, 1, 172, 17, 0, 0, 0);
            }

            if (this.cheatEnabled) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 50, 10);
                graphics.setColor(-1);
                graphics.drawString(this.correctChoices[this.questionIndex] + "", 1, 1, 20);
            }

            // Everything related to the selected option inside the box
            int selectedIdx = chosenOption; // 1-based
            int currentItem = this.questionIndex;

            if (canSelect) {
                // Draw highlight box of selected option (normal state)
                colorCursor = nextPulse(colorCursor);
                graphics.setColor(highlightColors[colorCursor - 1]);
                graphics.fillRect(boxX[selectedIdx - 1], rowY[selectedIdx - 1], 346, 42);
                addWidget(boxX[selectedIdx - 1], rowY[selectedIdx - 1], 346, 42, selectedIdx);
            } else {
                drawButtonPair(graphics, 40, 40);
                int clipY = 640 - (buttonSprite.getFrameHeight(paddingFor(0)) << 1) - 1;
                graphics.setClip(0, clipY, 360, 640 - clipY + 2);
                fillBackground(graphics);
                drawMenuBackground(graphics);
                graphics.setClip(0, 0, 360, 640);

                // Draw selected box at its default state
                graphics.setColor(0, 68, 196);
                graphics.fillRect(boxX[selectedIdx - 1], rowY[selectedIdx - 1], 346, 42);

                // Blink the selected option
                this.skipNextFrame = true;
                // The chosen box alternates between the two blinkColors colours while bounceOffset
                // is 0 to 5.
                if (bounceOffset <= 5) {
                    int color = blinkColors[0];
                    if (bounceOffset % 2 == 0) {
                        color = blinkColors[1];
                    }

                    graphics.setColor(color);
                    graphics.fillRect(boxX[chosenOption - 1], rowY[chosenOption - 1],
                            346, 42);
                } else {
                    // Blinking done: reset the selection and move on
                    chosenOption = 1;
                    bounceOffset = 0;
                    this.canSelect = true;
                    this.selectedBoxFrame = 12;
                    this.firstVisibleItem = 0;
                    if (this.answerCorrect) {
                        this.correctAnswers++;
                        // The quiz passes once correct answers reach questionCount - 1, for
                        // example 2 of 3.
                        if (this.correctAnswers >= this.questionCount - 1) {
                            this.quizPassed = true;
                            episodeState = 6;
                        } else {
                            if (this.questionIndex >= this.questionCount - 1) {
                                this.quizPassed = false;
                                episodeState = 6;
                            } else {
                                this.questionIndex++;
                                this.showingBanner = true;
                                this.bannerOpening = true;
                                this.panelHalfHeight = 0;
                            }
                        }
                    } else {
                        ++wrongAnswers;
                        // A wrong answer ends the quiz at the second wrong answer or at the last
                        // question, whichever comes first.
                        if (this.questionIndex >= this.questionCount - 1 || wrongAnswers >= 2) {
                            this.quizPassed = false;
                            episodeState = 6;
                        } else {
                            this.questionIndex++;
                            this.showingBanner = true;
                            this.bannerOpening = true;
                            this.panelHalfHeight = 0;
                        }
                    }

                    this.answerCorrect = false;
                }
                // bounceOffset rises once every 4 frames, so the blink runs for about 24 frames.
                if (animCounter++ > 2) {
                    ++bounceOffset;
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

                this.quizSprite.drawFrame(graphics, 12, iconX[row], rowY[row],
                        0, 0, 0);
                this.quizSprite.drawFrame(graphics, this.selectedBoxFrame, boxX[selectedIdx - 1],
                        rowY[selectedIdx - 1], 0, 0, 0);
                this.quizFont.drawString(graphics, this.answerTexts[currentItem][row].trim(),
                        10, rowY[row] + 11);
            }

            // Animated arrow beside the selected option
            ++this.animFrame;
            if (10 + this.animFrame > 11) { // only for 2 frames (10 to 11)
                this.animFrame = 0;
            }
            this.quizSprite.drawFrame(graphics, 10 + this.animFrame, iconX[selectedIdx - 1],
                    rowY[selectedIdx - 1], 0, 0, 0);

            // Show soft key
            if (canSelect && !skipNextFrame) {
                drawButtonPair(graphics, 34, 38);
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
            if (!this.bannerOpening) {
                bodyFont.drawString(graphics, strings[209] + " " + (this.questionIndex + 1),
                        360 - bodyFont.stringWidth(strings[209] + " " +
                                (this.questionIndex + 1)) >> 1, 310);
                this.selectedBoxFrame = 12;
                drawButtonPair(graphics, 36, 38);
            } else {
                if (panelHalfHeight < 23) {
                    this.panelHalfHeight += 2;
                } else {
                    this.bannerOpening = false;
                }
            }
        }

        repaintNeeded = true; // force repaint each frame
    }

    // Moves the option focus (-1 for up, +1 for down, wrapping between the 2 choices)
    private static void advanceFocus(int delta) {
        chosenOption += delta;
        if (chosenOption > 2) {
            chosenOption = 1;
            return;
        }
        if (chosenOption < 1) {
            chosenOption = 2;
        }
    }

    /**
     * Shows the pass or fail text. Passing also frees the quiz assets, loads the arrow sprite and
     * scatters random coloured dots.
     */
    private void paintQuizResult(Graphics graphics) {
        if (entries.size() - 1 > 3) {
            clearWidgets();
        }

        if (wrappedLines == null) {
            String source;
            if (this.quizPassed) {
                source = this.quizPassText;
                releaseImages();
                loadResourceTable("/c");
                arrowSprite = loadSprite(0, 0, null);
                releaseResources();
            } else {
                source = this.quizFailText;
            }

            // Wrap text into lines for display
            wrappedLines = bodyFont.wrapText(source, 360);
        }

        fillBackground(graphics);
        drawBackgroundSprite(graphics);

        if (this.quizPassed) {
            // Draw colored dots animation
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    graphics.setColor(colorPalette[col]);
                    graphics.fillArc(Math.abs(random.nextInt()) % 360 - 3,
                            Math.abs(random.nextInt()) % 640 - 3, 3, 3, 0, 360);
                }
            }

            if (promptBlinkTicks++ > 10) {
                promptBlinkTicks = 0;
            }
        }

        drawCenteredLines(graphics, wrappedLines, 30, 13, bodyFont, false);
        drawButtonPair(graphics, 36, 38);

        repaintNeeded = true; // repaint every frame
    }

    /**
     * Drops the quiz sprites and strings.
     */
    private void releaseImages() {
        this.background = null;
        this.quizSprite = null;
        quizStrings = null;
        this.quizFont = null;
    }

    /**
     * Shows the level's target from amounts between strings 207 and 208 before its game starts.
     */
    private void paintEpisodeTarget(Graphics graphics) {

        if (entries.size() - 1 > 3) {
            clearWidgets();
        }

        String content;
        if (wrappedLines == null) {
            content = strings[207] +
                    formatCurrency(insertThousandsSeparators(amounts[currentLevelIndex - 1] + "\u00a3")) +
                    strings[208];

            wrappedLines = bodyFont.wrapText(content, 355);
        }

        fillBackground(graphics);
        drawBackgroundSprite(graphics);
        drawCenteredLines(graphics, wrappedLines, 30, 13, bodyFont, false);
        drawButtonPair(graphics, 36, 38);
    }

    /**
     * Shows the completion texts, splitting strings[195] at its last '^' into two lines.
     */
    private void paintAllLevelsDone(Graphics graphics) {
        fillBackground(graphics);

        String note = strings[195];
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
        // promptBlinkTicks runs from 0 to 11 before it resets.
        if (promptBlinkTicks++ < 5) {
            bodyFont.drawString(graphics, strings[50], 360 - bodyFont.stringWidth(strings[50]) >> 1, 600);
            addWidget(0, 0, 360, 640, TOUCH_SCREEN);
        } else {
            if (promptBlinkTicks > 10) {
                promptBlinkTicks = 0;
            }
        }

        // Handle a pending action
        if (pendingAction != -1) {
            if (!this.promoVisited) {
                this.promoVisited = true;
                persistDond(true);
            }

            setScreen(14);
            OverlayScreen.open(strings[211], 0);
        }

        repaintNeeded = true; // trigger repaint every frame

    }

    /**
     * Reads a packed table: a 2-byte count and that many 4-byte offsets, all little-endian, then
     * the data blocks. Block i spans offsets i to i + 1, so the last offset only ends the data:
     * offsets 0, 100 and 250 give blocks of 100 and 150 bytes. A failure stops reading without
     * notice.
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
            DataInputStream data = new DataInputStream(resourceStream);
            int idx = 0;
            while (idx < resourceCount - 1) {
                int size = resourceOffsets[idx + 1] - resourceOffsets[idx];
                if (size > 0) {
                    imageData[idx] = new byte[size];
                    data.readFully(imageData[idx]);
                }
                ++idx;
            }

            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            // Silently handle errors
        }
    }

    /**
     * Drops the table opened by loadResourceTable.
     */
    private static void releaseResources() {
        resourceOffsets = null;
        imageData = null;
        resourceCount = 0;
    }

    /**
     * Reads a string table: a 2-byte count, then per string a 2-byte length and that many bytes,
     * each byte taken as a character from 0 to 255. It returns null if the header cannot be read;
     * a later failure leaves the remaining entries null.
     */
    private static String[] loadStringTable(String path) {
        String[] result = null;
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

            byte[] header = new byte[2];
            in.readFully(header);
            int count = (header[0] & 255) | ((header[1] & 255) << 8);
            result = new String[count];

            for (int i = 0; i < count; ++i) {
                // Read size of current string
                byte[] lenBytes = new byte[2];
                in.readFully(lenBytes);
                int len = lenBytes[0] & 255 | (lenBytes[1] & 255) << 8;

                // Read raw characters
                byte[] raw = new byte[len];
                in.readFully(raw);

                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int j = 0; j < len; ++j) {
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
     * Plays track resource /trackIndex when sound is on, stopping the current one first;
     * musicTypes gives its format.
     */
    private void playTrack(int trackIndex) {
        System.out.println("index------- " + trackIndex);

        if (!soundEnabled || trackIndex < 0) {
            return; // skip if muted or track index invalid
        }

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
                this.player.getControl("VolumeControl");

                // currentTrack records the index of the playing track and is -1 when none is
                // playing.
                this.currentTrack = trackIndex;
            }
        } catch (Exception e) {
            // If anything fails, stop the player to release resources
            stopPlayer();
        }
    }

    /**
     * Stops, frees and closes the player and clears currentTrack.
     */
    private void stopPlayer() {
        if (this.player != null && this.player.getState() != Player.CLOSED) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();

                this.currentTrack = -1;
                this.player = null;
                System.gc();
            } catch (Exception e) {
            }

            this.player = null;
        }
    }

    /**
     * Player events are ignored.
     */
    public final void playerUpdate(final Player updatedPlayer, final String event, final Object eventData) {
    }

    /**
     * Records the widget under a press; entries is searched from the end, so the last widget added
     * wins.
     */
    protected final void pointerPressed(final int x, final int y) {
        if (touchLocked) {
            pendingCell = null;
        } else {
            releasePending = false;
            pointerDown = true;
            if (currentState == 14) {
                OverlayScreen.onPress(x, y);
            } else {
                // A press that arrives while a drag has lasted over 300 ms is cancelled.
                if (dragActive && dragSelectEnabled && System.currentTimeMillis() - dragStartTime > 300L) {
                    dragActive = false;
                    pendingCell = null;
                    return;
                }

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

    /**
     * While dragging, the press moves to the widget under the pointer.
     */
    protected final void pointerDragged(final int x, final int y) {
        if (touchLocked) {
            pendingCell = null;
        } else {
            if (!dragActive) {
                dragStartTime = System.currentTimeMillis();
            }

            releasePending = false;
            dragActive = true;
            if (currentState == 14) {
                OverlayScreen.onDrag(x, y);
            } else {
                if (dragSelectEnabled) {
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
        if (touchLocked) {
            pendingCell = null;
        } else {
            // After a release, press, drag and release events only clear the pending cell until
            // touchLocked is reset, and setWidgetState is ignored meanwhile.
            touchLocked = true;
            actionStart = System.currentTimeMillis();
            releasePending = true;
            pointerDown = false;
            dragActive = false;
            if (currentState == 14) {
                OverlayScreen.onRelease(x, y);
            } else {
                // A release over no widget cancels the press
                pendingCell = null;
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

    /**
     * Removes all widgets; painters add them again as they draw.
     */
    private static void clearWidgets() {
        entries.removeAllElements();
        System.gc();
    }

    /**
     * Registers a touch area with an action id, unless a widget with the same rectangle is already
     * listed.
     */
    private static void addWidget(int x, int y, int width, int height, int actionId) {
        // A full-screen tap area leaves the soft key row free
        if (actionId == TOUCH_SCREEN && width == 360 && height == 640) {
            height = 638 - (buttonSprite.getFrameHeight(paddingFor(0)) << 1);
        }
        HitRegion region = new HitRegion(x, y, width, height, actionId);
        if (indexOfWidget(region) != -1) {
            return;
        }
        entries.addElement(region);
        pendingCell = null;
    }

    /**
     * Action id of the widget under the pointer, or -1.
     */
    private static int pressedActionId() {
        int id = -1;
        if (pendingCell != null) {
            id = pendingCell.actionId;
        }
        return id;
    }

    /**
     * Frame of buttonSprite whose size sets the size of a widget style.
     */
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
            buttonSprite.drawFrame(graphics, region.frame, region.x, region.y, 0, 0, 0);
            // textX and textY hold the content position and frame the sprite frame,
            // all filled in by addTextWidget. Styles 3 and 6 draw icon 1 or 2 in place of text.
            if (region.style != 3 && region.style != 6) {
                bodyFont.drawString(graphics, region.label, region.textX, region.textY);
                return;
            }
            if (region.style == 3) {
                promoSprite.drawIcon(graphics, 1, region.textX, region.textY, 0);
                return;
            }
            promoSprite.drawIcon(graphics, 2, region.textX, region.textY, 0);
        }
    }

    /**
     * Adds or replaces a button widget at x, y, sized at twice its style's frame with its text or
     * icon centred, and returns its index in entries.
     */
    private static int addTextWidget(final String text, final int x, final int y, final int style,
                                     final int spare, final int actionId) {
        // Create a preview widget
        final HitRegion widget = new HitRegion(text, x, y, style, 0, actionId);

        // Spritesheet frame for this element
        final int pad = paddingFor(style);
        final int frame = frameForState(style, 0);

        // Widget size from the padded frame
        final int width = (buttonSprite.getFrameWidth(pad) << 1);
        final int height = (buttonSprite.getFrameHeight(pad) << 1);

        // Size of the inner content: text by default, an icon for styles 3 and 6
        int markerWidth = bodyFont.stringWidth(text);
        int markerHeight = 20;
        if (style == 3) {
            markerWidth = promoSprite.getFrameWidth(1);
            markerHeight = promoSprite.getFrameHeight(1);
        }
        if (style == 6) {
            markerWidth = promoSprite.getFrameWidth(2);
            markerHeight = promoSprite.getFrameHeight(2);
        }

        // Center the inner content inside the field
        final int markerX = (x + ((width - markerWidth) >> 1));
        int markerY = (y + ((height - markerHeight) >> 1));

        // Small manual offset for text styles
        if (style == 0 || style == 1) {
            markerY += 2;
        }

        // Fill cell data and register it
        widget.width = width;
        widget.height = height;
        widget.textX = markerX;
        widget.textY = markerY;
        widget.frame = frame;

        // Check for duplicate, update if needed
        int pos = indexOfWidget(widget);
        if (pos != -1) {
            // A replaced widget keeps its pressed or highlighted state.
            widget.widgetState = getWidgetValue(pos);
            widget.frame = frameForState(style, widget.widgetState);
            entries.setElementAt(widget, pos);
            return pos;
        } else {
            entries.addElement(widget);
            pendingCell = null;
            return entries.size() - 1;
        }
    }

    /**
     * Sets a widget's state and frame; it does nothing while touchLocked is set.
     */
    private static void setWidgetState(int index, int state) {
        if (touchLocked) {
            return;
        }
        HitRegion region = (HitRegion) entries.elementAt(index);
        region.widgetState = state;
        region.frame = frameForState(region.style, state);
        entries.setElementAt(region, index);
    }

    private static int getWidgetValue(final int index) {
        final HitRegion region = (HitRegion) entries.elementAt(index);
        return region.widgetState;
    }

    /**
     * Finds a widget with the same rectangle, searching from the end.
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

    private static void updateStage() {
        // Advances one stage every 21 calls. animCounter passes 5 once per 7 calls, raising
        // mouthFrame, and three mouthFrame make a stage. It stops at 2 * linesCount stages and
        // then holds mouthFrame at 3. With linesCount 2 that is 4 stages after 84 calls.
        if (talkCycles < 2 * linesCount) {
            if (animCounter++ > 5) {
                mouthFrame++;
                animCounter = 0;
            }
            if (mouthFrame > 2) {
                talkCycles++;
                mouthFrame = 0;
                // Bit 2 is set in bankerAnimFlags only at the final stage, and only when introMessageId is
                // 64.
                if ((introMessageId == 64) && (talkCycles >= 2 * linesCount)) {
                    bankerAnimFlags |= 2;
                }
                if (talkCycles >= 2 * linesCount) {
                    mouthFrame = 3;
                }
            }
        }
        repaintNeeded = true;
    }

    /**
     * Runs when the opened tag has slid off: within a stage it returns to the board, and at a
     * stage's end it shows the banker with the open prompt and computes the offer.
     */
    private void finishPriceSlide() {
    	if (!roundOver) {
            changeState(2);
            resetSelection();
            boardStage = 1;
        } else {
            showOpenPrompt();
            animCounter = 0;
            selectedCard = -1;
            changeState(4);
            resetSelection();
            // The offer is computed here, which advances offerRound before the offer is shown.
            currentOffer = computeOffer();
            bankerScreen = 2;
            linesCount = 2;
            talkCycles = 0;
            lineIndex = 0;
        }
    }

    /**
     * Draws the final result of gameMode 9 in phases: title and amount with the record keeping
     * done once, then the best offer and card panel, then the tap prompt, or the closing slide-in
     * after the first tap.
     */
    private void paintFinalResult(Graphics g) {
    	addWidget(0, 0, 360, 640, TOUCH_SCREEN);
        repaintNeeded = true;
        popupRedrawPending = false;
        if (graphicsPending) {
            cachedGraphics = g;
            graphicsPending = false;
        }

        // resultPhase moves through phases 1, 2 and 3, one step each time animCounter passes 20, and
        // then stays at 3.
        if (animCounter++ > 20) {
            if (resultPhase < 3) {
                animCounter = 0;
                resultPhase++;
            }
        }
        
        // Sprites and fonts load lazily, and each loadSprite sits between loadResourceTable and
        // releaseResources for its own table. resetState sets arrowSprite back to null, which
        // makes this block load again.
        if (arrowSprite == null) {
            cachedGraphics = g;            
            loadResourceTable("/c");
            arrowSprite = loadSprite(0, 0, null);
            releaseResources();
            loadResourceTable("/cf");
            numberFont = loadSprite(0, 0, "\u00a30123456789,@.ABCDEFGHIJLMNOPRSTUZ\u00D3\u00C9\u00D1");
            releaseResources();           
            lastTickTime = System.currentTimeMillis();
        }
        try {
            int amount;
            // When cardPriceUnits holds a value other than -1, the base price is in pounds, so the
            // amount is scaled to pounds before comparing. Otherwise both are pence. Example: a
            // currentOffer of 750 gives an amount of 7.
            if (cardPriceUnits[ownBoxPrize] != -1) {
                amount = currentOffer / 100;
            } else {
                amount = currentOffer;
            }
            // With a pending dialog the bonus unlocks once the amount reaches the base price.
            // Otherwise it unlocks while the base price is at least the amount. A locked state
            // also clears fullRedrawPending, so the slide-in below is not started.
            if (dealTaken) {
                if (amount >= basePrices[Math.abs(ownBoxPrize)]) {
                    bonusUnlocked = true;
                } else {
                    bonusUnlocked = false;
                    fullRedrawPending = false;
                }
            } else {
                if (basePrices[Math.abs(ownBoxPrize)] >= amount) {
                    bonusUnlocked = true;
                } else {
                    bonusUnlocked = false;
                    fullRedrawPending = false;
                }
            }
            fillBackground(cachedGraphics);
            drawBackgroundSprite(cachedGraphics);
            String title = strings[dealTaken ? 146 : 143];
            bodyFont.drawString(cachedGraphics, title, 360 - bodyFont.stringWidth(title) >> 1, 6);
            String subtitle = strings[dealTaken ? 147 : 144];
            bodyFont.drawString(cachedGraphics, subtitle, 360 - bodyFont.stringWidth(subtitle) >> 1, 59);           
            String priceText;
            // currentOffer is in pence; 750 shows as "7£".
            priceText = formatPrice(currentOffer);
            String priceLabel = insertThousandsSeparators(priceText);
            numberFont.drawString(cachedGraphics, priceLabel, 360 - numberFont.stringWidth(priceLabel) >> 1, 112);
            if (resultPhase == 1) {               
                String hint1 = strings[149];
                bodyFont.drawString(cachedGraphics, hint1, 360 - bodyFont.stringWidth(hint1) >> 1, 320);
                String hint2 = strings[150];
                bodyFont.drawString(cachedGraphics, hint2, 360 - bodyFont.stringWidth(hint2) >> 1, 373);
                // Cleared straight away, so the score bookkeeping below runs once per raise of
                // resultRecordPending even though phase 1 lasts many frames.
                if (resultRecordPending) {
                    resultRecordPending = false;
                    
                    if (episodeMode) {                        
                    	// An episode result is stored only if it reaches the level's target and
                    	// beats the stored one, both in pounds.
                    	if ((finalWinnings / 100 >= amounts[currentLevelIndex - 1]) &&
                    		    (finalWinnings / 100 >= boardCells[currentLevelIndex - 1])){
                            boardCells[currentLevelIndex - 1] = finalWinnings / 100;
                        }                    	
                    	if (boardCells[currentLevelIndex - 1] != 0 && filledCount != 20) {
                            findEmptySlot(episodeRow, episodeCol);
                        }
                    }
                    // Amounts of 100 or more are pence, and they are credited to totalWonPounds as whole
                    // pounds only. Smaller amounts build up in totalWonPence, which carries a pound
                    // over at 100. Example: totalWonPence 70 plus 45 gives 115, stored as 15 with
                    // totalWonPounds raised by one.
                    if (finalWinnings >= 100) {
                        totalWonPounds += finalWinnings / 100;
                    } else {
                        totalWonPence += finalWinnings;
                        if (totalWonPence >= 100) {
                            totalWonPence -= 100;
                            totalWonPounds += 1;
                        }
                    }
                    // After a deal highestDeal keeps the highest amount and lowestDeal the lowest.
                    // Both are seeded with the first amount while lowestDeal is still 0. An
                    // amount that sets a new high is not also checked against the low. The
                    // highestNoDeal and lowestNoDeal pair follows the same rule without a deal.
                    if (dealTaken) {
                        if (lowestDeal == 0) {
                            highestDeal = finalWinnings;
                            lowestDeal = finalWinnings;
                        } else {
                            if (finalWinnings > highestDeal) {
                                highestDeal = finalWinnings;
                            } else {
                                if (finalWinnings < lowestDeal) {
                                    lowestDeal = finalWinnings;
                                }
                            }
                        }
                    } else if (highestNoDeal == 0) {
                        highestNoDeal = finalWinnings;
                        lowestNoDeal = finalWinnings;
                    } else if (finalWinnings > highestNoDeal) {
                        highestNoDeal = finalWinnings;
                    } else if (finalWinnings < lowestNoDeal) {
                        lowestNoDeal = finalWinnings;
                    }                    
                    persistDond(true);    
                    // Shifts winningsHistory left by one, dropping the oldest entry and putting the
                    // newest in the last slot. The newest is stored in pounds when it is 100 or
                    // more and in pence below that. winningsHistory must hold at least one entry.
                    int[] scores = new int[winningsHistory.length];
                    System.arraycopy(winningsHistory, 1, scores, 0, scores.length - 1);
                    if (finalWinnings >= 100) {
                        scores[scores.length - 1] = finalWinnings / 100;
                    } else {
                        scores[scores.length - 1] = finalWinnings;
                    }
                    System.arraycopy(scores, 0, winningsHistory, 0, winningsHistory.length);                   
                    persistAmt(true);
                }
            } else if (resultPhase == 2) {              
            	cachedGraphics.setClip(0, 225, 360, 190);
                fillBackground(cachedGraphics);
                drawBackgroundSprite(cachedGraphics);
                
                cachedGraphics.setClip(0, 0, 360, 640); 
                
                if (dealTaken) {
                    String bankText;
                    bankText = formatPrice(bestOffer);
                    String bankLabel = insertThousandsSeparators(bankText);
                    bodyFont.drawString(cachedGraphics, bankLabel, 360 - bodyFont.stringWidth(bankLabel) >> 1, 556);
                    String bankHint = strings[151];
                    bodyFont.drawString(cachedGraphics, bankHint, 360 - bodyFont.stringWidth(bankHint) >> 1, 511);
                }               
                drawPanel(cachedGraphics);
                // animCounter 21 makes the next frame move on to phase 3.
                animCounter = 21;
            } else if ((resultPhase == 3) && boardHidden) {
                drawPanel(cachedGraphics);
            }
            if (resultPhase >= 2) {
                if (dealTaken) {
                    String bankText = bestOffer < 100 ? bestOffer + "P" : bestOffer / 100 + "\u00a3";
                    bodyFont.drawString(cachedGraphics, insertThousandsSeparators(bankText), 360 - bodyFont.stringWidth(bankText) >> 1, 565);
                    String bankHint = strings[151];
                    bodyFont.drawString(cachedGraphics, bankHint, 360 - bodyFont.stringWidth(bankHint) >> 1, 533);
                }
            }
            
            if (!boardHidden) {
            	if (bonusUnlocked && (!boardHidden)) {
                    int col = 0;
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
                        if (promptBlinkTicks < 5) {
                            arrowSprite.drawFrame(cachedGraphics, 0, 180, 437, 0, 0, 0);
                        } else {
                            arrowSprite.drawFrame(cachedGraphics, 1, 180, 437, 0, 0, 0);
                        }
                    } else {
                        if ((currentTrack != 11)) {
                            playTrack(11);
                        }
                        if (!bonusUnlocked) {
                            drawPanel(cachedGraphics);
                        } 
                        arrowSprite.drawFrame(cachedGraphics, 2, 180, 437, 0, 0, 0);
                    }
                }
            	if ((!boardHidden) && (!ending)) {
                    // The hint shows while promptBlinkTicks is below 5 before the increment and is hidden
                    // after that. The counter returns to 0 once it passes 10, so the hint shows on
                    // 5 of every 11 frames.
                    if (promptBlinkTicks++ < 5) {
                        String hint3 = strings[50];
                        addWidget(0, 0, 360, 640, TOUCH_SCREEN);
                        bodyFont.drawString(cachedGraphics, hint3, 360 - bodyFont.stringWidth(hint3) >> 1, 597);
                    } else if (promptBlinkTicks > 10) {
                        promptBlinkTicks = 0;
                    }
                }
            	if ((!boardHidden) && ending) {
                    // Slides the character in from scrollPos -65 by 10 pixels per frame once
                    // animCounter passes 1, clamping at 0. After seven steps fullRedrawPending clears
                    // and the rest of the scene is drawn.
                    if (bonusUnlocked && fullRedrawPending) {                        
                    	if (animCounter++ > 1) {
                            scrollPos += 10;
                        }
                        if (scrollPos >= 0) {
                            scrollPos = 0;
                            fullRedrawPending = false;
                        }
                    }
                    if (bonusUnlocked) {                    	
                        characterSprite.drawFrame(cachedGraphics, 26, scrollPos, 470, 0, 0, 0);
                        if (!fullRedrawPending) {
                            // The 46 by 58 clip limits drawSubFrame to one window. mouthFrame,
                            // advanced by updateStage, chooses the sub-frame and is held at 3 once
                            // the stages end.
                            cachedGraphics.setClip(47, 155, 46, 58);
                            characterSprite.drawSubFrame(cachedGraphics, 28, mouthFrame, 0, 470, 0, 0, 0);
                            updateStage();
                            cachedGraphics.setClip(0, 0, 360, 640);  

                        }
                    } else {
                        fullRedrawPending = false;
                    }                    
                    if (!fullRedrawPending) {
                        if (wrappedLines == null) {
                            if (!dealTaken) {
                                wrappedLines = lineSprite.wrapText(strings[186], 340);
                            } else {
                                String priceText2;
                                priceText2 = formatPrice(currentOffer);
                                String priceText3 = formatCurrency(insertThousandsSeparators(priceText2));
                                wrappedLines = lineSprite.wrapText(strings[187] + " " + priceText3, 340);
                            }
                            lineIndex = 0;
                            linesCount = wrappedLines.length;
                        }                       
                        int boxH = linesCount * 27 + 26;
                        drawMessageBox(cachedGraphics, wrappedLines, 10, (470 - boxH) - 1 - 13, 340, boxH + 13);
                        if (promptBlinkTicks++ < 5) {
                            String hint4 = strings[50];
                            addWidget(0, 0, 360, 640, TOUCH_SCREEN);
                            bodyFont.drawString(cachedGraphics, hint4, 360 - bodyFont.stringWidth(hint4) >> 1, 597);
                        } else if (promptBlinkTicks > 10) {
                            promptBlinkTicks = 0;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        
        if (!boardHidden) {

            if (bonusUnlocked && currentTrack != 1) {
                playTrack(1);
            }
        } 
    }

    /**
     * Formats pence: below 100 with a P suffix, otherwise whole pounds with £. Example: 45 gives
     * "45P" and 750 gives "7£".
     */
    private static String formatPrice(int value) {
        if (value < 100) {
            return value + "P";
        } else {
            return value / 100 + "\u00a3";
        }
    }

    // Turns a pence amount such as "5P" into "0,05\u00a3" and moves a leading "\u00a3" to the end.
    public static String formatCurrency(String text) {
        int length;
        if ((length = text.length()) > 1) {
            if (text.charAt(length - 1) == 'P' && (text.charAt(length - 2) >= '0') && (text.charAt(length - 2) <= '9')) {
                // A two-digit amount such as "45P" only gets "0," and becomes "0,45£".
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
    private static String insertThousandsSeparators(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int length = text.length();
        // Example: "12345£" becomes "12.345£", and "1234567£" becomes "1.234.567£".
        if (text.length() >= 5) {
            buffer.insert(length - 4, '.');
            if (text.length() >= 8) {
                buffer.insert(length - 7, '.');
            }
        }
        return new String(buffer);
    }

    /**
     * Drops the game sprites and result state, so the game loader and painters reload what they
     * need for the next game.
     */
    private void resetState() {
        backgroundImage = null;
        bannerSprites = null;
        dealPanelSprite = null;
        transitionSprite = null;
        resultPhase = 0;
        ending = false;
        scrollPos = -65;
        animCounter = 0;
        roundOver = false;
        panelFrameOffset = 0;
        revealedCharIndex = 0;
        finalCall = false;
        boardHidden = false;
        bannerSprites = null;
        boardSprite = null;
        arrowSprite = null;
        cardBackSprite = null;
        offerFont = null;
        dealPanelSprite = null;
        numberFont = null;
        dialogArrowSprite = null;
        dealOfferFont = null;
        dialogSprite = null;
        priceTagSprite = null;
        prizeLabelFont = null;
        characterSprite = null;
        baseY = 12;
    }
    
    /**
     * Draws the card panel and moves its animation on by one step per call. Once panelAnimStep passes
     * 10, the else branch waits before hiding ends or a tile is chosen.
     */
    private void drawPanel(Graphics g) {
        g.setColor(-1188417);
        g.drawRect(88, 217, 183, 193);
        g.setColor(-7178423);
        g.drawRect(88 + 1, 217 + 1, 183 - 2, 193 - 2);
        g.setColor(0x000000);
        g.fillRect(90, 219, 180, 190);
        cardBackSprite.drawFrame(g, panelAnimStep, 164 + panelOffsetX, 305 + baseY, 0, 0, 0);
        if (gameMode == 9) {            
            cardBackSprite.drawFrame(g, panelFrameOffset + 18 + (ownBoxNumber - 1), 164 + panelOffsetX, 305 + baseY, 0, 0, 0);
        } else {            
            cardBackSprite.drawFrame(g, panelFrameOffset + 18 + (boardLayout[currentRow][colIndex] - 1), 164 + panelOffsetX, 305 + baseY, 0, 0, 0);
        }
        if (panelAnimStep == 10) {
            String label = getCardPrice();
            int cardValue;
            if (gameMode != 9) {
                drawCard(g, cardIdsShuffled[boardLayout[currentRow][colIndex] - 1], 0);
                cardValue = selectedCard;  
            } else {
                drawCard(g, ownBoxPrize, 0);
                cardValue = ownBoxPrize;
            }
            // A cardTextIds entry other than -1 replaces the price with a string from strings.
            if (cardTextIds[cardValue] != -1) {
                label = strings[cardTextIds[cardValue]];
            }
            int textX = 194 - (prizeLabelFont.stringWidth(label) >> 1);
            int textY = 264 + baseY;
            textX = (textX - 3);
            // Draws the label in two clipped bands, the lower one shifted by a pixel.
            g.setClip(0 + 0, textY + 0, 360, 5);
            prizeLabelFont.drawString(g, label, textX + 0, textY+0);
            g.setClip(0 + 0, textY + 0 + 5, 360, 5);
            prizeLabelFont.drawString(g, label, textX+0+1, textY+0);
            g.setClip(0, 0, 360, 640);
        } else if (panelAnimStep > 10) {
            String label = getCardPrice();
            int cardValue;
            if (gameMode != 9) {
                drawCard(g, cardIdsShuffled[boardLayout[currentRow][colIndex] - 1], 0 + 1);
                cardValue = selectedCard;
            } else {
                drawCard(g, ownBoxPrize, 0 + 1);
                cardValue =  ownBoxPrize;
            }
            if (cardTextIds[cardValue] != -1) {
                label =  strings[cardTextIds[cardValue]];
            }
            int textX = 194 - (prizeLabelFont.stringWidth(label) >> 1) + panelOffsetX;
            int textY = 265 + baseY - 7;
            prizeLabelFont.drawString(g, label, textX + 0, textY + 0 - 3 + 1);
        }
        // animCounter is reset to 0 on each step, so panelAnimStep rises once per call up to 11.
        // panelFrameOffset climbs by 22 to at most 66, which shifts the frame picked above.
        if (panelAnimStep < 11) {
            if (animCounter++ >= 0) {
                animCounter = 0;
                panelAnimStep++;
                if (panelFrameOffset < 66) {
                    panelFrameOffset += 22;
                }
            } 
        } else {
            if (gameMode == 9) {
                if (animCounter++ > 1) {
                    boardHidden = false;
                }
            } else {
                if (animCounter++ > 14) {
                    if (gameMode == 2) {
                        panelAnimStep = 0;
                        panelFrameOffset = 0;
                        boardHidden = false;
                        onTileChosen();
                    }
                } else {
                    if ((animCounter++ > 1) && (gameMode != 9)) {
                        // Cards with an id below 11 play track 4 and set lowValueOpened, and others
                        // play track 5 and set highValueOpened. currentTrack keeps each track from
                        // restarting every frame.
                        if (cardIdsShuffled[boardLayout[prevRow][prevCol] - 1] < 11) {
                            if (currentTrack != 4) {
                                currentTrack = 4;
                                playTrack(4);
                                lowValueOpened = true;
                            }
                        } else {
                            if (currentTrack != 5) {
                                currentTrack = 5;
                                playTrack(5);
                                highValueOpened = true;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private String getCardPrice() {
        String text;
        // A cardPriceUnits value of -1 marks a price held in pence, and any other value a price in
        // whole pounds. Example: a base price of 5 with a pound marker gives "5£".
        if (gameMode != 9) {
            String base1 = "" + basePrices[cardIdsShuffled[boardLayout[currentRow][colIndex] - 1]];
            String base2;
            if (cardPriceUnits[cardIdsShuffled[boardLayout[currentRow][colIndex] - 1]] == -1) {
                base2 = base1 + "P";                
            } else {
                base2 = base1 + "\u00a3"; 
            }            
            text = insertThousandsSeparators(base2);
        } else {
        	String base1;
            if (cardPriceUnits[ownBoxPrize] != -1) {
            	int value;
                if ((value = basePrices[Math.abs(ownBoxPrize)] * 100) < 100) {
                    base1 = value + "P";
                } else {
                    base1 = value / 100 + "\u00a3";
                }
            } else {
                int value = basePrices[Math.abs(ownBoxPrize)];
                base1 = value + "P";
            }
            text = insertThousandsSeparators(base1);
        }           
        return text;
    }
   
    private void drawCard(Graphics g, int cardIndex, int offset) {
        int frame;
        if (cardIndex < 11) {
            frame = 14;
        } else {
            frame = cardIndex < 17 ? 12 : 16;
        }
        cardBackSprite.drawFrame(g, frame + offset, 164 + panelOffsetX, 305 + baseY, 0, 0, 0);
    }
    
    private void drawPauseMenu(Graphics g) {
    	g.setClip(0, 0, 360, 640);
    	int itemId;
        int startX;
        if (alphabetFont == null) {
            loadResourceTable("/igms");
            alphabetFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00C1\u00C9\u00DA\u00CD\u00D3\u00BF\u00A1\u00D1:");
            releaseResources();
            lastTickTime = System.currentTimeMillis();
        }
        fillBackground(g);
        drawBackgroundSprite(g);
        itemId = 15;
        int row = 0;
        // The menu entries are strings 15 to 19, matching the range menuCursor wraps within in
        // handlePauseMenuAction.
        startX = (360 - (buttonSprite.getFrameWidth(paddingFor(1)) << 1)) / 2;
        if (entries.size() > 7) {
            clearWidgets();
        }
        while (itemId <= 19) {
            String text = strings[itemId];
            if (itemId == 16) {
                if (soundEnabled) {
                    text = text + " " + strings[11];
                } else {
                    text = text + " " + strings[12];
                }
            }
            int widgetId = addTextWidget(text, startX, 320 - ((2 - row) * 75) - 25, 1, 0, itemId);
            drawWidget(g, widgetId);
            itemId++;
            row++;
        }
        drawButtonPair(g, 40, 40);
        repaintNeeded = true;
    }

    private void handlePauseMenuAction() {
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
        if (pendingAction == 19) {
            menuCursor = 15;
        }
        if (pendingAction == 6 || pendingAction == 17 || pendingAction == 19) {
            switch (menuCursor) {
            case 15:
                fullRedrawPending = true;
                if (quizActive) {
                	currentState = 8;
                    playTrack(9);
                } else {
                    if (previousGameMode != 2) {
                        popupRedrawPending = true;
                    } else if (panelAnimStep == 0) {
                        boardStage = 1;
                    }
                    changeState(menuReturnState);
                }
                break;
            case 16:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopPlayer();
                }
                if (quizActive) {
                    playTrack(9);
                }
                break;
            case 17:
                fullRedrawPending = true;
                menuCursor = 0;
                currentState = 23;
                if (quizActive) {
                    playTrack(9);
                }
                break;
            case 18:
                if (quizActive) {
                	currentState = 22;
                    playTrack(9);
                } else {
                    gameMode = 6;
                }
                break;
            case 19:
            	currentState= 16;
                if (quizActive) {
                    playTrack(9);
                }
                break;
            }
            if (gameMode > 1) {
                playTrack(9);
            }
            repaintNeeded = true;
        }
    }
   
    private void drawQuitGameConfirm(Graphics g) {
        if (entries.size() > 2) {
            clearWidgets();
        }
        fillBackground(g);
        String text = strings[21];
        bodyFont.drawString(g, text, 180 - (bodyFont.stringWidth(text) >> 1), 310);
        drawButtonPair(g, 41, 42);
    }

    private void handleQuitConfirm() {
        if (pendingAction == 18) {
            previousGameMode = -1;
            gameMode = 0;
            menuCursor = lastMenuChoice;
            loadingDelay = -10;
            setScreen(20);
            quizActive = false;
            episodeMode = false;
            episodeState = 1;
            resetState();
        } else {
            if (pendingAction != 19) {
                return;
            }
            if (quizActive) {
            	currentState = 21;
            } else {
                gameMode = 5;
            }
        }
        repaintNeeded = true;
    }

    private void setMessage(int textId, String text, int width, int lineCount) {
        wrappedLines = null;
        if (textId != -1) {
            wrappedLines = lineSprite.wrapText(strings[textId] + text, width - 6);
        } else {
            wrappedLines = lineSprite.wrapText(text, width - 6);
        }
        if (lineCount == -1) {
            linesCount = wrappedLines.length;
        } else {
            linesCount = lineCount;
        }
        lineIndex = 0;
        int boxH = linesCount * 27 + 39;
        boxLeft = 180 - (width >> 1);
        boxTop = (153 - boxH) - 1 - 13 - 64;
        messageBoxWidth = width;
        boxHeight = boxH;
        talkCycles = 0;
        popupRedrawPending = true;
    }

    private void drawMessageBox(Graphics g, String[] lines, int x, int y, int boxWidth, int boxHeight) {
        drawDialog(g, 10, y, 340, boxHeight);
        drawPopupLines(g, lines, y);
    }

    /**
     * One frame. State 14 belongs to the promotion overlay. Everywhere else the released touch and
     * the queued key become one action for the current screen, whose input and per-frame step run
     * before its painter.
     */
    public final void paint(Graphics g) {
        if (currentState == 14) {
            if (lastKeyAction != -1) {
                OverlayScreen.keyPressed(lastKeyAction);
                lastKeyAction = -1;
            }
            touchLocked = false;
            releasePending = false;
            pendingCell = null;
            if (OverlayScreen.isOpen()) {
                OverlayScreen.paint(g);
                return;
            }
            setScreen(7);
        }
        int cell = -1;
        boolean released = false;
        if (releasePending) {
            // The released widget is used once, and the touch lock is lifted
            cell = pressedActionId();
            touchLocked = false;
            releasePending = false;
            if (pressedIndex >= 0 && pressedIndex < entries.size()) {
                setWidgetState(pressedIndex, 0);
            }
            pendingCell = null;
            pressedIndex = -1;
            released = inputDelay <= 0;
            if (!released) {
                cell = -1;
            }
        } else if (pointerDown && pressedIndex >= 0 && pressedIndex < entries.size()) {
            setWidgetState(pressedIndex, 1);
        }
        int action = pendingAction;
        pendingAction = -1;
        // Soft keys, the full-screen tap and the page arrows act as keys; other ids are rows and cells
        if (cell == 701) {
            action = 18;
        } else if (cell == 702) {
            action = 19;
        } else if (cell == TOUCH_SCREEN) {
            action = 17;
        } else if (cell == TOUCH_PREVIOUS) {
            action = 15;
        } else if (cell == TOUCH_NEXT) {
            action = 16;
        }
        if (cell >= 701) {
            cell = -1;
        }
        handleInput(action, cell, released);
        if (currentState == 7 && currentMenuItems != null) {
            menuCursor = highlightRows(menuCursor, 0, currentMenuItems.length - 1);
        } else if (currentState == 21 || currentState == 9 && gameMode == 5) {
            menuCursor = highlightRows(menuCursor, 15, 19);
        } else if (currentState == 23) {
            menuCursor = highlightRows(menuCursor, 0, 1);
        } else if (currentState == 18 && savedNamePrompt) {
            cursorIndex = highlightRows(cursorIndex, 0, 1);
        } else if (currentState == 26) {
            menuCursor = highlightRows(menuCursor, 9, 10);
        }
        paintScreen(g);
    }

    /**
     * Menu rows drawn with addTextWidget show the cursor through their widget state: the rows with
     * ids lo..hi follow the cursor, and a row held down by touch takes it. A change redraws the
     * main menu's rows.
     */
    private int highlightRows(int cursor, int lo, int hi) {
        if (pointerDown && pendingCell != null && pendingCell.actionId >= lo && pendingCell.actionId <= hi) {
            cursor = pendingCell.actionId;
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            HitRegion region = (HitRegion) entries.elementAt(i);
            int state = region.actionId == cursor ? 1 : 0;
            if (region.actionId >= lo && region.actionId <= hi && region.widgetState != state) {
                setWidgetState(i, state);
                listRebuild = true;
            }
        }
        return cursor;
    }

    private void paintScreen(Graphics g) {
        switch (currentState) {
            case 0:
                if (fullRedrawPending) {
                    drawSplashLogo(g);
                    fullRedrawPending = false;
                }
                break;
            case 1:
                paintLoading(g);
                break;
            case 3:
                drawWelcomeText(g);
                break;
            case 4:
                drawDisclaimer(g);
                break;
            case 5:
                drawSoundPrompt(g);
                break;
            case 6:
                fillBackground(g);
                drawAnimatedHint(g);
                break;
            case 7:
                paintMainMenu(g);
                break;
            case 8:
                switch (episodeState) {
                    case 1:
                        drawBoard(g);
                        break;
                    case 2:
                        drawEpisodeIntro(g);
                        break;
                    case 3:
                        drawLevelInfo(g);
                        break;
                    case 4:
                        paintQuizLoading(g);
                        break;
                    case 5:
                        paintChoices(g);
                        break;
                    case 6:
                        paintQuizResult(g);
                        break;
                    case 7:
                        paintEpisodeTarget(g);
                        break;
                    case 8:
                        paintAllLevelsDone(g);
                        break;
                }
                break;
            case 9:
                paintState(g);
                break;
            case 11:
                drawStatsScreen(g);
                break;
            case 12:
                drawWinningsGraph(g);
                break;
            case 13:
                drawResetConfirm(g);
                break;
            case 15:
                drawAboutScreen(g);
                break;
            case 16:
            case 22:
                drawExitConfirm(g);
                break;
            case 18:
                drawKeypad(g);
                break;
            case 19:
                paintGameLoading(g);
                break;
            case 20:
                drawLoading(g);
                break;
            case 21:
                drawPauseMenu(g);
                break;
            case 23:
                drawHelpMenu(g);
                break;
            case 24:
                drawRules(g);
                break;
            case 25:
                drawControls(g);
                break;
            case 26:
                drawOptionsMenu(g);
                break;
            case 27:
                paintDataReset(g);
                break;
        }
    }

    private void handleInput(int action, int cell, boolean released) {
        boolean up = action == 13 || action == 3;
        boolean down = action == 14 || action == 9;
        boolean fire = action == 17 || action == 6;
        switch (currentState) {
            case 0:
                // The logo stays a second before loading starts
                if (System.currentTimeMillis() - lastTick > 1000) {
                    setScreen(1);
                }
                break;
            case 3:
            case 4:
                // Timed notices: three seconds, or any key or tap
                if (wrappedLines != null && (action != -1 || released || System.currentTimeMillis() - lastTick > 3000)) {
                    wrappedLines = null;
                    setScreen(currentState + 1);
                }
                break;
            case 5:
                if (action == 18 || action == 19) {
                    soundEnabled = action == 18;
                    setScreen(6);
                }
                break;
            case 6:
                if (action != -1) {
                    loadFonts();
                    setScreen(7);
                }
                break;
            case 7:
                if (currentMenuItems == null) {
                    break;
                }
                if (cell >= 0) {
                    menuCursor = cell;
                    fire = true;
                }
                if (up || down) {
                    menuCursor = (menuCursor + (up ? currentMenuItems.length - 1 : 1)) % currentMenuItems.length;
                } else if (fire) {
                    selectMenuItem();
                }
                break;
            case 8:
                handleEpisodeInput(action, cell, up, down, fire);
                break;
            case 9:
                handleGameInput(action, cell, up, down, fire);
                break;
            case 11:
            case 12:
                // Stats and winnings graph; after a game a tap goes on towards the menu
                if (action == 15 || action == 16 || action == 5 || action == 7) {
                    setScreen(23 - currentState);
                } else if (gameMode == 0 && action == 19) {
                    setScreen(7);
                } else if (gameMode != 0 && fire) {
                    if (currentState == 11) {
                        setScreen(12);
                    } else {
                        gameMode = 0;
                        loadingDelay = -10;
                        resetState();
                        setScreen(20);
                    }
                }
                break;
            case 13:
                // Confirm the data reset
                if (action == 18) {
                    setScreen(27);
                } else if (action == 19) {
                    setScreen(26);
                    menuCursor = 10;
                }
                break;
            case 15:
                if ((up || action == 15) && canScrollUp) {
                    aboutFirstLine--;
                } else if ((down || action == 16) && canScrollDown) {
                    aboutFirstLine++;
                } else if (action == 18 && firstSoftKeyShown || action == 19 && secondSoftKeyShown) {
                    setScreen(7);
                }
                break;
            case 16:
                if (action == 18) {
                    quitRequested = true;
                } else if (action == 19) {
                    leaveTo(19);
                }
                break;
            case 18:
                handleNameInput(action, cell, up, down, fire);
                break;
            case 21:
            case 22:
                pauseInput(action, cell, currentState == 22);
                break;
            case 23:
                if (cell == 0 || cell == 1) {
                    menuCursor = cell;
                    fire = true;
                }
                if (up || down) {
                    menuCursor = 1 - menuCursor;
                } else if (fire) {
                    setScreen(24 + menuCursor);
                } else if (action == 19) {
                    leaveTo(17);
                }
                break;
            case 24:
                if (action == 15 || action == 5) {
                    turnRulesPage(-1);
                } else if (action == 16 || action == 7 || fire) {
                    turnRulesPage(1);
                } else if (up && lineOffset > 0) {
                    lineOffset--;
                } else if (down && rulesLines != null && lineOffset + 12 < rulesLines.length) {
                    lineOffset++;
                } else if (action == 19) {
                    setScreen(23);
                    menuCursor = 0;
                }
                break;
            case 25:
                if (action == 19) {
                    setScreen(23);
                    menuCursor = 1;
                }
                break;
            case 26:
                if (cell == 9 || cell == 10) {
                    menuCursor = cell;
                    fire = true;
                }
                if (up || down) {
                    menuCursor = menuCursor == 9 ? 10 : 9;
                } else if (fire && menuCursor == 9) {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        stopPlayer();
                    }
                } else if (fire) {
                    setScreen(13);
                } else if (action == 19) {
                    setScreen(7);
                }
                break;
        }
    }

    // The pause menus (rows 15..19, a touched row taken as fire) and their quit question read pendingAction
    private void pauseInput(int action, int cell, boolean quit) {
        if (!quit && cell >= 15 && cell <= 19) {
            menuCursor = cell;
            action = 17;
        }
        if (action != -1) {
            pendingAction = action;
            if (quit) {
                handleQuitConfirm();
            } else {
                handlePauseMenuAction();
            }
            pendingAction = -1;
        }
    }

    // Back from a screen opened by the pause menus (cursor on that entry), or else to the main menu
    private void leaveTo(int entry) {
        if (gameMode == 5) {
            setScreen(9);
            menuCursor = entry;
        } else if (quizActive) {
            setScreen(21);
            menuCursor = entry;
        } else {
            setScreen(7);
        }
    }

    private void handleGameInput(int action, int cell, boolean up, boolean down, boolean fire) {
        boolean next = action == 19 || fire;
        if (gameMode != 7) {
            transitionPlayed = false;
        }
        switch (gameMode) {
            case 0:
                if (action == 18) {
                    openPauseMenu();
                } else if (next && introMessageId < 68) {
                    advanceStage();
                } else if (next) {
                    startBoard();
                }
                break;
            case 2:
                if (animating || boardStage != 2 || boardHidden) {
                    break;
                }
                if (action == 18) {
                    openPauseMenu();
                    break;
                }
                if (action == 19) {
                    // The values still in play
                    changeState(3);
                    break;
                }
                prevRow = currentRow;
                prevCol = colIndex;
                for (int row = 0; cell >= 0 && row < rowCount; row++) {
                    for (int col = 0; col < boardLayout[row].length; col++) {
                        if (boardLayout[row][col] - 1 == cell) {
                            currentRow = row;
                            colIndex = col;
                            fire = true;
                        }
                    }
                }
                if (up || down) {
                    moveCursorRow(up ? -1 : 1);
                } else if (action == 15 || action == 5 || action == 16 || action == 7) {
                    moveCursorCol(action == 15 || action == 5 ? -1 : 1);
                } else if (fire) {
                    prevRow = currentRow;
                    prevCol = colIndex;
                    if (ownBoxPrize == -1) {
                        onTileChosen();
                    } else {
                        // Open the box: drawPanel shows its value and then calls onTileChosen
                        selectedCard = cardIdsShuffled[boardLayout[currentRow][colIndex] - 1];
                        boardStage = 3;
                        boardHidden = true;
                        panelAnimStep = 0;
                        panelFrameOffset = 0;
                        animCounter = 0;
                        fullRedrawPending = true;
                    }
                }
                break;
            case 3:
                // The opened value slides out of the board, then the round goes on
                if (moveMode == 2) {
                    tagSlideOffset += 10;
                    if (tagSlideOffset >= 148) {
                        moveMode = 1;
                        finishPriceSlide();
                    }
                } else if (action == 19 && boardStage != 3) {
                    boardStage = 1;
                    changeState(2);
                }
                break;
            case 4:
                handleBankerInput(action, next);
                break;
            case 5:
            case 6:
                pauseInput(action, cell, gameMode == 6);
                break;
            case 7:
                if (action == 18) {
                    openPauseMenu();
                } else if (transitionPlayed) {
                    if (!transitionSprite.visible) {
                        transitionPlayed = false;
                        changeState(3);
                    }
                } else if (next) {
                    transitionSprite.visible = true;
                    transitionPlayed = true;
                }
                break;
            case 9:
                // Once the own box is open: the host's closing words, then the stats
                if (fire && !boardHidden) {
                    if (!ending) {
                        ending = true;
                        fullRedrawPending = true;
                        wrappedLines = null;
                    } else {
                        setScreen(11);
                    }
                }
                break;
        }
    }

    private void handleBankerInput(int action, boolean next) {
        switch (bankerScreen) {
            case 1:
            case 2:
            case 5:
            case 9:
                if (action == 18) {
                    openPauseMenu();
                    break;
                }
                if (next && bankerScreen == 1) {
                    nextPage();
                } else if (next && bankerScreen == 2) {
                    nextPageOrCall();
                } else if (next && bankerScreen == 9) {
                    afterOffer();
                } else if (bankerScreen == 5) {
                    if (next) {
                        animCounter = 21;
                    }
                    advanceMessages();
                }
                break;
            case 7:
                // The offer appears a character every third frame, then the deal buttons
                if (action == 18) {
                    openPauseMenu();
                } else if (offerRevealStep < 1) {
                    offerRevealStep = 1;
                } else if (revealedCharIndex < lastOfferCharIndex) {
                    if (offerTicks++ > 1) {
                        offerTicks = 0;
                        revealedCharIndex++;
                    }
                } else if (offerTicks++ > 20) {
                    loadResourceTable("/w");
                    dealPanelSprite = loadSprite(0, 0, null);
                    dealOfferFont = loadSprite(3, 0, "\u00a30123456789,@.ABCDEFGHIJLMNOPRSTUZ\u00d3\u00c9\u00d1");
                    releaseResources();
                    bankerScreen = 8;
                    fullRedrawPending = true;
                }
                break;
            case 8:
                // DEAL or NO DEAL; the press animation then leads on
                if (!dealChoiceMade && (action == 18 || action == 19)) {
                    dealChoiceMade = true;
                    noDealChosen = action == 19;
                    pressStep = 0;
                    animCounter = 0;
                }
                break;
            case 10:
                // Keep the own box, or swap it for the last closed one
                if (action == 19) {
                    countClosedBoxes();
                    ownBoxPrize = cardIdsShuffled[lastFreeIndex];
                    ownBoxNumber = lastFreeIndex + 1;
                }
                if (action == 18 || action == 19) {
                    takeOwnBox();
                }
                break;
        }
    }

    private void handleEpisodeInput(int action, int cell, boolean up, boolean down, boolean fire) {
        boolean next = action == 18 || fire;
        switch (episodeState) {
            case 1:
                // Only the rows up to completedRows are open
                int rows = completedRows < 3 ? completedRows + 1 : 4;
                if (cell >= 1 && cell <= 20) {
                    episodeRow = (cell - 1) / 5;
                    episodeCol = (cell - 1) % 5;
                    next = true;
                }
                if (up || down) {
                    episodeRow = (episodeRow + (up ? rows - 1 : 1)) % rows;
                } else if (action == 15 || action == 5 || action == 16 || action == 7) {
                    episodeCol = (episodeCol + (action == 15 || action == 5 ? 4 : 1)) % 5;
                } else if (next && episodeRow < rows) {
                    wrappedLines = null;
                    episodeState = 3;
                } else if (action == 19) {
                    setScreen(7);
                }
                currentLevelIndex = cellIndex(episodeRow, episodeCol);
                break;
            case 2:
            case 3:
                if (next) {
                    animCounter = 0;
                    wrappedLines = null;
                    episodeState = episodeState == 2 ? 1 : 4;
                } else if (action == 19 && episodeState == 2) {
                    setScreen(7);
                } else if (action == 19) {
                    wrappedLines = null;
                    episodeState = 1;
                }
                break;
            case 5:
                if (action == 19) {
                    menuCursor = 15;
                    setScreen(21);
                } else if (showingBanner) {
                    if (next && !bannerOpening) {
                        showingBanner = false;
                    }
                } else if (canSelect) {
                    if (cell == 1 || cell == 2) {
                        chosenOption = cell;
                        next = true;
                    }
                    if (up || down) {
                        advanceFocus(up ? -1 : 1);
                    } else if (next) {
                        // The answer blinks green when right and red when wrong
                        answerCorrect = chosenOption == correctChoices[questionIndex];
                        System.arraycopy(answerCorrect ? correctBlinkColors : wrongBlinkColors, 0, blinkColors, 0, 2);
                        canSelect = false;
                        bounceOffset = 0;
                        animCounter = 0;
                    }
                }
                break;
            case 6:
            case 7:
                if (action == 19) {
                    menuCursor = 15;
                    setScreen(21);
                } else if (next && episodeState == 6 && quizPassed) {
                    wrappedLines = null;
                    episodeState = 7;
                } else if (next && episodeState == 6) {
                    wrappedLines = null;
                    clearWidgets();
                    quizActive = false;
                    episodeState = 1;
                } else if (next) {
                    // The level's game, which paintFinalResult scores against amounts
                    quizActive = false;
                    resetState();
                    startLoader();
                }
                break;
            case 8:
                // paintAllLevelsDone acts on the action itself
                if (action != -1) {
                    pendingAction = action;
                }
                break;
        }
    }

    private void handleNameInput(int action, int cell, boolean up, boolean down, boolean fire) {
        if (savedNamePrompt) {
            // A saved name: YES plays with it, NO types a new one
            if (cell == 0 || cell == 1) {
                cursorIndex = cell;
                fire = true;
            }
            if (up || down) {
                cursorIndex = 1 - cursorIndex;
            } else if (fire && cursorIndex == 0) {
                enteredText = playerName;
                startPlay();
            } else if (fire) {
                savedNamePrompt = false;
                enteredText = "";
                fullRedrawPending = true;
            } else if (action == 19) {
                setScreen(7);
            }
            return;
        }
        // A second without a key commits the letter being typed
        if (lastKey > -1 && System.currentTimeMillis() - lastTick > 1000) {
            commitLetter();
        }
        if (action >= 1 && action <= 10) {
            multiTapKey(action);
            fullRedrawPending = true;
        } else if (cell >= 0 && cell < keypadChars.length) {
            commitLetter();
            if (enteredText.length() < 9) {
                enteredText = enteredText + keypadChars[cell];
                entryCount++;
            }
            fullRedrawPending = true;
        } else if (cell == keypadChars.length || action == 11) {
            commitLetter();
            if (enteredText.length() > 0) {
                enteredText = enteredText.substring(0, enteredText.length() - 1);
                entryCount--;
                nameComplete = false;
            }
            fullRedrawPending = true;
        } else if (action == 18 && entryCount > 2) {
            commitLetter();
            nameSaved = true;
            persistDond(true);
            startPlay();
        } else if (action == 19) {
            setScreen(7);
        }
    }

    private void commitLetter() {
        if (lastKey > -1 && enteredText.length() < 9) {
            enteredText = enteredText + currentChar;
            entryCount++;
            fullRedrawPending = true;
        }
        keyCharCount = 0;
        cycleIndex = 0;
        lastKey = -1;
        lastTick = -1L;
    }

    // After the name: the episode board, or the game loader
    private void startPlay() {
        if (episodeMode) {
            openEpisodeBoard();
        } else {
            startLoader();
        }
    }

    private void startLoader() {
        clearImage();
        setScreen(19);
        loadProgress = 5;
        animCounter = -1;
    }
}
