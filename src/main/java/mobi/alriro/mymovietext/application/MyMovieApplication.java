/*
 * Sets up process-wide state once, when the app starts. It starts the kit SDK, hands the
 * application context and app name to PlayerConfig, and fills static fields that other classes
 * read: a typeface, two screen-size flags and the font list given to InstaTextView. The screen
 * flags are written only here, so the background resources that read isSmallScreen see false until
 * onCreate has run.
 */
package mobi.alriro.mymovietext.application;

import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;

import app.kit.sdk.core.Kit;
import app.kit.sdk.core.KitInitializer;

import com.services.kit.DefaultKit;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import mobi.alriro.ffplayerlib.player.PlayerConfig;
import mobi.alriro.lib.instatextview.res.font.FontManager;
import mobi.alriro.lib.instatextview.textview.InstaTextView;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.activity.SysConfig;

public class MyMovieApplication extends MultiDexApplication {

	public static Context appContext;
	public static Typeface gothamTypeface;
	public static boolean
			isSmallScreen = false,
			isMediumScreen = false;

	@Override
	public void onCreate() {
		super.onCreate();
		KitInitializer.start(this, new Kit[]{new DefaultKit()});

		appContext = getApplicationContext();
		PlayerConfig.context = appContext;
		PlayerConfig.appName = appContext.getString(R.string.app_name);

		String lang = Locale.getDefault().getLanguage();
		// Only a Chinese default locale switches the Facebook ads flag on; any other language
		// leaves SysConfig's value as it was.
		if ("zh".equals(lang)) {
			SysConfig.useFacebookAds = true;
		}
		gothamTypeface = Typeface.createFromAsset(getAssets(), "home/Gotham_Medium.otf");

		final int screenWidth = ScreenUtil.getScreenWidth(appContext);
		// Widths up to 480 count as small and 481 to 640 as medium; a width of 720 sets neither
		// flag.
		if (screenWidth <= 480) {
			isSmallScreen = true;
		} else if (screenWidth <= 640) {
			isMediumScreen = true;
		}

		List<Typeface> list = new LinkedList<>();
		FontManager tfSource = new FontManager();
		int count = tfSource.getFontCount();
		// Fonts are added in FontManager's index order, so entry i of the list is font i.
		for (int i = 0; i < count; i++) {
			list.add(tfSource.getFont(i).getTypeface(getApplicationContext()));
		}
		InstaTextView.setTfList(list);
	}
}
