/*
 * Callback the canvas calls with its Graphics after painting its own background.
 */
package com.itheima.game;

import java.awt.Graphics;

interface PaintCallBack {
    /**
     * 绘图回调方法
     */
    void paintComponent(Graphics g);

}
