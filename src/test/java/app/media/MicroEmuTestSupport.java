/*
 * Boots one headless MicroEmulator per JVM with in-memory RMS, so tests can use lcdui and
 * RecordStores without a window. init is synchronized and builds the emulator only on its first
 * call; later calls return that same instance, and each helper calls it first. resetRecordStores
 * swaps in an empty memory store manager. setAppProperty writes JAD attributes that the MIDlet
 * reads back. Every platformRequest URL is recorded for tests to inspect.
 */
package app.media;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator headless (no window, no launcher) so tests can use lcdui and RMS. */
public final class MicroEmuTestSupport {

    /**
     * Subclasses Common only to reach its protected jad manifest, so tests can add application
     * properties.
     */
    static final class TestEmulator extends Common {
        TestEmulator(EmulatorContext context) {
            super(context);
        }

        void setAppProperty(String key, String value) {
            jad.getMainAttributes().putValue(key, value);
        }
    }

    /**
     * Written only inside the synchronized init, after setup has completed.
     */
    private static TestEmulator emulator;

    /** Last URL the MIDlet handed to platformRequest. */
    static volatile String lastPlatformRequest;

    private MicroEmuTestSupport() {
    }

    public static synchronized TestEmulator init() {
        if (emulator != null) {
            return emulator;
        }
        // The context supplies a no-UI display component plus J2SE input, display and fonts.
        // Resources are looked up on the test classpath.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }
            // Under MIDP, returning false means the MIDlet need not exit before the request is
            // handled.
            public boolean platformRequest(String url) {
                lastPlatformRequest = url;
                return false;
            }
        };
        TestEmulator common = new TestEmulator(context);
        List<String> params = new ArrayList<String>();
        // "--rms memory" keeps RecordStores in memory, so nothing is written to disk between runs.
        params.add("--rms");
        params.add("memory");
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        // Makes the launcher the current MIDlet, so MIDletBridge has a MIDlet to answer for before
        // any real MIDlet is started.
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        // Set only after initParams succeeds, so an init that throws is tried again on the next
        // call.
        emulator = common;
        return common;
    }

    /** Fresh, empty in-memory RecordStores. */
    public static void resetRecordStores() {
        // Every store created before this call becomes unreachable through RMS. Callers that need
        // the old ones keep the previous manager themselves.
        init().setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Value returned by MIDlet.getAppProperty(key), like a JAD line. */
    public static void setAppProperty(String key, String value) {
        // Goes through init so the attribute lands in the running emulator's JAD.
        init().setAppProperty(key, value);
    }
}
