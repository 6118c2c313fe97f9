/*
 * Music picker with two pages, asset tracks ("featured") and device tracks ("my music"), each
 * shown in a MusicListFragment. Both fragments report into the same fields: the last trim range
 * and the last selected track. Each fragment stops the other's playback when it attaches. The
 * share button stamps the trim range onto the selected track and returns it as "AUDIO_RES" with
 * result code 1. Back stops both players and closes without a result.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import mobi.alriro.ffplayerlib.resource.MusicRes;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;

public class FindMusicActivity extends FragmentActivityTemplate {

    private MusicListFragment assetsFragment;
    private MusicListFragment nativeFragment;
    /**
     * Null until a track is selected; the share button is made visible only from onMusicSelected.
     */
    private MusicRes selectedMusic;
    /**
     * Last trim range reported by whichever fragment played most recently; both listeners write
     * the same fields.
     */
    private long startTime;
    private long endTime;
    private View shareButton;
    private ViewPager viewPager;
    private View featuredTab, myMusicTab;
    private View featuredIndicator, myMusicIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_music);

        ((TextView) findViewById(R.id.txt_featured)).setTypeface(MyMovieApplication.gothamTypeface);
        ((TextView) findViewById(R.id.txt_my_music)).setTypeface(MyMovieApplication.gothamTypeface);
        ((TextView) findViewById(R.id.txt_top_logo)).setTypeface(MyMovieApplication.gothamTypeface);

        featuredTab = findViewById(R.id.btn_featured);
        myMusicTab = findViewById(R.id.btn_my_music);
        featuredIndicator = findViewById(R.id.img_select_featured);
        myMusicIndicator = findViewById(R.id.img_select_my_music);

        assetsFragment = new MusicListFragment();
        assetsFragment.setMusicType(MusicListFragment.MusicType.ASSETS);
        assetsFragment.setStartPlayListener(new MusicListFragment.StartPlayListener() {
            @Override
            public void onProgressUpdated(long start, long end) {
                startTime = start;
                endTime = end;
            }

            @Override
            public void onFragmentAttached(MusicListFragment fragment) {
               // The field is read when the callback fires, so it refers to nativeFragment, which
               // is assigned further down in onCreate.
               nativeFragment.stopPlayback();
            }

            @Override
            public void onMusicSelected(MusicRes musicRes) {
                try {
                    // If copy() throws, the previous selection stays in place, but the share
                    // button is still shown.
                    selectedMusic = musicRes.copy();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                shareButton.setVisibility(View.VISIBLE);
            }
        });

        nativeFragment = new MusicListFragment();
        nativeFragment.setMusicType(MusicListFragment.MusicType.NATIVE);
        nativeFragment.setStartPlayListener(new MusicListFragment.StartPlayListener() {
            @Override
            public void onProgressUpdated(long start, long end) {
                startTime = start;
                endTime = end;
            }

            @Override
            public void onFragmentAttached(MusicListFragment fragment) {
                assetsFragment.stopPlayback();
            }

            @Override
            public void onMusicSelected(MusicRes musicRes) {
                try {
                    selectedMusic = musicRes.copy();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                shareButton.setVisibility(View.VISIBLE);
            }
        });

        // viewPager is assigned later in onCreate; these clicks can only arrive after that.
        featuredTab.setOnClickListener(v -> {
            viewPager.setCurrentItem(0);
            updateTabIndicators(0);
        });
        myMusicTab.setOnClickListener(v -> {
            viewPager.setCurrentItem(1);
            updateTabIndicators(1);
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Returns the same two fragment instances: position 0 is the asset list and 1 the device
        // list; getCount of 2 keeps other positions from being requested.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return assetsFragment;
                else if (position == 1) return nativeFragment;
                return null;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the indicators in step when the user swipes instead of tapping a tab.
                updateTabIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(v -> {
            // The trim range is applied only at share time, so it reflects the last progress
            // report.
            selectedMusic.setTrimStart(startTime);
            selectedMusic.setTrimEnd(endTime);
            // Although the intent names VideoActivity, it is delivered only as result data through
            // setResult with code 1.
            Intent intent = new Intent(FindMusicActivity.this, VideoActivity.class);
            intent.putExtra("AUDIO_RES", selectedMusic);
            setResult(1, intent);
            assetsFragment.stopPlayback();
            nativeFragment.stopPlayback();
            FindMusicActivity.this.finish();
        });

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assetsFragment.stopPlayback();
                nativeFragment.stopPlayback();
                finish();
            }
        });

    }

    /**
     * Position 0 shows the featured indicator; any other position shows the my-music indicator.
     */
    private void updateTabIndicators(int position) {

        if (position == 0) {
            featuredIndicator.setVisibility(View.VISIBLE);
            myMusicIndicator.setVisibility(View.GONE);
        } else {
            myMusicIndicator.setVisibility(View.VISIBLE);
            featuredIndicator.setVisibility(View.GONE);
        }

    }

}
