/*
 * Runs the editing screen around one VideoProject, which is either built from the gallery's JSON
 * list of picks or taken from ShareActivity.editProject, and is shared by every panel that edits
 * it. The VideoPlayView plays the project. Its progress callback sends the play time to the
 * control's time text, to the timeline, and to whichever effect, sticker-edit or music panel is
 * open, so those panels follow playback. The bottom bar and the timeline each put one panel at a
 * time into panelLayout through showPanel, and scrubbing panels report frame numbers that go to
 * setPreviewProgress. Clip edits end in clipChanged, and results from the gallery, photo, cutout
 * and music screens return through onActivityResult.
 */
package mobi.alriro.mymovietext.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import mobi.alriro.ffplayerlib.core.EffectPart;
import mobi.alriro.ffplayerlib.core.ImagePlayerCore;
import mobi.alriro.ffplayerlib.core.MusicClip;
import mobi.alriro.ffplayerlib.core.PlayerCore;
import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoInfo;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.ffplayerlib.player.VideoPlayListener;
import mobi.alriro.ffplayerlib.resource.BitmapResource;
import mobi.alriro.ffplayerlib.resource.FfResource;
import mobi.alriro.ffplayerlib.resource.FileResource;
import mobi.alriro.ffplayerlib.resource.FilterRes;
import mobi.alriro.ffplayerlib.resource.GifSticker;
import mobi.alriro.ffplayerlib.resource.ImageRes;
import mobi.alriro.ffplayerlib.resource.IndexedRes;
import mobi.alriro.ffplayerlib.resource.PointTrackSticker;
import mobi.alriro.ffplayerlib.resource.Sticker;
import mobi.alriro.ffplayerlib.resource.StickerShowState;
import mobi.alriro.ffplayerlib.resource.TextRes;
import mobi.alriro.lib.activity.FragmentActivityTemplate;
import mobi.alriro.lib.filter.gpu.FilterType;
import mobi.alriro.lib.instatextview.textview.InstaTextView;
import mobi.alriro.lib.resource.BaseRes;
import mobi.alriro.lib.sysutillib.PreferencesUtil;
import mobi.alriro.lib.sysutillib.ScreenUtil;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.resources.EffectItemMananger;
import mobi.alriro.mymovietext.resources.FilterItemMananger;
import mobi.alriro.mymovietext.view.TouchStickerView;
import mobi.alriro.mymovietext.view.VideoPlayView;
import mobi.alriro.mymovietext.widgets.CancelWatermarkDialog;
import mobi.alriro.mymovietext.widgets.EditMusicView;
import mobi.alriro.mymovietext.widgets.EditorTouchStickerView;
import mobi.alriro.mymovietext.widgets.EffectView;
import mobi.alriro.mymovietext.widgets.FilterEffectBar;
import mobi.alriro.mymovietext.widgets.OnItemTouchListener;
import mobi.alriro.mymovietext.widgets.ReverseDialog;
import mobi.alriro.mymovietext.widgets.SpeedView;
import mobi.alriro.mymovietext.widgets.StickerLongTouchWarnView;
import mobi.alriro.mymovietext.widgets.StickerSelectGridFragment;
import mobi.alriro.mymovietext.widgets.StickerSelectView;
import mobi.alriro.mymovietext.widgets.TrimDialog;
import mobi.alriro.mymovietext.widgets.VideoBottomView;
import mobi.alriro.mymovietext.widgets.VideoCanvasView;
import mobi.alriro.mymovietext.widgets.VideoControlView;
import mobi.alriro.mymovietext.widgets.VideoEditBottomView;
import mobi.alriro.mymovietext.widgets.VideoProgressView;
import mobi.alriro.mymovietext.widgets.VideoQualityDialog2;
import mobi.alriro.mymovietext.widgets.adapters.FilterAdapter;
import mobi.alriro.mymovietext.widgets.adapters.PartAdapter;

/**
 * The editor: the picked clips play in the preview over a timeline where they are scrubbed, added
 * to and reordered; the bottom bar's panels edit them; Save hands the project to ShareActivity.
 * Started with the picks under GalleryActivity.EXTRA_VIDEO_INFOS, or with none to go on with
 * ShareActivity.editProject.
 */
public class VideoActivity extends FragmentActivityTemplate {
    /**
     * Request codes that onActivityResult uses to tell the returning screens apart.
     */
    private static final int REQUEST_ADD_CLIPS = 2;
    private static final int REQUEST_PICK_PHOTO = 3;
    private static final int REQUEST_CUTOUT = 4;
    private static final int REQUEST_MUSIC = 5;
    /**
     * The movie being edited. Clips, effect parts, vignetting, aspect ratio, music and volumes are
     * all read from and written to this one object, and Save passes it on unchanged.
     */
    private VideoProject project;
    private VideoPlayView playView;
    private VideoControlView controlView;
    private VideoProgressView progressView;
    private FrameLayout panelLayout;
    /**
     * Set by a tap on a timeline item. editClip acts on this clip, and btn_move drags this holder.
     */
    private VideoClip selectedClip;
    private PartAdapter.PartHolder selectedHolder;
    /** Where the movie plays, in ms. */
    private long playTime;
    /**
     * The open effect, sticker-edit and music panels are set when each opens and cleared by its
     * own close handler; while set, onPlayProgress moves them with playback. stickerSelectView is
     * kept so the cutout result can reach the sticker picker.
     */
    private EffectView effectView;
    private EditorTouchStickerView stickerEditView;
    private StickerSelectView stickerSelectView;
    private EditMusicView musicView;
    /** A held sticker's path is being recorded while the movie plays. */
    private boolean recording;
    /** The effect held down, from the time it was first held. */
    private FilterType heldEffect;
    /**
     * Play time at the moment heldEffect was pressed, used as the start of the effect part being
     * recorded.
     */
    private long heldFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // A non-null extra means a fresh project from the gallery; otherwise the project left in
        // ShareActivity is edited again.
        String picks = getIntent().getStringExtra(GalleryActivity.EXTRA_VIDEO_INFOS);
        if (picks != null) {
            project = new VideoProject();
            // progressView is still null at this point, so addClips puts the clips straight into
            // the project rather than through the timeline.
            addClips(picks);
            project.setBackgroundRes(new IndexedRes());
            // The canvas starts at the first clip's own aspect ratio.
            project.setAspectRatio(project.getClip(0).getPlayerCore().getVideoAspectRatio());
        } else {
            project = ShareActivity.editProject;
        }
        // With no shared project, or one without clips, there is nothing to edit, so the screen
        // closes before any view is wired; onDestroy copes with the null playView this leaves.
        if (project == null || project.getClipCount() == 0) {
            finish();
            return;
        }

        playView = findViewById(R.id.video_play_view);
        controlView = findViewById(R.id.video_control_view);
        progressView = findViewById(R.id.video_progress_view);
        panelLayout = findViewById(R.id.panel_layout);
        playView.setVideoProject(project);
        playView.setVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onPlayProgress(long time, String timeText) {
                playTime = time;
                controlView.setNowTime(timeText);
                if (effectView != null) {
                    effectView.setProgress(time);
                }
                if (stickerEditView != null) {
                    stickerEditView.setProgress(time);
                }
                if (musicView != null) {
                    musicView.setProgress(time);
                }
                // The timeline scrolls per clip, so the movie time is made relative to the playing
                // clip by subtracting the rounded durations of every clip before it. For example,
                // clips of 3000 and 2000 ms with playback at 5500 ms in the third clip give 500.
                int clip = project.indexOfClip(playView.getNowPart());
                for (int i = 0; i < clip; i++) {
                    time -= Math.round(project.getClip(i).getDuration());
                }
                progressView.syncScrollForward(time, clip);
            }

            @Override
            public void onSeek(int progress) {
                // A seek reports a frame index, which the project turns into milliseconds for
                // playTime and the time text.
                playTime = project.getFrameTime(progress);
                controlView.setNowTime(project.formatTime(playTime));
            }

            @Override
            public void onPause() {
                showPlaying(false);
            }

            @Override
            public void onPlayEnd() {
                showPlaying(false);
            }
        });
        controlView.setTotalTime(playView.getTimeText());
        // A tap on the control bar toggles between pausing and resuming playback.
        controlView.setOnClickListener(v -> {
            if (playView.isPlaying()) {
                playView.pause();
            } else {
                playView.resume();
                showPlaying(true);
            }
        });
        showPlaying(true);

        // A long press on a sticker records its path. onRecordStart plays the movie and onTouchEnd
        // stops it, so the path covers only the time the finger was down.
        playView.setStickerListener(new TouchStickerView.TouchStickerListener() {
            @Override
            public void onTouchEnd() {
                if (recording) {
                    recording = false;
                    playView.pause();
                }
            }

            @Override
            public void onStickerSelected(Sticker sticker) {
                editSticker(sticker);
            }

            @Override
            public void onRecordStart() {
                recording = true;
                playView.resume();
                showPlaying(true);
            }

            @Override
            public void onStickerAdjusted() {
                // After a sticker is moved on the preview, the open edit panel's time control is
                // redrawn; with no panel open, nothing happens.
                if (stickerEditView != null) {
                    stickerEditView.updateTimeControl();
                }
            }
        });
        progressView.setActivity(this);
        progressView.setListener(new VideoProgressView.VideoProgressListener() {
            @Override
            public void onProgress(int progress) {
                playView.setPreviewProgress(progress);
            }

            @Override
            public void onAddClick() {
                // Playback pauses while the gallery is open; the picks come back under
                // REQUEST_ADD_CLIPS.
                playView.pause();
                startActivityForResult(new Intent(VideoActivity.this, GalleryActivity.class), REQUEST_ADD_CLIPS);
            }

            @Override
            public void onItemClick(PartAdapter.PartHolder partHolder, VideoClip videoClip, int position) {
                // The tapped clip and holder are remembered for editClip. The flag tells the edit
                // bar whether this is the project's only clip.
                selectedHolder = partHolder;
                selectedClip = videoClip;
                VideoEditBottomView editBar = new VideoEditBottomView(VideoActivity.this, project.getClipCount() == 1);
                editBar.setOnClickListener(VideoActivity.this::editClip);
                showPanel(editBar);
            }

            @Override
            public void onItemLongClick(PartAdapter.PartHolder partHolder, VideoClip videoClip, int position) {
                progressView.startDrag(partHolder);
            }
        });
        progressView.setPartList(project);
        ((VideoBottomView) findViewById(R.id.video_bottom_view)).setOnClickListener(v -> {
            if (v.getId() == R.id.btn_edit) {
                // Edit does not open a panel here; it points the timeline at the clip now playing.
                progressView.notifyPartSelected(project.indexOfClip(playView.getNowPart()));
            } else if (v.getId() == R.id.btn_canvas) {
                VideoCanvasView canvasView = new VideoCanvasView(this, project);
                canvasView.setListener(new VideoCanvasView.OnCanvasScaleListener() {
                    @Override
                    public void onItemClick(VideoCanvasView.CanvasScale scale, int position) {
                        // The chosen ratio is stored on the project, and the preview is laid out
                        // again to match it.
                        project.setAspectRatio(scale.ratio);
                        playView.refreshLayout();
                    }

                    @Override
                    public void onBackClicked() {
                        showPanel(null);
                    }
                });
                canvasView.setBgListener(res -> playView.setBackground((FfResource) res));
                showPanel(canvasView);
            } else if (v.getId() == R.id.btn_filter) {
                // The bottom bar's filter applies to every clip, while the edit bar's filter
                // button passes only the selected clip.
                showFilterBar(project.getVideoClips());
            } else if (v.getId() == R.id.btn_effect) {
                showEffects();
            } else if (v.getId() == R.id.btn_sticker) {
                showStickers();
            } else if (v.getId() == R.id.btn_music) {
                showMusic();
            } else if (v.getId() == R.id.btn_text) {
                showText();
            }
        });

        // Agreeing in the watermark dialog starts loading an ad and takes the watermark off the
        // preview at once, without waiting for the ad; any other button just closes the dialog.
        playView.setWatermarkClickListener(v -> {
            final CancelWatermarkDialog dialog = new CancelWatermarkDialog(this, R.style.dialog);
            dialog.setClickListener(button -> {
                if (button.getId() == R.id.txt_cancel_agree) {
                    loadWatermarkAd();
                    playView.removeWatermark();
                }
                dialog.dismiss();
            });
            dialog.show();
        });
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            // The quality dialog's export button passes the same project object to ShareActivity
            // through its static field and closes this editor.
            playView.pause();
            final VideoQualityDialog2 dialog = new VideoQualityDialog2(this, project, R.style.dialog);
            dialog.show();
            dialog.setExportListener(button -> {
                dialog.dismiss();
                ShareActivity.editProject = project;
                startActivity(new Intent(this, ShareActivity.class));
                finish();
            });
        });
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    private void showPanel(View panel) {
        // The panel area holds at most one view; passing null just empties it.
        panelLayout.removeAllViews();
        if (panel != null) {
            panelLayout.addView(panel);
        }
    }

    /**
     * The edit bar's buttons, on the selected clip.
     */
    private void editClip(View button) {
        // Captured once so that the trim and speed callbacks still act on this clip if another
        // clip is selected later.
        final VideoClip clip = selectedClip;
        final int index = project.indexOfClip(clip);
        playView.pause();
        // Cases that return do their own refresh. Copy, rotate, mirror and flip break out to the
        // shared clipChanged call below, as does any id not listed.
        switch (button.getId()) {
            case R.id.btn_hide:
                showPanel(null);
                // Hiding the bar also resets the timeline adapter, which clears the tapped item.
                progressView.resetAdapter();
                return;
            case R.id.btn_trim:
                // The clip is refreshed only when the trim dialog calls back.
                new TrimDialog(this, clip, () -> clipChanged(clip)).show();
                return;
            case R.id.btn_copy:
                // The copy goes directly after the original on the timeline.
                progressView.insertPartAndScroll(index + 1, clip.copy());
                break;
            case R.id.btn_delete:
                // The clip is removed through the timeline rather than the project, and with it
                // gone only the total time is refreshed instead of calling clipChanged.
                progressView.removePart(clip);
                showPanel(null);
                controlView.setTotalTime(playView.getTimeText());
                return;
            case R.id.btn_move:
                progressView.startDrag(selectedHolder);
                return;
            case R.id.btn_rotate:
                // Extra rotation steps by quarter turns and wraps around, so 270 + 90 gives 0.
                clip.setExtraRotation((clip.getExtraRotation() + 90) % 360);
                break;
            case R.id.btn_mirror:
                clip.setFlipH(!clip.isFlipH());
                break;
            case R.id.btn_flip:
                clip.setFlipV(!clip.isFlipV());
                break;
            case R.id.btn_reverse:
                reverse(clip, index);
                return;
            case R.id.btn_speed:
                SpeedView speedView = new SpeedView(this);
                speedView.loadData(project, clip, 0);
                // Scrolling only previews frames and time text. A seek is what refreshes the clip,
                // the timeline and the total time.
                speedView.setListener(new SpeedView.SpeedViewListener() {
                    @Override
                    public void onBack() {
                        showPanel(null);
                    }

                    @Override
                    public void onScroll(int index) {
                        playView.setPreviewProgress(index);
                    }

                    @Override
                    public void onTimeChanged(String time) {
                        controlView.setNowTime(time);
                    }

                    @Override
                    public void onSeek(int progress) {
                        clipChanged(clip);
                    }
                });
                showPanel(speedView);
                return;
            case R.id.btn_filter:
                showFilterBar(Collections.singletonList(clip));
                return;
        }
        clipChanged(clip);
    }

    /**
     * The filters, for the clips given, and the vignette of the movie.
     */
    private void showFilterBar(final List<VideoClip> clips) {
        // The bar opens with the movie's current vignetting shown.
        FilterEffectBar filterBar = new FilterEffectBar(this, project.isVignetting());
        filterBar.setFilterOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onEffectClick(View view, int position) {
                // Every clip in the list gets the tapped filter; the preview filter and the
                // refresh follow the first clip, so the list must not be empty.
                for (VideoClip clip : clips) {
                    clip.setFilterType(((FilterRes) view.getTag()).getFilterType());
                }
                clipChanged(clips.get(0));
                playView.setVideoFilter(clips.get(0).getFilterType());
            }

            @Override
            public void onVignettingClick(View view) {
                // Vignetting is a single flag for the whole movie, and the tapped view's selected
                // state mirrors it.
                project.setVignetting(!project.isVignetting());
                view.setSelected(project.isVignetting());
                playView.setVignetting(project.isVignetting());
            }
        });
        filterBar.setBackOnClickListener(v -> showPanel(null));
        FilterItemMananger filters = FilterItemMananger.getInstance(this);
        // Marks the filter that matches the first clip's. If several match, the last one wins; if
        // none match, setSelectPos is never called.
        for (int i = 0; i < filters.getCount(); i++) {
            if (((FilterRes) filters.getRes(i)).getFilterType() == clips.get(0).getFilterType()) {
                filterBar.setSelectPos(i);
            }
        }
        showPanel(filterBar);
    }

    /**
     * Effects painted over time: holding one plays the movie with it, letting go keeps the part.
     */
    private void showEffects() {
        // The effect panel opens at the paused play time, and its scrolling then drives the
        // preview frame.
        playView.pause();
        effectView = new EffectView(this);
        effectView.bindPreview(project, playTime, 1);
        effectView.setPartList(project.getEffectParts());
        effectView.setListener(new EffectView.EffectViewListener() {
            @Override
            public void onFrameChanged(int frame) {
                playView.setPreviewProgress(frame);
            }

            @Override
            public void onTimeTextChanged(String timeText) {
                controlView.setNowTime(timeText);
            }

            @Override
            public void onOkClicked() {
                // Clearing effectView stops onPlayProgress from moving the closed panel.
                effectView = null;
                showPanel(null);
            }

            @Override
            public void onDeleteClicked() {
                // Delete removes the newest effect part, and the delete button hides once none
                // remain.
                List<EffectPart> parts = project.getEffectParts();
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
                if (parts.isEmpty()) {
                    effectView.hideDelButton();
                }
                effectView.invalidate();
            }
        });
        effectView.setFilterOnItemTouchListener(new OnItemTouchListener() {
            @Override
            public void onItemSelected(int position) {
                // Pressing an effect opens a part at playTime with no end yet (Long.MAX_VALUE),
                // plays the movie with that effect, and locks the panel's scrolling so playback
                // moves the timeline.
                heldEffect = ((FilterRes) EffectItemMananger.getInstance(VideoActivity.this).getRes(position)).getFilterType();
                heldFrom = playTime;
                playView.updateEffectPart(heldEffect, heldFrom, Long.MAX_VALUE);
                playView.setFilterPartHandlerType(heldEffect);
                effectView.setScrollEnabled(false);
                playView.resume();
                showPlaying(true);
            }

            @Override
            public void onItemClicked() {
                // Letting go closes the part at the time reached. For example, a hold from 2000 ms
                // until playback reaches 3500 ms keeps a part from 2000 to 3500. A release with
                // nothing held does nothing.
                if (heldEffect != null) {
                    playView.pause();
                    playView.updateEffectPart(heldEffect, heldFrom, playTime);
                    playView.setFilterPartHandlerType(null);
                    heldEffect = null;
                    effectView.setScrollEnabled(true);
                    effectView.showDelButton();
                    effectView.invalidate();
                }
            }
        });
        showPanel(effectView);
    }

    /**
     * The music timeline: tracks from the music picker, their places, and the mix of the clips'
     * own sound and the music.
     */
    private void showMusic() {
        playView.pause();
        final EditMusicView musicView = new EditMusicView(this);
        // The local and the field name the same view. The field lets onPlayProgress and
        // onActivityResult reach the view, and the listeners use the local.
        this.musicView = musicView;
        musicView.bindTimeline(project, playView.getNowPart(), playView.getNowPartFrameNumber(), 1);
        // The project's existing music clips are drawn onto the new timeline.
        for (MusicClip clip : project.getMusicClips()) {
            musicView.refreshMusic(clip.getMusicRes(), clip);
        }
        musicView.setOnClickListener(v -> {
            if (v.getId() == R.id.btn_add_music || v.getId() == R.id.btn_add) {
                // The music picker is given the movie's length, and its pick comes back under
                // REQUEST_MUSIC.
                startActivityForResult(new Intent(this, FindMusicActivity.class).putExtra("video_time", project.getDuration()), REQUEST_MUSIC);
            } else if (v.getId() == R.id.btn_music_del) {
                musicView.clearSelection();
            } else if (v.getId() == R.id.btn_ok) {
                // OK releases the panel and clears the field, so playback no longer drives it.
                musicView.release();
                this.musicView = null;
                showPanel(null);
            }
        });
        musicView.setOnScrollChangeListener(new EditMusicView.OnScrollChangeListener() {
            @Override
            public void onPositionChanged(int partPos) {
                playView.setPreviewProgress(partPos);
            }

            @Override
            public void onTimeChanged(String text) {
                controlView.setNowTime(text);
            }
        });
        musicView.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drags change the volumes; setting the bar from code leaves them
                // as they are.
                if (!fromUser) {
                    return;
                }
                // Without music the bar is the clips' own sound; with music its first half
                // lowers their sound and its second half the music.
                if (project.getMusicCount() == 0) {
                    // For example, 40 sets the clips' sound to 0.4.
                    project.setVideoVolume(progress / 100f);
                } else if (progress < 50) {
                    project.setVideoVolume(progress / 50f);
                    project.setMusicVolume(1);
                } else {
                    project.setVideoVolume(1);
                    project.setMusicVolume(1 - (progress - 50) / 50f);
                }
                musicView.updateSoundIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showPanel(musicView);
    }

    /**
     * The sticker sets; a picked one is placed in the middle of the picture from the play time on.
     */
    private void showStickers() {
        playView.pause();
        final StickerSelectView selectView = new StickerSelectView(this);
        stickerSelectView = selectView;
        selectView.setStickerOnClickListener(new StickerSelectGridFragment.OnStickerIconItemClickListener() {
            @Override
            public void onStickerSelected(BaseRes res) {
                // The picker is released before the sticker is placed; placing it then swaps in
                // the sticker edit panel.
                selectView.release();
                addSticker(res);
            }

            @Override
            public void onStickerIndexSelected(int index) {
                selectView.showPage(index);
            }

            @Override
            public void onStickerCleared() {
                // Clearing opens the system image picker, and the picked photo then goes on to the
                // cutout screen.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
            }
        });
        selectView.setHideClickListener(v -> {
            selectView.release();
            showPanel(null);
        });
        showPanel(selectView);
    }

    /**
     * A line of text, kept as a sticker.
     */
    private void showText() {
        playView.pause();
        InstaTextView textView = new InstaTextView(this);
        // The text arrives as a bitmap. The panel closes in either case, and null means no sticker
        // is added.
        textView.setOnTextListener(text -> {
            showPanel(null);
            if (text != null) {
                PointTrackSticker sticker = new PointTrackSticker(this);
                sticker.setBitmap(text);
                sticker.setSize(text.getWidth(), text.getHeight());
                // A text sticker is half as wide as the sticker layer.
                placeSticker(sticker, playView.findViewById(R.id.draw_sticker_view).getLayoutParams().width / 2);
            }
        });
        showPanel(textView);
    }

    private void addSticker(BaseRes res) {
        PointTrackSticker sticker;
        // Text and file resources become animated stickers built from their text or label. Any
        // other resource is cast to ImageRes and drawn from its bitmap.
        if (res instanceof TextRes) {
            sticker = new GifSticker(this, ((TextRes) res).getText());
        } else if (res instanceof FileResource) {
            sticker = new GifSticker(this, ((FileResource) res).getLabel());
        } else {
            Bitmap bitmap = ((ImageRes) res).getImageBitmap();
            sticker = new PointTrackSticker(this);
            sticker.setBitmap(bitmap);
            sticker.setSize(bitmap.getWidth(), bitmap.getHeight());
        }
        // The width comes from the bitmap resource's source index, or otherwise from the image
        // resource's size.
        placeSticker(sticker, res instanceof BitmapResource ? ((BitmapResource) res).getSourceIndex() : ((ImageRes) res).getSize());
    }

    /**
     * Puts the sticker, size wide, in the middle of the picture from the play time on.
     */
    private void placeSticker(PointTrackSticker sticker, int size) {
        ViewGroup.LayoutParams layer = playView.findViewById(R.id.draw_sticker_view).getLayoutParams();
        // scale fits the bitmap's width to size, and the first keyframe scales the bitmap before
        // centring it in the layer. For example, a 200 px wide, 100 px high bitmap at size 400
        // gets scale 2 and, on a 1000x800 layer, is moved by 300 and 300.
        float scale = size / (float) sticker.getBitmapWidth();
        StickerShowState keyframe = new StickerShowState();
        keyframe.matrix = new Matrix();
        keyframe.matrix.postScale(scale, scale);
        keyframe.matrix.postTranslate((layer.width - size) / 2f, (layer.height - sticker.getBitmapHeight() * scale) / 2f);
        keyframe.startTime = playTime;
        sticker.addKeyframe(keyframe);
        // The tracked path starts at the layer's centre at playTime.
        sticker.addPoint(layer.width / 2f, layer.height / 2f, playTime);
        sticker.setStartTime(playTime);
        // By default the sticker lasts from the play time to the end of the movie.
        sticker.setEndTime(project.getDuration());
        // The layer size the sticker was placed on is stored with it.
        sticker.setDesignWidth(layer.width);
        sticker.setDesignHeight(layer.height);
        playView.addSticker(sticker);
        editSticker(sticker);
        // The long-press hint shows once only, because the flag is written before the hint is
        // first added; a tap removes the hint and recycles its image.
        if (PreferencesUtil.getIntValue(this, "Tag", "sticker_long_touch_warn_key") != 1) {
            PreferencesUtil.putIntValue(this, "Tag", "sticker_long_touch_warn_key", 1);
            final StickerLongTouchWarnView warnView = new StickerLongTouchWarnView(this);
            final ViewGroup content = findViewById(android.R.id.content);
            warnView.setOnClickListener(v -> {
                content.removeView(warnView);
                warnView.recycleImage();
            });
            content.addView(warnView);
        }
    }

    /**
     * A sticker's time and track: cancel takes it away, OK keeps it.
     */
    private void editSticker(Sticker sticker) {
        playView.pause();
        final EditorTouchStickerView editView = new EditorTouchStickerView(this);
        // stickerEditView is set below so that playback moves this panel, and both exits from the
        // panel go through closeStickerEdit.
        editView.bindSticker(sticker, project, playView.getNowPart(), playTime, 1);
        editView.setListener(new EditorTouchStickerView.EditTouchStickerListener() {
            @Override
            public void onFrameChanged(int frame) {
                playView.setPreviewProgress(frame);
            }

            @Override
            public void onTimeTextChanged(String timeText) {
                controlView.setNowTime(timeText);
            }

            @Override
            public void onStickerCancelled(Sticker sticker) {
                playView.removeSticker(sticker);
                closeStickerEdit(editView);
            }

            @Override
            public void onStickerConfirmed(Sticker sticker) {
                closeStickerEdit(editView);
            }
        });
        stickerEditView = editView;
        showPanel(editView);
    }

    private void closeStickerEdit(EditorTouchStickerView editView) {
        // Releases the panel and clears the field so onPlayProgress stops feeding it.
        editView.release();
        stickerEditView = null;
        showPanel(null);
    }

    /**
     * Shows the clip's first frame as edited, its part on the timeline and the new length.
     */
    private void clipChanged(VideoClip clip) {
        // The clip's first frame is the sum of the frame counts of the clips before it. For
        // example, earlier clips of 90 and 60 frames give 150.
        int progress = 0;
        for (int i = 0; i < project.indexOfClip(clip); i++) {
            progress += project.getClip(i).getFrameCount();
        }
        playView.setPreviewProgress(progress);
        playView.refreshLayout();
        progressView.refreshParts();
        controlView.setTotalTime(playView.getTimeText());
    }

    /**
     * The clip's source becomes its reversed file; a cancelled one is deleted.
     */
    private void reverse(final VideoClip clip, final int index) {
        ReverseDialog dialog = new ReverseDialog(this, R.style.dialog);
        dialog.setup(project, clip, new ReverseDialog.ReverseDialogListener() {
            @Override
            public void onFinished(String reversedPath) {
                // A new core on the reversed file becomes the clip's source, and the clip then
                // spans that whole file, so any earlier trim is replaced.
                PlayerCore core = new PlayerCore();
                // High resolution is used on screens at least 1080 px wide.
                core.setHighResolution(ScreenUtil.getScreenWidth(VideoActivity.this) >= 1080);
                core.setPath(reversedPath);
                clip.setPlayerCore(core);
                clip.setStartFrame(0);
                clip.setEndFrame(core.getTotalFrameNumber() - 1);
                // The clip's timeline item is reloaded at the same index so it shows the new
                // source.
                progressView.loadPartAt(index);
                clipChanged(clip);
            }

            @Override
            public void onCancelled() {
                // A cancelled reversal leaves no file behind.
                ReverseDialog.deleteReversedFile();
            }
        });
        dialog.show();
    }

    public VideoPlayView getPlayView() {
        return playView;
    }

    /**
     * Swaps only the control's icon: the stop image while playing, the play image otherwise.
     */
    private void showPlaying(boolean playing) {
        ((ImageView) controlView.findViewById(R.id.btn_play_back)).setImageResource(playing ? R.mipmap.img_stop : R.mipmap.img_play);
    }

    /**
     * Adds the picks as clips: each whole, a photo through ImagePlayerCore.
     */
    private void addClips(String picks) {
        // The picks arrive as a JSON list of VideoInfo.
        List<VideoInfo> infos = new Gson().fromJson(picks, new TypeToken<List<VideoInfo>>() {
        }.getType());
        for (VideoInfo info : infos) {
            // Photos get an ImagePlayerCore and videos get a PlayerCore. The path is set before
            // the frame count is read for the clip's end frame.
            PlayerCore core = info.isImage() ? new ImagePlayerCore() : new PlayerCore();
            core.setHighResolution(ScreenUtil.getScreenWidth(this) >= 1080);
            core.setPath(info.getPath());
            VideoClip clip = new VideoClip(core, 0, core.getTotalFrameNumber() - 2);
            // Before onCreate has found the views, clips go straight into the project; later clips
            // are appended at the end through the timeline so it shows them.
            if (progressView == null) {
                project.addClip(clip);
            } else {
                progressView.insertPart(project.getClipCount(), clip);
            }
        }
    }

    /**
     * The ad shown for taking the watermark off.
     */
    private void loadWatermarkAd() {
        final InterstitialAd ad = new InterstitialAd(this, "");
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad a, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad a) {
                // The ad is shown as soon as it loads, and the other ad events are ignored.
                ad.show();
            }

            @Override
            public void onAdClicked(Ad a) {
            }

            @Override
            public void onInterstitialDisplayed(Ad a) {
            }

            @Override
            public void onInterstitialDismissed(Ad a) {
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }
        });
        ad.loadAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CLIPS && resultCode == RESULT_OK) {
            // New picks are appended after the last clip, and the total time is refreshed.
            addClips(data.getStringExtra(GalleryActivity.EXTRA_VIDEO_INFOS));
            controlView.setTotalTime(playView.getTimeText());
        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data.getData() != null) {
            // A picked photo goes on to the cutout screen, with its URI passed as a string.
            startActivityForResult(new Intent(this, CutoutActivity.class).putExtra("uri", data.getData().toString()), REQUEST_CUTOUT);
        } else if (requestCode == REQUEST_MUSIC && resultCode == 1) {
            // musicView here is the open music panel that started the picker.
            musicView.addMusic(data.getParcelableExtra("AUDIO_RES"));
        } else if (requestCode == REQUEST_CUTOUT && resultCode == 4097) {
            stickerSelectView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playView is null if onCreate returned early, so it is checked before pausing.
        if (playView != null) {
            playView.pause();
        }
    }
}
