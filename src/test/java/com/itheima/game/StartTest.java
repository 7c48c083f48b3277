/*
 * Runs this class's main in child JVMs and checks their combined output and exit status, because
 * both starting a game and calling exit end the whole JVM. In every mode except "exit", main
 * starts one game, whose logic prints the window's state and then returns or throws, and then
 * tries to start a second game. run launches the child with the same classpath and returns
 * everything it printed.
 */
package com.itheima.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.util.Scanner;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Starting a game and exit, each in a child JVM, since a game starts once per JVM and ends it.
 */
public class StartTest {

    /**
     * The child game: logic prints what it sees, then returns or throws as args[0] says. "exit"
     * only calls GameEngine.exit.
     */
    public static void main(final String[] args) {
        if ("exit".equals(args[0])) {
            GameEngine.exit();
            // Reached only if exit returns; status 3 would then fail run's zero-status check.
            System.exit(3);
        }
        new HeimaAbstractWorld() {
            @Override
            public void logic() {
                GameUI f = GameEngine.getGameFrame();
                Point c = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
                // Prints, in order: whether the window is showing, undecorated and resizable,
                // whether the title matches, the size, whether it is centred (screen centre minus
                // half of 1000x600) and whether logic runs on the event thread.
                System.out.println("logic " + f.isShowing() + " " + f.isUndecorated() + " "
                        + f.isResizable() + " " + f.getTitle().equals("示例学堂Java基础") + " "
                        + f.getWidth() + "x" + f.getHeight() + " "
                        + f.getLocation().equals(new Point(c.x - 500, c.y - 300)) + " "
                        + SwingUtilities.isEventDispatchThread());
                if ("throw".equals(args[0])) {
                    throw new IllegalStateException("boom");
                }
                // Time for a second game's logic to show, were it started.
                GameEngine.pause(500);
            }
        }.start();
        // A second start in the same JVM; the test expects "second" never to be printed.
        new HeimaAbstractWorld() {
            @Override
            public void logic() {
                System.out.println("second");
            }
        }.start();
    }

    private static String run(String mode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                StartTest.class.getName(), mode).redirectErrorStream(true).start();
        // The \A delimiter makes next() read the whole stream until the process ends.
        Scanner scanner = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = scanner.hasNext() ? scanner.next() : "";
        // Status 0 is required in every mode, even when logic throws; out is the failure message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test(timeout = 60000)
    public void startRunsLogicInOpenWindowAndExitsWhenItEnds() throws Exception {
        String out = run("return");
        // Shown, undecorated, not resizable, default title, 1000x600, centred, and logic not on
        // the event thread.
        assertTrue(out, out.contains("logic true true false true 1000x600 true false"));
        assertFalse(out, out.contains("second"));

        out = run("throw");
        assertTrue(out, out.contains("logic true"));
        assertTrue(out, out.contains("java.lang.IllegalStateException: boom"));
    }

    @Test(timeout = 60000)
    public void exitEndsJvmWithStatusZero() throws Exception {
        assertEquals("", run("exit").trim());
    }
}
