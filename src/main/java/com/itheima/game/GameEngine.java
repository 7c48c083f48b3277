/*
 * Static facade over one game window: start builds the window once from the given runnable and
 * shows it, and every other call reaches that window through getGameFrame, which throws until
 * start has assigned it. Text and image calls forward names and settings to the window, with image
 * file names prefixed by images/ and passed through CommonUtils.mapPath. Size queries and listener
 * registration run their work through CommonUtils.invokeAndWait, and registered listeners are
 * wrapped so each event reaches the caller's listener on a new daemon thread. The static isStarted
 * and gameFrame fields are the only shared state.
 */
package com.itheima.game;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class GameEngine {

    /**
     * 是否开始游戏
     */
    private static boolean isStarted = false;
    /**
     * 游戏窗口
     */
    private static GameUI gameFrame;

    /**
     * 程序开始入口，启动游戏主线程
     *
     * @param runnable 游戏主线程
     */
    protected static void start(Runnable runnable) {
        // 避免重复开始，则直接忽略当前开始请求
        if (isStarted) {
            return;
        }
        // Set before the window is built, so if constructing GameUI throws, later start calls
        // still return early and getGameFrame keeps throwing because gameFrame stays null.
        isStarted = true;

        // 创建游戏主窗口
        gameFrame = new GameUI(runnable);
        // The runnable is only handed to GameUI here; when it runs is decided inside the window,
        // not by start.
        gameFrame.setVisible(true);
    }

    /**
     * Every public call goes through here, so any facade method used before start fails with this
     * RuntimeException rather than a NullPointerException.
     */
    static GameUI getGameFrame() {
        if (gameFrame == null) {
            throw new RuntimeException("游戏初始化失败");
        }
        return gameFrame;
    }

    /**
     * 清屏
     */
    public static void clear() {
        getGameFrame().clear();
    }

    /**
     * 退出方法
     */
    public static void exit() {
        // Ends the whole JVM with status 0, which also stops the daemon threads started by
        // asyncRun.
        System.exit(0);
    }

    /**
     * 设置最小运行时间
     *
     * @param time 毫秒
     */
    public static void setMinRunningTime(int time) {
        // 等效于暂停
        pause(time);
    }

    /**
     * 暂停
     *
     * @param time 毫秒
     */
    public static void pause(int time) {
        // 暂停
        try {
            // An interrupt cuts the sleep short and is swallowed; sleep clears the interrupt flag
            // when it throws, so the caller cannot tell the pause ended early.
            Thread.sleep(time);
        } catch (InterruptedException ignored) {

        }

    }

    /**
     * 设置游戏背景图片，图片相对于images目录
     *
     * @param imgName 图片名
     */
    public static void setGameBackGround(String imgName) {
        // The name is joined to images/ before mapping, so "bg.png" maps images/bg.png and a null
        // name becomes images/null.
        String imgPath = CommonUtils.mapPath("images/" + imgName);
        getGameFrame().setBackground(imgPath);
    }

    /**
     * 显示弹窗消息
     *
     * @param msg 消息内容
     */
    public static void showMessageDialog(Object msg) {
        getGameFrame().alert(msg);
    }

    /**
     * 弹窗确认消息
     *
     * @param msg 消息内容
     */
    public static boolean showConfirmDialog(Object msg) {
        return getGameFrame().confirm(msg);
    }

    /**
     * @param value 输入框内容
     * @param msg   弹窗消息
     */
    public static String showInputDialog(Object value, Object msg) {
        DialogBooleanMessage result = getGameFrame().input(value, msg);
        // When the dialog was not accepted the entered text is discarded and null is returned
        // instead.
        if (result.dialogReturn) {
            return result.dialogMessage;
        }
        return null;
    }

    public static int getPressedKeyCode() {
        return getGameFrame().getPressedKeyCode();
    }

    public static boolean isKeyDown(int keyCode) {
        // Only the single code returned by getPressedKeyCode is compared, so at most one key code
        // reads as down on any one call.
        if (keyCode == getPressedKeyCode()) {
            return true;
        }
        return false;
    }

    /**
     * 创建文本框
     *
     * @param txtName 文本框名称
     * @param text    初始文本
     */
    public static void createText(String txtName, String text) {
        getGameFrame().createText(txtName, text);
    }

    /**
     * 设置文字文本框内容
     *
     * @param txtName 文本框名称
     * @param text    文本内容
     */
    public static void setText(String txtName, String text) {
        getGameFrame().setText(txtName, text);
    }

    /**
     * 设置文本颜色
     *
     * @param txtName 文本框名称
     * @param color   颜色
     */
    public static void setTextColor(String txtName, Color color) {
        getGameFrame().setTextColor(txtName, color);
    }

    public static void setTextFontSize(String txtName, int size) {
        getGameFrame().setTextFontSize(txtName, size);
    }

    public static int getTextFontSize(String txtName) {
        return getGameFrame().getTextFontSize(txtName);
    }

    /**
     * 设置文本框位置
     *
     * @param labelName 文本标识
     * @param x         横坐标
     * @param y         纵坐标
     */
    public static void setTextPosition(String labelName, int x, int y) {
        getGameFrame().setTextPosition(labelName, x, y);
    }

    public static Dimension getTextSize(String txtName) {
        return getGameFrame().getTextSize(txtName);
    }

    public static Point getTextPosition(String txtName) {
        return getGameFrame().getTextPosition(txtName);
    }

    public static Point getTextPositionOnScreen(String txtName) {
        return getGameFrame().getTextPositionOnScreen(txtName);
    }

    /**
     * 隐藏文本
     *
     * @param labelName 文本标识
     */
    public static void hideText(String labelName) {
        getGameFrame().hideText(labelName);
    }

    /**
     * 显示文本
     *
     * @param labelName 文本标识
     */
    public static void showText(String labelName) {
        getGameFrame().showText(labelName);
    }

    /**
     * 移除文本
     *
     * @param labelName 文本标识
     */
    public static void removeText(String labelName) {
        getGameFrame().removeText(labelName);
    }

    /**
     * @param imageName 图片标识
     * @param imgName   图片文件相对于 images的路径，相对路径
     */
    public static void createImage(String imageName, String imgName) {
        // 获取图标路径为相对路径
        if (imgName != null && imgName.trim().length() > 0) {
            // The untrimmed name is used, so " hero.png" maps images/ hero.png with the leading
            // space kept.
            String imgPath = CommonUtils.mapPath("images/" + imgName);
            getGameFrame().createImage(imageName, imgPath);
        } else {
            // Null, empty or whitespace-only names reach the window as a null path; "  " trims to
            // length 0 and lands here.
            getGameFrame().createImage(imageName, null);
        }
    }

    public static void setImageSource(String imageName, String imgName) {
        // Unlike createImage, there is no blank check here, so an empty file name still maps to a
        // path under images.
        String imgPath = CommonUtils.mapPath("images/" + imgName);
        getGameFrame().setImageSource(imageName, imgPath);
    }

    public static void setImagePosition(String name, int x, int y) {
        getGameFrame().setImagePosition(name, x, y);
    }

    public static Point getImagePosition(String imageName) {
        return getGameFrame().getImagePosition(imageName);
    }

    public static Point getImagePositionOnScreen(String imageName) {
        return getGameFrame().getImagePositionOnScreen(imageName);
    }

    public static Dimension getImageSize(String imageName) {
        return getGameFrame().getImageSize(imageName);
    }

    public static int getImageWidth(String imageName) {
        // Width and height each query the full size again, so reading both costs two window
        // queries.
        Dimension size = getImageSize(imageName);
        return size.width;
    }

    public static int getImageHeight(String imageName) {
        Dimension size = getImageSize(imageName);
        return size.height;
    }

    public static void hideImage(String imageName) {
        getGameFrame().hideImage(imageName);
    }

    public static void showImage(String imageName) {
        getGameFrame().showImage(imageName);
    }

    public static void removeImage(String imageName) {
        getGameFrame().removeImage(imageName);
    }

    public static Dimension getGameSize() {
        // Final so the anonymous task can fill it in place; setSize copies the frame's size into
        // it, and the caller reads it after invokeAndWait returns.
        final Dimension size = new Dimension();
        CommonUtils.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                size.setSize(getGameFrame().getSize());
            }
        });
        // If the task has not run by the time invokeAndWait returns, this is still the empty 0 by
        // 0 Dimension.
        return size;
    }

    public static int getGameWidth() {
        // Each call is a full getGameSize round trip through invokeAndWait.
        Dimension size = getGameSize();
        return size.width;
    }

    public static int getGameHeight() {
        Dimension size = getGameSize();
        return size.height;
    }

    /**
     * 设置游戏窗口标题
     */
    public static void setGameTitle(String title) {
        getGameFrame().setGameTitle(title);
    }

    /**
     * 设置游戏的默认大小
     */
    public static void setGameSize(int width, int height) {
        final Dimension size = new Dimension(width, height);
        CommonUtils.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Resizing comes first so that setLocationRelativeTo(null), which centres a window
                // on the screen using its current size, centres the new size; setLayout(null)
                // removes the layout manager, leaving placement to explicit positions.
                getGameFrame().setSize(size);
                getGameFrame().setLayout(null);
                getGameFrame().setLocationRelativeTo(null);
            }
        });
    }

    /**
     * 在新的守护线程中异步执行
     */
    static void asyncRun(Runnable runnable) {
        // A fresh thread per call; setDaemon must precede start because it throws
        // IllegalThreadStateException on a started thread, and as a daemon the thread does not
        // keep the JVM alive.
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 添加鼠标监听，事件在守护线程中转发给监听器
     */
    public static void addMouseListener(final MouseListener listener) {
        // The wrapper forwards each of the five callbacks on its own new daemon thread, so the
        // window's event thread returns at once and a slow listener does not stall other events.
        // Events may therefore reach listener concurrently and out of order: a mouseReleased
        // handler can start before the mousePressed handler for the same click has finished.
        CommonUtils.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                getGameFrame().addMouseListener(new MouseListener() {
                    @Override
                    public void mouseReleased(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                // e is final so the inner Runnable can capture it; the listener
                                // gets the event after the window's handler has already returned.
                                listener.mouseReleased(e);
                            }
                        });
                    }

                    @Override
                    public void mousePressed(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                listener.mousePressed(e);
                            }
                        });
                    }

                    @Override
                    public void mouseExited(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                listener.mouseExited(e);
                            }
                        });
                    }

                    @Override
                    public void mouseEntered(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                listener.mouseEntered(e);
                            }
                        });
                    }

                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                listener.mouseClicked(e);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 添加鼠标移动监听，事件在守护线程中转发给监听器
     */
    public static void addMouseMotionListener(final MouseMotionListener listener) {
        // Motion events fire often, so a quick drag can start many short-lived daemon threads,
        // each delivering one event to listener.
        CommonUtils.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                getGameFrame().addMouseMotionListener(new MouseMotionListener() {
                    @Override
                    public void mouseMoved(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                listener.mouseMoved(e);
                            }
                        });
                    }

                    @Override
                    public void mouseDragged(final MouseEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                listener.mouseDragged(e);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 添加键盘监听，事件在守护线程中转发给监听器
     */
    public static void addKeyListener(final KeyListener l) {
        // Same scheme as the mouse listeners: the keyPressed and keyReleased calls for one
        // keystroke run on separate threads and may overlap or arrive in either order.
        CommonUtils.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                getGameFrame().addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(final KeyEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                l.keyTyped(e);
                            }
                        });
                    }

                    @Override
                    public void keyReleased(final KeyEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                l.keyReleased(e);
                            }
                        });
                    }

                    @Override
                    public void keyPressed(final KeyEvent e) {
                        asyncRun(new Runnable() {
                            @Override
                            public void run() {
                                l.keyPressed(e);
                            }
                        });
                    }
                });
            }
        });
    }
}
