/*
 * Shows a background, a blue hint text and a ball picture, then moves the ball five pixels per
 * step while an arrow key is held, and asks before ending when Esc is pressed.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;

import com.itheima.game.GameEngine;
import com.itheima.game.HeimaAbstractWorld;

/**
 * 示例游戏：方向键移动小球，Esc 退出。Run it from this folder, where images/ sits.
 */
public class ExampleGame extends HeimaAbstractWorld {

    public static void main(String[] args) {
        new ExampleGame().start();
    }

    @Override
    public void logic() {
        GameEngine.setGameBackGround("bg.png");
        GameEngine.createText("tip", "方向键移动小球，Esc 退出");
        GameEngine.setTextColor("tip", Color.BLUE);
        GameEngine.setTextPosition("tip", 20, 20);
        GameEngine.createImage("ball", "ball.png");
        int x = 480;
        int y = 280;
        while (true) {
            // The position is set before the keys are read, so the ball is placed at 480,280 on
            // the first pass.
            GameEngine.setImagePosition("ball", x, y);
            switch (GameEngine.getPressedKeyCode()) {
                case KeyEvent.VK_LEFT: x -= 5; break;
                case KeyEvent.VK_RIGHT: x += 5; break;
                case KeyEvent.VK_UP: y -= 5; break;
                case KeyEvent.VK_DOWN: y += 5; break;
                case KeyEvent.VK_ESCAPE:
                    if (GameEngine.showConfirmDialog("退出游戏？")) {
                        // Returning from logic ends the game.
                        return;
                    }
                    break;
                default:
            }
            // Sets the pace at about one step per 20 ms, so a held arrow key moves the ball
            // roughly 250 pixels a second at most.
            GameEngine.pause(20);
        }
    }
}
