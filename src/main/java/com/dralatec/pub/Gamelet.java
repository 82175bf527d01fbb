package com.dralatec.pub;

import game.GameBoard;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 设备应用类 - 设备入口（J2ME平台）
 * 
 * 功能：
 * 1. 初始化游戏主画布
 * 2. 管理应用生命周期（启动、暂停、销毁）
 * 3. 处理屏幕切换
 * 
 */
public class Gamelet extends MIDlet {

    private GameCanvas canvas;
    public static int startCounter=0;

    public Gamelet() {
    }//Construct

    /**
     * The first start hands off to GameBoard, which is expected to call showGame; later starts
     * after a pause resume the canvas directly.
     */
    public void startApp() {
        //create the main thread
        if(startCounter==0)
        {
            (new GameBoard(this, 0)).startThread();
            startCounter++;
        }
        else
        {
            showGame();
        }
    }//start application

    public void pauseApp() {
        if(canvas!=null)
            canvas.hideNotify();
    }//pause application

    public void destroyApp(boolean unconditional) {
    }//destroy application

    public void releaseResources() {
    }//release resources

    /**
     * Creates the canvas and its game thread only once; later calls just clear the pause flag
     * through showNotify.
     */
    public void showGame() {
        if(canvas!=null)
        {
            canvas.showNotify();
            return;
        }
        //get the game object
        instance = this;
        canvas = new GameCanvas();
        //set the main displayable screen for the game-let
        Display display = Display.getDisplay(this);
        display.setCurrent( canvas );
        //create new thread and start the game loop
        new Thread(canvas).start();
    }
    
 
    public void onDestroyRequest() {
        releaseResources();
    }//release all resources

    public void onResume() {
        showGame();
    }//continue the game after the pause

    public static Gamelet instance;

}//class Gamelet
