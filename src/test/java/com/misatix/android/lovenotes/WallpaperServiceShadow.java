/*
 * The tests' stand-in for the phone's wallpaper service: Robolectric 4.18.1's own wallpaper shadow
 * loads a class that SDK 35 lacks. It starts from a blank wallpaper of the screen's size and keeps
 * the bitmap the app sets.
 */
package com.misatix.android.lovenotes;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class WallpaperServiceShadow {
	static Bitmap wallpaper;

	@Implementation
	protected void clear() {
		wallpaper = null;
	}

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
	}

	@Implementation
	protected Drawable getDrawable() {
		if (wallpaper != null)
			return peekDrawable();
		return new BitmapDrawable(Resources.getSystem(), Bitmap.createBitmap(Resources.getSystem().getDisplayMetrics().widthPixels,
				Resources.getSystem().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888));
	}

	@Implementation
	protected Drawable peekDrawable() {
		return wallpaper == null ? null : new BitmapDrawable(Resources.getSystem(), wallpaper);
	}

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return null; // no live wallpaper
	}

	@Resetter
	public static void reset() {
		wallpaper = null;
	}
}
