package com.dralatec.pub;

import game.GameBoard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音频播放器封装类（J2ME平台）
 * 
 * 功能：
 * 1. 封装J2ME Player接口，简化音频播放
 * 2. 支持三种音频资源类型：
 *    - MIDI（编号 < 100）
 *    - WAV（编号 100 ~ 199）
 *    - AMR（编号 >= 200）
 * 3. 支持循环播放和单次播放模式
 * 
 */
public final class SoundPlayer {

    private byte data[];

    /**
     * 构造函数：从资源文件创建音频播放器
     * 
     * @param resourceId 音频资源ID
     *                   资源命名规则：/a{resourceId}
     *                   例如：资源ID为1，则加载 /a1 文件
     * 
     *                   音频格式自动检测：
     *                   - ID < 100：MIDI格式 (audio/midi)
     *                   - ID < 200：WAV格式 (audio/x-wav)
     *                   - ID >= 200：AMR格式 (audio/amr)
     * 
     * 使用示例：
     * <pre>
     *   SoundPlayer bgm = new SoundPlayer(1);  // /a1 (MIDI)
     *   SoundPlayer sfx = new SoundPlayer(100); // /a100 (WAV)
     *   SoundPlayer voice = new SoundPlayer(200); // /a200 (AMR)
     * </pre>
     */
    public SoundPlayer(int resourceId) {
        try {
            String path = "/a" + resourceId;
            InputStream is = GameBoard.getResourceStream(getClass(), path);
            // Read to the end: available() may report less than the whole resource, and one read
            // may return less than it asks for.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
            data = out.toByteArray();
            is.close();

            // The resource number chooses the format: below 100 is MIDI, 100 to 199 is WAV, and
            // 200 or more is AMR.
            String format = resourceId < 100 ? "audio/midi" : (resourceId < 200 ? "audio/x-wav" : "audio/amr");

            try {
                player = Manager.createPlayer(new ByteArrayInputStream(data), format);
            } catch (IllegalArgumentException noLine) {
                // A host without an audio line for this format leaves the player null: silent.
            }
        }
        catch (Throwable e) {
            // This rethrows any failure unchanged and unchecked, so callers see the original
            // exception type.
            throw rethrow(e);
        }

    }

    /**
     * 准备音效播放（加载资源到内存）
     * 
     * @return true=准备成功，false=播放器不存在
     * 
     * 准备流程：
     * 1. realize() - 实现播放器，分配资源
     * 2. prefetch() - 预加载数据到缓存
     * 3. 设置音量
     * 
     * 注意：
     * - 必须在playLoop()或playOnce()之前调用
     */
    public final boolean prepareSfx() throws MediaException {
        if (player == null) return false;
        player.realize(); // 对播放器进行充分准备
        player.prefetch(); // 在播放器对象中预加载尽可能多的数据以保持播放高效

        VolumeControl vc = null;
        if (null != (vc = (VolumeControl) player.getControl("VolumeControl"))) {
            vc.setLevel(GameCanvas.sfxVolume);
        }
        return true;
    }

    /**
     * 准备音乐播放（加载资源到内存）
     * 
     * @return true=准备成功，false=播放器不存在
     * 
     * 准备流程：
     * 1. realize() - 实现播放器，分配资源
     * 2. prefetch() - 预加载数据到缓存
     * 3. 设置音量
     * 
     * 注意：
     * - 必须在playLoop()或playOnce()之前调用
     */
    public final boolean prepareMusic() throws MediaException {
        if (player == null) return false;
        player.realize(); // 对播放器进行充分准备
        player.prefetch(); // 在播放器对象中预加载尽可能多的数据以保持播放高效

        VolumeControl vc = null;
        if (null != (vc = (VolumeControl) player.getControl("VolumeControl"))) {
            vc.setLevel(GameCanvas.musicVolume);
        }
        return true;
    }

    /**
     * 停止播放
     */
    public final void stop() throws MediaException {
        if (player == null) return;
        player.stop();
    }

    /**
     * 循环播放
     * 
     * @return 总是返回true
     * 
     * 注意：
     * - 播放前必须先调用prepareSfx()或prepareMusic()
     * - 使用setLoopCount(10000)实现循环
     */
    public final boolean playLoop() throws MediaException {
        // A loop count of 10000 stands in for looping, so playback stops after that many repeats.
        player.setLoopCount(10000);
        player.start();

        return true;
    }

    /**
     * 单次播放
     * 
     * @return 总是返回true
     * 
     * 注意：
     * - 播放前必须先调用prepareSfx()或prepareMusic()
     */
    public final boolean playOnce() throws MediaException {
        player.setLoopCount(1);
        player.start();

        return true;
    }

    /** 不声明受检异常而原样抛出 */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * 播放器实例
     * 
     * 说明：
     * - 基于J2ME的Manager.createPlayer()创建
     * - 支持MIDI、WAV、AMR格式
     */
    private Player player;

}//class SoundPlayer
