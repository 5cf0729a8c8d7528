import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's exit ends the MIDlet, in a JVM of its own.
 */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() {
		GameDriver.toMidletMenu();
		assertNotNull(MIDletBridge.getMIDletContext(CMidlet.Instance));
		GameDriver.selectMidletItem(CMidlet.MenuMain[5]);
		for (GameDriver.Deadline d = new GameDriver.Deadline("the MIDlet to close", 10); MIDletBridge
				.getMIDletContext(CMidlet.Instance) != null; d.tick()) {
		}
	}
}
