/*
 * Base class whose start hands the subclass's logic method to GameEngine.start as a Runnable.
 */
package com.itheima.game;

public abstract class HeimaAbstractWorld {

	/**
	 * 启动游戏引擎，由引擎执行logic方法
	 */
	public void start() {
		GameEngine.start(new Runnable() {

			@Override
			public void run() {
				HeimaAbstractWorld.this.logic();
			}
		});
	}

	public abstract void logic();

}
