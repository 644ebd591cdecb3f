/*
 * Checks the opening story on a new host. The state starts at 101 and the scenes advance on their
 * own; only the top-right strip at (760, 20) opens the menu; and recreating the surface leaves no
 * old render thread running.
 */
package brivotor.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void storyScenesFadeThenTheSkipStripOpensTheMenu() throws Exception {
		GameHost host = new GameHost();
		assertEquals(101, GameView2.screenState);
		host.start();
		assertTrue("the second scene starts", host.waitFor(() -> host.view.sceneIndex == 1, 15));
		// a tap outside the top-right strip keeps the story going
		host.tap(400, 300);
		assertEquals(101, GameView2.screenState);
		host.tap(760, 20);
		assertTrue(host.waitFor(() -> GameView2.screenState == 2, 2));
		// gameThread is a private static, read through reflection before the surface is destroyed.
		// It must be dead after start, so a new surface does not leave a second loop running.
		Field thread = GameView2.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		Thread first = (Thread) thread.get(null);
		host.view.surfaceDestroyed(null);
		host.start();
		assertFalse("the surface comes back with one render loop", first.isAlive());
		host.stop();
	}
}
