import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion library, which is not available here. It makes no
 * network call: it shows the promotion title on a plain page with a back button and closes on a
 * key or a tap on that button. The game shows it in state 14 while isOpen() is true.
 */
final class OverlayScreen {
    private static MIDlet midlet = null;
    private static int width;
    private static int height;
    private static boolean open = false;
    private static String title = null;
    private static boolean backPressed = false;

    static void init(MIDlet owner, Canvas canvas, int w, int h) {
        midlet = owner;
        width = w;
        height = h;
    }

    // Both promotion rows are offered once the library is set up
    static boolean isEnabled() {
        return midlet != null;
    }

    static boolean isExtended() {
        return midlet != null;
    }

    static void open(String text, int page) {
        title = text;
        backPressed = false;
        open = true;
    }

    static void openAlternate() {
        open("", 1);
    }

    static boolean isOpen() {
        return open;
    }

    // Key codes as the game maps them for state 14: 25 fire or left soft key, 26 right soft key
    static void keyPressed(int action) {
        if (action == 25 || action == 26) {
            open = false;
        }
    }

    private static boolean onBack(int x, int y) {
        return y > height - 60 && x > width / 4 && x < width - width / 4;
    }

    static void onPress(int x, int y) {
        backPressed = onBack(x, y);
    }

    static void onDrag(int x, int y) {
        backPressed = onBack(x, y);
    }

    static void onRelease(int x, int y) {
        if (onBack(x, y)) {
            open = false;
        }
        backPressed = false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x202040);
        g.fillRect(0, 0, width, height);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0xffffff);
        if (title != null) {
            g.drawString(title, width >> 1, height / 3, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString("SIN CONEXI\u00d3N", width >> 1, height / 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(backPressed ? 0x8080ff : 0x404080);
        g.fillRect(width / 4, height - 60, width >> 1, 50);
        g.setColor(0xffffff);
        g.drawString("<<", width >> 1, height - 50, Graphics.HCENTER | Graphics.TOP);
    }
}
