/*
 * Seeds the saved watch list from the codes property before launch and opens the chosen menu.
 * After letting the app settle, it walks the window's views for their texts and draws the whole
 * window into a bitmap.
 */
package com.etnet.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import testsupport.ScreenCase;

/**
 * The start: mvn test -Dtest=AppStart [-Dscreen=N] [-Dcodes=700,5,388]. Starts the stub servers
 * and the app, opens menu N (default: the menu), prints the screen's texts top to bottom and
 * writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScreenCase {

	@Test
	public void start() throws Exception {
		String codes = System.getProperty("codes");
		// The codes are written to the preferences before launch, so the app starts with them.
		if (codes != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("mqs", Context.MODE_PRIVATE).edit()
					.putString("watchList", codes).commit();
		}
		launch(null);
		String screen = System.getProperty("screen", "");
		if (!screen.equals("")) {
			open(Integer.parseInt(screen));
		}
		// About two seconds of idling and sleeping lets quote replies arrive and the screen redraw
		// before it is read.
		for (int i = 0; i < 100; i++) {
			idle();
			Thread.sleep(20);
		}
		View decor = activity.getWindow().getDecorView();
		for (String text : texts(decor)) {
			System.out.println(text);
		}
		// GraphicsMode NATIVE makes draw produce real pixels, and the bitmap has the size of the
		// laid-out window. PNG is lossless, so the quality value of 100 has no effect.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
