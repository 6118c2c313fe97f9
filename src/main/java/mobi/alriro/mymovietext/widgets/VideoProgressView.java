/*
 * Shows the clips of a project as a horizontal strip of thumbnails and maps the strip's scroll
 * offset to a playback time. nowMove is kept by hand as the offset in pixels. The scroll listener
 * updates it when the user scrolls while playback is stopped. While playback runs, the sync
 * methods update it from the player's time. dispatchProgress turns it back into a time for the
 * listener. The list partShowList holds one PartShowHandler for each clip and must stay in the
 * same order as the project's clips, so reordering, removal and insertion change both together.
 * The moving and insertingPart flags stop scrolls made by the code itself from being reported as
 * user seeks.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.mymovietext.R;
import mobi.alriro.mymovietext.activity.VideoActivity;
import mobi.alriro.mymovietext.widgets.adapters.PartAdapter;

public class VideoProgressView extends FrameLayout {
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private VideoProject parts;
	private List<PartShowHandler> partShowList;
	private VideoProgressListener listener;
	private PartAdapter adapter;
	/**
	 * A single-thread executor is shared by every PartShowHandler, so thumbnail loading runs one
	 * job at a time.
	 */
	private ExecutorService executor;
	private VideoActivity activity;
	/**
	 * The offset in pixels from the start of the strip. It is clamped at zero when the user
	 * scrolls, and each path that scrolls in code adjusts it to match.
	 */
	private int nowMove;
	/**
	 * Set true by removePart for 800ms, during which scroll events neither change nor report
	 * nowMove.
	 */
	private boolean moving;
	private Handler handler = new Handler();
	private boolean insertingPart;
	private ItemTouchHelper itemTouchHelper;

	/**
	 * Part loading can finish on the executor thread, so the notification is posted to the handler
	 * that was created with the view.
	 */
	private PartShowHandler.LoadListener loadListener = new PartShowHandler.LoadListener() {
		@Override public void onLoaded() {
			handler.post(new Runnable() {
				@Override public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	public VideoProgressView(@NonNull Context context) {
		super(context);
		initView();
	}

	public VideoProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_video_progress, this, true);

		executor = Executors.newSingleThreadExecutor();

		recyclerView = findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// While playback runs, a touch re-reports the offset the strip is already at; returning
		// false lets the RecyclerView still handle the gesture.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (activity != null && activity.getPlayView() != null && activity.getPlayView().isPlaying()) {
					dispatchProgress(nowMove);
				}
				return false;
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			long lastScrollTime = 0;

			// The user's scrolling is tracked only while the player is stopped; during playback
			// nowMove is driven by syncScrollForward and syncScrollPosition. This method reads
			// activity without a null check, so setActivity must be called before the strip can
			// scroll.
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (moving) {
					return;
				}
				if (!activity.getPlayView().isPlaying()) {
					nowMove += dx;
					if (nowMove < 0) {
						nowMove = 0;
					}
					// This skips a report only when two scroll events fall in the same
					// millisecond.
					if (System.currentTimeMillis() - lastScrollTime > 0) {
						if (!insertingPart && !moving) {
							dispatchProgress(nowMove);
						}
						lastScrollTime = System.currentTimeMillis();
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the handlers and the adapter from the project and puts the offset back to zero. The
	 * click listener must already be set, because the adapter only receives it here.
	 */
	public void setPartList(VideoProject parts) {
		this.parts = parts;
		nowMove = 0;
		partShowList = new ArrayList<>();
		for (VideoClip video : parts.getVideoClips()) {
			PartShowHandler showHandler = new PartShowHandler(getContext(), video, executor, loadListener);
			partShowList.add(showHandler);
		}
		adapter = new PartAdapter(getContext(), partShowList);
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(listener);
		itemTouchHelper = new ItemTouchHelper(dragCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	private ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
		@Override
		public boolean isLongPressDragEnabled() {
			return false;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if (viewHolder instanceof PartAdapter.PartHolder) {
				// The first part can only move right and the last part only left
				int dragFlag = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
				int swipFlag = ItemTouchHelper.START | ItemTouchHelper.END;
				PartAdapter.PartHolder holder = (PartAdapter.PartHolder) viewHolder;
				if (holder.index == 0){
					dragFlag = ItemTouchHelper.RIGHT;
					swipFlag = ItemTouchHelper.END;
				}else if (holder.index == partShowList.size() - 1){
					dragFlag = ItemTouchHelper.LEFT;
					swipFlag = ItemTouchHelper.START;
				}
				return makeMovementFlags(dragFlag, swipFlag);
			} else {
				return 0;
			}
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			int fromIndex = source.getAdapterPosition();
			int toIndex = target.getAdapterPosition();

			// The first and last adapter positions are not clips, so clip i sits at adapter
			// position i + 1. A move that touches either edge is taken as handled but changes
			// nothing.
			if (fromIndex < 1 || fromIndex > adapter.getItemCount() - 2 || toIndex < 1 || toIndex > adapter.getItemCount() - 2){
				return true;
			}

			if (fromIndex - 1 < partShowList.size() && toIndex - 1 < partShowList.size()) {
				// The project's clips and the handlers are swapped with the same indexes so that
				// they stay aligned.
				Collections.swap(parts.getVideoClips(), fromIndex - 1, toIndex - 1);
				Collections.swap(partShowList, fromIndex - 1, toIndex - 1);
				adapter.moveItem(fromIndex, toIndex);
			}
			dispatchProgress(nowMove);

			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			adapter.removeItem(viewHolder.getAdapterPosition());
		}

		@Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			super.onSelectedChanged(viewHolder, actionState);
			if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
				adapter.showMask();
			} else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
				adapter.hideMask();
			}
		}
	};

	/**
	 * Scrolls back to zero, removes the clip and its handler, and adds up the widths of the parts
	 * before it. After 400ms it scrolls to that sum, which is the start of the part that took the
	 * removed clip's place. Example: widths 100 and 200, removing the second clip gives 100. If
	 * the removed clip was last, it goes back to 0 instead.
	 */
	public void removePart(VideoClip video) {
		moving = true;
		boolean lastOne = parts.indexOfClip(video) == parts.getClipCount() - 1;
		int currentMove = 0;
		if (partShowList.size() > 0) {
			recyclerView.scrollBy(-nowMove, 0);
		}
		parts.removeClip(video);
		Iterator<PartShowHandler> iterator = partShowList.iterator();
		while (iterator.hasNext()) {
			PartShowHandler partShowHandler = iterator.next();
			if (partShowHandler.getVideo() == video) {
				partShowHandler.removeCache();
				iterator.remove();
				break;
			}
			currentMove += partShowHandler.getTotalWidth();
		}
		if (lastOne) {
			currentMove = 0;
		}
		adapter.notifyDataSetChanged();
		final int finalMove = currentMove;
		// The delays give the adapter time to lay out again before scrolling. moving stays true
		// until 800ms, past the 400ms repositioning, so the scrolls made here are not reported by
		// onScrolled.
		getHandler().postDelayed(new Runnable() {
			@Override public void run() {
				nowMove = finalMove;
				Log.i("MyData", " now move "+nowMove);
				if (nowMove != 0){
					recyclerView.scrollBy(nowMove, 0);
				}
				dispatchProgress(nowMove);
			}
		}, 400);
		getHandler().postDelayed(new Runnable() {
			@Override public void run() {
				moving = false;
			}
		}, 800);
	}

	/**
	 * Adds the clip to the project and a handler at the same index. The adapter is told about
	 * position index + 1 because of the leading non-clip item, and a full refresh follows 400ms
	 * later.
	 */
	public void insertPart(int index, VideoClip video) {
		if (video == null) {
			return;
		}
		parts.addClip(index, video);
		if (partShowList.size() < index || index == -1) {
		} else {
			partShowList.add(index, new PartShowHandler(getContext(), video, executor, loadListener));
		}

		adapter.notifyItemInserted(index + 1);
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 400);
	}

	/**
	 * Only a handler is added here; the clip itself is not added to the project by this method.
	 */
	public void addPart(VideoClip video) {
		if (video == null || partShowList == null) {
			return;
		}

		partShowList.add(partShowList.size(), new PartShowHandler(getContext(), video, executor, loadListener));
		adapter.notifyItemInserted(partShowList.size() + 1);
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 400);
	}

	public void loadPartAt(int index) {
		if (index < 0 || index >= partShowList.size()) {
			return;
		}
		partShowList.get(index).generateThumbnails();
	}

	/**
	 * Scrolls to the start of the new part, whose offset is the sum of the widths of the parts
	 * before index. insertingPart stops these two scrolls from being reported, and nowMove takes
	 * the target value only after 250ms.
	 */
	public void insertPartAndScroll(int index, VideoClip video) {
		if (video == null) {
			return;
		}
		parts.addClip(index, video);

		partShowList.add(index, new PartShowHandler(getContext(), video, executor, loadListener));
		adapter.notifyDataSetChanged();

		int moveTo = 0;
		for (int i = 0; i < index; i++) {
			moveTo += partShowList.get(i).getTotalWidth();
		}

		refreshParts();
		insertingPart = true;
		recyclerView.scrollBy(-nowMove, 0);
		recyclerView.scrollBy(moveTo, 0);
		final int finalMoveTo = moveTo;
		getHandler().postDelayed(new Runnable() {
			@Override public void run() {
				nowMove = finalMoveTo;
				insertingPart = false;
			}
		}, 250);
	}

	/**
	 * Selects the holder at index and reports it to the listener as if it had been clicked,
	 * passing the matching clip.
	 */
	public void notifyPartSelected(int index) {
		if (adapter == null || listener == null) {
			return;
		}
		PartAdapter.PartHolder holder = adapter.selectHolder(index);
		if (holder != null) {
			listener.onItemClick(holder, parts.getClip(index), 0);
		}
	}

	public void setActivity(VideoActivity activity) {
		this.activity = activity;
	}

	/**
	 * Moves only forward, and only when the target is at least one pixel ahead. Example: at 2000ms
	 * of a 4000ms part 300px wide, after parts totalling 200px, the target is 350. With nowMove at
	 * 340 the strip scrolls 10px.
	 */
	public void syncScrollForward(double nowMs, final int videoIndex) {
		if (partShowList==null||activity == null || activity.getPlayView() == null || !activity.getPlayView().isPlaying()) {
			return;
		} else {
			if (videoIndex >= partShowList.size())
				return;
			PartShowHandler nowPart = partShowList.get(videoIndex);
			float minuteSize = (float) (nowMs / nowPart.getDuration());
			float movePosition = minuteSize * nowPart.getTotalWidth();
			for (int i = 0; i < videoIndex; i++) {
				movePosition += partShowList.get(i).getTotalWidth();
			}
			if (!(movePosition - nowMove >= 1)) {
				return;
			}

			int thisMove = Math.round(movePosition - nowMove);

			recyclerView.scrollBy(thisMove, 0);

			nowMove += thisMove;
		}
	}

	/**
	 * Like syncScrollForward, but it also works while paused and scrolls in either direction. It
	 * then sets nowMove to the rounded target rather than adding to it.
	 */
	public void syncScrollPosition(double nowMs, final int videoIndex) {
		if (partShowList==null||activity == null || activity.getPlayView() == null) {
			return;
		} else {
			if (videoIndex >= partShowList.size())
				return;
			PartShowHandler nowPart = partShowList.get(videoIndex);
			float minuteSize = (float) (nowMs / nowPart.getDuration());
			float movePosition = minuteSize * nowPart.getTotalWidth();
			for (int i = 0; i < videoIndex; i++) {
				movePosition += partShowList.get(i).getTotalWidth();
			}
			float needScroll = movePosition - nowMove;
			if (!(Math.abs(needScroll) >= 1)) {
				return;
			}
			needScroll = Math.round(needScroll);
			recyclerView.scrollBy((int)needScroll, 0);
			nowMove = Math.round(movePosition);
		}
	}

	public void setListener(VideoProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Scrolls back by the tracked offset rather than to an absolute position, so it is correct
	 * only while nowMove matches the real scroll.
	 */
	public void resetScroll() {
		recyclerView.scrollBy(-nowMove, 0);
		nowMove = 0;
	}

	public List<PartShowHandler> getPartShowList() {
		return partShowList;
	}

	public int getNowMove() {
		return nowMove;
	}

	// Converts a scroll offset into a playback time and reports it to the listener
	private void dispatchProgress(int moveLeft) {
		if (partShowList == null) {
			return;
		}
		int currentWidth = 0;
		int currentTime = 0;
		for (int i = 0; i < partShowList.size(); i++) {
			PartShowHandler partShowHandler = partShowList.get(i);
			currentWidth += partShowHandler.getTotalWidth();
			if (currentWidth >= moveLeft){
				float percent = (moveLeft - (currentWidth - partShowHandler.getTotalWidth())) / (float)partShowHandler.getTotalWidth();
				int time = Math.round(partShowHandler.getPosition() * percent) + currentTime;
				if (time < 0){
					time = 0;
				}
				if (listener != null) {
					listener.onProgress(time);
				}
				return;
			}
			currentTime += partShowHandler.getPosition();
		}
	}

	/**
	 * Dragging starts only through this method, because long-press drag is turned off in
	 * dragCallback.
	 */
	public void startDrag(PartAdapter.PartHolder holder){
		itemTouchHelper.startDrag(holder);
	}

	public void resetAdapter() {
		adapter.clearSelection();
	}

	public void refreshParts() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Frees each part's cache and stops the executor. After this the executor is null, so no new
	 * parts can be created.
	 */
	public void release() {
		if (adapter != null) {
			adapter.releaseHolders();
		}
		if (partShowList != null) {
			for (PartShowHandler partShowHandler : partShowList) {
				partShowHandler.removeCache();
			}
			partShowList.clear();
		}
		executor.shutdown();
		executor = null;
	}

	/**
	 * Receives item clicks from the adapter and the playback time from dispatchProgress.
	 */
	public interface VideoProgressListener extends PartAdapter.OnItemClickListener {
		void onProgress(int progress);
	}
}
