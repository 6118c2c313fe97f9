/*
 * Lets the user preview one stored video or image at a chosen playback speed and then pass it on
 * for export. onCreate reads a single VideoInfo as JSON from preferences and builds the views. The
 * first onResume starts a worker thread that builds and prepares a VideoProject, then posts
 * setupPlayer back to the main thread to bind it to the play view. The seek bar updates playRate
 * while it is dragged and applies it to currentClip when released. onPause pauses playback and
 * releases the play view, and the wake lock is held only between onResume and onPause.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.core.ImagePlayerCore;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.IndexedRes;
import mobi.alriro.ffplayerlib.resource.StickerIndexRes;
import mobi.alriro.ffplayerlib.tools.VideoReverse;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.lib.sysutillib.NetworkUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.application.MyMovieApplication;
import mobi.alriro.mymovietext.view.VideoPlayView;
import mobi.alriro.mymovietext.widgets.CancelWatermarkDialog;
import mobi.alriro.mymovietext.widgets.OnAdListener;
import mobi.alriro.mymovietext.widgets.VideoControlView;
import mobi.alriro.mymovietext.widgets.VideoQualityDialog2;

public class SpeedActivity extends FragmentActivityTemplate {
	private VideoPlayView playView;
	private ImageView playButton;
	private List<VideoInfo> videoClips;
	private VideoProject videoProject;

	private VideoControlView controlView;

	private View exportButton;

	private SeekBar rateSeekBar;

	private PowerManager.WakeLock wakeLock;

	/**
	 * True until the first onResume, which loads the project; later resumes only rebind the play
	 * view's texture.
	 */
	private boolean firstResume = true;
	// 播放当前的VideoClips
	private VideoClip currentClip;
	/**
	 * Created along with the activity, so anything posted to it runs on the main thread, where
	 * views may be touched.
	 */
	private Handler handler = new Handler();
	private SimpleDateFormat timeFormat;
	private TextView rateText;

	/**
	 * Speed chosen on the seek bar, with 1.0 as normal speed; it reaches the clip only when the
	 * user releases the bar.
	 */
	private float playRate = 1.0f;

	private com.facebook.ads.InterstitialAd facebookAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speed);

		videoClips = new ArrayList<>();
		Gson gson = new Gson();

		// Only one clip is ever loaded, from the JSON stored under this key; a missing value
		// leaves the list empty and the activity closes before any view is set up.
		String videoInfoStr = PreferencesUtil.getString(this, "Tag", "add_one_video_info_key");
		if (videoInfoStr != null) {
			VideoInfo videoInfo = gson.fromJson(videoInfoStr, VideoInfo.class);
			videoClips.add(videoInfo);
		}
		if (videoClips.size() == 0) {
			finish();
			return;
		}

		initViews();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the screen stays on only while this
		// screen is in front.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Screen Lock");
	}

	private void initViews() {
		playView = (VideoPlayView) findViewById(R.id.video_play_view);
		playButton = (ImageView) findViewById(R.id.btn_play);
		// This first listener pauses; startPlayback and pausePlayback replace it on every call, so
		// the button toggles between the two.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pausePlayback();
			}
		});

		exportButton = findViewById(R.id.btn_export);
		exportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback is paused before the quality dialog opens, so the preview does not keep
				// running under it.
				pausePlayback();

				final VideoQualityDialog2 dialog = new VideoQualityDialog2(SpeedActivity.this, videoProject, R.style.dialog);
				dialog.show();

				dialog.setExportListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (videoProject != null) {
							// The project reaches ShareActivity through a static field rather than
							// the intent, which carries only coding_type_key 4; this activity then
							// finishes.
							ShareActivity.editProject = videoProject;
							Intent intent = new Intent(SpeedActivity.this, ShareActivity.class);
							intent.putExtra("coding_type_key", 4);
							startActivity(intent);
							if (dialog != null) dialog.dismiss();
							finish();
						}
					}
				});
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		controlView = (VideoControlView) findViewById(R.id.video_control_view);
		rateText = (TextView) findViewById(R.id.play_rate_txt);

		rateSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		rateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress below 20 gives slow speeds and 20 or more gives fast ones, in steps of
				// a tenth. Progress 10 gives seek 2.0, playRate 0.5 and label 1/2.0X; 0 gives one
				// third speed; 20 gives 1.0X; 30 gives 2.0X. p is a float, so the division is not
				// truncated.
				float p = rateSeekBar.getProgress();
				if (p < 20) {
					float seek = (20 - p + 10) / 10;
					playRate = 1 / seek;
					rateText.setText("1/" + seek + "X");
				} else {
					playRate = (p - 20 + 10) / 10;
					rateText.setText(playRate + "X");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing can change until loadVideos has created a clip.
				if (currentClip == null) {
					return;
				}
				// Speed is applied once, on release, after pausing. The total time is read from
				// the clip again after setPlaySpeed, and the preview is moved back to the frame
				// that was showing.
				pausePlayback();
				currentClip.setPlaySpeed(playRate);
				int playFrameNumber = playView.getNowPartFrameNumber();
				controlView.setTotalTime(videoProject.formatTime(currentClip.getDuration()));
				controlView.setNowTime(formatTime(playFrameNumber));
				playView.setPreviewFrameNumber(playFrameNumber);
			}
		});

		timeFormat = new SimpleDateFormat("mm:ss.SS");
	}

	private String formatTime(int playFrameNumber) {
		// Scales the clip duration by the share of frames already played: frame 50 of 100 with a
		// duration of 8000 gives 4000, which SimpleDateFormat reads as milliseconds and shows as
		// 00:04 plus the millisecond field. Needs currentClip set and a non-zero frame count.
		double time = ((float) playFrameNumber / (float) currentClip.getFrameCount()) * currentClip.getDuration();
		return timeFormat.format(time);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume shows the view and starts loading; later resumes rebind the texture
		// that onPause released.
		if (firstResume) {
			playView.setVisibility(View.VISIBLE);
			loadVideos();
			firstResume = false;
		} else
			playView.bindTexture();

		wakeLock.acquire();
	}

	private void loadVideos() {
		new Thread() {
			@Override
			public void run() {
				// Building and preparing the project run on this worker thread; only setupPlayer,
				// which touches views, is posted to the main thread.
				videoProject = new VideoProject();
				videoProject.setReverseMode(VideoReverse.ReverseMode.REVERSE);

				if (videoClips == null)
					return;

				for (VideoInfo itemInfo : videoClips) {
					addClip(itemInfo);
				}

				if (videoProject == null) return;
				if (videoProject.getClipCount() == 0) return;
				videoProject.prepare();

				handler.post(new Runnable() {
					@Override
					public void run() {
						setupPlayer();
					}
				});
			}
		}.start();
	}

	private VideoClip addClip(VideoInfo vinfo) {
		if (videoProject == null) {
			videoProject = new VideoProject();
		}

		PlayerCore player;
		// Images get an ImagePlayerCore and videos a PlayerCore; high resolution is turned on when
		// the screen is at least 1080 pixels wide.
		if (vinfo.isImage()) {
			player = new ImagePlayerCore();
		} else {
			player = new PlayerCore();
		}
		player.setHighResolution(ScreenUtil.getScreenWidth(this) >= 1080);
		player.setPath(vinfo.getPath());

		// The clip runs from frame 0 to two frames before the reported total, so 300 frames gives
		// 0 to 298. It also becomes currentClip, the clip the seek bar changes.
		currentClip = new VideoClip(player, 0, player.getTotalFrameNumber() - 2);

		if (videoProject != null) {
			videoProject.addClip(currentClip);
		}

		return currentClip;
	}

	private void setupPlayer() {
		if (videoProject == null) {
			return;
		}

		// onDestroy nulls playView and videoProject, so a setupPlayer that runs after it stops at
		// these checks.
		synchronized (videoProject) {
			if (videoProject == null) {
				finish();
				return;
			}

			if (playView == null) {
				finish();
				return;
			}

			if (videoProject.getClipCount() == 0) {
				return;
			}

			// When no ratio is set yet, the first clip's video aspect ratio is used.
			if (videoProject.getAspectRatio() <= 0 && videoProject.getClipCount() > 0) {
				videoProject.setAspectRatio(videoProject.getClip(0).getPlayerCore().getVideoAspectRatio());
			}

			FfResource fx;
			// Small screens get a StickerIndexRes coloured opaque black as background; other
			// screens get an IndexedRes.
			if (MyMovieApplication.isSmallScreen) {
				fx = new StickerIndexRes();
				((StickerIndexRes) fx).setColor(0xFF000000);
			} else {
				fx = new IndexedRes();
			}
			videoProject.setBackgroundRes(fx);

			playView.setVideoProject(videoProject);
			// Progress callbacks update the time label, and at the end of playback progress goes
			// back to the start.
			playView.setVideoPlayListener(new VideoPlayListener() {
				@Override
				public void onPlayProgress(long progress, String time) {
					controlView.setNowTime(time);
				}

				@Override
				public void onPlayEnd() {
					if (playView != null)
						playView.resetProgress();
				}
			});

			playView.setWatermarkClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CancelWatermarkDialog dialog = new CancelWatermarkDialog(SpeedActivity.this, R.style.dialog);
					dialog.setClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On agree with a network available, an interstitial is requested: the
							// Facebook one while SysConfig.useFacebookAds is false, AdMob's when
							// it is true. The watermark is removed at once in either case, without
							// waiting for the ad.
							if (v.getId() == R.id.txt_cancel_agree) {
								if (NetworkUtil.isNetworkAvailable(SpeedActivity.this)) {
									if (SysConfig.useFacebookAds) {
										showAdMobAd(new OnAdListener() {
											@Override
											public void onAdClicked() {
											}

											@Override
											public void onAdClosed() {
											}
										});
									} else {
										showFacebookAd(new OnAdListener() {
											@Override
											public void onAdClicked() {
											}

											@Override
											public void onAdClosed() {
											}
										});
									}
								}
								playView.removeWatermark();
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							} else if (v.getId() == R.id.txt_cancel_break) {
								dialog.dismiss();
							}
							// This last check closes the dialog whichever view was clicked.
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
					dialog.show();

				}
			});

			// Total time is read from the play view after the project is bound to it.
			controlView.setTotalTime(playView.getTimeText());
		}
	}

	/**
	 * Starts the view and swaps the button to the stop icon, with a listener that pauses.
	 */
	public void startPlayback() {
		if (playView != null)
			playView.start();

		if (playButton != null) {
			playButton.setImageResource(R.mipmap.img_stop);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pausePlayback();
				}
			});
		}
	}

	/**
	 * playButton must already be set by initViews. The back path, export, the seek bar and onPause
	 * all come through here.
	 */
	public void pausePlayback() {
		if (playView != null) {
			playView.pause();
		}
		playButton.setImageResource(R.mipmap.img_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayback();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Order: pause, then release the play view, which onResume later rebinds through
		// bindTexture, then drop the wake lock taken in onResume.
		pausePlayback();
		playView.release();
		wakeLock.release();

	}

	@Override
	protected void onDestroy() {
		// Nulling playView and videoProject makes a setupPlayer still queued on the handler stop
		// at its null checks.
		super.onDestroy();
		if (facebookAd != null)
			facebookAd.destroy();
		if (playView != null)
			playView.pause();
		playView = null;
		videoProject = null;
	}

	private void showFacebookAd(final OnAdListener listener) {
		// A new Facebook interstitial is built on each call; a load error falls back to AdMob with
		// the same listener.
		facebookAd = new com.facebook.ads.InterstitialAd(SpeedActivity.this, "");
		facebookAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {

			}

			@Override
			public void onError(Ad ad, AdError adError) {
				showAdMobAd(listener);

			}

			@Override
			public void onAdLoaded(Ad ad) {
				// listener.onAdClicked is called once the ad has loaded, just before it is shown;
				// failures in show are only logged.
				listener.onAdClicked();
				facebookAd = (com.facebook.ads.InterstitialAd) ad;
				try {
					((com.facebook.ads.InterstitialAd) ad).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				listener.onAdClosed();
			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});

		facebookAd.loadAd();
	}

	/**
	 * Created once and reused; its AdListener keeps the listener from the first call, so later
	 * calls only load a new request.
	 */
	private InterstitialAd adMobInterstitial;

	private void showAdMobAd(final OnAdListener listener) {
		if (adMobInterstitial == null) {
			adMobInterstitial = new InterstitialAd(SpeedActivity.this);
			adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
			adMobInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					listener.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					listener.onAdClosed();
				}

				@Override
				public void onAdLoaded() {
					listener.onAdClicked();
					adMobInterstitial.show();
				}
			});
		}
		loadAdMobRequest();

	}


	private void loadAdMobRequest() {
		// A fresh request every time; nothing happens if the interstitial has not been created.
		AdRequest adRequest = new AdRequest.Builder().build();
		if (adMobInterstitial != null)
			adMobInterstitial.loadAd(adRequest);
	}

}
