package com.itheima.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that shows one picture. The content pane has a null layout, so the label is sized to
 * its picture. A new ImageView has no picture.
 */
@SuppressWarnings("serial")
class ImageView extends JLabel {

    /**
     * 加载并显示图片
     *
     * @param path 图片文件路径
     */
    public void setImagePath(String path) throws FileNotFoundException, IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException("文件" + path + "不存在");
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("文件" + path + "不是图片");
        }
        setIcon(new ImageIcon(image));
        setSize(image.getWidth(), image.getHeight());
    }
}
