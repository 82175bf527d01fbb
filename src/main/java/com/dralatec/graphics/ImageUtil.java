package com.dralatec.graphics;

import com.dralatec.pub.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two image drawing helpers the game calls.
 *
 * 图片变换绘制工具
 *
 * 在 GameCanvas.graphics 上绘制，变换码同 MIDP 2.0 Sprite.TRANS_*；
 * 变换后图像外框的左上角落在 (x, y)。
 */
public final class ImageUtil {

    /** 绘制图片的 (srcX, srcY, w, h) 区域：目标坐标在前，源坐标在后 */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        GameCanvas.graphics.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 绘制整张图片 */
    public static void drawTransformed(Image img, int x, int y, int transform) {
        drawRegion(img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform);
    }
}
