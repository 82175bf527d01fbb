package com.dralatec.resource;

import game.GameBoard;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The sheet loader the game calls; the file format is the one its resources are written in.
 *
 * 资源包读取类
 *
 * 资源 "/"+name：u16 条目数，然后每条 s32 长度加内容（图片为 PNG，其余为原始数据）。
 * 整个文件在构造时读入；图片在第一次取用时解码并缓存。
 */
public final class ImageSheet {

    /**
     * @param name 资源名，如 "menu"
     * @param count 调用者使用的条目数（0 表示按顺序读取）
     * @param imageCount 图片条目数；图片按需解码，所以这里不需要它
     */
    public ImageSheet(String name, int count, int imageCount) throws IOException {
        // Its own class, not "".getClass(): on Java 9+ String's module finds no class-path resource.
        InputStream is = GameBoard.getResourceStream(getClass(), "/" + name);
        if (is == null) throw new IOException("/" + name);
        DataInputStream in = new DataInputStream(is);
        try {
            int entryCount = in.readUnsignedShort();
            entries = new byte[entryCount][];
            for (int i = 0; i < entryCount; i++) {
                entries[i] = new byte[in.readInt()];
                // readFully: one read() may return less than the whole entry.
                in.readFully(entries[i]);
            }
        } finally {
            in.close();
        }
        images = new Image[entries.length];
    }

    /** 取第 i 张图片；close() 与 freeImages() 之后仍可用 */
    public Image getImage(int i) {
        if (images[i] == null)
            images[i] = Image.createImage(entries[i], 0, entries[i].length);
        return images[i];
    }

    /** 按顺序取下一张图片，从 0 开始 */
    public Image nextImage() {
        return getImage(next++);
    }

    /** 第 i 条的全部内容；一次 read() 即可读完 */
    public DataInputStream getData(int i) {
        return new DataInputStream(new ByteArrayInputStream(entries[i]));
    }

    /** 文件已在构造时读完并关闭，这里没有要关闭的流；可重复调用 */
    public void close() {
    }

    /** 丢弃缓存的图片；已交出的图片仍然有效，之后再取会重新解码 */
    public void freeImages() {
        for (int i = 0; i < images.length; i++) images[i] = null;
    }

    private byte[][] entries;
    private Image[] images;
    private int next;
}
