/*
 * Drives GameEngine's static calls against one game that is started once for the whole class. The
 * game's logic only waits, so the window stays open for every test. startGame waits until logic is
 * running, keeps the frame and writes three solid-colour pictures into images/. The helpers build
 * events and send them on the event thread, paint the content pane to sample pixels, capture
 * stderr and answer option panes from a worker thread. All tests share the one window, so each
 * test that creates texts or images removes them again, and a size change is put back.
 */
package com.itheima.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameEngine's calls on one started game whose logic waits; pictures go to images/ under target/.
 */
public class GameEngineTest {
    /**
     * The one window of the game started in startGame, so the tests share its texts, images,
     * listeners, size and location.
     */
    private static GameUI frame;

    @BeforeClass
    public static void startGame() throws Exception {
        // Counted down from inside logic, so startGame does not read the frame until the game is
        // running.
        final CountDownLatch running = new CountDownLatch(1);
        new HeimaAbstractWorld() {
            @Override
            public void logic() {
                running.countDown();
                // Logic must never return: ending the game would end the JVM and stop the
                // remaining tests.
                while (true) {
                    GameEngine.pause(60000);
                }
            }
        }.start();
        // If logic has not begun within 20 seconds, the class setup fails instead of hanging.
        assertTrue(running.await(20, TimeUnit.SECONDS));
        frame = GameEngine.getGameFrame();
        // The sizes and colours are checked later: the red 20x20 picture is used as the
        // background, and the blue 30x20 and green 40x10 pictures are swapped as images.
        picture("red.png", 20, 20, Color.RED);
        picture("ball.png", 30, 20, Color.BLUE);
        picture("wide.png", 40, 10, Color.GREEN);
    }

    private static void picture(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        // A relative File resolves against the working directory, the same user.dir base that
        // CommonUtils.mapPath uses.
        new File("images").mkdirs();
        ImageIO.write(image, "png", new File("images", name));
    }

    /** The window's content as drawn, background and visible texts and images. */
    private static int pixel(final int x, final int y) {
        // Paints into an off-screen image the size of the frame, so the sample does not depend on
        // the window being on top; x and y are content-pane coordinates.
        final BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        // Painting runs on the event thread and is waited for, so the pixel reflects every change
        // already made.
        CommonUtils.invokeAndWait(() -> frame.getContentPane().paint(image.getGraphics()));
        return image.getRGB(x, y);
    }

    private static void send(final AWTEvent e) {
        // The frame's listeners run on the event thread before send returns, so a test can assert
        // right after it.
        CommonUtils.invokeAndWait(() -> frame.dispatchEvent(e));
    }

    private static MouseEvent mouse(int id, int x, int y) {
        // Button 1 with a click count of 1 and no modifiers; x and y are relative to the frame.
        return new MouseEvent(frame, id, System.currentTimeMillis(), 0, x, y, 1, false,
                MouseEvent.BUTTON1);
    }

    private static KeyEvent key(int id, int code) {
        // A typed event must carry VK_UNDEFINED and a real character, while press and release
        // events carry the code and CHAR_UNDEFINED; otherwise the KeyEvent constructor rejects
        // them.
        return new KeyEvent(frame, id, System.currentTimeMillis(), 0,
                id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : code,
                id == KeyEvent.KEY_TYPED ? 'a' : KeyEvent.CHAR_UNDEFINED);
    }

    private static boolean fits(JLabel label) {
        // True only when the label is exactly as wide as its text and as tall as one line in its
        // own font, which is how created texts are expected to be sized.
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        return label.getWidth() == metrics.stringWidth(label.getText())
                && label.getHeight() == metrics.getHeight();
    }

    private static String stderrOf(Runnable r) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Autoflush is on, so every line printed while r runs is in the buffer before it is read.
        System.setErr(new PrintStream(buffer, true));
        try {
            r.run();
        } finally {
            // Restored in finally, so a failing assertion inside r does not leave stderr captured.
            System.setErr(old);
        }
        return buffer.toString();
    }

    /** A key, mouse and motion listener that notes each event's id and whether its thread is a daemon. */
    private static Object recorder(final BlockingQueue<String> got) {
        // One handler serves all three listener interfaces, so every callback, whatever its
        // method, records args[0] as an event.
        return Proxy.newProxyInstance(GameEngineTest.class.getClassLoader(), new Class<?>[] {
            KeyListener.class, MouseListener.class, MouseMotionListener.class}, (proxy, method, args) -> {
                // expect accepts only "true" here, so listeners added through GameEngine must be
                // called on daemon threads.
                got.add(((AWTEvent) args[0]).getID() + " " + Thread.currentThread().isDaemon());
                return null;
            });
    }

    /**
     * Takes one entry per id, waiting up to 10 seconds for each, and compares them as sets, so
     * arrival order does not matter and a missing event shows up as null. For example, ids
     * KEY_PRESSED, KEY_RELEASED and KEY_TYPED expect "401 true", "402 true" and "400 true".
     */
    private static void expect(BlockingQueue<String> got, int... ids) throws InterruptedException {
        Set<String> events = new HashSet<>();
        Set<String> wanted = new HashSet<>();
        for (int id : ids) {
            events.add(got.poll(10, TimeUnit.SECONDS));
            wanted.add(id + " true");
        }
        assertEquals(wanted, events);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        // Searches depth-first through all descendants, keeping component order; answer relies on
        // this when it takes the first pane and the button at an index.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add((T) child);
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    /**
     * Waits for the open option pane, types text into its field unless null, then presses its
     * button at the index. Gives the pane's message and its field's text as shown before typing.
     */
    private static Future<Object[]> answer(final String text, final int button) {
        // Runs on its own thread, so the test thread can block inside the dialog call while this
        // thread looks for the dialog.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object[]> answered = executor.submit(() -> {
            while (true) {
                // Polls every 50 ms and takes the first showing JDialog to be the engine's option
                // pane.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        final JOptionPane pane = find(w, JOptionPane.class, new ArrayList<>()).get(0);
                        final Object[] seen = new Object[2];
                        seen[0] = pane.getMessage();
                        // Typing and clicking run on the event thread and finish before seen is
                        // returned; the field's old text is read before it is replaced.
                        CommonUtils.invokeAndWait(() -> {
                            for (JTextField field : find(pane, JTextField.class, new ArrayList<>())) {
                                seen[1] = field.getText();
                                if (text != null) {
                                    field.setText(text);
                                }
                            }
                            // The tests use index 0 as yes or OK and index 1 as no or cancel.
                            find(pane, AbstractButton.class, new ArrayList<>()).get(button).doClick();
                        });
                        return seen;
                    }
                }
                Thread.sleep(50);
            }
        });
        // The worker ends once it has answered.
        executor.shutdown();
        return answered;
    }

    @Test
    public void dragMovesWindowWithMoveCursor() {
        Point start = frame.getLocation();
        // A press at 10,20 followed by a drag to 15,22 moves the window by the same offset, 5
        // right and 2 down, and the move cursor shows only while the button is held.
        send(mouse(MouseEvent.MOUSE_PRESSED, 10, 20));
        assertEquals(Cursor.MOVE_CURSOR, frame.getCursor().getType());
        send(mouse(MouseEvent.MOUSE_DRAGGED, 15, 22));
        send(mouse(MouseEvent.MOUSE_RELEASED, 15, 22));
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
        assertEquals(new Point(start.x + 5, start.y + 2), frame.getLocation());
    }

    @Test
    public void gameSizeResizesAndCentres() {
        GameEngine.setGameSize(800, 500);
        try {
            assertEquals(new Dimension(800, 500), GameEngine.getGameSize());
            assertEquals(800, GameEngine.getGameWidth());
            assertEquals(500, GameEngine.getGameHeight());
            Point c = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
            // Centring puts the top-left corner at the screen centre minus half the size: for
            // 800x500 that is c.x - 400 and c.y - 250.
            assertEquals(new Point(c.x - 400, c.y - 250), frame.getLocation());
        } finally {
            // Puts back 1000x600, the size a new game has in StartTest, because later tests share
            // the frame.
            GameEngine.setGameSize(1000, 600);
        }
    }

    @Test
    public void backgroundIsDrawnUnscaledAndMissingFileThrows() {
        // The background is drawn at its own size, not stretched: the 20x20 red picture colours
        // 5,5 but not 25,25.
        GameEngine.setGameBackGround("red.png");
        assertEquals(Color.RED.getRGB(), pixel(5, 5));
        assertNotEquals(Color.RED.getRGB(), pixel(25, 25));

        // Load errors come wrapped in a RuntimeException, with the file problem as its cause.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> GameEngine.setGameBackGround("missing.png"));
        assertTrue(e.getCause() instanceof FileNotFoundException);
    }

    @Test
    public void textsAreCreatedHiddenSizedMovedAndRemoved() {
        // A new text starts hidden, bold, size 30 and black, and is sized to fit its text.
        GameEngine.createText("score", "0");
        JLabel label = frame.findLabelByName("score");
        assertFalse(label.isVisible());
        assertEquals(Font.BOLD, label.getFont().getStyle());
        assertEquals(30, GameEngine.getTextFontSize("score"));
        assertEquals(Color.BLACK, label.getForeground());
        assertTrue(fits(label));

        GameEngine.setText("score", "12345");
        GameEngine.setTextFontSize("score", 40);
        GameEngine.setTextColor("score", Color.RED);
        assertEquals("12345", label.getText());
        assertEquals(40, GameEngine.getTextFontSize("score"));
        assertEquals(Color.RED, label.getForeground());
        // Changing the text or the font size keeps the label fitted to its text.
        assertTrue(fits(label));

        // Setting a position is what makes a text visible.
        GameEngine.setTextPosition("score", 100, 120);
        assertTrue(label.isVisible());
        assertEquals(new Point(100, 120), label.getLocation());
        GameEngine.hideText("score");
        assertFalse(label.isVisible());
        GameEngine.showText("score");
        assertTrue(label.isVisible());

        // A text's name must be unique while the text exists; once it is removed, the name can be
        // reused.
        assertThrows(IllegalArgumentException.class, () -> GameEngine.createText("score", "again"));
        GameEngine.removeText("score");
        assertNull(frame.findLabelByName("score"));
        GameEngine.createText("score", "again");
        GameEngine.removeText("score");
    }

    @Test
    public void unknownNamesLogAndChangeNothing() {
        // The count is taken before the calls and compared after them, so none of the unknown-name
        // calls may add or remove a component.
        final int count = frame.getContentPane().getComponentCount();
        String err = stderrOf(() -> {
            GameEngine.setText("nobody", "x");
            GameEngine.showText("nobody");
            GameEngine.removeImage("nobody");
            GameEngine.setImageSource("nobody", "ball.png");
            // An unknown text reports font size 0 instead of throwing.
            assertEquals(0, GameEngine.getTextFontSize("nobody"));
        });
        // Splitting gives one more piece than the number of times the name appears, so five calls
        // must each log a line naming it; err is the failure message.
        assertEquals(err, 5, err.split("nobody").length - 1);
        assertEquals(count, frame.getContentPane().getComponentCount());
    }

    @Test
    public void imagesShowTheirPictureAndCanBeSwapped() {
        // A new image starts hidden at 10,10 and is sized to its picture.
        GameEngine.createImage("ball", "ball.png");
        ImageView view = frame.findPictureBoxByName("ball");
        assertFalse(view.isVisible());
        assertEquals(new Point(10, 10), view.getLocation());
        assertEquals(new Dimension(30, 20), GameEngine.getImageSize("ball"));
        assertEquals(30, GameEngine.getImageWidth("ball"));
        assertEquals(20, GameEngine.getImageHeight("ball"));

        GameEngine.setImagePosition("ball", 300, 200);
        assertTrue(view.isVisible());
        // 305,205 lies inside the 30x20 blue picture placed at 300,200.
        assertEquals(Color.BLUE.getRGB(), pixel(305, 205));
        GameEngine.setImageSource("ball", "wide.png");
        assertEquals(new Dimension(40, 10), GameEngine.getImageSize("ball"));
        // 335,205 lies beyond the old 30-pixel width but inside the new 40-pixel one, so the view
        // now shows the green picture at its own size.
        assertEquals(Color.GREEN.getRGB(), pixel(335, 205));
        GameEngine.hideImage("ball");
        assertFalse(view.isVisible());
        GameEngine.showImage("ball");
        assertTrue(view.isVisible());

        assertThrows(IllegalArgumentException.class, () -> GameEngine.createImage("ball", "ball.png"));
        // Image names and text names are kept apart: a text can share an image's name, and
        // removing the image leaves the text in place.
        GameEngine.createText("ball", "same name");
        GameEngine.removeImage("ball");
        assertNull(frame.findPictureBoxByName("ball"));
        assertNotNull(frame.findLabelByName("ball"));
        GameEngine.removeText("ball");

        // A blank path gives an image with no picture and zero size instead of an error.
        GameEngine.createImage("empty", " ");
        assertNull(frame.findPictureBoxByName("empty").getIcon());
        assertEquals(new Dimension(), GameEngine.getImageSize("empty"));
        GameEngine.removeImage("empty");

        // A missing picture throws and leaves no image behind under that name.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> GameEngine.createImage("lost", "lost.png"));
        assertTrue(e.getCause() instanceof FileNotFoundException);
        assertNull(frame.findPictureBoxByName("lost"));
    }

    @Test
    public void clearRemovesEverythingAndBlanksBackground() {
        GameEngine.setGameBackGround("red.png");
        GameEngine.createText("title", "hello");
        GameEngine.createImage("hero", "ball.png");
        // clear removes every text and image and drops the background; after it, the same names
        // can be created again.
        GameEngine.clear();
        assertEquals(0, frame.getContentPane().getComponentCount());
        assertNotEquals(Color.RED.getRGB(), pixel(5, 5));
        GameEngine.createText("title", "hello");
        GameEngine.createImage("hero", "ball.png");
        GameEngine.removeText("title");
        GameEngine.removeImage("hero");
    }

    @Test(timeout = 30000)
    public void dialogsGiveTheAnswer() throws Exception {
        // Each answer is started before its dialog call, because the dialog blocks until a button
        // is pressed.
        Future<Object[]> seen = answer(null, 0);
        GameEngine.showMessageDialog("hello");
        assertEquals("hello", seen.get()[0]);

        answer(null, 0);
        assertTrue(GameEngine.showConfirmDialog("yes?"));
        answer(null, 1);
        assertFalse(GameEngine.showConfirmDialog("no?"));

        seen = answer("Tom", 0);
        // The first argument is shown as the field's initial text; OK returns the typed text, and
        // cancel returns null.
        assertEquals("Tom", GameEngine.showInputDialog("Jerry", "name?"));
        assertEquals("Jerry", seen.get()[1]);
        answer("Tom", 1);
        assertNull(GameEngine.showInputDialog("Jerry", "name?"));
    }

    @Test(timeout = 30000)
    public void keysAreHeldUntilReleaseOrFocusLossAndForwarded() throws Exception {
        // While a key is held, getPressedKeyCode and isKeyDown report it; after release, no key is
        // held and the code is -1.
        send(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT));
        assertEquals(KeyEvent.VK_LEFT, GameEngine.getPressedKeyCode());
        assertTrue(GameEngine.isKeyDown(KeyEvent.VK_LEFT));
        assertFalse(GameEngine.isKeyDown(KeyEvent.VK_RIGHT));
        send(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT));
        assertEquals(-1, GameEngine.getPressedKeyCode());

        send(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP));
        // Calls the deactivation handlers directly, as losing focus would; the held UP key is then
        // forgotten, so a key released while the window is unfocused does not stay down.
        CommonUtils.invokeAndWait(() -> {
            for (WindowListener l : frame.getWindowListeners()) {
                l.windowDeactivated(new WindowEvent(frame, WindowEvent.WINDOW_DEACTIVATED));
            }
        });
        assertEquals(-1, GameEngine.getPressedKeyCode());

        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Key listeners added through GameEngine receive press, release and typed events, each on
        // a daemon thread.
        GameEngine.addKeyListener((KeyListener) recorder(got));
        int[] ids = {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED, KeyEvent.KEY_TYPED};
        for (int id : ids) {
            send(key(id, KeyEvent.VK_A));
        }
        expect(got, ids);
    }

    @Test(timeout = 30000)
    public void mouseEventsReachListenersOnDaemonThreads() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        Object recorder = recorder(got);
        // The same proxy is registered for both kinds, so the seven click, motion and crossing
        // events must all arrive.
        GameEngine.addMouseListener((MouseListener) recorder);
        GameEngine.addMouseMotionListener((MouseMotionListener) recorder);
        int[] ids = {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED,
            MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED,
            MouseEvent.MOUSE_EXITED};
        for (int id : ids) {
            send(mouse(id, 50, 50));
        }
        expect(got, ids);
    }

    @Test
    public void pauseSleeps() {
        long start = System.nanoTime();
        GameEngine.pause(200);
        GameEngine.setMinRunningTime(100);
        // The 300 ms floor holds only if pause and setMinRunningTime together block for at least
        // that long.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));
    }

    @Test
    public void titleAndGeometryReachGamesThroughGameEngine() {
        GameEngine.setGameTitle("新标题");
        assertEquals("新标题", frame.getTitle());

        GameEngine.createText("pos", "abc");
        GameEngine.setTextPosition("pos", 30, 40);
        GameEngine.createImage("pic", "ball.png");
        GameEngine.setImagePosition("pic", 50, 60);
        Point onScreen = frame.getLocationOnScreen();
        assertTrue(fits(frame.findLabelByName("pos")));
        assertEquals(frame.findLabelByName("pos").getSize(), GameEngine.getTextSize("pos"));
        assertEquals(new Point(30, 40), GameEngine.getTextPosition("pos"));
        // A screen position is the frame's screen location plus the position inside it: 30,40
        // gives onScreen.x + 30 and onScreen.y + 40.
        assertEquals(new Point(onScreen.x + 30, onScreen.y + 40), GameEngine.getTextPositionOnScreen("pos"));
        assertEquals(new Point(50, 60), GameEngine.getImagePosition("pic"));
        assertEquals(new Point(onScreen.x + 50, onScreen.y + 60), GameEngine.getImagePositionOnScreen("pic"));
        GameEngine.removeText("pos");
        GameEngine.removeImage("pic");

        // Unknown names give an empty size and 0,0 points; stderr is captured only to keep the
        // logged lines out of the test output.
        stderrOf(() -> {
            assertEquals(new Dimension(), GameEngine.getTextSize("nobody"));
            assertEquals(new Point(), GameEngine.getTextPosition("nobody"));
            assertEquals(new Point(), GameEngine.getImagePositionOnScreen("nobody"));
        });
    }
}
