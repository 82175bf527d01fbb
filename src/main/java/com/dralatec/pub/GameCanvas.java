/*
 * Drives a J2ME game canvas: a thread asks for a repaint about every 70 ms, and paint either steps
 * a sliding-logo intro or, once introState is negative, hands the frame to GameScreen after moving
 * the latest key press into lastKey. Key callbacks only record codes in static fields that paint
 * consumes and resets, so input is taken once per frame. The static drawing helpers use the
 * graphics field, which is set only while paint runs. Audio helpers track one current SoundPlayer
 * and stop it before starting another, and saveData is filled by loadRecord, addressed by
 * readBits/writeBits and stored by saveRecord.
 */
package com.dralatec.pub;

import com.dralatec.resource.ImageSheet;
import com.nokia.mid.ui.FullCanvas;

import game.GameScreen;
import game.GameBoard;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/** 
 * 游戏画布类 - 游戏主类(J2ME平台)
 * 
 * 功能：
 * 1. 运行主循环，每帧约70毫秒重绘一次
 * 2. 处理按键事件，绘制载入画面
 * 3. 管理音频播放与存档记录
 * 
 */
public final class GameCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Shared by drawing and by TextLines.wrapText, which measures line widths with it.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,					//自適應字型
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 无按键 */
    private static final int KEY_EVENT_NONE = 268435455;
    /** 左软键 */
    private static final int KEY_SELECT = -6;

    /**
     * Set in paint just before gameScreen.paint, so game code sees the key pressed since the
     * previous game frame, or KEY_EVENT_NONE.
     */
    public static int lastKey;

    /**
     * 构造函数 - 初始化游戏画布
     * 
     * 初始化流程：
     * 1. 创建游戏场景管理器
     * 2. 初始化按键状态变量
     * 3. 初始化随机数生成器
     */
    public GameCanvas() {

        gameScreen = new GameScreen(this);

        lastKey = KEY_EVENT_NONE;           //解除按键码

        keyPress = KEY_EVENT_NONE;              //单击按键检测
        keyReleased = KEY_EVENT_NONE;
        idleCount = 0;
        stop = false;

        // The generator is static, so building another canvas reseeds the one all random helpers
        // share.
        random = new Random(GameBoard.getTime());
    }

    /**
     * The run loop checks stop only at the start of each frame, so it exits after the current
     * frame's wait and then destroys the MIDlet.
     */
    public static void requestStop() {
        stop = true;
    }

    /** 執行緒運行方法 */
    public final synchronized void run() {
        try {
            while (!stop) {
                // The deadline is taken before repaint, so frames are paced 70 ms apart start to
                // start; repaint only queues a paint, which runs on the UI thread.
                long frameEnd = GameBoard.getTime() + 70;
                repaint();
                // 等待本帧时间结束
                while (frameEnd > GameBoard.getTime()) {
                    Thread.yield();
                }
            }
        } catch (Exception exception) {
        }
        // Reached both when stop is set and when the loop throws; Gamelet.showGame sets instance
        // before starting this thread.
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify() {    //顯示通知 (最小化再恢復)
        pause = false;
    }

    /** 离开或隐藏通讯 */
    protected final void hideNotify() {    //隱藏通知 (最小化)
        pause = true;
    }

    /** 演算按键事件处理  */
    protected final void keyPressed(int keyCode) {
        // Only the latest press is kept, so two presses within one frame leave just the second.
        keyPress = keyCode;
        idleCount = 0;
    }

    /** 按键放开的事件处理  */
    protected final void keyReleased(int keyCode) {
        keyReleased = keyCode;
    }

// [begin] 画布绘图

    /** 直接画图  */
    public final void paint(Graphics g) {
        graphics = g;

        // Built once; the blank 10x10 image parks the shared sprite between helper draws.
        if (sprite == null)
        {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);    //设置字体

        // While paused nothing is drawn and every key is discarded except the left soft key, which
        // unpauses and restarts a looping sound only if one was active.
        if (pause)
        {
            if (keyPress == KEY_SELECT) {
                if (sfxVolume != 0 && currentSound != null && soundActive)
                    GameCanvas.playSoundLoop(currentSound);
                pause = false;
            }
            keyPress = KEY_EVENT_NONE;
            keyReleased = KEY_EVENT_NONE;
            return;
        }

        if (introState < 0)
        {
            // Applied before keys are read, so the state queued with setPendingState(5) at the end
            // of the intro takes effect on the first game frame.
            gameScreen.applyPendingState();

            //********** 按键检测清除 **********//
            lastKey = keyPress;
            keyPress = KEY_EVENT_NONE;

            gameScreen.paint();

            // Counts frames since the last key press, because keyPressed resets it to 0.
            idleCount++;

            if (keyReleased != KEY_EVENT_NONE) {
                keyReleased = KEY_EVENT_NONE;
            }
            // frame cycles 0 to 199, so System.gc runs every 200th game frame, about every 14 s at
            // 70 ms per frame.
            frame++;
            frame %= 200;
            if (frame == 0) System.gc();
        }
        else
        {
//**********载入画面**********//
            try {
                if (logoStrip == null) {
                    ImageSheet sheet = new ImageSheet("logo", 0, 0);
                    logoStrip = sheet.nextImage();
                    logoSlider = sheet.nextImage();
                    sheet.close();
                }
                fillScreen(0xffffff);
                // The first draw shows logoStrip columns 0 to 115 at (62, 59), the second columns
                // 116 to 176 at (27, 195).
                drawClipped(logoStrip, 62, 59, 0, 0, 116, 77);
                drawClipped(logoStrip, 27, 195, 116, 0, 61, 77);

                // Steps 0, 10, 1, 20, 2, then -100; in step 1 animTick runs 5 down to 0, moving
                // the slider x through 242, 217, 192, 167, 142, 117 before step 20 fixes it at
                // 117.
                switch (introState) {
                    case 0:
                        introState = 10;
                        break;
                    case 10:
                        GameScreen.animTick = 5;
                        introState = 1;
                        break;
                    case 20:
                        graphics.drawImage(logoSlider, 117, 206, Graphics.LEFT | Graphics.TOP);
                        introState = 2;
                        break;
                    case 1:
                        graphics.drawImage(logoSlider, 117 + GameScreen.animTick * 25, 206, Graphics.LEFT | Graphics.TOP);
                        GameScreen.animTick--;
                        if (GameScreen.animTick < 0) introState = 20;
                        break;
                    case 2:
                        graphics.drawImage(logoSlider, 117, 206, Graphics.LEFT | Graphics.TOP);
                        GameScreen.frameCounter++;
                        // Once GameScreen.frameCounter reaches 10, the logo images are freed and
                        // the game state is queued.
                        if (GameScreen.frameCounter == 10) {
                            logoStrip = null;
                            logoSlider = null;
                            System.gc();

                            GameScreen.setPendingState(5);
                            introState = -100;
                        }
                        break;
                }
            } catch (Exception e) {
                // A thrown step leaves introState unchanged, so the same step is retried on the
                // next frame.
                String errorMsg = "Loading Err @ " + introState;
            }
            // Keys pressed during the intro are dropped.
            keyPress = KEY_EVENT_NONE;
        }
        // Cleared so the static helpers only draw during a paint call.
        graphics = null;
    }

    public static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Clips a window imageWidth wide and 77 high at (clipX, clipY) and draws the image offsetX
     * pixels to the left, so offsetX 116 with width 61 shows columns 116 to 176; the full-screen
     * clip is restored afterwards.
     */
    private static void drawClipped(Image image, int clipX, int clipY,
            int offsetX, int offsetY, int imageWidth, int imageHeight)
    {
        graphics.setClip(clipX, clipY, imageWidth, 77);
        graphics.drawImage(image, clipX - offsetX, clipY,
                Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Loads the image into the shared sprite as one frame, paints it, then resets it to the blank
     * image and TRANS_NONE so the next helper starts clean.
     */
    public static void drawSprite(Image image, int spriteX, int spriteY,
            int transform)
    {
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(spriteX, spriteY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }
    
    public static void drawSpriteMirrored(Image image, int spriteX, int spriteY,
            int refPixel)
    {
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(spriteX, spriteY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }
   
    /**
     * TRANS_MIRROR_ROT180 mirrors and then rotates 180 degrees, which flips the image top to
     * bottom.
     */
    public static void drawSpriteFlippedVertically(Image image, int spriteX, int spriteY,
            int refPixel)
    {
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
        sprite.setPosition(spriteX, spriteY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

// [end] 画布绘图

    //audio
    /**
     * 循环播放音频
     * 
     * @param sound 音频播放器对象
     * 
     * 特点：
     * - 会先停止当前播放的音频
     * - 使用 sfxVolume 音量
     */
    public static void playSoundLoop(SoundPlayer sound) {
        // With sfx off this returns without stopping the current sound, while a null sound still
        // stops it; soundActive is set only for a started loop, which is what the pause handler
        // restarts.
        if (sfxVolume == 0) return;
        stopSound();
        if (sound == null) return;
        try {
            if (sound.prepareSfx()) {
                sound.playLoop(); //循環播放背景音效
                currentSound = sound;
                soundActive = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 播放音效（单次播放）
     * 
     * @param sound 音频播放器对象
     * 
     * 特点：
     * - 会先停止当前播放的音频
     * - 使用 sfxVolume 音量
     */
    public static void playSfx(SoundPlayer sound) {
        if (sfxVolume == 0) return;
        stopSound();
        if (sound == null) return;
        try {
            if (sound.prepareSfx()) {
                // soundActive stays false after stopSound, so resuming from pause does not replay
                // a one-shot effect.
                sound.playOnce(); //播放一次(固定音效)
                currentSound = sound;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 播放音乐（单次播放）
     * 
     * @param sound 音频播放器对象
     * 
     * 特点：
     * - 会先停止当前播放的音频
     * - 使用 musicVolume 音量
     */
    public static void playMusic(SoundPlayer sound) {
        if (musicVolume == 0) return;
        stopSound();
        if (sound == null) return;
        try {
            if (sound.prepareMusic()) {
                sound.playOnce(); //播放一次(固定音效)
                currentSound = sound;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 停止当前播放的音频
     */
    public static void stopSound() {
        // Stop errors are ignored and currentSound is cleared anyway.
        if (currentSound != null) {
            try {
                currentSound.stop();
            } catch (Exception ex) {
            }
            currentSound = null;
        }
        soundActive = false;
    }

    /**
     * 开关音效
     * 
     * @param sound 开启后播放的音效
     * 
     * 功能：
     * - 切换音效开关状态
     * - 如果开启，播放该音效
     * - 如果关闭，停止所有音频
     */
    public static void toggleSfx(SoundPlayer sound) {
        // Switches between 80 and 0; switching off stops whatever is playing, music included.
        sfxVolume = (sfxVolume == 0 ? 80 : 0);
        if (sfxVolume == 0) {
            stopSound();
        } else {
            if (sound != null) {
                playSfx(sound);
            }
        }
    }

    /**
     * 开关音乐
     * 
     * @param sound 开启后播放的音乐
     * 
     * 功能：
     * - 切换音乐开关状态
     * - 如果开启，播放该音乐
     * - 如果关闭，停止所有音频
     */
    public static void toggleMusic(SoundPlayer sound) {
        // Switches between 80 and 0; switching off stops whatever is playing, sound effects
        // included.
        musicVolume = (musicVolume == 0 ? 80 : 0);
        if (musicVolume == 0) {
            stopSound();
        } else {
            if (sound != null) {
                playMusic(sound);
            }
        }
    }

    public static int randomRange(int min, int max) {
        int r = 0;
        r = Math.abs(random.nextInt());
        // The range is inclusive: min 3, max 5 gives r % 3 + 3, one of 3, 4 or 5.
        r = r % (max - min + 1) + min;
        return r;
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    public static int nextIndex(int i, int length, boolean cycle) {
        // With length 5, i 4 gives 0 when cycling and 4 otherwise.
        return ++i >= length ? (cycle ? 0 : length - 1) : i;
    }

    public static int prevIndex(int i, int length, boolean cycle) {
        // With length 5, i 0 gives 4 when cycling and 0 otherwise.
        return --i < 0 ? (cycle ? length - 1 : 0) : i;
    }

    /**
     * 保存记录
     */
    public static void saveRecord() {
        RecordStore rs = null;
        int rID = 1;
        try {
            rs = RecordStore.openRecordStore("qsmj_v2", true);
            if (rs == null) return;
            // Overwrites record 1, which loadRecord adds on first run; any failure is ignored.
            rs.setRecord(rID, saveData, 0, saveData.length);
        }
        catch (Exception e) {
        }
        finally {
            closeStore(rs);
        }
    }

    /**
     * 载入记录
     */
    public static void loadRecord() {
        RecordStore rs = null;
        int rID = 1;
        try {
            rs = RecordStore.openRecordStore("qsmj_v2", true);
            if (rs == null) return;
            // An empty store gets a zeroed 15971-byte buffer as its first record, which is record
            // 1 in a new store.
            if (rs.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[15971];
                rs.addRecord(saveData, 0, 15971);
            } else {
                saveData = null;
                saveData = rs.getRecord(rID);
            }
        }
        catch (Exception e) {
        }
        finally {
            closeStore(rs);
        }
    }

    /** Closes the store whether or not the save or load succeeded. */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * offsetBits holds the start byte above its low 4 bits and the field size in them: 0x52 means
     * 2 bytes from byte 5, so index 3 reads saveData[11] | saveData[12] << 8; bytes past 15971 are
     * read as 0.
     */
    public static int readBits(int offsetBits, int currIndex) {
        int val = 0;
        int byteCount = offsetBits & 0xf;//字節數
        int startIndex = offsetBits >> 4;//開始位移byte[x]
        int pos = startIndex + currIndex * byteCount;

        if (pos >= 15971) return 0;
        int i = 0;
        for (i = 0; pos < 15971 && i < byteCount; i++) {
            val |= (0xFF & saveData[pos]) << (i << 3);
            pos++;
        }
        return val;
    }

    public static void writeBits(int val, int offsetBits, int currIndex) {
        int byteCount = offsetBits & 0xf;//字節數
        int startIndex = offsetBits >> 4;//開始位移byte[x]
        int pos = startIndex + currIndex * byteCount;

        // Uses the same addressing as readBits; bytes that fall past the buffer end are dropped.
        if (pos >= 15971) return;
        int i = 0;
        for (i = 0; pos < 15971 && i < byteCount; i++) {
            // This writes little-endian to match readBits, keeping only the low byteCount bytes of
            // val.
            saveData[pos] = (byte)(0xFF & val);
            val >>= 8;
            pos++;
        }
    }

    /**
     * 0 before the intro starts and negative once play has begun; paint checks the sign to pick
     * intro or game frames.
     */
    private int introState = 0;
    public static Graphics graphics;

    /** 图形对象 */
    private static Sprite sprite;
    /** 对象图像 */
    private static Image blankImage;
    /** CLK时脉计数器 */
    private int frame;

    private static boolean stop;
    private static boolean pause;

    /** 游戏场景管理器 */
    private GameScreen gameScreen;
    private static int idleCount; //idle count
    private Image logoStrip;
    private Image logoSlider;

    private static int keyPress; //按鍵事件
    private static int keyReleased; //按键放开的事件

    //*************** audio ****************//
    private static SoundPlayer currentSound;
    private static boolean soundActive;
    /**
     * The toggles set these to 0 or 80, and the prepare methods pass them to
     * VolumeControl.setLevel.
     */
    public static int sfxVolume = 80;
    public static int musicVolume = 80;

    //*************** essential ****************//
    private static Random random;
    /**
     * Null until loadRecord runs; readBits and writeBits index it directly.
     */
    private static byte saveData[]; //儲存檔案
}
