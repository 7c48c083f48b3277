package com.itheima.game;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Helpers shared by GameEngine and GameUI: resource paths and running work on the Swing event
 * thread.
 */
class CommonUtils {

    /**
     * 将相对于工作目录的路径转换为文件路径
     *
     * @param path 相对路径，例如 images/bg.png
     */
    static String mapPath(String path) {
        // Relative to the working directory, where the game's images folder sits.
        return new File(System.getProperty("user.dir"), path).getPath();
    }

    /**
     * 在事件线程中执行并等待其结束
     */
    static void invokeAndWait(Runnable runnable) {
        // Already on the event thread: waiting for it would dead-lock, so run at once.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            // Rethrow what the runnable threw, so callers see the same exception as on the event
            // thread.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
