import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

public class StartTest {
  /** The MIDlet, started by MicroEmulator headless, runs MainCanvas's loop and paints the screen. */
  @Test(timeout = 30000)
  public void hostRunsTheGameLoop() throws Exception {
    Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system",
        "GloftGRAW2", "--propertiesjad", "game.jad"});
    long end = System.currentTimeMillis() + 20000;
    while (MainCanvas.instance == null && System.currentTimeMillis() < end) Thread.sleep(100);
    assertNotNull("MainCanvas created", MainCanvas.instance);
    int f = MainCanvas.frameCount;
    Thread.sleep(1000);
    assertTrue("frameCount advances", MainCanvas.frameCount > f);
    boolean painted = false; // the host's screen image is plain white until the canvas paints
    while (!painted && System.currentTimeMillis() < end) {
      int[] px = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
      for (int i = 1; i < px.length && !painted; i++) painted = px[i] != px[0];
      if (!painted) Thread.sleep(100);
    }
    assertTrue("the canvas painted the screen", painted);
  }
}
