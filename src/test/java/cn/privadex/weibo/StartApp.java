/*
 * Starts the app the way the tests do and prints the API server's URL. Then it prints each
 * visible, non-empty text of the login screen's view tree and renders that tree at 480x800 into
 * target/login.png. Native graphics mode makes the Canvas draw real pixels for the PNG.
 */
package cn.privadex.weibo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.privadex.weibo.ui.LoginActivity;

/**
 * The app's start in its host: the API stand-in on loopback, the launcher activity, its splash run to the
 * login screen; prints what that screen shows and writes target/login.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		LoginActivity login = AppTestSupport.startApp();
		System.out.println("API stand-in at " + AppTestSupport.server().baseUrl());
		View root = login.getWindow().getDecorView();
		System.out.println("Screen: " + login.getClass().getSimpleName());
		print(root, "  ");
		// The decor view has no size until it is measured and laid out, so it is fixed at exactly
		// 480x800 before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/login.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// Depth-first; a view that is not VISIBLE hides its whole subtree, and the indent is
		// passed on unchanged, so the output stays flat.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
