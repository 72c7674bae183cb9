/*
 * Runs the app's start path in Robolectric with native graphics: the AppHost steps boot, start and
 * follow run in that order, and the activity that follow returns is used both for the check on its
 * frame and for the rendering that follows.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.belteto.play4men.settings.Register;
import pl.belteto.play4men.settings.SettingsContainer;

/**
 * The start: a fresh install launched as a phone would, the screen's texts printed and a
 * screenshot written to target/start.png. It shows the Register screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void freshInstallShowsRegister() throws Exception {
		AppHost.boot();
		AppHost.start();
		SettingsContainer sc = AppHost.follow();
		// The type check below reads the frame only once waitFor sees a non-null fragment there.
		AppHost.waitFor(() -> sc.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) != null);
		assertTrue(sc.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) instanceof Register);

		View root = sc.getWindow().getDecorView();
		System.out.println("== screen: " + sc.getClass().getSimpleName() + " ==\n" + AppHost.texts(root));
		// The exact 480 by 800 specs and the matching layout give the view the bitmap's size;
		// without them, draw would paint at whatever size the last layout left.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// FileOutputStream does not create a missing target directory, so it is made first.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
