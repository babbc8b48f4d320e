/*
 * Gives the MicroEmulator phone a context with no window: a no-UI display component, the J2SE
 * input method, display and font manager, and resources from the test classpath. startMatch sets
 * the device and loads GameCanvas's resources once per run, in that order, then starts a new match
 * on every call.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/** Test helper: MicroEmulator's phone without a window, then a match started as the menu starts it. */
public final class Headless implements EmulatorContext
{
    /**
     * Static, so the device setup and resource loading happen once however many tests call
     * startMatch.
     */
    private static boolean ready;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    public DisplayComponent getDisplayComponent()
    {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod()
    {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay()
    {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager()
    {
        return fontManager;
    }

    public InputStream getResourceAsStream(final String name)
    {
        // Headless is in the default package, so a name without a leading slash resolves from the
        // classpath root.
        return Headless.class.getResourceAsStream(name);
    }

    public boolean platformRequest(final String url)
    {
        // Declines every platform request, so no URL is opened.
        return false;
    }

    public static void startMatch() throws Exception
    {
        if (!ready)
        {
            // Builds the device from MicroEmulator's default device location through the test
            // class loader.
            DeviceFactory.setDevice(DeviceImpl.create(new Headless(), Headless.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            GameCanvas.loadResources();
            ready = true;
        }
        // Runs on every call, giving each test a newly started match.
        GameCanvas.startMatch();
    }
}
