import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Set by drawButtonPair: true while the first soft-key label is shown, false when its id is
     * 40.
     */
    private static boolean allowBackKey = false;
    /**
     * Set by drawButtonPair in the same way for the second soft-key label.
     */
    private static boolean soundEnabled2 = false;
    private static boolean paused = false;
    /**
     * Starts true so that the first showNotify performs its reset. hideNotify sets it again
     * whenever it pauses.
     */
    private boolean running = true;
    /**
     * Set by showNotify. hideNotify pauses only while it is set, and clears it when it does.
     */
    private boolean dirtyFlag = false;
    private static boolean repaintNeeded = true;
    /**
     * Ends the frame loop in run(), which then tears the app down.
     */
    private static boolean finished2 = false;
    private long lastTickTime = 0L;
    private static boolean exiting = false;
    /**
     * -1 is the value showNotify resets it to.
     */
    private static int pendingAction = -1;
    private static int lastKeyAction = -1;
    private static int currentEffectMode = 0;
    private static int[] frameIndices = {2, 21, 22};
    private static int[] cursorSteps = {1, 1, 10};
    private static int[] actionCodes = {22, 21, 2};
    private static int[] iconTypes = {2, 2, 2};
    /**
     * hitFrames and hitDurations both hold 14 entries, and the durations add up to 122.
     */
    private static int[] hitFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    private static int[] hitDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    private static int[] finalFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    private static int[] finalDurations = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    private static int[] cellRows = {12, 13, 14, 12, 13, 14};
    private static int[] cellCols = {12, 11, 10, 9, 7, 8};
    private static int[] cellScores = {5, 3, 2, 3, 2, 2};
    private static int[] blinkFrames = {0, 1, 2, 2, 3, 4};
    private static int[] blinkDurations = {1, 1, 2, 2, 1, 1};
    private static int lastSelected = 0;
    private static int menuReturnState = 0;
    private static int scrollLimit = 63;
    private static int animTicks2 = 0;
    private int blinkTimer = 0;
    private static boolean needsRedraw = true;
    private static boolean blinkPending;
    private boolean showHint = true;
    private int priceStep = 1;
    private static int[] bonusTable;
    private static int colorCursor;
    private boolean countingUp = false;
    private boolean finished3 = false;
    private boolean gameOverShown = false;
    private static boolean musicOn2;
    private static int blinkState;
    private int overlayTicks = 0;
    private static int bgOffset;
    private static int animFrame3;
    private static int scoreTicks;
    private static int menuStyle;
    private int frameCounter = 0;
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
    private int charIndex = 0;
    private int cursorPos = 0;
    private static String[] aboutLines;
    private Sprite epSprite = null;
    private Sprite activeWidget = null;
    private static int accentColor;
    private static int accentColor2;
    private static int retryCount;
    private static int[] topMenuIds;
    private static int[] choiceIds2;
    private static int[] confirmIds;
    private static int cursorY;
    private static int currentLevel;
    private static int cellWidth;
    private static int cellHeight;
    private static int colCount;
    private static int cellCount;
    private static int gameSpeed;
    private static int listOffset;
    private static final int[] pageStepTable;
    private static int cursorStep;
    private static int introPhase;
    private static boolean transitionDone;
    private static boolean listRebuild;
    private static int stageIndex;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private static int[] menuItemsSoundOff;
    private static int[] menuItemsSoundOn;
    private static int[] menuItemsAlt;
    private boolean blinkState2 = true;
    private int[] currentMenuItems;
    private int animOffset = 0;
    private static int menuAnimStep;
    private boolean canScrollUp = false;
    private boolean canScrollDown = true;
    private String[] dialogLines;
    private int lineOffset = 0;
    private int optionIndex = 0;
    private static int[] barHeights;
    private int cursorIndex = 0;
    private static char[] charBuffer;
    private static String currentResource;
    private boolean inResult = false;
    private boolean finished = false;
    private char currentChar = ' ';
    private static String enteredText;
    private static char[][] keyCharSets;
    private int charOffset = 0;
    private int cycleIndex = 0;
    private int entryCount = 0;
    private int lastKey = -1;
    private RecordStore recordStore = null;
    private int bonusAmount = 0;
    private boolean hasPendingDialog = false;
    private boolean musicOn = false;
    private int[] boardCells = new int[20];
    private int coins = 0;
    private int keys = 0;
    private int gems = 0;
    private int lowestScoreRun = 0;
    private String placeholderText = "XXX";
    private static int nameLength;
    private static long frameStamp;
    private static int bestLevel;
    private static Sprite countdownSprite;
    private static int[][] levelData;
    private static int[] amounts;
    private static int[] emptyColors;
    private static int[] fillColors;
    private static int[] iconX;
    private static int[] rowY;
    private static int[] boxX;
    private static int bonusCounter;
    private boolean initialized = false;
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
    private boolean bonusMode = false;
    private boolean advancing = false;
    private int filledCount = 0;
    private int animTicks = 0;
    private int animFrameIdx = 0;
    private boolean cheatEnabled = false;
    private boolean fullGridMode = false;
    private int[] comboA = {1, 12, 11, 12, 1};
    private int[] comboB = {11, 12, 11, 12, 1};
    private int comboAIndex = 0;
    private int comboBIndex = 0;
    private int currentIndex = 0;
    private int itemTotal = 0;
    private int answerIdx = 0;
    private int fontSize = 12;
    private String[][] menuLabels;
    private String[][] menuTexts;
    private int[] indexStart;
    private int[] stringBase;
    private int[] choiceIds;
    private static int chosenOption;
    private int[] positions;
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
    private static int[] optionsA;
    private static int[] optionsB;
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
    private static long lastTick;
    private static int inputDelay;
    private static boolean autoAdvance;
    private static int currentState;
    private static int gameMode;
    private static boolean soundEnabled;
    private static String[] wrappedLines;
    private static String hintText;
    private static int animCounter;
    private int menuCursor = 0;
    private static Random random;
    private static int linesCount;
    private static int lineIndex;
    private static Sprite bodyFont;
    private static String suffix;
    private boolean audioOn = true;
    private boolean vibrationOn = true;
    private boolean adsDisabled = false;
    private boolean bonusPending = false;
    private Sprite smallFont = null;
    private Sprite glossSprite = null;
    private Image backgroundImage = null;
    private Sprite alphabetFont = null;
    private Sprite lineSprite = null;
    private Sprite iconSprites = null;
    private Sprite arrowSprites = null;
    private Sprite labelFont3 = null;
    private Sprite numberFont = null;
    private Sprite characterSprite = null;
    private Sprite bannerSprites = null;
    private Sprite abSprite = null;
    private Sprite dialogSprite = null;
    private Sprite cellSprites = null;
    private Sprite coinSprites = null;
    private Sprite boardSprites = null;
    private static Sprite boardSprite;
    private static Sprite cardBackSprite;
    private static Sprite arrowSprite;
    private static Sprite amountFont;
    private static Sprite numberFont2;
    private int boardStage = 1;
    private static boolean animating;
    private static boolean bounceDirection;
    private static boolean boardHidden;
    private static boolean hasSavedGame;
    private static int bounceOffset;
    private static int lastMenuId;
    private static int levelNumber;
    private static int playerCount;
    private static final int[] stageTileCounts = new int[]{6, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    private static int itemCount;
    private static String statusText;
    private static String scoreText;
    private int offsetA = 0;
    private int labelWidth = 0;
    private int labelY = 0;
    private int scoreWidth = 0;
    private static boolean[] cardFlipped;
    private static boolean[] cardMatched;
    private static int[] cardIdsShuffled;
    private static int[] cellValues;
    private static int[] cellYs;
    private static int[] rowOffsets;
    private static int[][] boardLayout;
    private static int[] priceMultipliers;
    private static int[] basePrices;
    private static int[] shuffleSlots;
    private static int[] shuffleValues;
    private static int[] shuffleFlags;
    private static int[] cardMeta;
    private static int[] cardBacks;
    private static int rowCount;
    private static int maxCellsPerRow;
    private static int boardHeight;
    private static int currentRow;
    private static int colIndex;
    private static int targetRow;
    private static int targetCol;
    private static int lastFreeIndex;
    private static int progressBar;
    private static int beatCount;
    private static int moveCount;
    private static int selectedCard;
    private static int introStep;
    private static int introLimit;
    private static byte moveMode;
    private static byte gameMode2;
    private static int randomIndex;
    private static int currentTextIndex;
    private static int bankMoney;
    private static boolean confirmExit;
    private int cardsDealt = 0;
    private int bannerStep = 0;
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

    static {
        String[] defaultNames = {"ALFA", "BRAVO", "DELTA", "ECHO", "FOXTROT", "GOLF", "HOTEL", "INDIA", "KILO", "LIMA",
                "MIKE", "NOVEMBER", "OSCAR", "PAPA", "QUEBEC"};
        blinkPending = true;
        int[] gradientColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
                -5557469, -5689566, -6149088, -6937315, -6937315};
        bonusTable = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        colorCursor = 0;
        musicOn2 = true;
        blinkState = 0;
        bgOffset = 128;
        animFrame3 = 0;
        scoreTicks = 0;
        menuStyle = 0;
        animTick = 0;
        colorPalette = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        cursorX = 0;
        colOffset = -11;
        boxLeft = 0;
        boxTop = 0;
        alertLevel = 0;
        boxHeight = 0;
        String[] glyphWidths = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        String[] glyphWidthsSmall = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7", "6", "6",
                "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6", "6", "6",
                "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        accentColor = -1;
        accentColor2 = -30929;
        retryCount = 0;
        topMenuIds = new int[]{9, 10};
        choiceIds2 = new int[]{13, 14};
        confirmIds = new int[]{41, 42};
        cursorY = -15;
        currentLevel = 36;
        cellWidth = -37;
        cellHeight = 80;
        colCount = 0;
        cellCount = 3;
        int[] orderIndices = {0, 1, 2, 3};
        gameSpeed = 0;
        listOffset = 0;
        pageStepTable = new int[]{-4027866, -2515402, -676045};
        cursorStep = 0;
        introPhase = 0;
        transitionDone = false;
        listRebuild = false;
        stageIndex = 0;
        menuItemsSoundOff = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        // Same list as menuItemsSoundOff with 218 inserted after 3. menuItemsAlt instead leaves 3
        // out.
        menuItemsSoundOn = new int[]{1, 2, 3, 218, 4, 5, 6, 7, 8};
        menuItemsAlt = new int[]{1, 2, 4, 5, 6, 7, 8};
        menuAnimStep = 0;
        barHeights = new int[20];
        // Ten digits followed by the letters of the three QWERTY keyboard rows, 36 characters in
        // all.
        charBuffer = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O',
                'P', 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'Z', 'X', 'C', 'V', 'B', 'N', 'M'};
        currentResource = "";
        enteredText = "";
        // Indexed by keypad digit: 0 gives a space, 1 an underscore, and 2 to 9 the usual letter
        // groups, with four letters on 7 and 9.
        keyCharSets = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        nameLength = 0;
        frameStamp = 0L;
        bestLevel = 0;
        countdownSprite = null;
        // 20 rows, the same count as the entries in amounts and in boardCells.
        levelData = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        amounts = new int[]{5000, 7500, 10000, 12000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 70000, 80000,
                90000, 100000, 110000, 125000, 150000, 200000};
        emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        fillColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        iconX = new int[]{5, 5, 5, 5};
        rowY = new int[]{444, 491, 491, 538};
        boxX = new int[]{5, 5, 5, 5};
        int[] boxY = {10, 10, 10, 10};
        int[] rowYAlt = {449, 496, 496, 543};
        bonusCounter = 2;
        recentFirst = new int[40];
        recentSecond = new int[40];
        recentThird = new int[40];
        completedRows = 0;
        cursorCol = 0;
        cursorCol2 = 0;
        currentLevelIndex = 0;
        chosenOption = 1;
        optionsA = new int[]{-13409237, -12855263};
        optionsB = new int[]{-65536, -6153959};
        activeOptions = new int[2];
        progress = 0;
        musicTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1};
        lastTick = 0L;
        autoAdvance = true;
        currentState = 0;
        gameMode = 0;
        soundEnabled = false;
        hintText = null;
        animCounter = 0;
        random = new Random();
        linesCount = 2;
        lineIndex = 0;
        bodyFont = null;
        // Read during class initialization, so GloftALTU.instance must already be set.
        // getAppProperty returns null when the attribute is absent.
        suffix = ((MIDlet) GloftALTU.instance).getAppProperty("MIDlet-Version");
        boardSprite = null;
        cardBackSprite = null;
        arrowSprite = null;
        amountFont = null;
        numberFont2 = null;
        animating = false;
        bounceDirection = false;
        boardHidden = false;
        hasSavedGame = false;
        bounceOffset = 0;
        lastMenuId = -1;
        levelNumber = -1;
        playerCount = 1;
        // Starts at the first stage's count, 6.
        itemCount = stageTileCounts[0];
        statusText = null;
        scoreText = null;
        cardFlipped = new boolean[22];
        cardMatched = new boolean[22];
        cardIdsShuffled = new int[22];
        cellValues = new int[22];
        cellYs = new int[22];
        rowOffsets = new int[]{2, 0, 1, 0, 0};
        // Five rows of 3, 5, 4, 5 and 5 ids, 22 in all, counting down from 22 to 1. This matches
        // the 22-entry card arrays above and cardMeta and cardBacks below.
        boardLayout = new int[][]{{22, 21, 20}, {19, 18, 17, 16, 15}, {14, 13, 12, 11}, {10, 9, 8, 7, 6}, {5, 4, 3, 2, 1}};
        priceMultipliers = new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90};
        basePrices = new int[]{10, 0, 1, 5, 10, 0, 50, 100, 0, 600, 900, 1500, 3000, 6000, 12000, 18000, 24000, 30000, 60000,
                120000, 240000, 600000};
        shuffleSlots = new int[]{1, 5, 8};
        shuffleValues = new int[]{10, 10, 50, 100, 100, 10};
        shuffleFlags = new int[]{212, 213, 214, 215, 216, 217};
        cardMeta = new int[]{-1, 203, -1, -1, -1, 204, -1, -1, 205, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        cardBacks = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Must follow the boardLayout assignment; the value is 5.
        rowCount = boardLayout.length;
        maxCellsPerRow = 0;
        boardHeight = 0;
        currentRow = 0;
        colIndex = 0;
        // These copy currentRow and colIndex, so they must stay after those two assignments.
        targetRow = currentRow;
        targetCol = colIndex;
        lastFreeIndex = -1;
        progressBar = 0;
        beatCount = 0;
        moveCount = 0;
        selectedCard = 0;
        introStep = 0;
        introLimit = 0;
        moveMode = 1;
        gameMode2 = 1;
        randomIndex = -1;
        currentTextIndex = 0;
        bankMoney = 0;
        confirmExit = false;
        entries = new Vector(10);
        pendingCell = null;
        labelFont = null;
        pressedIndex = -1;
        actionStart = 0L;
        dragging = false;
        draggedCell = null;
        inPlay = false;
        dragging2 = true;
        dragActive = false;
        pressTime = 0L;
        dragEnabled = false;
    }

    /**
     * Takes the whole screen and starts the frame thread. The static initializer runs first, so
     * GloftALTU.instance must be set before this class is first used.
     */
    public GameCanvas() {
        ((Canvas) this).setFullScreenMode(true);
        currentState = 0;
        lastTick = System.currentTimeMillis();
        // Started last so that currentState and lastTick are already set when run() begins.
        new Thread(this).start();
    }

    // Places the two soft-key labels; ids 41/42 are laid out side by side in the middle of the screen.
    private static void drawButtonPair(Graphics graphics, int first, int second) {
        int y = 2;
        // Frame sizes are doubled, and the positions below are computed against a 640 by 360 area.
        int width = labelFont.getFrameWidth(paddingFor(0)) << 1;
        int height = labelFont.getFrameHeight(paddingFor(0)) << 1;
        // By default both labels sit at the right edge, the first at the top (y 2) and the second
        // at the bottom.
        int x = 640 - width - 1;
        allowBackKey = true;
        if (first == 41 && second == 42) {
            // Shift binds looser than minus, so this is (360 - height) >> 1, the same value as y2
            // below. Both labels then share one vertically centred row.
            y = 360 - height >> 1;
            // With a 20 by 15 label frame, width is 40 and height is 30. That gives y = 165 and x
            // = 320 + 60 - 40 = 340, and the second label goes at x = 400.
            x = (320 + (width * 3 >> 1)) - 40;
        }
        int widget = addTextWidget(strings[first], y, x, 0, 0, 701);
        // Id 40 means no label: the entry just added is removed again, with the returned value
        // used as its index in entries, and allowBackKey is cleared.
        if (first != 40) {
            drawWidget(graphics, widget);
        } else {
            allowBackKey = false;
            entries.removeElementAt(widget);
        }
        int y2 = 360 - height - 1;
        soundEnabled2 = true;
        if (first == 41 && second == 42) {
            y2 = (360 - height) >> 1;
            x += (width * 3) >> 1;
        }
        int widget2 = addTextWidget(strings[second], y2, x, 0, 0, 702);
        // Same rule for the second label, which clears soundEnabled2 instead.
        if (second != 40) {
            drawWidget(graphics, widget2);
            return;
        }
        entries.removeElementAt(widget2);
        soundEnabled2 = false;
    }

    public final void showNotify() {
        // running is true at start and after a hideNotify that paused the game. Otherwise this
        // call returns without touching any state.
        if (!running) {
            return;
        }
        autoAdvance = true;
        cursorIndex = 0;
        blinkPending = true;
        // Cleared so that repeated showNotify calls do nothing until hideNotify pauses again.
        running = false;
        // Lets the next hideNotify pause the game.
        dirtyFlag = true;
        // Lets run() resume repainting.
        paused = false;
        blinkPending = true;
        repaintNeeded = true;
        // Drops any action queued before the pause.
        pendingAction = -1;
        int delay = 6;
        inputDelay = 6;
    }

    public final void hideNotify() {
        graphicsPending = true;
        // Pauses only when a showNotify has run since the last pause and gameMode is neither 5 nor
        // 6. Otherwise only a redraw is requested below.
        if (dirtyFlag && gameMode != 5 && gameMode != 6) {
            // Arms showNotify so that the next one resumes the game and resets state.
            running = true;
            dirtyFlag = false;
            if (currentScreen == 3) {
                autoAdvance = false;
            }
            // Sound is stopped before the frame loop is paused.
            stopSound();
            paused = true;
            // State 9 goes through pauseGame. State 8 with bonusCounter above 4 moves the cursor
            // to 15, and it also switches to state 21 unless bonusCounter is exactly 8.
            if (currentState == 9) {
                pauseGame();
            } else if (currentState == 8 && bonusCounter > 4) {
                menuCursor = 15;
                if (bonusCounter != 8) {
                    currentState = 21;
                }
            }
            repaintNeeded = true;
            int delay = 6;
            inputDelay = 6;
            return;
        }
        repaintNeeded = true;
        blinkPending = true;
        // In gameMode 5, outside states 23 and 24, the cursor still moves to 15 even though the
        // game is not paused.
        if (gameMode == 5 && currentState != 24 && currentState != 23) {
            menuCursor = 15;
        }
    }

    public final void run() {
        // Runs until finished2 is set. The teardown after the loop then happens on this thread,
        // not on the UI thread.
        while (!finished2) {
            Thread.yield();
            // While paused the loop only yields: no repaint, no inputDelay countdown, and
            // lastTickTime is not refreshed.
            if (!paused) {
                this.lastTickTime = System.currentTimeMillis();
                try {
                    // inputDelay falls by one per frame and stops at zero. The 6 set by showNotify
                    // and hideNotify lasts six frames, at least 300 ms with the 50 ms frame wait.
                    if (inputDelay > 0) {
                        inputDelay--;
                    }
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    // Wait until at least 50 ms of the frame have passed.
                    long elapsed;
                    do {
                        elapsed = System.currentTimeMillis() - this.lastTickTime;
                        Thread.yield();
                    } while (elapsed >= 0L && elapsed < 50);
                    // With less than 12480 bytes of free heap, a collection is requested once per
                    // frame, after painting.
                    if (Runtime.getRuntime().freeMemory() < 12480L) {
                        System.gc();
                    }
                } catch (Exception ex) {
                }
            }
        }
        ((Canvas) GloftALTU.canvas).setFullScreenMode(false);
        // After leaving full-screen mode, the display is left with nothing current, and then
        // destroyApp(true) ends the app unconditionally.
        Display.getDisplay(GloftALTU.instance).setCurrent(null);
        GloftALTU.instance.destroyApp(true);
    }
}
