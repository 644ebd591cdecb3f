/*
 * Runs one game from launch with a plain timed wait, stops the render loop, and writes the last
 * frame drawn into the bitmap to a PNG file.
 */
package brivotor.battle;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game under Robolectric as the host would, lets it run for -Dstart.seconds (default
 * 10) and saves the screen it reached as target/screen.png. Left out of the test run; the README
 * names the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

	@Test
	public void run() throws Exception {
		GameHost host = new GameHost();
		host.start();
		// Integer.getInteger falls back to 10 when the property is unset or is not a number.
		host.waitFor(() -> false, Integer.getInteger("start.seconds", 10));
		host.stop();
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Bitmap.compress ignores the quality value.
			host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen state " + GameView2.screenState + " saved to " + file);
	}
}
