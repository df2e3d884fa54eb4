/*
 * Draws thumbnails grouped under date headers in a scrolling grid on a Canvas, and pinching
 * changes the number of columns between 1 and 6. Callers call addGroup and then fill in the items
 * that addThumbnail returns. Each item sits both in its group and in one flat list, and
 * applyZoomDelta and prepareZoom assume the two orders match. layoutThumbnails sets each
 * rectangle's target, and onDraw runs updateScroll every frame to animate, scroll, and queue or
 * release bitmaps. Bitmaps load on a background HandlerThread keyed by flat index, and a pinch
 * runs prepareZoom, then applyZoomDelta, then a 200 ms animation on release.
 */
package com.tallazo.security.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.tallazo.security.ui.DisplayHelper;
import com.tallazo.security.utils.SafStorageHelper;
import com.tallazo.security.view.gallery.GalleryItem;
import com.tallazo.security.view.gallery.ThumbnailGroup;

import java.util.ArrayList;
import java.util.List;

import kr.co.hcncctv.surveillance.R;

/** 날짜 그룹별 썸네일 목록을 그리는 뷰 (핀치줌으로 열 개수 변경)
 */
public class GalleryTableView extends View
{
	/**
	 * Receives clicks, long presses and column changes; it is set to null when the view is
	 * detached.
	 */
	private OnGalleryListener listener = null;

	private static final int DURATION_TEXT_SIZE = (int) DisplayHelper.dpToPx(8);

	private static final float LONG_LABEL_HEIGHT = DisplayHelper.dpToPx(50);

	/**
	 * Handler on the image thread; each message's what is a flat thumbnail index. It is set to
	 * null on detach, and the thread checks for that before doing any work.
	 */
	private Handler imageHandler = null;

	private GestureDetector gestureDetector = null;

	private ArrayList<ThumbnailGroup> groups = null;

	/**
	 * Flat list in group order; it is also the lock shared with the image thread for add, clear
	 * and the bounds-checked read there.
	 */
	private ArrayList<GalleryItem> thumbnails = null;

	private int backgroundColor = 0xff000000;

	private int viewWidth = 0;

	private int viewHeight = 0;

	/**
	 * Multiplier applied to scrollVelocity each frame; reset to 1 on every touch down and lowered
	 * by 0.001 per frame while no finger is down.
	 */
	private float flingDecay = 1;

	/**
	 * Pixels added to scrollOffset per frame; onScroll feeds it, and taps, layout and the scroll
	 * bounds zero it.
	 */
	private float scrollVelocity = 0;

	/**
	 * Content y shown at the view's top edge.
	 */
	private float scrollOffset = 0;

	/**
	 * Laid-out content height in pixels; below 1 it means there is nothing to show, and most
	 * methods return early.
	 */
	private float contentHeight = 0;

	private int columnCount = 3;

	/**
	 * Finger distance when the pinch started; 0 means the next two-finger move captures a new
	 * base.
	 */
	private float pinchBaseDistance = 0;

	/**
	 * Signed pinch progress, positive when the fingers spread; past ±1 the column count changes
	 * during the move, and past ±0.5 it changes on release.
	 */
	private float pinchDelta = 0;

	private float pinchFactor = DisplayHelper.getDensity() * 0.0008f;

	/**
	 * Scroll offset as a fraction of contentHeight, taken when a pinch starts, so the same
	 * relative position is kept after relayout.
	 */
	private float zoom = 0;

	/**
	 * How much taller the content is with one column fewer than with the current count.
	 */
	private float maxScrollOffset = 0;

	/**
	 * Height of the one-more-column layout minus the current height; usually negative.
	 */
	private float minScrollOffset = 0;

	/**
	 * Pixels that the zoom-out scroll target is pulled up by, so the shorter layout still fills
	 * the view.
	 */
	private float overscroll = 0;

	private float animStartOffset = -1;

	private float animTargetOffset = -1;

	/**
	 * A value of -1 makes the next updateScroll record the start time instead of moving.
	 */
	private long animStartTime = -1;

	private long animDuration = 0;

	/**
	 * Distance from an item's bottom edge to the duration baseline, which centres the text on the
	 * play icon.
	 */
	private float labelBaseline = 0;

	private float padding = DisplayHelper.dpToPx(3);

	private boolean multiTouch = false;

	private boolean editMode = false;

	private boolean longPressed = false;

	/**
	 * Set when a touch lands during a fling, so that touch only stops the fling and is not treated
	 * as a tap.
	 */
	private boolean ignoreTap = false;

	private boolean touching = false;


	private TextPaint titlePaint = null;

	private TextPaint durationPaint = null;

	private Paint backgroundPaint = null;

	private Paint bitmapPaint = null;

	private Rect brokenRect = null;

	/**
	 * Source rectangle for loaded thumbnails; 480 by 270 has the same 16:9 shape as the 0.5625 row
	 * height.
	 */
	private Rect fullRect = null;

	private RectF drawRect = null;

	private Bitmap checkedBitmap = null;

	private Bitmap uncheckedBitmap = null;

	private Bitmap playBitmap = null;

	private Bitmap brokenBitmap = null;

	private SafStorageHelper imageLoader = null;

	public GalleryTableView(Context context, AttributeSet attr)
	{
		super(context, attr);
		init();
	}

	private void applyZoomDelta(float delta)
	{
		// Runs during a pinch after prepareZoom. A dead zone of ±0.3 is removed and the rest is
		// scaled to a ratio up to ±1; for example, delta 0.65 gives 0.35 / 0.7 = 0.5. Each group
		// and item receives the ratio. The scroll offset is moved toward the other layout's height
		// at the same fraction zoom, so the view keeps its place.
		if (contentHeight < 1) return;

		if (delta > 0)
		{
			if (delta < 0.3f) return;
			delta -= 0.3f;
		}
		else
		{
			if (delta > -0.3f) return;
			delta += 0.3f;
		}

		final float ratio = delta / 0.7f;

		//스크롤(최대 줌인일때와 최소일때)대비 주어진 delta에 의해(줌레벨 변화) 이동변화된 오프셋
		if (ratio > 0)
			scrollOffset = (contentHeight + maxScrollOffset * ratio) * zoom;
		else
			scrollOffset = (contentHeight - minScrollOffset * ratio) * zoom + overscroll * ratio;

		// The counter i follows the flat thumbnails order only because groups and thumbnails list
		// items in the same order.
		ThumbnailGroup group;
		GalleryItem item;
		int i = 0;
		int fromTop = 0;
		int fromBottom = 0;
		for (int gi = 0; gi < groups.size(); gi++)
		{
			group = groups.get(gi);

			group.scroll(ratio);

			for (int ti = 0; ti < group.items.size(); ti++)
			{
				item = group.items.get(ti);

				item.scroll(ratio);

				// fromTop ends one past the last item hidden under the header strip, and
				// fromBottom ends one past the last item starting above the view's bottom edge.
				if (item.getBottom() - scrollOffset <= ThumbnailGroup.spacing) fromTop = i + 1;
				if (item.getTop() - scrollOffset < viewHeight) fromBottom = i + 1;

				i++;
			}
		}

		// Queues loads only for the items visible during the pinch, since updateScroll is skipped
		// while pinchBaseDistance is nonzero.
		for (int ti = fromTop; ti < fromBottom; ti++)
		{
			item = thumbnails.get(ti);

			if (!item.isLoaded() && !item.broken) imageHandler.sendEmptyMessage(ti);
		}
	}

	/** 스크롤영역이 윈도우경계에 걸쳐있다면, 걸쳐있는 썸네일 중 첫번째 위치.
	 */
	private int getFirstThumbIndex()
	{
		// Returns the first item whose bottom is at or below the view top; it returns 0 when there
		// are none.
		for (int i = 0; i < thumbnails.size(); i++)
			if (thumbnails.get(i).getBottom() >= scrollOffset) return i;

		return 0;
	}

	/** 스크롤영역이 윈도우경계에 걸쳐있다면, 걸쳐있는 썸네일 중 마지막 위치로 반환
	 */
	private int getLastThumbIndex()
	{
		// Returns the first item starting at or below the view's bottom edge, or the last index;
		// callers use it as an end bound.
		for (int i = 0; i < thumbnails.size(); i++)
			if (thumbnails.get(i).getTop() - scrollOffset >= viewHeight) return i;

		return thumbnails.size() - 1;
	}

	/** 현재 설정된 뷰폭과 한줄에 들어갈 썸네일 갯수에 따라 각 그룹과 썸네일 요소의 위치, 크기를 구하여
	 * GalleryItem에 필드로 저장 (최종위치)
	 */
	private void layoutThumbnails()
	{
		// Does nothing except reset the offset and height when either list is empty; scrollOffset
		// set here is later clamped by updateScroll.
		if (groups.isEmpty() || thumbnails.isEmpty())
		{
			scrollOffset = 0;
			contentHeight = 0;
			return;
		}

		// Stops any fling, because old velocities do not match the new geometry.
		scrollVelocity = 0;

		// For example, width 1080 with 3 columns gives cells 360 wide and 202.5 high.
		float thumbWidth = ((float) viewWidth / (float) columnCount);
		float thumbHeight = thumbWidth * 0.5625f;
		float gtop = 0;

		ThumbnailGroup group;
		for (int gi = 0; gi < groups.size(); gi++)
		{
			// 다음 그룹의 애니메이션 시작값은 직전 그룹 끝위치(gtop)에서 이동할 여백만큼 더한 값
			group = groups.get(gi);
			group.startLeft = group.left;
			group.startTop = group.top;
			group.startWidth = viewWidth;
			group.startHeight = ThumbnailGroup.spacing;
			group.targetLeft = 0;
			group.targetTop = gtop;
			group.targetWidth = viewWidth;
			group.targetHeight = ThumbnailGroup.spacing;
			// A negative animDuration means no animation is running, so the group snaps to its
			// target. Otherwise, animate moves it from start to target.
			if (group.animDuration < 0)
			{
				group.left = 0;
				group.top = gtop;
				group.width = viewWidth;
				group.height = ThumbnailGroup.spacing;
			}

			float top = gtop + ThumbnailGroup.spacing;
			float left = 0;
			int ci = 0;
			GalleryItem item;

			// Fills rows left to right and wraps after columnCount items. A group with no items
			// still reserves one row height.
			for (int ti = 0; ti < group.items.size(); ti++)
			{
				if (ci >= columnCount)
				{
					ci = 0;
					left = 0;
					top += thumbHeight;
				}

				item = group.items.get(ti);
				item.startLeft = item.left;
				item.startTop = item.top;
				item.startWidth = item.width;
				item.startHeight = item.height;
				item.targetLeft = left;
				item.targetTop = top;
				item.targetWidth = thumbWidth;
				item.targetHeight = thumbHeight;
				if (item.animDuration < 0)
				{
					item.left = left;
					item.top = top;
					item.width = thumbWidth;
					item.height = thumbHeight;
				}

				ci++;
				left += thumbWidth;
			}

			//마지막 썸네일의 하단(+하단여백) 위치를 gtop에 저장
			// 다음 그룹 애니메이션 시작값은 이 gtop에서 이동할 여백만큼 더한 값으로 한다.
			gtop = top + (ThumbnailGroup.spacing + thumbHeight);
		}

		// Uses contentHeight before it is recomputed below, so this reflects the old layout.
		animStartOffset = contentHeight * zoom;              //focus scroll

		// groups, thumbnails 영역의 최종 레이아웃 높이(하단 여백 공백 제거)
		contentHeight = (float) Math.ceil(gtop - ThumbnailGroup.spacing);
	}

	/** 핀치줌 처리
	 */
	private void onPinch(MotionEvent event)
	{
		float xd = event.getX(0) - event.getX(1);
		float yd = event.getY(0) - event.getY(1);
		// Finger distance in pixels between the first two pointers.
		float distance = (float) Math.sqrt(xd * xd + yd * yd);
		if (pinchBaseDistance == 0)
		{
			pinchBaseDistance = distance;
			pinchDelta = 0;
			prepareZoom();
		}
		else
		{
			// 열 개수에 따라 줌 변화 비율(늦출지 빠르게할지 결정) 값을 구하고 pinchDelta 갱신

			float ratio = (pinchDelta > 0 ? (columnCount - 1) : (columnCount + 1)) / 6f * 0.8f + 0.4f;
			if (ratio > 1) ratio = 1;
			pinchDelta = (distance - pinchBaseDistance) * pinchFactor * ratio;
			applyZoomDelta(pinchDelta);
		}

		// Changing the column count mid-gesture resets the base distance, so the next move starts
		// a fresh pinch from the new layout.
		if (pinchDelta > 1 && columnCount > 1)
		{
			pinchBaseDistance = 0;
			pinchDelta = 0;
			columnCount--;
			layoutThumbnails();

			if (listener != null) listener.onColumnCountChanged(columnCount);
		}
		else if (pinchDelta < -1 && columnCount < 6)
		{
			pinchBaseDistance = 0;
			pinchDelta = 0;
			columnCount++;
			layoutThumbnails();

			if (listener != null) listener.onColumnCountChanged(columnCount);
		}
	}

	/** 줌인/줌아웃시 애니메이션 설정을 위한(화면갱신)
	 */
	private void prepareZoom()
	{
		// Records, for every item, the rectangle it would have with one fewer and one more column.
		// applyZoomDelta then has both ends, and the height differences are stored for the scroll
		// mapping.
		if (contentHeight < 1) return;

		// 현재 스크롤 오프셋의 비율(콘텐츠 높이 대비)
		zoom = scrollOffset / contentHeight;

		// vLess : 한줄에 열 갯수 하나 감소
		int vLess = columnCount > 1 ? columnCount - 1 : columnCount;
		float tWidthLess = ((float) viewWidth / (float) vLess);
		float tHeightLess = tWidthLess * 0.5625f;
		float topLess = ThumbnailGroup.spacing;

		// vMore : 한줄에 열 갯수 하나 증가
		int vMore = columnCount < 6 ? (columnCount + 1) : columnCount;
		float tWidthMore = ((float) viewWidth / (float) vMore);
		float tHeightMore = tWidthMore * 0.5625f;
		float topMore = ThumbnailGroup.spacing;

		// 애니메이션 처리용 : 열 갯수가 하나 적을때와 많을때의 좌표를 별도 저장하여 사용
		float leftLess = 0;
		float leftMore = 0;
		float topStartLess = 0;
		float topStartMore = 0;
		int ltiLess = 0;
		int ltiMore = 0;
		int gti = 0;

		ThumbnailGroup group = null;
		GalleryItem item = null;
		float bottom = 0;

		for (int gi = 0; gi < groups.size(); gi++)
		{
			group = groups.get(gi);
			group.startLeft = group.left;
			group.startTop = group.top;
			group.startWidth = group.width;
			group.startHeight = group.height;
			group.lessTop = topLess - ThumbnailGroup.spacing;
			group.moreTop = topMore - ThumbnailGroup.spacing;

			bottom = topStartLess + ThumbnailGroup.spacing;
			float bottom2 = topStartMore + ThumbnailGroup.spacing;
			ltiLess = 0;
			ltiMore = 0;
			leftLess = 0;
			leftMore = 0;

			for (int i = 0; i < group.items.size(); i++)
			{
				if (ltiLess >= vLess)
				{
					ltiLess = 0;
					leftLess = 0;
					topLess += tHeightLess;
					bottom += tHeightLess;
				}

				if (ltiMore >= vMore)
				{
					ltiMore = 0;
					leftMore = 0;
					topMore += tHeightMore;
					bottom2 += tHeightMore;
				}

				// Uses a running flat index gti, which only matches the group loop because both
				// lists share one order.
				item = thumbnails.get(gti);
				item.startLeft = item.left;
				item.startTop = item.top;
				item.startWidth = item.width;
				item.startHeight = item.height;
				item.lessLeft = leftLess;
				item.lessTop = topLess;
				item.lessWidth = tWidthLess;
				item.lessHeight = tHeightLess;
				item.moreLeft = leftMore;
				item.moreTop = topMore;
				item.moreWidth = tWidthMore;
				item.moreHeight = tHeightMore;

				ltiLess++;
				ltiMore++;
				gti++;
				leftMore += tWidthMore;
				leftLess += tWidthLess;
			}

			// The next group's header and first row start one row plus two spacings lower, the
			// same as in layoutThumbnails.
			topLess += ThumbnailGroup.spacing + tHeightLess + ThumbnailGroup.spacing;
			topMore += ThumbnailGroup.spacing + tHeightMore + ThumbnailGroup.spacing;
			topStartLess = bottom + (ThumbnailGroup.spacing + tHeightLess);
			topStartMore = bottom2 + (ThumbnailGroup.spacing + tHeightMore);
		}

		// 열 갯수가 하나 많을때의 콘텐츠 전체 높이
		float heightMore = topStartMore - ThumbnailGroup.spacing;

		//콘텐츠 전체 바닥의 경계선상의 화면 높이대비 여분 값 설정
		maxScrollOffset = topStartLess - ThumbnailGroup.spacing - contentHeight;
		minScrollOffset = heightMore - contentHeight;

		//줌아웃은 콘텐츠 영역이 작아지게 설정됨을 감안한 콘테츠 영역 변화율 높이 변화 값
		float heightMoreChanged = heightMore - zoom * heightMore;

		//줌아웃시 콘텐츠 변화율 영역이 윈도우 높이 작다면 차이만큼 오버스크롤
		if (heightMoreChanged < viewHeight)
		{
			overscroll = viewHeight - heightMoreChanged;
			// When the whole narrower layout fits in the view, the part of the view it can never
			// fill is not counted.
			if (heightMore < viewHeight) overscroll -= viewHeight - heightMore;
		}
		else overscroll = 0;
	}

	private class GalleryGestureListener implements GestureDetector.OnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent event)
		{
			// A touch while scrolling only stops the fling and marks the touch so that
			// onSingleTapUp ignores it.
			if (scrollVelocity != 0)
			{
				scrollVelocity = 0;
				ignoreTap = true;
			}
			else
			{
				ignoreTap = false;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event)
		{
			// Blocks onScroll from moving the list until the finger lifts.
			longPressed = true;

			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			int ti = findThumbnailAt(event.getX(), event.getY());
			// Passes null to the listener when the press is not on a thumbnail.
			GalleryItem item = ti < 0 ? null : thumbnails.get(ti);

			if (listener != null) listener.onThumbnailLongPress(item);
			invalidate();
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float dx, float dy)
		{
			// Smooths velocity: a third of the old value plus two thirds of this step's dy. It is
			// ignored while pinching or after a long press.
			if (!multiTouch && !longPressed) scrollVelocity = (scrollVelocity + dy + dy) * 0.33f;

			return false;
		}

		@Override
		public void onShowPress(MotionEvent event)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			// In edit mode a tap only toggles the item's check; otherwise the listener gets the
			// item and its flat index.
			if (ignoreTap) return false;

			int ti = findThumbnailAt(event.getX(), event.getY());
			if (ti < 0) return false;

			GalleryItem item = thumbnails.get(ti);

			if (editMode)
			{
				if (item != null) item.checked = !item.checked;
			}
			else
			{
				if (listener != null && !ignoreTap) listener.onThumbnailClick(item, ti);
			}

			return false;
		}
	}

	private void startImageThread()
	{
		HandlerThread htImage = new HandlerThread("image_thread");
		htImage.start();
		// Runs on the background thread, so loadImage does not block drawing.
		imageHandler = new Handler(htImage.getLooper(), new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// 화면 이동간 종료과정 처리중 스레드 내부 이벤트 바로 중단되게 플래그 처리
				if (imageHandler == null) return true;
				if (thumbnails == null) return true;

				// Drops extra queued requests for the same index, since updateScroll may send the
				// same index on every frame.
				imageHandler.removeMessages(msg.what);
				GalleryItem item = null;
				// Checks the index under the lock, because clear can empty the list on the UI
				// thread in between.
				synchronized (thumbnails)
				{
					if (msg.what < thumbnails.size()) item = thumbnails.get(msg.what);
				}
				if (item != null) item.loadImage(getContext(), imageLoader);

				return false;
			}
		});
	}

	/**  현재 화면 Canvas 내용변경(지정한 새로운 컬럼수로 변경된)
	 * @param columnCount: 변경할 칼럼 값
	 */
	public void setColumnCount(int columnCount)
	{
		// Relays out only when content exists; otherwise the next layout pass uses the new count.
		// It does not notify the listener.
		this.columnCount = columnCount;
		if (contentHeight > 0) layoutThumbnails();
	}

	/** 썸네일 개수 반환
	 */
	public int getThumbnailCount()
	{
		return thumbnails.size();
	}

	/** 리스트 초기화을 수행
	 */
	public void clear()
	{
		// Made again, so the items of the next load are read from a folder granted since then.
		imageLoader = new SafStorageHelper(getContext());
		// scrollOffset is kept, and updateScroll clamps it after the next load.
		contentHeight = 0;
		scrollVelocity = 0;
		multiTouch = false;

		if (groups != null)
		{
			for (ThumbnailGroup group : groups) group.items.clear();
			groups.clear();
		}

		if (thumbnails != null)
		{
			synchronized (thumbnails)
			{
				thumbnails.clear();
			}
		}
	}

	/** 현재 파일 리스트중 선택 항목을 반환(체크박스 선택)
	 */
	public List<String> getSelectedList()
	{
		List<String> ret = new ArrayList<>();
		for (GalleryItem item : thumbnails)
		{
			//해당파일 아이템이 선택되었다면
			if (item.checked) ret.add(item.fileName);
		}
		return ret;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Stops the image thread; the handler field set to null makes any message still running
		// return early.
		if (imageHandler != null) imageHandler.getLooper().quit();
		imageHandler = null;
		listener = null;
		gestureDetector = null;
		titlePaint = null;
		durationPaint = null;
		backgroundPaint = null;
		bitmapPaint = null;
		clear();
	}

	private void init()
	{
		imageLoader = new SafStorageHelper(getContext());

		startImageThread();

		setFocusable(false);
		gestureDetector = new GestureDetector(getContext(), new GalleryGestureListener());
		groups = new ArrayList<>();
		thumbnails = new ArrayList<>();
		initPaints();
		// The checkbox and play icons are drawn at their natural size, while broken images are
		// scaled using brokenRect.
		checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_sel);
		uncheckedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_idle);
		playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_texture);
		labelBaseline = durationPaint.descent() + ((float) playBitmap.getHeight() - DURATION_TEXT_SIZE) * 0.5f;

		brokenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.broken_image);
		brokenRect = new Rect(0, 0, brokenBitmap.getWidth(), brokenBitmap.getHeight());
		fullRect = new Rect(0, 0, 480, 270);
		drawRect = new RectF();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:

				// A second finger cancels the single-finger state, and the zeroed base makes
				// onPinch capture a new distance.
				if (event.getPointerCount() > 1)
				{
					// 두개의 핀치 존으로 활성 체크
					multiTouch = true;
					pinchBaseDistance = 0;
				}
				else
				{
					multiTouch = false;
				}
				touching = true;
				// Each touch restarts the fling with no decay.
				flingDecay = 1.0f;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:

				// 핀치 종료 시 변화량에 따라 열 갯수 조정
				if (multiTouch)
				{
					if (pinchDelta < -0.5f)
					{
						// 화면 줌아웃(한줄에 들어가는 썸네일 개수 +1 처리)
						columnCount = columnCount + (columnCount < 6 ? 1 : 0);
						if (listener != null) listener.onColumnCountChanged(columnCount);
						layoutThumbnails();
					}
					else if (pinchDelta > 0.5f)
					{
						// 화면 줌인(한줄에 들어가는 썸네일 개수 -1 처리)
						columnCount = columnCount - (columnCount > 1 ? 1 : 0);
						if (listener != null) listener.onColumnCountChanged(columnCount);

						overscroll = 0;
						layoutThumbnails();
					}
					else
					{
						overscroll = 0;
					}

					startZoomAnimation();
					pinchBaseDistance = 0;
					pinchDelta = 0;
				}
				// Any pointer going up ends the pinch, even while another finger stays down.
				multiTouch = false;
				longPressed = false;
				touching = false;
				break;

			case MotionEvent.ACTION_MOVE:

				// 화면 터치로 이동 중
				if (event.getPointerCount() > 1)
				{
					multiTouch = true;
					onPinch(event);
				}
				break;
		}

		// Every event goes to the detector, and true is returned so that later events in the
		// gesture keep arriving.
		gestureDetector.onTouchEvent(event);
		invalidate();
		return true;
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// The view size drives the cell width, so the grid is laid out again here.
		viewWidth = right - left;
		viewHeight = bottom - top;
		layoutThumbnails();
		updateScroll();
	}

	/** 줌인/줌아웃 애니메이션 시작
	 */
	private void startZoomAnimation()
	{
		//animator를 사용하지 않는 애니메이션
		animStartOffset = scrollOffset;
		// Targets the same fraction of the new contentHeight, minus overscroll, so the view holds
		// its relative position.
		animTargetOffset = contentHeight * zoom - overscroll;
		animStartTime = -1;
		animDuration = 200;

		//애니메이션
		for (ThumbnailGroup group : groups)
		{
			group.animDuration = 200;
			group.animStartTime = -1;
			// An unchanged target means the layout was not redone, so the animation starts from
			// where the pinch left the rectangle.
			if (group.startTop == group.targetTop) group.startTop = group.top;
		}
		for (GalleryItem item : thumbnails)
		{
			item.animDuration = 200;
			item.animStartTime = -1;
			if (item.startWidth == item.targetWidth)
			{
				item.startLeft = item.left;
				item.startTop = item.top;
				item.startWidth = item.width;
				item.startHeight = item.height;
			}
		}
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// While pinching, applyZoomDelta sets positions directly, so the frame update is skipped.
		if (pinchBaseDistance == 0) updateScroll(); //좌표처리

		canvas.drawColor(backgroundColor);
		if (contentHeight < 1) return;
		if (groups.isEmpty()) return;
		GalleryItem item;

		// Draws from the first visible item and stops at the first whose top is below the view. An
		// unloaded item that is not broken shows only the background.
		for (int i = getFirstThumbIndex(); i < thumbnails.size(); i++)
		{
			item = thumbnails.get(i);
			item.toRect(drawRect, -scrollOffset);

			if (drawRect.top > viewHeight) break;

			if (item.broken)
				canvas.drawBitmap(brokenBitmap, brokenRect, drawRect, bitmapPaint);
			else if (item.isLoaded())
				canvas.drawBitmap(item.bitmap, fullRect, drawRect, bitmapPaint);
			if (editMode)
			{
				canvas.drawBitmap(item.checked ? checkedBitmap : uncheckedBitmap, drawRect.left, drawRect.top, bitmapPaint);
			}

			if (item.duration != null)
			{
				// The play icon is hidden on narrow cells in edit mode, where the checkbox takes
				// the space, and the duration text needs cells wider than 50 dp.
				if (item.width > LONG_LABEL_HEIGHT || !editMode)
					canvas.drawBitmap(playBitmap, drawRect.left + padding, drawRect.bottom - playBitmap.getHeight(), bitmapPaint);

				if (item.width > LONG_LABEL_HEIGHT)
					canvas.drawText(item.duration, drawRect.right - padding, drawRect.bottom - labelBaseline, durationPaint);
			}
		}

		/* 날짜 헤더는 아래 그룹부터 그리며, 화면 위로 벗어난 헤더는 상단에 고정하고
		   다음 헤더가 밀고 올라오는 형태로 처리(그 위의 헤더는 그리지 않음)
		 */
		ThumbnailGroup group;
		// A value twice the view height acts as no limit for the lowest header.
		float globalBottom = viewHeight * 2.0f;
		for (int gi = groups.size() - 1; gi > -1; gi--)
		{
			group = groups.get(gi);
			group.toRect(drawRect, -scrollOffset);

			if (drawRect.top > viewHeight) continue;

			// A header scrolled above the top is pinned at 0 and is the last one drawn; setting gi
			// to 0 ends the loop after this pass.
			if (drawRect.top < 0)
			{
				drawRect.top = 0;
				drawRect.bottom = group.height;
				gi = 0;
			}

			// Keeps this header above the top of the next header drawn below it, so an incoming
			// header pushes the pinned one up.
			if (drawRect.bottom > globalBottom)
			{
				drawRect.bottom = globalBottom;
				drawRect.top = globalBottom - group.height;
			}
			globalBottom = drawRect.top;
			canvas.drawRect(drawRect, backgroundPaint);
			canvas.drawText(group.title, drawRect.left + ThumbnailGroup.titlePadding, drawRect.top + ThumbnailGroup.titlePadding + ThumbnailGroup.titleSize, titlePaint);
		}
		// Asks for another frame at once, which keeps the animations, fling and image queue
		// running.
		invalidate(); //매 프레임 다시 그림
	}


	public GalleryItem addThumbnail()
	{
		// Returns null until a group exists; otherwise it appends to the last group, and the
		// caller fills in the returned item.
		if (groups.isEmpty()) return null;

		GalleryItem item = new GalleryItem();
		synchronized (thumbnails)
		{
			thumbnails.add(item);
		}
		groups.get(groups.size() - 1).items.add(item);
		if (thumbnails.size() == 1)
		{
			item.targetTop = ThumbnailGroup.spacing;
		}
		return item;
	}

	public void addGroup(String title)
	{
		ThumbnailGroup group = new ThumbnailGroup();
		group.title = title;
		groups.add(group);
	}

	public void setOnGalleryListener(OnGalleryListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setBackgroundColor(int color)
	{
		this.backgroundColor = color;
		backgroundPaint.setColor(color);
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
		if (editMode)
		{
			// Entering edit mode always starts with nothing checked.
			for (GalleryItem item : thumbnails) item.checked = false;
		}
	}

	public void refresh()
	{
		layoutThumbnails();
		updateScroll();
		invalidate();
	}

	/** 애니메이션/스크롤 좌표값 갱신 및 가시권 주변 이미지 로드, 그 밖의 이미지 해제
	 */
	private void updateScroll()
	{
		// Does nothing until content has been laid out.
		if (contentHeight < 1) return;

		long currentTime = System.currentTimeMillis();

		//그룹 썸네일 애니메이션
		ThumbnailGroup group;
		GalleryItem item;
		for (int i = 0; i < groups.size(); i++)
		{
			group = groups.get(i);
			group.animate(currentTime);

			for (int ii = 0; ii < group.items.size(); ii++)
			{
				item = group.items.get(ii);
				item.animate(currentTime);
			}
		}

		// 줌 애니메이션 중이면 오프셋을 보간하고, 아니면 스크롤 속도만큼 이동
		if (animDuration > 0)
		{
			// The first frame only records the start time, so this frame skips the image and decay
			// steps.
			if (animStartTime < 0)
			{
				animStartTime = currentTime;
				return;
			}
			else if (animDuration >= (currentTime - animStartTime))
			{
				float fraction = ((float) (currentTime - animStartTime)) / animDuration;
				scrollOffset = animStartOffset + ((animTargetOffset - animStartOffset) * fraction);
			}
			else
			{
				// Ends the zoom animation, and later frames return to velocity scrolling.
				animDuration = -1;
				scrollOffset = animTargetOffset;
			}
		}
		else
		{
			float scrollTarget = scrollOffset + scrollVelocity;
			// Clamps to the content bottom, then to the top; content shorter than the view
			// therefore stays at 0.
			if (scrollTarget > contentHeight - viewHeight)
			{
				scrollTarget = contentHeight - viewHeight;
				scrollVelocity = 0;
			}

			if (scrollTarget < 0)
			{
				scrollTarget = 0;
				scrollVelocity = 0;
			}
			scrollOffset = scrollTarget;
		}

		// Keeps bitmaps for 100 items on each side of the visible range. For example, visible 250
		// to 262 loads 150 up to 362, and lastImageIndex is an exclusive bound clamped to the
		// size.
		int firstImageIndex = getFirstThumbIndex() - 100;
		int lastImageIndex = getLastThumbIndex() + 100;
		if (firstImageIndex < 0) firstImageIndex = 0;
		if (lastImageIndex >= thumbnails.size()) lastImageIndex = thumbnails.size();

		for (int i = 0; i < firstImageIndex; i++)
		{
			imageHandler.removeMessages(i);
			thumbnails.get(i).releaseImage(); //오버플로 막기위해 해제(가시권 100 이상부분 이미지 해제 - 터치후 스크롤정지후 아래위 각각 100개 미포함 처리영역 이미지 해제)
		}

		for (int i = firstImageIndex; i < lastImageIndex; i++)
		{
			item = thumbnails.get(i);
			if (!item.isLoaded() && !item.broken) imageHandler.sendEmptyMessage(i);
		}

		for (int i = lastImageIndex; i < thumbnails.size(); i++)
		{
			imageHandler.removeMessages(i);
			thumbnails.get(i).releaseImage();
		}

		// Decay is compounding: after 100 frames without touch, flingDecay is 0.9, and each frame
		// multiplies the velocity by it.
		scrollVelocity = scrollVelocity * flingDecay;

		if (!touching)
		{
			flingDecay -= 0.001f;
			if (flingDecay < 0) flingDecay = 0;
		}

		// Velocities under one pixel per frame snap to zero.
		if (scrollVelocity > -1 && scrollVelocity < 1) scrollVelocity = 0;
	}

	private int findThumbnailAt(float x, float y)
	{
		// Converts the view y into content y. Strict comparisons mean points on a cell edge hit
		// nothing, which gives -1.
		y += scrollOffset;

		GalleryItem item;
		for (int i = getFirstThumbIndex(); i < thumbnails.size(); i++)
		{
			item = thumbnails.get(i);
			if (item.getLeft() < x && x < item.getRight() && item.getTop() < y && y < item.getBottom()) return i;
		}

		return -1;
	}

	private void initPaints()
	{
		titlePaint = new TextPaint();
		titlePaint.setColor(0xffffffff);
		titlePaint.setFakeBoldText(true);
		titlePaint.setTextSize(ThumbnailGroup.titleSize);

		durationPaint = new TextPaint();
		durationPaint.setColor(0xffffffff);
		// With right alignment, the duration x in onDraw is the cell's right edge minus padding.
		durationPaint.setTextAlign(Paint.Align.RIGHT);
		durationPaint.setTextSize(DURATION_TEXT_SIZE);

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(false);
		backgroundPaint.setDither(false);
		backgroundPaint.setFilterBitmap(false);
		backgroundPaint.setColor(backgroundColor);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setDither(false);
		bitmapPaint.setFilterBitmap(false);
	}

	public interface OnGalleryListener
	{
		void onThumbnailClick(GalleryItem item, int ti);
		void onThumbnailLongPress(GalleryItem item);
		void onColumnCountChanged(int columnCount);
	}
}
