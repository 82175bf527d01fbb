package com.dralatec.pub;

import game.GameBoard;
import game.GameScreen;
import game.TestDevice;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Test driver: the game as Gamelet.showGame starts it once the launcher's gate is open (the
 * canvas, its intro and GameScreen), run frame by frame on a 240x320 screen with key presses.
 */
public final class Phone {

    public final GameCanvas canvas;
    private final Image screen;

    /** A new game from the intro logo; the record store is the one left by earlier tests of the class. */
    public Phone() {
        TestDevice.init();
        TestDevice.openGate();
        screen = Image.createImage(240, 320);
        canvas = new GameCanvas();
    }

    /** Paints n frames, as the game thread does every 70 ms. */
    public void frames(int n) {
        // Each frame paints into the same 240x320 offscreen image, through a new Graphics from
        // getGraphics.
        for (int i = 0; i < n; i++) canvas.paint(screen.getGraphics());
    }

    /** Presses and releases a key, then lets one frame read it. */
    public void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        // The release comes only after that frame, so the frame sees the key still down.
        canvas.keyReleased(key);
    }

    /** Presses each key in turn, with some frames after each for animations to finish. */
    public void press(int[] keys, int framesAfter) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            frames(framesAfter);
        }
    }

    /** Runs frames until GameScreen reaches the state, at most max frames; returns whether it did. */
    public boolean runTo(int state, int max) {
        // The state is checked before each frame, so a state already reached costs no frame.
        // Otherwise this gives up after max frames and returns false.
        for (int i = 0; i < max && state() != state; i++) frames(1);
        return state() == state;
    }

    public int state() {
        // currentState is static, hence the null owner.
        return ((Integer) get(GameScreen.class, null, "currentState")).intValue();
    }

    public GameScreen screen() {
        return (GameScreen) get(GameCanvas.class, canvas, "gameScreen");
    }

    public GameBoard board() {
        return (GameBoard) get(GameScreen.class, screen(), "board");
    }

    public int boardInt(String name) {
        return ((Number) get(GameBoard.class, board(), name)).intValue();
    }

    /** Reads a field, private or static (owner null), by reflection. */
    public static Object get(Class type, Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared by that exact class, not inherited ones,
            // so type must be the declaring class.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            // A missing name or wrong owner becomes an unchecked exception naming the field, so
            // the test fails at the call.
            throw new IllegalStateException(name + ": " + e);
        }
    }

    public static void set(Class type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set unwraps the value, so a primitive field takes its wrapper: an Integer for
            // an int, a Byte for a byte.
            f.set(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }
}
