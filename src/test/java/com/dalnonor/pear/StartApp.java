package com.dalnonor.pear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start: opens the app's launcher screen under Robolectric and prints its texts. With
 * -Dscreen=Profile, Wishlist, Communities or Couples it signs in as -Daccount (1001 by default)
 * and opens that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Login");
		Class<? extends Activity> type = Class.forName("com.dalnonor.pear." + screen + "Activity").asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (type != LoginActivity.class) {
			intent = new Intent(PearTestBase.signIn(System.getProperty("account", "1001"))).setClass(RuntimeEnvironment.getApplication(), type);
		}
		Activity shown = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 20; i++) { // lets the screen's queries come in
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		System.out.println("=== " + shown.getTitle() + " (" + type.getSimpleName() + ")");
		print(shown.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
