/*
 * An undecorated, draggable 1000x600 game window that runs a supplied Runnable on its own daemon
 * thread and ends the JVM when that Runnable returns or throws. Key listeners store the last
 * pressed key code in a volatile field, which the game thread polls through getPressedKeyCode.
 * Text and images are named label children of a null-layout content pane. Each public operation
 * finds its component by name inside a Runnable handed to CommonUtils.invokeAndWait, and getters
 * read their result from a holder afterwards. Created items start hidden until a position or show
 * call, and the background is a BufferedImage drawn by the content pane's paint callback.
 */
package com.itheima.game;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class GameUI extends JFrame {
	/**
	 * Null until the window opens. It is then replaced by setBackground and clear, and is painted
	 * at (0,0) beneath all children.
	 */
	private BufferedImage bgImage;
	/**
	 * Created in the constructor but started only from windowOpened, so game logic never runs
	 * before the window is showing.
	 */
	private Thread gameThread;
	/**
	 * Volatile because AWT listeners write it and the game thread reads it. -1 means no key. Only
	 * the latest press is kept: press A, press B, release B gives -1 even though A is still held.
	 */
	private volatile int currentPressedKeyCode = -1;

	public Container getGameContainer() {
		return this.getContentPane();
	}

	/**
	 * Drag state shared by the two listeners in setDragable. loc holds the last location computed
	 * while dragging.
	 */
	Point loc = null;
	Point pressPoint = null;
	boolean isDragged = false;

	/**
	 * The frame is undecorated, so this lets the user move it by dragging anywhere on it.
	 * pressPoint is the press point inside the frame. For example, a frame at (100,100) pressed at
	 * (10,10) and dragged to (15,12) moves to (105,102).
	 */
	private void setDragable() {
		this.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				isDragged = false;
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			public void mousePressed(MouseEvent e) {
				pressPoint = new Point(e.getX(), e.getY());
				isDragged = true;
				setCursor(new Cursor(Cursor.MOVE_CURSOR));
			}
		});
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (isDragged) {
					loc = new Point(getLocation().x + e.getX() - pressPoint.x,
							getLocation().y + e.getY() - pressPoint.y);
					setLocation(loc);
				}
			}
		});
	}

	public GameUI(final Runnable runnable) {
		// Swing allows changing decoration only before the frame becomes displayable, so this must
		// stay ahead of any packing or showing.
		setUndecorated(true);
		setDragable();
		setLayout(null);
		this.setSize(1000, 600);
		// A null argument centres the frame on screen. It uses the current size, so it must follow
		// setSize.
		this.setLocationRelativeTo(null);
		this.setResizable(false);// 窗口不可随意改变大小
		this.setGameTitle("示例学堂Java基础");
		// 添加键盘监听事件
		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				// Overwrites any earlier code, so holding several keys reports only the most
				// recent one.
				currentPressedKeyCode = e.getKeyCode();
			}

			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				// Any key release clears the code, not only the release of the key that was
				// stored.
				resetKeyCode();
			}

		});

		// This panel becomes the content pane, so getGameContainer returns it and every text and
		// image is added to it.
		final PaintableCanvas bgCanvas = new PaintableCanvas();
		bgCanvas.setLocation(0, 0);
		bgCanvas.setSize(this.getSize());
		// Null layout means children keep only the bounds set explicitly, which is why labels are
		// sized by autoSizeLabel and placed by setLocation.
		bgCanvas.setLayout(null);

		this.setContentPane(bgCanvas);
		bgCanvas.setPaintListener(new PaintCallBack() {

			@Override
			public void paintComponent(Graphics g) {
				// bgImage is null before windowOpened, or after ImageIO.read returned null.
				// Painting is skipped then.
				if (bgImage != null) {
					g.drawImage(bgImage, 0, 0, GameUI.this);
				}
			}

		});

		// 游戏线程
		this.gameThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The finally block exits the process whichever way the game logic ends. That
				// includes a normal return, an Exception (printed first), or an Error.
				try {
					runnable.run();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					System.exit(0);
				}
			}

		});

		// A daemon thread does not by itself keep the JVM alive.
		gameThread.setDaemon(true);

		this.addWindowListener(new WindowAdapter() {

			// 窗口打开时创建背景并启动游戏线程
			@Override
			public void windowOpened(WindowEvent e) {
				// A blank, fully transparent image sized to the frame. It exists before the game
				// thread starts.
				bgImage = new BufferedImage(getWidth(), getHeight(),
						BufferedImage.TYPE_INT_ARGB);
				gameThread.start();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing delegates to GameEngine.exit instead of disposing the frame here.
				GameEngine.exit();
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				super.windowDeactivated(e);
				// On losing focus the release event of a held key may never arrive here, so the
				// code is cleared to avoid a stuck key.
				resetKeyCode();
			}

		});
	}

	private void resetKeyCode() {
		currentPressedKeyCode = -1;
	}

	public int getPressedKeyCode() {
		return this.currentPressedKeyCode;
	}

	/**
	 * Gives a label the exact size of its current text, since the null layout never sizes
	 * children. Width is the string's pixel width and height the font's line height, so text
	 * measuring 120 px with a 35 px line becomes 120x35. It is re-run after every text or font
	 * change.
	 */
	private void autoSizeLabel(JLabel label) {
		Font font = label.getFont();
		FontMetrics fontMetrics = label.getFontMetrics(font);
		int width = fontMetrics.stringWidth(label.getText());
		int height = fontMetrics.getHeight();
		label.setSize(width, height);
	}

	public void createText(final String txtName, final String text) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// Names must be unique among text labels. Image components are ignored by this
				// lookup, so an image may share the name.
				if (findLabelByName(txtName) != null) {
					throw new IllegalArgumentException("key为" + txtName
							+ "的文本已经存在，不能重复创建");
				}
				JLabel label = new JLabel();
				// Concatenation turns a null name into the string "null", so the name is never
				// null.
				label.setName(txtName + "");
				label.setFont(new Font("宋体", Font.BOLD, 30));// 设置文本格式
				label.setText(text);// 设置文本内容
				label.setForeground(Color.BLACK);
				// Hidden until setTextPosition or showText makes it visible.
				label.setVisible(false);
				// 在容器中添加label
				GameUI.this.getGameContainer().add(label);

				autoSizeLabel(label);
			}
		});

	}

	public void setText(final String txtName, final String text) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				JLabel label = findLabelByName(txtName);
				// An unknown name only logs to stderr and returns. Unlike createText, nothing is
				// thrown.
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				label.setText(text);
				autoSizeLabel(label);
			}
		});

	}

	/**
	 * Linear scan of the content pane's direct children that returns the first text label with the
	 * given name, or null. ImageView children are skipped so text and image names stay separate.
	 */
	JLabel findLabelByName(String txtName) {
		for (Component component : this.getGameContainer().getComponents()) {
			if (component instanceof JLabel) {
				JLabel label = (JLabel) component;
				if (label instanceof ImageView) {
					// 如果是图片
					continue;
				}
				if (label.getName().equals(txtName)) {
					return label;

				}
			}
		}
		return null;
	}

	public void setTextColor(final String txtName, final Color color) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				label.setForeground(color);
				autoSizeLabel(label);
			}
		});

	}

	public void setTextFontSize(final String txtName, final int size) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}

				// 修改对应label的字体
				Font oldFont = label.getFont();
				// Keeps the face name and style and changes only the point size.
				Font newFont = new Font(oldFont.getFontName(),
						oldFont.getStyle(), size);
				label.setFont(newFont);

				autoSizeLabel(label);
			}
		});

	}

	/**
	 * The size is read on the event thread and passed back in a holder, because the anonymous
	 * Runnable cannot assign a local variable. An unknown name only logs an error and returns 0.
	 */
	public int getTextFontSize(final String txtName) {
		final Bundle value = new Bundle();
		value.setValue(0);
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}

				// 读取对应label的字号
				value.setValue(label.getFont().getSize());
			}
		});
		return (Integer) value.getValue();
	}

	public Dimension getTextSize(final String txtName) {
		// An unknown name leaves this at 0x0.
		final Dimension size = new Dimension();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				size.setSize(label.getSize());
			}
		});

		return size;

	}

	public void setTextPosition(final String txtName, final int x, final int y) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				label.setLocation(x, y);
				// Positioning also shows the label, so createText followed by setTextPosition
				// makes text appear.
				label.setVisible(true);
			}
		});

	}

	public Point getTextPosition(final String txtName) {
		// An unknown name returns (0,0).
		final Point pos = new Point();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				pos.setLocation(label.getLocation());
			}
		});

		return pos;
	}

	public Point getTextPositionOnScreen(final String txtName) {
		final Point pos = new Point();

		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				// Swing's getLocationOnScreen requires the component to be showing, so a hidden or
				// unpositioned label fails here.
				pos.setLocation(label.getLocationOnScreen());
			}
		});
		return pos;
	}

	public void hideText(final String txtName) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				label.setVisible(false);
				autoSizeLabel(label);
			}
		});

	}

	public void removeText(final String txtName) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				label.setVisible(false);
				// Hidden first and then detached, after which the name can be used again by
				// createText.
				getGameContainer().remove(label);
			}
		});

	}

	public void showText(final String txtName) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// 根据name查找对应的label
				JLabel label = findLabelByName(txtName);
				if (label == null) {
					System.err.println("文本资源" + txtName + "初始化失败,请检查资源声明");
					return;
				}
				label.setVisible(true);
				autoSizeLabel(label);
			}
		});

	}

	/**
	 * Runs on the caller's thread, not through invokeAndWait. A missing file becomes a
	 * FileNotFoundException, which the IOException handler wraps in a RuntimeException. If
	 * ImageIO.read finds no reader for the format it returns null, and no background is drawn.
	 */
	public void setBackground(String imgPath) {
		// 判断文件是否存在
		try {
			if (new File(imgPath).exists()) {
				this.bgImage = ImageIO.read(new File(imgPath));
			} else {
				throw new FileNotFoundException("文件" + imgPath + "不存在");
			}

		} catch (MalformedURLException e) {
			throw new RuntimeException(e);

		} catch (IOException e) {
			throw new RuntimeException(e);

		}
		// Requests a repaint so the new background appears.
		this.repaint();
	}

	public void clear() {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// Removes every text and image, so all names may be created again, and resets the
				// background to a blank frame-sized image.
				GameUI.this.getGameContainer().removeAll();
				bgImage = new BufferedImage(getWidth(), getHeight(),
						BufferedImage.TYPE_INT_ARGB);
				GameUI.this.repaint();
			}
		});
	}

	public void alert(final Object msg) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// The modal dialog blocks until the user dismisses it.
				JOptionPane.showMessageDialog(GameUI.this, msg);
			}
		});
	}

	public boolean confirm(final Object msg) {
		final DialogBooleanMessage result = new DialogBooleanMessage();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// True only for YES. Choosing NO or closing the dialog both give false.
				result.dialogReturn = JOptionPane.showConfirmDialog(GameUI.this, msg, "",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			}
		});

		return result.dialogReturn;
	}

	public DialogBooleanMessage input(final Object value, final Object msg) {
		final DialogBooleanMessage result = new DialogBooleanMessage();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// value is the initial input. The result is null when the user cancels, yet
				// dialogReturn is set true either way, so callers must check dialogMessage for
				// null.
				result.dialogMessage = JOptionPane.showInputDialog(
						GameUI.this, msg, value);
				result.dialogReturn = true;
			}
		});
		return result;
	}

	public void createImage(final String imageName, final String imgSrc) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				// Duplicate image names are rejected. Only ImageView children are searched, so a
				// text may share the name.
				if (findPictureBoxByName(imageName) != null) {
					throw new IllegalArgumentException("key为" + imageName
							+ "的图片已经存在，不能重复创建");
				}
				ImageView picBox = new ImageView();
				// 加载图片
				if (imgSrc != null && imgSrc.trim().length() > 0) {
					try {
						picBox.setImagePath(imgSrc);
					} catch (FileNotFoundException e) {
						throw new RuntimeException("图片初始化失败,请检查资源声明" + imgSrc, e);

					} catch (IOException e) {
						throw new RuntimeException("图片初始化失败,请检查资源声明" + imgSrc, e);
					}
				}

				picBox.setName(imageName + "");
				// Default spot is (10,10). The picture stays hidden until setImagePosition or
				// showImage.
				picBox.setLocation(10, 10);
				picBox.setVisible(false);
				GameUI.this.getGameContainer().add(picBox);

			}
		});
	}

	public void setImageSource(final String imageName, final String imgSrc) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}

				try {
					picBox.setImagePath(imgSrc);
				} catch (FileNotFoundException e) {
					throw new RuntimeException("图片初始化失败,请检查资源声明" + imgSrc, e);

				} catch (IOException e) {
					throw new RuntimeException("图片初始化失败,请检查资源声明" + imgSrc, e);
				}
			}
		});

	}

	/**
	 * Only ImageView children are matched, and components without a name are skipped. Returns the
	 * first match or null.
	 */
	ImageView findPictureBoxByName(String imageName) {
		for (Component component : this.getGameContainer().getComponents()) {
			if (component instanceof ImageView) {
				ImageView picBox = (ImageView) component;
				if (picBox.getName() != null && picBox.getName().equals(imageName)) {
					return picBox;

				}
			}
		}
		return null;
	}

	public void setImagePosition(final String imageName, final int x, final int y) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				picBox.setLocation(x, y);
				// Positioning also makes the picture visible.
				picBox.setVisible(true);
			}
		});

	}

	public Point getImagePosition(final String imageName) {

		final Point pos = new Point();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				pos.setLocation(picBox.getLocation());
			}
		});

		return pos;
	}

	public Point getImagePositionOnScreen(final String imageName) {
		final Point pos = new Point();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				// Like getTextPositionOnScreen, this requires the picture to be showing.
				pos.setLocation(picBox.getLocationOnScreen());
			}
		});

		return pos;
	}

	public Dimension getImageSize(final String imageName) {
		final Dimension size = new Dimension();
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {

				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				size.setSize(picBox.getSize());
			}
		});
		return size;
	}

	public void hideImage(final String imageName) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				picBox.setVisible(false);
			}
		});

	}

	public void removeImage(final String imageName) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				picBox.setVisible(false);
				getGameContainer().remove(picBox);
			}
		});

	}

	public void showImage(final String imageName) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				ImageView picBox = findPictureBoxByName(imageName);
				if (picBox == null) {
					System.err.println("key为" + imageName + "的图片资源初始化失败,请检查资源声明");
					return;
				}
				picBox.setVisible(true);
			}
		});

	}

	public void setGameTitle(final String title) {
		CommonUtils.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				GameUI.this.setTitle(title);

			}
		});

	}

	/**
	 * Content pane that fills its background through the superclass and then runs the optional
	 * callback. Swing paints children after paintComponent, so labels appear over the background
	 * image.
	 */
	class PaintableCanvas extends JPanel {
		private static final long serialVersionUID = -8566951055835424084L;
		private PaintCallBack paintListener;

		public void setPaintListener(PaintCallBack l) {
			this.paintListener = l;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (paintListener != null) {
				paintListener.paintComponent(g);
			}
		}
	}

}
