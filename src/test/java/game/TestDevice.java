/*
 * Sets MicroEmulator up once per JVM so that the game's Image, Graphics, Font and record-store
 * calls work in tests without a window. init builds an EmulatorContext with a no-UI display, Java
 * SE display and fonts, an input method made on first use, and resources from the test classpath,
 * then creates the device from it. It then installs a MicroEmulator that keeps records in memory,
 * has no launcher or app properties, and grants every permission check, and binds the store to it.
 * openGate sets a static GameBoard field by reflection.
 */
package game;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: MicroEmulator's Java SE device (no window) behind Image/Graphics/Font, and an in-memory RMS. */
public final class TestDevice {

    private static boolean ready;

    /** Sets the device and the record-store manager up once per JVM. */
    public static synchronized void init() {
        // synchronized with the ready flag, so every later call keeps the same device and the same
        // in-memory store, and records from earlier tests stay.
        if (ready) return;
        // Set before any AWT class loads, so Java SE rendering runs without a display.
        System.setProperty("java.awt.headless", "true");
        try {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private InputMethod input;
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                // Made on first use: it starts a key-release timer thread.
                public synchronized InputMethod getDeviceInputMethod() {
                    if (input == null) input = new J2SEInputMethod();
                    return input;
                }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            // The device is built with the test class loader at its default location.
            DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            // On failure ready stays false, so a later call tries the setup again.
            throw new IllegalStateException("MicroEmulator device: " + e);
        }
        // Records live only in memory for the life of the JVM.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        MIDletBridge.setMicroEmulator(emulator);
        // The store is bound to the emulator only after the emulator is set on MIDletBridge.
        rms.init(emulator);
        // Set only after both steps succeed.
        ready = true;
    }

    /** Opens the launcher's gate (its splash has not run in tests): GameBoard.cursor = 1. */
    public static void openGate() {
        try {
            Field f = GameBoard.class.getDeclaredField("cursor");
            f.setAccessible(true);
            // The field is static, so the owner is null.
            f.setInt(null, 1);
        } catch (Exception e) {
            throw new IllegalStateException("GameBoard.cursor: " + e);
        }
    }
}
