package game;

import com.dralatec.pub.GameCanvas;
import com.dralatec.pub.TextLines;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import logic.GameState;
import logic.Slot;

public final class GameBoard extends Canvas implements Runnable {
    private static boolean errorShown;
    private GameScreen resources;
    private int state;
    private static int screenId;
    public static int sceneId;
    public static int bonus3;
    private static int animFrame2;
    private static int scrollOffset;
    private static int panelHeight;
    private static int pendingIndex;
    private static int bonus;
    private static String[] colorNames = {"偷天换日", "移花接木", "天赐良牌"};
    public static Slot player;
    public static int cursor3;
    private static String[] itemNames = {"雀坛新秀", "麻将好手", "牌桌高手", "雀坛名家", "一代雀圣"};
    byte mode;
    private byte animState;
    int tick;
    private int hoverSlot;
    private int elapsed;
    int stage;
    private int bounceCount;
    private int animFrame4;
    int cellCount2;
    int comboCount;
    private int albumScroll;
    private int dialogIndex;
    private int bulletCount;
    int bonusCount;
    public boolean running;
    int total;
    int index;
    int menuLevel;
    byte bonusMask;
    int eventFlags;
    int last;
    private boolean isBlocked;
    private boolean customScroll;
    boolean optionsOpen;
    private boolean isLocked;
    private boolean buySuccess;
    private boolean imageLoaded;
    private boolean hasSave;
    private boolean ready;
    private boolean animating2;
    private boolean hasDrawn;
    private boolean attacking;
    private boolean debtFlag;
    private boolean dead;
    private boolean done2;
    private boolean hasOffer;
    private boolean flashing;
    private boolean awaitingChoice;
    private boolean confirmDialog;
    boolean waiting;
    private boolean bossPending;
    public static boolean redraw;
    public static boolean soundOn2;
    public static boolean bonusUnlocked;
    private static boolean albumFull;
    private TextLines fontSmall;
    private TextLines deck;
    private int frameIndex;
    private boolean confirmed;
    private int bounceOffset;
    private int returnScene;
    private int spriteIndex;
    private byte hitLayer;
    private byte alertLayer;
    private boolean autoPlay;
    private int flags2;
    private int cellIndex;
    private long deadline;
    private int[] indexMap;
    private int dialogX;

    // Message panel that slides open, shows its text, then slides shut; returns true once it has closed.
    private boolean drawDialog(Graphics graphics, int y, int limit) {
        graphics.setColor(0);
        graphics.fillRect(0, y - 2 - panelHeight, GameScreen.screenWidth(), panelHeight + 2);
        graphics.fillRect(0, y, GameScreen.screenWidth(), panelHeight + 2);
        graphics.setColor(1189966);
        graphics.drawLine(0, y - 1 - panelHeight, GameScreen.screenWidth(), y - 1 - panelHeight);
        graphics.drawLine(0, y + 1 + panelHeight, GameScreen.screenWidth(), y + 1 + panelHeight);
        graphics.setColor(49391);
        graphics.drawLine(0, y - 2 - panelHeight, GameScreen.screenWidth(), y - 2 - panelHeight);
        graphics.drawLine(0, y + 2 + panelHeight, GameScreen.screenWidth(), y + 2 + panelHeight);
        switch (animState) {
            case 0:
                // The panel grows 10 pixels per frame and is clamped at limit - 2. It then
                // switches to state 2, which shows the text.
                if ((panelHeight += 10) >= limit - 2) {
                    panelHeight = limit - 2;
                    animState = 2;
                }
                break;
            case 1:
                // While closing, the panel shrinks by 10 pixels per frame. Once fully shut, every
                // message flag is cleared before the per-screen follow-up, so the next open starts
                // with no leftover text.
                if ((panelHeight -= 10) <= 0) {
                    panelHeight = 0;
                    animState = 0;
                    errorShown = false;
                    albumFull = false;
                    buySuccess = false;
                    hasSave = false;
                    imageLoaded = false;
                    ready = false;
                    animating2 = false;
                    attacking = false;
                    debtFlag = false;
                    done2 = false;
                    switch (state) {
                        case 0:
                            switch (screenId) {
                                case 106:
                                    // The value of last decides the follow-up. Below 3 moves on, 3
                                    // changes state, and 6 grants a bonus. On the third bonus a
                                    // reward sound plays and a bounce starts one screen height
                                    // above. The game is saved in every case.
                                    if (last < 3) {
                                        hasDrawn = false;
                                        this.setNextState(0);
                                    } else if (last == 3) {
                                        changeState(100);
                                    } else if (last == 6) {
                                        hasDrawn = false;
                                        bonus++;
                                        paused = true;
                                        bonusMask |= 0x20;
                                        bonus2 = 5;
                                        bossPending = false;
                                        if (bonus == 3) {
                                            GameCanvas.playSfx(resources.sound8);
                                            bounceOffset = -GameScreen.screenHeight();
                                            GameScreen.animTick = 0;
                                        }
                                    }
                                    saveState();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            changeState(110);
                            break;
                        case 2:
                            switch (sceneId) {
                                case 202:
                                    isLocked = false;
                                    isBlocked = false;
                                    break;
                                case 206:
                                    if (!GameScreen.soundOn) {
                                        scrollOffset = 0;
                                    }
                                    handleState(400);
                                    changeState(121);
                                    break;
                                case 303:
                                    // A confirm dialog only tears down the selection when no
                                    // bounce is running.
                                    if (confirmDialog) {
                                        if (dialogType == 0) {
                                            closeDialog();
                                        }
                                        confirmDialog = false;
                                    }
                                    break;
                                case 305:
                                    if (dead) {
                                        dead = false;
                                    }
                                    if (hasOffer) {
                                        hasOffer = false;
                                        noticeShown = true;
                                    }
                                    if (confirmDialog) {
                                        if (dialogType == 0) {
                                            closeDialog();
                                        }
                                        confirmDialog = false;
                                    }
                                    break;
                                case 501:
                                    {
                                        // Return to the scene saved before opening the ranking
                                        // screen.
                                        GameBoard self = this;
                                        sceneId = self.returnScene;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // True only on the frame the panel finishes closing. Every other frame returns
                    // false.
                    return true;
                }
                break;
            case 2:
                {
                    graphics.setColor(16777215);
                    // In the wider layout, left-anchored text is pushed 41 pixels right.
                    int offset = GameScreen.soundOn ? 41 : 0;
                    switch (state) {
                        case 0:
                            switch (screenId) {
                                case 100:
                                    if (debtFlag) {
                                        graphics.drawString("\u8fd8\u6709\u547d\u503a\u5728\u8eab\uff0c\u56de",
                                                (GameScreen.screenWidth() / 2), y - 20, 17);
                                        graphics.drawString("\u53bb\u6253\u5b8c\u518d\u6765\u5427\uff01",
                                                (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, 17);
                                        tickDialog();
                                    }
                                    break;
                                case 106:
                                    if (hasDrawn) {
                                        graphics.drawString("获得 " + itemNames[bonusCount] + " 称号", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    } else if (bonus == 1) {
                                        graphics.drawString("获得黄金麻将！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    } else if (bonus == 2) {
                                        graphics.drawString("“快闪开局”模式下", (GameScreen.screenWidth() / 2), y - 20, 17);
                                        graphics.drawString("千术功能解锁！", (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, 17);
                                    }
                                    tickDialog();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (screenId) {
                                case 112:
                                    if (buySuccess) {
                                        graphics.drawString("购买成功！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    } else if (hasSave) {
                                        graphics.drawString("金钱不够！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    } else if (imageLoaded) {
                                        graphics.drawString("已售出！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    }
                                    tickDialog();
                                    break;
                                case 113:
                                    {
                                        String name = colorNames[menuLevel];
                                        graphics.drawString("习得新千术: " + name, (GameScreen.screenWidth() / 2), y - 9, 17);
                                        tickDialog();
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (sceneId) {
                                case 202:
                                    if (isBlocked) {
                                        graphics.drawString("当前无法使用！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                        tickDialog();
                                    }
                                    break;
                                case 206:
                                    tickDialog();
                                    break;
                                case 303:
                                    if (confirmDialog) {
                                        switch (GameScreen.lastState) {
                                            case 9:
                                                graphics.drawString("游戏下次将重新", (GameScreen.screenWidth() / 2), y - limit, 17);
                                                graphics.drawString("开局，无法延续", (GameScreen.screenWidth() / 2), y - limit / 2, 17);
                                                break;
                                            case 19:
                                                graphics.drawString("当前牌阵将不被保存，", (GameScreen.screenWidth() / 2), y - limit, 17);
                                                graphics.drawString("是否继续？", (GameScreen.screenWidth() / 2), y - limit / 2, 17);
                                                break;
                                            default:
                                                break;
                                        }
                                        graphics.drawString("否", (GameScreen.screenWidth() / 2), y, 17);
                                        graphics.drawString("是", (GameScreen.screenWidth() / 2), y + limit / 2, 17);
                                        // The pointer sits beside 否 when bulletCount is 0 and
                                        // beside 是 when it is 1. Each option is half the limit
                                        // lower.
                                        drawPointer(graphics, (GameScreen.screenWidth() / 2) - 18, (y + 5) + (limit / 2) * confirmChoice);
                                    }
                                    break;
                                case 305:
                                    if (ready) {
                                        graphics.drawString("小子，好样的！抽", offset + 25, y - 20, 20);
                                        graphics.drawString("空来店里找我一趟。", offset + 25, y - 20 + 18 + 2, 20);
                                        Image image;
                                        // The portrait sheet holds five equal frames across, and
                                        // the fourth frame (index 3) is drawn.
                                        int imageWidth = (image = GameScreen.playerSheet.getImage(5)).getWidth() / 5;
                                        int height = image.getHeight();
                                        GameScreen.drawClipped(image, GameScreen.screenWidth() - imageWidth, y + limit - height, imageWidth * 3, 0, imageWidth, height);
                                        tickDialog();
                                        break;
                                    }
                                    if (animating2) {
                                        graphics.drawString("下一BOSS已解锁，返", (GameScreen.screenWidth() / 2), y - 20, 17);
                                        graphics.drawString("回大地图进行挑战！", (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, 17);
                                        tickDialog();
                                        break;
                                    }
                                    if (attacking) {
                                        graphics.drawString("精神力高度集中，", (GameScreen.screenWidth() / 2), y - 20, 17);
                                        graphics.drawString("精神力槽加满！", (GameScreen.screenWidth() / 2), y - 20 + 18 + 2, 17);
                                        tickDialog();
                                        break;
                                    }
                                    if (dead) {
                                        graphics.drawString("钱已输光，游戏结束", (GameScreen.screenWidth() / 2), y - 9, 17);
                                        tickDialog();
                                        break;
                                    }
                                    if (hasOffer) {
                                        if (rankIndex == -1) {
                                            graphics.drawString("未入排行榜！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                        } else {
                                            graphics.drawString("恭喜进入排行榜！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                        }
                                        tickDialog();
                                        break;
                                    }
                                    if (confirmDialog) {
                                        switch (GameScreen.lastState) {
                                            case 9:
                                                graphics.drawString("游戏下次将重新", (GameScreen.screenWidth() / 2), y - limit, 17);
                                                graphics.drawString("开局，无法延续", (GameScreen.screenWidth() / 2), y - limit / 2, 17);
                                                break;
                                            case 19:
                                                graphics.drawString("当前牌阵将不被保存，", (GameScreen.screenWidth() / 2), y - limit, 17);
                                                graphics.drawString("是否继续？", (GameScreen.screenWidth() / 2), y - limit / 2, 17);
                                                break;
                                            default:
                                                break;
                                        }
                                        graphics.drawString("否", (GameScreen.screenWidth() / 2), y, 17);
                                        graphics.drawString("是", (GameScreen.screenWidth() / 2), y + limit / 2, 17);
                                        drawPointer(graphics, (GameScreen.screenWidth() / 2) - 18, (y + 5) + (limit / 2) * confirmChoice);
                                    }
                                    break;
                                case 307:
                                    if (albumFull) {
                                        graphics.drawString("图册已满！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    } else if (errorShown) {
                                        graphics.drawString("截图已保存至图册！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                    }
                                    tickDialog();
                                    break;
                                case 501:
                                    if (done2) {
                                        graphics.drawString("暂无排名！", (GameScreen.screenWidth() / 2), y - 9, 17);
                                        tickDialog();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Each message stays visible for 21 frames, then the panel starts closing.
     */
    private void tickDialog() {
        if (++animFrame2 > 20) {
            animFrame2 = 0;
            animState = 1;
        }
    }

    /**
     * Resets both cursors and queues pending state 2, then clears the selection.
     */
    private void closeDialog() {
        GameScreen.cursorIndex = 0;
        resources.scrollRow = 0;
        awaitingChoice = false;
        noticeShown = false;
        GameScreen.setPendingState(2);
        resetSelection();
    }

    public final void drawScrollBar(Graphics graphics, int y, int height, int segments) {
        Image image;
        GameScreen.drawClipped(image = GameScreen.mapSheet.getImage(1), GameScreen.screenWidth() - image.getWidth() - 1, y, 0, 0, image.getWidth(), image.getHeight() / 2);
        GameScreen.drawClipped(image, GameScreen.screenWidth() - image.getWidth() - 1, y + height - image.getHeight() / 2, 0, image.getHeight() / 2, image.getWidth(), image.getHeight() / 2);
        graphics.setColor(4486114);
        graphics.drawRect(GameScreen.screenWidth() - image.getWidth() - 1 + 3, y + 2 + image.getHeight() / 2, 7, height - 4 - image.getHeight());
        // Zero segments is treated as one so the division below cannot divide by zero.
        int segmentCount = segments == 0 ? 1 : segments;
        int position = 0;
        // The position source is chosen by successive overrides, so later checks win. customScroll
        // beats optionsOpen, which beats the album scene, which beats state 1 and the list in
        // state 18.
        switch (GameScreen.lastState) {
            case 18:
                switch (resources.subMenu) {
                    case 0:
                        position = resources.itemCursor;
                        break;
                    case 1:
                        position = resources.pageIndex;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 1:
                position = select;
                break;
            default:
                break;
        }
        switch (sceneId) {
            case 307:
                position = albumScroll;
                break;
            default:
                break;
        }
        if (confirmed2) {
            position = resources.listPage;
        }
        if (dirty) {
            switch (dialogX) {
                case 0:
                    position = cellCount2;
                    break;
                case 1:
                    position = comboCount - indexMap[cellCount2];
                    break;
                case 2:
                    position = 0;
                    break;
                default:
                    break;
            }
        }
        graphics.setColor(15199739);
        // Thumb height is the track length divided by segment count, and the thumb moves down one
        // thumb per position. For example, a 100-pixel track with 4 segments gives a 25-pixel
        // thumb at y offset 50 for position 2.
        graphics.fillRect(GameScreen.screenWidth() - image.getWidth() - 1 + 4, y + 3 + image.getHeight() / 2 + (height - 4 - image.getHeight()) / segmentCount * position, 6, (height - 4 - image.getHeight()) / segmentCount);
    }

    private void checkKeys() {
        switch (GameCanvas.lastKey) {
            case -6:
            case -5:
            case 53:
                // A confirm key moves the text two lines on. Once the last two lines are showing,
                // the same press flags the event as seen and switches mode.
                if (animFrame4 >= fontSmall.lineCount - 2) {
                    switch (screenId) {
                        case 126:
                            // Each event sets its own bit, 0x400 or 0x800, so one cannot mark the
                            // other as read.
                            sound = (int) (sound | 0x400L);
                            mode = 1;
                            break;
                        default:
                            break;
                    }
                    switch (sceneId) {
                        case 324:
                            sound = (int) (sound | 0x800L);
                            mode = 1;
                            break;
                        default:
                            break;
                    }
                }
                animFrame4 += 2;
                break;
            default:
                break;
        }
    }

    private void drawAssistant(Graphics graphics) {
        // The tip box is drawn only when the scroll offset sits at exactly -81.
        if (scrollOffset != -81) {
            return;
        }
        graphics.setColor(14807686);
        graphics.drawString("小贴士：", 5, 1, 20);
        graphics.setColor(11394815);
        String text;
        // The wrap width depends on the layout: 310 pixels wide, 230 narrow.
        byte[] widths = TextLines.wrapText(text = deck.getLine(dialogIndex), GameScreen.soundOn ? 310 : 230, 8);
        int offset = 0;
        int y = 1;
        // widths[0] holds the number of lines, followed by the length of each line
        for (int line = 1; line <= widths[0]; line++) {
            graphics.drawSubstring(text, offset, widths[line], 5, y, 20);
            y += 19;
            offset += widths[line];
        }
    }

    private void drawTopBar(Graphics graphics, int y) {
        Image image = GameScreen.menuSheet.getImage(21);
        graphics.setColor(6193);
        graphics.fillRect(0, 0, GameScreen.screenWidth(), y);
        graphics.setColor(49391);
        graphics.drawLine(0, y, GameScreen.screenWidth(), y);
        // The corner sprite is drawn once rotated at the left and once mirrored at the right. Its
        // width is used as the height offset so both sit on the bar line.
        GameCanvas.drawSpriteRotated(image, 0, y - image.getWidth() + 1, 20);
        GameCanvas.drawSprite(image, GameScreen.screenWidth() - image.getWidth(), y - image.getWidth() + 1, 3);
    }

    private void drawBottomBar(Graphics graphics) {
        graphics.setColor(6193);
        // The bar covers the bottom 16 pixels. Its height argument runs past the screen edge and
        // is simply clipped.
        graphics.fillRect(0, GameScreen.screenHeight() - 16, GameScreen.screenWidth(), GameScreen.screenHeight() - 16);
        graphics.setColor(49391);
        graphics.drawLine(0, GameScreen.screenHeight() - 16, GameScreen.screenWidth(), GameScreen.screenHeight() - 16);
    }

    // Steps the tile swap animation; on step 9 the tile in the hand is exchanged.
    private void drawSequence(Graphics graphics) {
        // A wider layout is used when GameScreen.soundOn is set; here it shifts the scene 70
        // pixels right instead of 40.
        int offsetX = GameScreen.soundOn ? 70 : 40;
        int offsetY = GameScreen.soundOn ? 0 : 30;
        player.id = -1;
        loadImageSet((byte) 3);
        // The first seven ticks only preview the tile under the cursor. Tick 4 briefly clears
        // soundOn2 and draws nothing.
        if (++GameScreen.animTick < 8) {
            if (GameScreen.animTick == 4) {
                soundOn2 = false;
                return;
            }
            if (GameScreen.animTick > 4) {
                // The drawn-tile slot shows alertLayer while a drawn tile exists. Every other slot
                // shows the hand tile.
                if (cursor3 != 13 - player.meldCount * 3) {
                    GameState.drawTile(GameState.hand[cursor3], offsetX + 73, offsetY + 99);
                    return;
                }
                if (GameState.drawnTile == -1) {
                    GameState.drawTile(GameState.hand[cursor3], offsetX + 73, offsetY + 99);
                    return;
                }
                GameState.drawTile(alertLayer, offsetX + 73, offsetY + 99);
            }
            return;
        }
        adjustRating(-5);
        // Only bonus3 == 0 drives the sequence; other values leave pendingIndex untouched.
        switch (GameBoard.bonus3) {
            case 0:
                switch (pendingIndex) {
                    case 0:
                        frameIndex = 0;
                        break;
                    case 1:
                        frameIndex = 1;
                        break;
                    case 2:
                    case 4:
                        frameIndex = 2;
                        break;
                    case 3:
                        frameIndex = 3;
                        break;
                    default:
                        break;
                }
                if (pendingIndex == 5) {
                    GameCanvas.playSfx(resources.sound105);
                }
                // Steps 0 to 4 show the effect strip. Each frame is 55 pixels tall, so frameIndex
                // 2 starts at y = 110. Steps 5 to 8 show 75-pixel trick frames indexed from step
                // 5.
                if (pendingIndex < 5) {
                    GameScreen.drawClipped(GameScreen.cheatSheet.getImage(0), offsetX + 30, offsetY + 121, 0, frameIndex * 55, 100, 55);
                    if (cursor3 != 13 - player.meldCount * 3) {
                        GameState.drawTile(GameState.hand[cursor3], offsetX + 73, offsetY + 99);
                    } else if (GameState.drawnTile == -1) {
                        GameState.drawTile(GameState.hand[cursor3], offsetX + 73, offsetY + 99);
                    } else {
                        GameState.drawTile(alertLayer, offsetX + 73, offsetY + 99);
                    }
                } else if (pendingIndex < 9) {
                    graphics.drawImage(GameScreen.cheatSheet.getImage(1), GameScreen.screenWidth() / 2, GameScreen.screenHeight() / 2 + 40, 3);
                    GameScreen.drawClipped(GameScreen.faceSheet.getImage(1), offsetX + 30, offsetY + 75, 0, 75 * (pendingIndex - 5), 106, 75);
                } else if (pendingIndex < 13) {
                    if (pendingIndex == 9) {
                        // Step 9 performs the swap. When the cursor sits on the drawn-tile slot
                        // and a drawn tile exists, that tile is replaced. Otherwise the hand slot
                        // is overwritten. Either way the old tile is recorded in replacedTiles
                        // first.
                        if (GameState.drawnTile > 0 && cursor3 == 13 - player.meldCount * 3) {
                            GameState.pile[spriteIndex] = GameState.drawnTile;
                            // The tile splits into suit (high nibble) and rank (low nibble). For
                            // example, 0x37 gives suit 3 and rank 7.
                            GameState.drawnSuit = (GameState.drawnTile = hitLayer) >> 4;
                            GameState.drawnRank = GameState.drawnTile & 0xf;
                        } else {
                            GameState.pile[spriteIndex] = GameState.hand[cursor3];
                            GameState.hand[cursor3] = hitLayer;
                        }
                    }
                    if (GameState.drawnTile != -1 && cursor3 == 13 - player.meldCount * 3) {
                        GameState.drawTile(GameState.drawnTile, offsetX + 73, offsetY + 99);
                    } else {
                        GameState.drawTile(GameState.hand[cursor3], offsetX + 73, offsetY + 99);
                    }
                } else if (pendingIndex <= 14) {
                    soundOn2 = true;
                }
                // Hand slots run 0..13 minus three per meld; slot 13 - meldCount*3 is the freshly
                // drawn tile. The hand and suit masks are updated once, when pendingIndex reaches
                // 15, and only when the swapped tile went into the hand rather than into
                // drawnTile.
                if (++pendingIndex == 15 && pendingIndex % 2 == 1 && (GameState.drawnTile <= 0 || cursor3 != 13 - player.meldCount * 3)) {
                    // Remove the outgoing tile from its suit mask before adding the incoming one;
                    // the high nibble of a tile picks the suit mask. For example, tile 0x23 lives
                    // in suitMasks[2].
                    player.hand[GameState.pile[spriteIndex] >> 4] = GameState.removeTile(player.hand[GameState.pile[spriteIndex] >> 4], GameState.pile[spriteIndex]);
                    player.hand[GameState.hand[cursor3] >> 4] = GameState.addTile(player.hand[GameState.hand[cursor3] >> 4], GameState.hand[cursor3]);
                    // Counts are rebuilt from the masks, so this must run after both mask edits.
                    GameState.sortSuits(player.hand);
                    // The swapped-in tile may have moved within the hand, so the cursor follows it
                    // to whichever slot now holds hitLayer.
                    for (int slot = 0; slot < 14 - player.meldCount * 3; slot++) {
                        if (hitLayer == GameState.hand[slot]) {
                            cursor3 = slot;
                            break;
                        }
                    }
                }
                // Step 17 ends the sequence. All per-sequence fields are cleared so the next swap
                // starts from step 0, and play moves on through handleState.
                if (pendingIndex == 17) {
                    flags2 = 0;
                    pendingIndex = 0;
                    adjustRating(-100);
                    deadline = -1L;
                    player.timer = 1;
                    autoPlay = true;
                    // A winning state set during the swap takes the 301 path. With no drawn tile,
                    // the win is recorded as confirmed.
                    if (GameState.claimResult != 0) {
                        if (GameState.drawnTile <= 0) {
                            confirmed = true;
                        }
                        flags2 |= 8;
                        cellIndex = GameState.drawnTile;
                        handleState(301);
                        return;
                    }
                    handleState(300);
                }
                break;
            default:
                break;
        }
    }
}
