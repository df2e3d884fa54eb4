/*
 * Shows a horizontally paged gallery of images and video thumbnails on an OpenGL ES 2.0 surface,
 * and the view is also its own renderer. Callers add PageImage records. setCurrentIndex keeps only
 * the current page and its neighbours active. requestLoad hands decoding to a HandlerThread, and
 * the result is queued back to the GL thread for texture upload. Touch input goes through a
 * GestureDetector and onTouchEvent into shared velocity, offset and zoom fields, which onDrawFrame
 * advances every frame before drawing the previous, main and next pages. Any change switches to
 * continuous rendering, and it drops back to on-demand once nothing moves.
 */
package com.tallazo.security.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.ui.DebugTools;
import com.tallazo.security.utils.SafStorageHelper;

import kr.co.hcncctv.surveillance.R;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render callbacks run on the GL thread, while touch handling and the public setters run on the UI
 * thread; both sides read and write the same plain fields declared below.
 */
public class GalleryView extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * Both notifications are posted to the owning Activity's UI thread. After onDetachedFromWindow
	 * clears activity, they are dropped.
	 */
	public static abstract class GalleryListener {
		Activity activity = null;
		
		public GalleryListener(Activity context) {
			activity = context;
		}
		/**
		 * Boxes the coordinates and page into an ArgsRunnable, which reads them back by index on
		 * the UI thread; onSingleTapConfirmed is the only caller shown.
		 */
		private void notifyTap(float x, float y, PageImage page) {
			if (activity != null) {
				activity.runOnUiThread(new ArgsRunnable<Object>(x, y, page) {
					public void run() {
						onImageTapped((Float)values[0], (Float)values[1], (PageImage)values[2]);
					}
				});
			}
		}
		private void notifyPageChanged(int index) {
			if (activity != null) {
				activity.runOnUiThread(new ArgsRunnable<Integer>(index) {
					public void run() {
						onPageSelected(value);
						value = null;
					}
				});
			}
		}
		public abstract void onImageTapped(float x, float y, PageImage image);
		public abstract void onPageSelected(int index);
	}
	/**
	 * One gallery entry, backed by either a file path (image or video thumbnail) or a drawable
	 * resource id. It holds its GL texture, quad buffers and its own pan/zoom state.
	 * offsetX/offsetY are the top-left corner of the scaled image in view pixels.
	 */
	public class PageImage {
		public String path = null;
		public int resourceId = 0;
		public long loadedAt = 0;
		public boolean isVideo = false;
		/**
		 * Index into textureSlots, also used as the texture unit the texture is bound to and the
		 * sampler value in drawPage; -1 while no slot is held.
		 */
		int textureId = -1;
		int[] textureIds = null;
		FloatBuffer vertexBuffer;
		FloatBuffer texCoordBuffer;
		int imageWidth = 0;
		int imageHeight = 0;
		float offsetX = 0;
		float offsetY = 0;
		/**
		 * Zero until fitToView sees real image dimensions; scaleAt refuses to zoom and
		 * drawPageSlot refuses to draw while it is 0.
		 */
		float scale = 0;
		float rotation = 0;
		/**
		 * Both bounds are set by fitToView. minScale fits the whole image inside the view, and
		 * maxScale is six times that for images but equal to it for videos, so videos cannot be
		 * zoomed.
		 */
		float minScale = 1;
		float maxScale = 1;
		/**
		 * Set only by setCurrentIndex for the selected page and its neighbours; decoding results
		 * are discarded and release(false) proceeds only while it is false.
		 */
		boolean isActive = false;
		boolean isLoading = false;
		boolean failed = false;
		
		/**
		 * Creates the vertex buffer with a zero-sized quad so it exists before the first draw;
		 * updateVertices reallocates it if release later clears it.
		 */
		public PageImage() {
			updateVertices(0, 0);
		}
		/**
		 * Rotates a corner about the pivot (speedX, speedY), here the quad's centre, then
		 * translates it by the page offset, the pivot and the slot shift in scrollX. Example:
		 * rotation 0, pivot (50,50), corner (0,0), offset (10,20), scroll 0 gives (-50,-50) +
		 * (60,70) = (10,20).
		 */
		private void rotatePoint(final PointF point, float speedX, float speedY, float cos, float sin, float scrollX, float scrollY) {
			float newX = (point.x - speedX) * cos - (point.y - speedY) * sin;
			float newY = (point.x - speedX) * sin + (point.y - speedY) * cos;
			point.x = newX + (offsetX + speedX + scrollX);
			point.y = newY + (offsetY + speedY + scrollY);
		}
		private void scaleBy(float scale, float offsetX, float offsetY) {
			scaleAt(scale * this.scale, offsetX, offsetY);
		}
		/**
		 * Sets an absolute scale clamped to [minScale, maxScale] and keeps the view point
		 * (offsetX, offsetY) fixed on the image by scaling the corner's distance from it. Example:
		 * scale 1 to 2 about x 100 with corner at 0 gives dx -100, ratio 2, new corner 100 - 200 =
		 * -100. Ignored while scale or rate is 0.
		 */
		private void scaleAt(float rate, float offsetX, float offsetY) {
			if (this.scale != 0 && rate != 0) {
				if (rate < this.minScale) rate = this.minScale;
				if (rate > this.maxScale) rate = this.maxScale;
				float dx = this.offsetX - offsetX;
				float dy = this.offsetY - offsetY;
				float ratio = rate / this.scale;
				this.offsetX = offsetX + dx * ratio;
				this.offsetY = offsetY + dy * ratio;
				this.scale = rate;
				clampOffset();
			}
		}
		/**
		 * Rewrites the quad in place. The buffer is sized once for four xyz vertices, and its
		 * position is reset before and after the put so GL reads from the start.
		 */
		private void updateVertices(float speedX, float speedY) {
			float[] vertices = buildVertices(speedX, speedY);
				
			if (this.vertexBuffer == null) {
				ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
				bb.order(ByteOrder.nativeOrder());
				this.vertexBuffer = bb.asFloatBuffer();
			}
			((Buffer) this.vertexBuffer).position(0);
			this.vertexBuffer.put(vertices);
			((Buffer) this.vertexBuffer).position(0);
		}
		/**
		 * Corners come out left-top, left-bottom, right-top, right-bottom, the order
		 * GL_TRIANGLE_STRIP needs for two triangles, matching the texture coordinates in
		 * uploadTexture. speedX is the page-slot shift, so neighbours are drawn aside without
		 * changing their offsetX.
		 */
		private float[] buildVertices(float speedX, float speedY) {
			float width = imageWidth * scale;
			float height = imageHeight * scale;
			float cos = (float)Math.cos(this.rotation);
			float sin = (float)Math.sin(this.rotation);
			PointF leftTop = new PointF(0, 0);
			PointF rightTop = new PointF(width, 0);
			PointF rightBottom = new PointF(width, height);
			PointF leftBottom = new PointF(0, height);
			float rotX = width * 0.5F;
			float rotY = height * 0.5F;
			rotatePoint(leftTop, rotX, rotY, cos, sin, speedX, speedY);
			rotatePoint(rightTop, rotX, rotY, cos, sin, speedX, speedY);
			rotatePoint(rightBottom, rotX, rotY, cos, sin, speedX, speedY);
			rotatePoint(leftBottom, rotX, rotY, cos, sin, speedX, speedY);
			return new float[]{
					leftTop.x, leftTop.y, 0,
					leftBottom.x, leftBottom.y, 0,
					rightTop.x, rightTop.y, 0,
					rightBottom.x, rightBottom.y, 0
				};
		}
		/**
		 * Recomputes the scale bounds for the current view size. A page sitting exactly at its old
		 * minScale follows the new one, so a resized view refits it; otherwise the scale is only
		 * clamped. Example: a 4000x3000 image in a 1000x1000 view gives minScale 0.25 and maxScale
		 * 1.5.
		 */
		private void fitToView() {
			if (imageWidth > 0 && imageHeight > 0) {
				final boolean isEqualWithMin = this.scale == this.minScale;
				this.minScale = Math.min((float)viewWidth / imageWidth, (float)viewHeight / imageHeight);
				this.maxScale = isVideo ? this.minScale : this.minScale * 6;
				if (this.scale < this.minScale || isEqualWithMin) {
					this.scale = this.minScale;
				} else if (this.scale > this.maxScale) {
					this.scale = this.maxScale;
				}
					
				clampOffset();
			}
		}
		/**
		 * Keeps the image edges inside the view, or centres an axis where the scaled image is
		 * smaller than the view; with unknown size the image counts as view-sized. Hitting a limit
		 * stops the shared velocity on that axis. It returns how far X went past its limit, but
		 * only for mostly horizontal motion (|vx| > 3|vy|, tested before the velocity is zeroed);
		 * applyInertia turns that overflow into a page swipe.
		 */
		private float clampOffset() {
			// 이미지 사이즈
			float imgWidth = imageWidth * this.scale;
			float imgHeight = imageHeight * this.scale;
			
			if (imageWidth == 0 || imageHeight == 0 || this.scale == 0) {
				imgWidth = viewWidth;
				imgHeight = viewHeight;
			}
			
			// 상하좌우 이동 가능 범위 
			float leftLimit = viewWidth - imgWidth;
			float topLimit = viewHeight - imgHeight;
			float rightLimit = 0;
			float bottomLimit = 0;
			
			// 가로 제스처인 경우에만 가로 초과 이동량을 반환함 (페이지 이동용)
			final boolean isHorizontalGesture = 
				(velocityX < 0 ? -velocityX : velocityX) > 
				(velocityY < 0 ? -velocityY : velocityY) * 3;
			
			// 이미지 최대/최소 범위로 조절
			if (imgWidth < viewWidth) {
				rightLimit = (viewWidth - imgWidth) * 0.5F;
				leftLimit = rightLimit;
			}
			if (imgHeight < viewHeight) {
				bottomLimit = (viewHeight - imgHeight) * 0.5F;
				topLimit = bottomLimit;
			}
				
			// 위/아래 한계선 체크, 한계선 이하/전체화면을 벗어나지 않음.
			float overflowX = offsetX;
			// Example: limits 0 (right) and -500 (left); offsetX 30 yields overflow 30 and is
			// pinned to 0, and offsetX -520 yields -20 and is pinned to -500.
			if (offsetX > rightLimit) {
				overflowX -= rightLimit;
				velocityX = 0;
				offsetX = rightLimit;
			} else if (offsetX < leftLimit) {
				overflowX -= leftLimit;
				velocityX = 0;
				offsetX = leftLimit;
			} else {
				overflowX = 0;
			}
			if (offsetY > bottomLimit) {
				offsetY = bottomLimit;
				velocityY = 0;
			} else if (offsetY < topLimit) {
				offsetY = topLimit;
				velocityY = 0;
			}
			return isHorizontalGesture ? overflowX : 0;
		}
		/**
		 * Runs on the GL thread through queueEvent. A page deactivated during decoding drops its
		 * bitmap. Otherwise the bitmap is uploaded, recycled because texImage2D has copied it, and
		 * fitted. isLoading is cleared on every path so requestLoad can try again.
		 */
		private void onBitmapLoaded(Bitmap bitmap) {
			if (!this.isActive) {
				if (bitmap != null) bitmap.recycle();
				isLoading = false;
				return;
			}
			if (bitmap != null && bitmap.isRecycled() == false) {
				uploadTexture(bitmap);
				bitmap.recycle();
				
				// 화면 전체를 덮도록 함.
				fitToView();
				
				// 명시적으로 호출해서 렌더 합니다.
				if (!destroyed && resumed) {
					setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				}
			}
			isLoading = false;
		}
		/**
		 * Scroll deltas are positive when the finger moves left or up, so subtracting them makes
		 * the image follow the finger; the horizontal overflow from clampOffset is passed back.
		 */
		private float pan(float speedX, float speedY) {
			offsetX -= speedX;
			offsetY -= speedY;
			return clampOffset();
		}
		/**
		 * Scales by the change in finger spacing since the previous MOVE, about the first pointer.
		 * Each step's ratio is held to [0.1, 2]. pinchDistance 0 marks the first sample, which
		 * only records the distance; onTouchEvent zeroes it when fingers go down or up.
		 */
		private void handlePinch(final MotionEvent event) {
			final float x = event.getX(0) - event.getX(1);
			final float y = event.getY(0) - event.getY(1);
			final float temp = (float)Math.sqrt(x * x + y * y) * settlePage;
			final float centerX = event.getX(); 
			final float centerY = event.getY();
			
			if (pinchDistance != 0) {
				float ratio = (temp / pinchDistance);
				if (ratio > 2) ratio = 2;
				if (ratio < 0.1F) ratio = 0.1F;
				scaleBy(ratio, centerX, centerY);
			}
			pinchDistance = temp;
		}
		/**
		 * Runs on the loader thread. It reads the bounds first, caps the size at maxTextureSize
		 * keeping the aspect ratio, and evens both sides. It then decodes either at that size when
		 * NPOT textures are supported, or as a power-of-two square. Every read reopens the stream
		 * because a bounds pass consumes it. The bitmap goes to the GL thread, or is recycled if
		 * the view or page went away meanwhile.
		 */
		private void decodeImage() {
			isLoading = true;
			BitmapFactory.Options options;
			int width;
			int height;
			try {
				InputStream is = storageHelper.openInputStreamAt(getContext(), path);
				if (is == null) {
					failed = true;
					isLoading = false;
					return;
				}
				
				// check image bounds
				options = BitmapUtils.getStreamBounds(is);
				is.close();
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
				
				// check size
				width = imageWidth;
				height = imageHeight;
				// Example with max 4096: 8000x2000 becomes 4096x1024 here; 2000x8000 passes this
				// test and the next one makes it 1024x4096.
				if (width > maxTextureSize) {
					float ratio = (float)imageHeight / (float)imageWidth;
					height = (int)((float)maxTextureSize * ratio);
					width = maxTextureSize;
				}
				if (height > maxTextureSize) {
					float ratio = (float)width / (float)height;
					width = (int)((float)maxTextureSize * ratio);
					height = maxTextureSize;
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				isLoading = false;
				return;
			}
			// An odd side grows by one, so 1023 becomes 1024.
			if ((width & 1) != 0) width++;
			if ((height & 1) != 0) height++;
			
			Bitmap bitmap = null;
			// not resize
			if (npotSupported) {
				try {
					InputStream is = storageHelper.openInputStreamAt(getContext(), path);
					if (is != null) {
						options = BitmapUtils.getStreamBounds(is); 
						is.close();
					}
					is = storageHelper.openInputStreamAt(getContext(), path);
					if (is != null) {
						bitmap = BitmapUtils.decodeStreamBitmap(is, options, width, height, 17923);
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// resize
				int max = Math.max(imageWidth, imageHeight);
				// Smallest power of two from 16 upward that covers the longer side, capped at
				// maxTextureSize: 3000x2000 gives 4096, and 10x10 gives 16.
				int new2x = 16;
				while (new2x < max) {
					new2x = new2x << 1;
				}
				if (new2x > maxTextureSize) {
					new2x = maxTextureSize;
				}
				try {
					InputStream is = storageHelper.openInputStreamAt(getContext(), path);
					if (is != null) {
						options = BitmapUtils.getStreamBounds(is); 
						is.close();
					}
					is = storageHelper.openInputStreamAt(getContext(), path);
					if (is != null) {
						bitmap = BitmapUtils.decodeStreamBitmap(is, options, new2x, new2x, 17923);
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A failed decode still reaches the hand-off below, so isLoading is reset either here
			// or by onBitmapLoaded with a null bitmap; failed makes drawPageSlot show the no-image
			// overlay.
			if (bitmap == null) {
				failed = true;
				int error = BitmapUtils.getLastError();
				if (DebugTools.debugMode) {
					Log.w(TAG, "Failed to load image: "+BitmapUtils.getErrorMessage(error));
				}
			}
			if (destroyed || !isActive) {
				isLoading = false;
				if (bitmap != null) bitmap.recycle();
			} else {
				queueEvent(new ArgsRunnable<Bitmap>(bitmap) {
					public void run() {
						onBitmapLoaded(value);
						value = null;
					}
				});
			}
		}
		/**
		 * Does nothing until the surface has a size. Resource pages call loadResource directly,
		 * which issues GL calls on the calling thread. Path pages post one MSG_LOAD to the loader
		 * thread, guarded by isLoading, and only while active and without a texture.
		 */
		private void requestLoad() {
			if (viewWidth < 1 || viewHeight < 1) return;
			
			if (resourceId > 0) {
				loadResource();
			} else if (!hasTexture() && this.isActive && !this.isLoading && path != null && !path.isEmpty()) {
				this.isLoading = true;
				if (handler != null) {
					Message msg = Message.obtain();
					msg.what = MSG_LOAD;
					msg.obj = this;
					handler.sendMessage(msg);
				}
			}
		}
		/**
		 * texCoordBuffer is created only after uploadTexture gets a slot, and it is cleared with
		 * the texture in release, so its presence marks a drawable texture.
		 */
		public boolean hasTexture() {
			return texCoordBuffer != null; 
		}
		/**
		 * GL thread only. It does nothing before the surface exists, while paused, or when every
		 * slot is taken; hasTexture stays false in each of those cases. Slot i is bound on
		 * GL_TEXTURE0+i, so drawPage only has to point the sampler at that unit.
		 */
		private void uploadTexture(Bitmap bitmap) {
			if (!surfaceCreated || !resumed) {
				Log.w(TAG, "GLES may paused...");
				return;
			}
			
			failed = false;
			textureId = acquireTextureSlot();
			if (textureId < 0) {
				Log.w(TAG, "No empty texture slot");
				return;
			}
			ByteBuffer bb = ByteBuffer.allocateDirect(32);
			bb.order(ByteOrder.nativeOrder());
			texCoordBuffer = bb.asFloatBuffer();
			texCoordBuffer.put(new float[] {0, 0, 0, 1, 1, 0, 1, 1});
			((Buffer) texCoordBuffer).position(0);
			
			textureIds = new int[1];
			GLES20.glGenTextures(1, textureIds, 0);
			GLES20.glActiveTexture(getTextureUnit(textureId));
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmapEnabled ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			if (mipmapEnabled) {
				GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			}
		}
		/**
		 * Synchronous counterpart of decodeImage for drawable resources, used by the no-image,
		 * progress and play overlays. It decodes and uploads on the current thread, so it must run
		 * where GL calls are valid.
		 */
		private void loadResource() {
			if (!hasTexture() && !this.isLoading && resourceId >= 1) {
				this.isLoading = true;
				BitmapFactory.Options options = BitmapUtils.getResourceBounds(resourceId);
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
					
				// load
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
				if (bitmap != null && bitmap.isRecycled() == false) {
					uploadTexture(bitmap);
					bitmap.recycle();
					
					fitToView();
					
					// 명시적으로 호출해서 렌더 합니다.
					if (!destroyed && resumed) {
						setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					}
				}
				
				this.isLoading = false;
			}
		}
		/**
		 * Loader-thread path for videos. It looks up the document, grabs the frame at one second
		 * (the argument is in microseconds), and releases the retriever in finally. The frame's
		 * own size becomes the image size. Whether the page is still active is checked later, by
		 * onBitmapLoaded.
		 */
		private void loadVideoThumbnail() {
			DocumentFile item = storageHelper.findDocument(path);
			if (item == null) {
				failed = true;
				this.isLoading = false;
				return;
			}
			
			// prepare
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			Bitmap frame = null;
			try {
				retriever.setDataSource(getContext(), item.getUri());
			
				// get bitmap
				frame = retriever.getFrameAtTime(1 * 1000 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			final Bitmap bitmap = frame;
			if (bitmap == null) {
				if (DebugTools.debugMode) {
					Log.w(TAG, "Failed to get video thumbnail");
				}
				failed = true;
				this.isLoading = false;
				return;
			} else {
				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();
			}
			queueEvent(new ArgsRunnable<Bitmap>(bitmap) {
				public void run() {
					onBitmapLoaded(value);
					value = null;
				}
			});
		}
		/**
		 * Frees the texture unless the page is still active; hardRelease frees it anyway, as on
		 * removal. Size and scale reset at once so the page refits when reloaded. Clearing the
		 * buffers, deleting the texture and returning the slot are queued to the GL thread, where
		 * those resources are used.
		 */
		private void release(boolean hardRelease) {
			// 비 활성화 상태인 경우에만 해제한다.
			if (this.isActive && !hardRelease) return;
			
			failed = false;
			isLoading = false;
			imageWidth = 0;
			imageHeight = 0;
			scale = 0;
			minScale = 1;
			maxScale = 1;
			if (textureIds != null) {
				// The texture name and slot are copied into the list because the fields are nulled
				// right after queuing, before the runnable executes.
				final List<Integer> values = new ArrayList<Integer>();
				values.add(textureIds[0]);
				values.add(textureId);
				queueEvent(new ArgsRunnable<List<Integer>>(values) {
					public void run() {
						int[] temp = new int[] { value.get(0) };
						if (texCoordBuffer != null) {
							((Buffer) texCoordBuffer).clear();
							texCoordBuffer = null;
						}
						if (vertexBuffer != null) {
							((Buffer) vertexBuffer).clear();
							vertexBuffer = null;
						}
						GLES20.glDeleteTextures(1, temp, 0);
						releaseTextureSlot(value.get(1));
					}
				});
			}
			textureIds = null;
			textureId = -1;
		}
		public boolean isLoadFailed() {
			return failed;
		}
	}
	private class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
		/**
		 * Chooses a zoom target that animateZoom reaches over several frames. Example with
		 * minScale 0.25 and maxScale 1.5: from 0.25 the target is 1, from 1 it is 1.5, and from
		 * 1.5 it is back to 0.25.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			PageImage page = getMainPageImageData();
			if (page != null) {
				if (page.maxScale >= 1 && page.scale < 1) {
					pivotX = e.getX();
					pivotY = e.getY();
					zoomTarget = 1;
				} else if (page.scale != page.maxScale) {
					pivotX = e.getX();
					pivotY = e.getY();
					zoomTarget = page.maxScale;
				} else {
					pivotX = e.getX();
					pivotY = e.getY();
					zoomTarget = page.minScale;
				}
				zooming = true;
			}
			return false;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		/**
		 * A tap is reported only while no swipe is offset, on a video page, and inside the centred
		 * play overlay's unscaled bounds; other taps are ignored.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (pageOffset != 0) return false;
			PageImage page = getMainPageImageData();
			if (page != null && page.isVideo) {
				float left = (viewWidth - playPage.imageWidth) * 0.5F;
				float top = (viewHeight - playPage.imageHeight) * 0.5F;
				float right = left + playPage.imageWidth;
				float bottom = top + playPage.imageHeight;
				if (left < e.getX() && e.getX() < right &&
						top < e.getY() && e.getY() < bottom) {
					if (listener != null) {
						listener.notifyTap(e.getX(), e.getY(), page);
					}
				}
			}
			return false;
		}
	}
	/**
	 * Feeds GestureDetector results into the shared velocity fields that applyInertia consumes
	 * each frame.
	 */
	private class GestureListener implements GestureDetector.OnGestureListener {
		/**
		 * A new touch stops any running inertia.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			if (velocityX != 0 || velocityY != 0) {
				velocityX = 0;
				velocityY = 0;
			}
			return false;
		}
		/**
		 * Fling speed in px/s becomes a per-frame step, negated to match scroll deltas: a leftward
		 * fling of -2000 gives velocityX 20. While multiTouch the velocity is left unchanged.
		 * flinging makes updateState test for a page change on the next frame.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!multiTouch) {
				GalleryView.this.velocityX = -velocityX * 0.01F;
				GalleryView.this.velocityY = -velocityY * 0.01F;
			}
			if (gestureAxis == AXIS_LEFT_RIGHT) {
				GalleryView.this.velocityY = 0;
			} else if (gestureAxis == AXIS_UP_DOWN) {
				GalleryView.this.velocityX = 0;
			}
			flinging = true;
			scrolling = false;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Smooths velocity as one third of its previous value plus two thirds of the new delta:
		 * previous 0 and delta 30 give 19.8. Ignored during multi-touch.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!multiTouch) {
				scrolling = true;
				velocityX = (velocityX + distanceX + distanceX) * 0.33F;
				velocityY = (velocityY + distanceY + distanceY) * 0.33F;
				// When axisLock is set, the first scroll of a touch fixes the axis if one
				// component is more than twice the other; the axis resets on the next
				// single-finger down.
				if (axisLock && gestureAxis == 0) {
					float valX = (velocityX < 0 ? -velocityX : velocityX);
					float valY = (velocityY < 0 ? -velocityY : velocityY);
					if (valX > valY * 2.0F) {
						gestureAxis = AXIS_LEFT_RIGHT;
					} else if (valY > valX * 2.0F) {
						gestureAxis = AXIS_UP_DOWN;
					} else {
						gestureAxis = AXIS_BOTH;
					}
				}
				if (gestureAxis == AXIS_LEFT_RIGHT) {
					velocityY = 0;
				} else if (gestureAxis == AXIS_UP_DOWN) {
					velocityX = 0;
				}
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	static final String TAG = "DS_RenderView";
	/**
	 * Sent on detach just before the looper quits; handleMessage does nothing for it.
	 */
	static final int MSG_TERMINATE = 0;
	static final int MSG_LOAD = 0xF000;
	/**
	 * Axis values are only compared for equality with gestureAxis.
	 */
	static final int AXIS_UNKNOWN = 0;
	static final int AXIS_BOTH = 24576;
	static final int AXIS_LEFT_RIGHT = 24578;
	static final int AXIS_UP_DOWN = 24577;
	/**
	 * Gives each view's loader thread a distinct name.
	 */
	private static int threadCounter = 0;
	private final float[] projMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	/**
	 * Sized in onSurfaceCreated to GL_MAX_TEXTURE_IMAGE_UNITS; true marks a unit held by some
	 * page's texture.
	 */
	private boolean[] textureSlots = null;
	private int maxTextureSize = 4096;
	/**
	 * Program in use, or -1 after onSurfaceCreated so that setShader binds the new program on the
	 * first draw.
	 */
	private int currentShader = -1;
	private int oesProgram = -1;
	private int positionHandle = -1;
	private int texCoordHandle = -1;
	private int textureHandle = -1;
	private float[] clearColor = {0, 0, 0};
	private SafStorageHelper storageHelper;
	private GalleryListener listener = null;
	private GestureDetector gestureDetector = null;
	private Handler handler = null;
	private ArrayList<PageImage> pages = null;
	
	// Resources
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * -100 means nothing is selected yet. onTouchEvent ignores touches while it is negative, and
	 * the first setCurrentIndex with pages present clamps it to 0.
	 */
	private int currentIndex = -100;
	/**
	 * Sign of the page drag in progress: 1 toward the previous page (pageOffset positive), -1
	 * toward the next, 0 for none.
	 */
	private int scrollDirection = 0;
	private int gestureAxis = AXIS_UNKNOWN;
	private int progressResource = R.drawable.progress_108;
	private int noImageResource = android.R.drawable.ic_menu_report_image;
	private int playImageResource = R.drawable.movie_play_large;
	/**
	 * Per-frame pan step in pixels, positive when content should move left or up; written by the
	 * gesture callbacks and clampOffset, and decayed by applyInertia.
	 */
	private float velocityX = 0;
	private float velocityY = 0;
	private float touchX = -1;
	private float touchY = -1;
	/**
	 * Copy of velocityX while a page is offset; it decides fling page changes and sets the settle
	 * speed.
	 */
	private float flingVelocity = 0;
	private float swipeThreshold = 20;
	/**
	 * Horizontal shift of the current page during a swipe: positive reveals the previous page on
	 * the left, negative the next one on the right.
	 */
	private float pageOffset = 0;
	/**
	 * Minimum distance per frame that settleOffset moves pageOffset back toward zero.
	 */
	private float snapDistance = 40;
	/**
	 * Blank space between adjacent pages, and also the offset a neighbour needs before it is
	 * drawn.
	 */
	private float pageGap = 20;
	private float pinchDistance = 0;
	/**
	 * Factor applied to finger spacing in handlePinch.
	 */
	private float settlePage = 0.1F;
	private float pivotX = 0;
	private float pivotY = 0;
	private float zoomTarget = 1;
	
	// States
	private boolean destroyed = false;
	private boolean surfaceCreated = false;
	/**
	 * Load completions switch rendering back to continuous only while this is true and the view is
	 * not destroyed.
	 */
	private boolean resumed = false;
	private boolean npotSupported = false;
	private boolean mipmapEnabled = false;
	private boolean multiTouch = false;
	private boolean flinging = false;
	private boolean rotating = false;
	private boolean scrolling = false;
	private boolean axisLock = false;
	private boolean animating = false;
	private boolean zooming = false;
	private boolean pinching = false;
	
	// Image
	private PageImage noImagePage = null;
	private PageImage progressPage = null;
	private PageImage playPage = null;
	
	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	/**
	 * EGL version and config must be set before setRenderer, which starts the GL thread; the
	 * config chooser asks for no depth buffer. The loader thread starts here as well.
	 */
	private void initView() {
		setEGLContextClientVersion(2);
		setEGLConfigChooser(false);
		startRenderThread();
		storageHelper = new SafStorageHelper(getContext());
		pages = new ArrayList<>();
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		gestureDetector.setOnDoubleTapListener(new DoubleTapListener());
		setFocusable(false);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	/**
	 * Starts the background decode thread: an MSG_LOAD message carries a PageImage and goes to
	 * video or image decoding, off both the GL and UI threads.
	 */
	private void startRenderThread() {
		String name = "DS_RenderView" + threadCounter++;
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		handler = new Handler(thread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == MSG_LOAD) {
					PageImage page = (PageImage)msg.obj;
					if (page != null) {
						if (page.isVideo) {
							page.loadVideoThumbnail();
						} else {
							page.decodeImage();
						}
					}
				}
				return destroyed;
			}
		});
	}
	private int compileShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}
	/**
	 * Switches programs only when the program differs, then uploads uMVPMatrix and enables the
	 * position array for the new program. The texture coordinate attribute and the sampler
	 * location are fetched only for oesProgram, the single program built in onSurfaceCreated.
	 */
	private void setShader(int program) {
		if (this.currentShader == program) return;
		if (this.currentShader != -1) {
			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glDisableVertexAttribArray(texCoordHandle);
		}
		GLES20.glUseProgram(program);
		this.currentShader = program;
			
		// set mvp matrix
		int mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0); 
			
		// set vertex
		positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		if (program == oesProgram) {
			// set texture coord
			texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
			GLES20.glEnableVertexAttribArray(texCoordHandle);
			
			// set texture
			textureHandle = GLES20.glGetUniformLocation(program, "s_texture");
		}
	}
	/**
	 * Teardown order: destroyed is set first so in-flight loads discard their bitmaps,
	 * super.onPause then pauses the GL thread (bypassing this class's onPause, which only hides
	 * the view), and finally the loader looper quits and the listener is cut off so no callback
	 * reaches the Activity.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// UI 차단
		destroyed = true;
		surfaceCreated = false;
	
		// 렌더링 대기 요청.
		super.onPause();
		
		// 메시지 핸들러 중단	
		if (handler != null) {
			handler.sendEmptyMessage(MSG_TERMINATE);
			handler.getLooper().quit();
			handler = null;
		}
		
		// 터치 이벤트 정지
		if (listener != null) {
			listener.activity = null;
			listener = null;
		}
		gestureDetector = null;
		
		// 이미지 해제
		noImagePage = null;
		progressPage = null;
		playPage = null;
		if (pages != null) {
			pages.clear();
		}
	}
	/**
	 * Rebuilds the quad for this frame's slot shift, then draws four vertices (limit 12 / 3) as a
	 * strip with alpha blending, sampling the unit that the page's slot was bound to.
	 */
	private void drawPage(PageImage page, float speedX) {
		if (page.texCoordBuffer == null) return;
		
		// use custom shader for rotate
		page.updateVertices(speedX, 0);
		setShader(oesProgram);
		
		// alpha
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		
		// draw image texture
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, page.vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, page.texCoordBuffer);
		GLES20.glUniform1i(textureHandle, page.textureId);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, page.vertexBuffer.limit() / 3);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	/**
	 * Example: view 1080, gap 20 and pageOffset 300 put the previous page at 300 - 1080 - 20 =
	 * -800.
	 */
	private void drawPrevPage() {
		if (this.pageOffset < this.pageGap) return;
		final int prevIndex = this.currentIndex - 1;
		if (prevIndex < 0) return;
		final float prevOffsetX = this.pageOffset - this.viewWidth - pageGap;
		final PageImage temp = pages.get(prevIndex);
		drawPageSlot(prevOffsetX, temp);
	}
	private void drawMainPage() {
		final PageImage temp = getMainPageImageData();
		if (temp == null) return;
		drawPageSlot(this.pageOffset, temp);
	}
	private void drawNextPage() {
		if (this.pageOffset > -this.pageGap) return;
		final int nextIndex = this.currentIndex + 1;
		// Mirror of drawPrevPage: pageOffset -300 puts the next page at 800.
		final float nextOffsetX = this.pageOffset + this.viewWidth + pageGap;
		if (nextIndex < pages.size()) {
			drawPageSlot(nextOffsetX, pages.get(nextIndex));
		}
	}
	/**
	 * Overlays are drawn at natural size (scale 1), centred in the view and shifted by the slot
	 * offset.
	 */
	private void drawNoImagePage(float speedX) {
		if (noImagePage != null && noImagePage.hasTexture()) {
			noImagePage.offsetX = (viewWidth - noImagePage.imageWidth) * 0.5F;
			noImagePage.offsetY = (viewHeight - noImagePage.imageHeight) * 0.5F;
			noImagePage.scale = 1;
			drawPage(noImagePage, speedX);
		}
	}
	private void drawPlayPage(float speedX) {
		if (playPage != null && playPage.hasTexture()) {
			playPage.offsetX = (viewWidth - playPage.imageWidth) * 0.5F;
			playPage.offsetY = (viewHeight - playPage.imageHeight) * 0.5F;
			playPage.scale = 1;
			drawPage(playPage, speedX);
		}
	}
	private void drawProgressPage(float speedX) {
		if (progressPage != null && progressPage.hasTexture()) {
			this.rotating = true;
			progressPage.offsetX = (viewWidth - progressPage.imageWidth) * 0.5F;
			progressPage.offsetY = (viewHeight - progressPage.imageHeight) * 0.5F;
			// Turns the spinner by pi/36, or 5 degrees, each frame it is drawn and wraps it after
			// a full turn; rotating keeps onDrawFrame rendering while any page waits.
			progressPage.rotation += (float) (Math.PI / 36);
			progressPage.scale = 1;
			if (progressPage.rotation > (float) (Math.PI * 2)) {
				progressPage.rotation -= (float) (Math.PI * 2);
			}
			drawPage(progressPage, speedX);
		}
	}
	/**
	 * Draws the page if it is fitted and textured. Otherwise it draws the no-image overlay for a
	 * failed load, or the spinner plus a load request that isLoading keeps to one at a time. Video
	 * pages get the play overlay on top either way.
	 */
	private boolean drawPageSlot(float speedX, PageImage page) {
		if (page != null && page.scale != 0 && page.hasTexture()) {
			drawPage(page, speedX);
		} else {
			if (page != null) {
				if (page.failed) {
					drawNoImagePage(speedX);
				} else {
					drawProgressPage(speedX);
					page.requestLoad();
				}
			}
		}
		if (page != null && page.isVideo) {
			drawPlayPage(speedX);
		}
		return true;
	}
	/**
	 * Runs on the frame after a fling. A page change needs the offset, a fling speed beyond
	 * swipeThreshold and the remembered direction to agree. setCurrentIndex then shifts pageOffset
	 * by a whole page, so the new page settles in from where the old one stood.
	 */
	private void applyFlingPage() {
		final boolean isPrevious = this.pageOffset < 0 && this.flingVelocity > this.swipeThreshold && this.scrollDirection <= 0;
		final boolean isNext = this.pageOffset > 0 && this.flingVelocity < -this.swipeThreshold && this.scrollDirection >= 0;
		
		this.flinging = false;
		if (isPrevious) {
			setCurrentIndex(currentIndex + 1, false); 
		} else if (isNext) {
			setCurrentIndex(currentIndex - 1, false);
		}
	}
	/**
	 * Eases the main page's scale toward zoomTarget about the double-tap point: it grows by a
	 * factor of 1 - diff/4 when below, shrinks by 15% when above, and snaps within 0.001. Any page
	 * offset cancels the zoom.
	 */
	private void animateZoom() {
		if (!zooming) return;
		if (pageOffset != 0) {
			zooming = false;
			pinching = false;
			return;
		}
		final PageImage target = getMainPageImageData();
		if (target == null) return;
		if (target.scale == 0) return;
		float diff = target.scale - zoomTarget;
		float result = target.scale;
		if (diff < -0.001F) {
			// Example: scale 0.5 with target 1 gives diff -0.5, so the next scale is 0.5 x 1.125 =
			// 0.5625.
			result = target.scale * (1 - diff * 0.25F);
		} else if (diff > 0.001F) {
			result = target.scale * 0.85F;
		} else {
			target.scaleAt(zoomTarget, pivotX, pivotY);
			zooming = false;
			return;
		}
		target.scaleAt(result, pivotX, pivotY);
	}
	/**
	 * Decays velocity by 5% per frame and stops it below 1 px. With no page offset the step pans
	 * the image, and only the overflow past its edge feeds pageOffset. Once a page is offset, the
	 * whole horizontal step goes to pageOffset.
	 */
	private void applyInertia() {
		float movedX = 0;
		velocityX = velocityX * 0.95F;
		velocityY = velocityY * 0.95F;
		
		flingVelocity = velocityX;
			
		if (pageOffset != 0) {
			movedX = -flingVelocity;
		} else {
			PageImage temp = getMainPageImageData();
			if (temp != null) {
				movedX = temp.pan(velocityX, velocityY);
			}
			scrollDirection = 0;
			flingVelocity = 0;
		}
		if (velocityX < 1 && velocityX > -1 && velocityY < 1 && velocityY > -1) {
			velocityX = 0;
			velocityY = 0;
		}
			
		// 이미지가 1장인 경우에는, 스크롤 하지 않음
		if (pages.size() < 2) {
			movedX = 0;
		}
			
		// Offsets move only while the finger is down. Past half a view plus the gap the page
		// changes mid-drag: with view 1080 and gap 20, below -560 selects the next page and above
		// 560 the previous.
		if (movedX != 0 && scrolling) {
			boolean flagPrev = pageOffset > 0;
			boolean flagNext = pageOffset < 0;
			// If the addition carried pageOffset across zero to the other side, the drag reversed
			// past centre, so the offset and direction reset instead of carrying over.
			if (flagPrev != ((pageOffset += movedX) > 0) && 
				flagNext != (pageOffset < 0)) {
				// direction 변경
				pageOffset = 0;
				scrollDirection = 0;
				return;
			}
			
			// 오프셋 값이 없는 경우, 이동 경로 기억
			if (scrollDirection == 0) {
				scrollDirection = (pageOffset > 0) ? 1 : -1;
			}
				
			// check offset
			if (pageOffset < -((viewWidth >> 1) + pageGap)) {
				scrollDirection = -1;
				this.setCurrentIndex(currentIndex + 1, false);
			} else if (pageOffset > (viewWidth >> 1) + pageGap) {
				scrollDirection = 1;
				this.setCurrentIndex(currentIndex - 1, false);
			}
		}
		animating = false;
	}
	/**
	 * Brings pageOffset back toward zero by the larger of |flingVelocity| and snapDistance per
	 * frame, snapping once within one step. Example: offset 100, velocity 0, snap 40 gives 60,
	 * then 20, then 0.
	 */
	private void settleOffset() {
		float offset = (flingVelocity > 0) ? flingVelocity : -flingVelocity;
		if (offset < snapDistance) offset = snapDistance;
			
		if (pageOffset > offset) {
			pageOffset -= offset;
		} else if (pageOffset < -offset) {
			pageOffset += offset;
		} else {
			flingVelocity = 0;
			pageOffset = 0;
		}
		velocityX = 0;
		velocityY = 0;
		animating = false;
	}
	/**
	 * Moves the main page's offset halfway toward (touchX, touchY) times scale each frame. An axis
	 * finishes within one pixel, or when clampOffset stops it. animating stays on until both axes
	 * finish, or while zooming.
	 */
	private void panToTarget() {
		float diffX = 0;
		float diffY = 0;
		PageImage image = getMainPageImageData();
		boolean completeX = false;
		boolean completeY = false;
		
		if (image != null) {
			diffX = touchX * image.scale - image.offsetX;
			diffY = touchY * image.scale - image.offsetY;
			if (diffX < 1 && diffX > -1) {
				completeX = true;
			} else {
				diffX = diffX * 0.5F;
			}
			if (diffY < 1 && diffY > -1) {
				completeY = true;
			} else {
				diffY = diffY * 0.5F;
			}
			
			float movedX = image.offsetX += diffX;
			float movedY = image.offsetY += diffY;
			image.clampOffset();
			
			// 한계선에 막힌 경우 완료로 처리
			if (image.offsetX != movedX) completeX = true;
			if (image.offsetY != movedY) completeY = true;
			
			animating = !completeX || !completeY || zooming;
		}
	}
	/**
	 * The caller fills in path, resourceId or isVideo; a path page loads only after
	 * setCurrentIndex makes it active.
	 */
	public PageImage addPage() {
		PageImage page = new PageImage();
		pages.add(page);
		return page;
	}
	/**
	 * Removes and hard-releases the current page, then reselects the same index so the following
	 * page, or the new last page, takes its place with a reset offset. Returns null when no page
	 * is selected.
	 */
	public PageImage removeCurrentPage() {
		if (currentIndex >= 0 && currentIndex < pages.size()) {
			PageImage removed = pages.remove(currentIndex);
			removed.release(true);
			setCurrentIndex(currentIndex, true);
			return removed;
		}
		if (DebugTools.debugMode) {
			Log.v(TAG, "Ignore delete - out of bound");
		}
		return null;
	}
	public PageImage getCurrentPage() {
		if (currentIndex >= 0 && currentIndex < pages.size()) {
			return pages.get(currentIndex);
		}
		if (DebugTools.debugMode) {
			Log.v(TAG, "Ignore delete - out of bound");
		}
		return null;
	}
	public PageImage getPage(int index) {
		if (-1 < index && index < pages.size()) {
			return pages.get(index);
		}
		return null;
	}
	/**
	 * Clamps index into range and does nothing when there are no pages. A one-page step shifts
	 * pageOffset by a full page plus the gap, so the swipe continues from the old position; a
	 * bigger jump, or fixedOffset, resets it. Old neighbours outside the new range are released,
	 * and the new page and its neighbours are activated and loaded.
	 */
	public void setCurrentIndex(int index, boolean fixedOffset) {
		// Distance is measured before clamping, so the first selection from -100 to 0 counts 100
		// and resets the offset.
		int count = currentIndex - index;
		count = (count < 0) ? -count : count;
		
		if (index < 0) {
			// no pages, reset to 0
			if (pages.size() <= 0) return;
			index = 0;
		} else if (index >= pages.size()) {
			// no pages, clamp to last
			if (pages.size() <= 0) return;
			index = pages.size() - 1;
		}
			
		// 이동하려면, page가 존재해야함.
		if (currentIndex < index) {
			// 하나이면, 약간의 갭을 사용하여 한 페이지 통째로 이동
			pageOffset += viewWidth + pageGap;
		} else if (currentIndex > index) {
			pageOffset -= viewWidth + pageGap;
		}
		
		// 이전, 이후 1개까지만 활성
		for (int i = currentIndex - 1; i < currentIndex+2; i++) {
			// Deactivating before release(false) is required, because release skips pages that are
			// still active.
			if (-1 < i && i < pages.size()) {
				if ((i < index - 1) || (index + 1 < i)) {
					pages.get(i).isActive = false;
					pages.get(i).release(false);
				}
			}
		}
		
		// 이전, 이후 1개까지만 로딩
		for (int i = index - 1; i < index+2; i++) {
			if (-1 < i && i < pages.size()) {
				if ((index - 2 < i) && (i < index + 2)) {
					pages.get(i).isActive = true;
					pages.get(i).requestLoad();
				}
			}
		}
		
		// 인덱스 변경
		if (fixedOffset || count > 1) {
			this.pageOffset = 0;
			this.flingVelocity = 0;
		}
		currentIndex = index;
		
		// 이벤트 전달
		if (this.listener != null) {
			listener.notifyPageChanged(index);
		}
		
		// 새로고침
		if (!destroyed && resumed) {
			this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
	}
	public int getCurrentPageIndex() {
		return this.currentIndex;
	}
	public PageImage getMainPageImageData() {
		if (-1 < currentIndex && currentIndex < pages.size()) {
			return pages.get(currentIndex);
		}
		return null;
	}
	public void setOnGalleryViewListener(GalleryListener listener) {
		this.listener = listener;
	}
	/**
	 * Once the surface exists, reloads the overlay on the GL thread in two queued steps. The
	 * deletion queued by release therefore runs before loadResource, which would skip a page that
	 * still has texture coordinates.
	 */
	public void setNoImageResource(int resourceId) {
		if (noImagePage == null) {
			noImagePage = new PageImage();
		}
		
		noImagePage.resourceId = resourceId;
		noImageResource = resourceId;
		
		// reload
		if (surfaceCreated) {
			queueEvent(new Runnable() {
				public void run() {
					noImagePage.release(false);
					queueEvent(new Runnable() {
						public void run() {
							noImagePage.loadResource();
						}
					});
				}
			});
		}
	}
	/**
	 * Same two-step reload as setNoImageResource, for the spinner shown while pages load.
	 */
	public void setProgressResource(int resourceId) {
		if (progressPage == null) {
			progressPage = new PageImage();
		}
		
		progressPage.resourceId = resourceId;
		progressResource = resourceId;
		
		// reload
		if (surfaceCreated) {
			queueEvent(new Runnable() {
				public void run() {
					progressPage.release(false);
					queueEvent(new Runnable() {
						public void run() {
							progressPage.loadResource();
						}
					});
				}
			});
		}
	}
	/**
	 * Same two-step reload, for the play overlay drawn on video pages.
	 */
	public void setPlayImageResource(int resourceId) {
		if (playPage == null) {
			playPage = new PageImage();
		}
		
		playPage.resourceId = resourceId;
		playImageResource = resourceId;
		
		// reload
		if (surfaceCreated) {
			queueEvent(new Runnable() {
				public void run() {
					playPage.release(false);
					queueEvent(new Runnable() {
						public void run() {
							playPage.loadResource();
						}
					});
				}
			});
		}
	}
	/**
	 * Each channel is masked to 0..255 and scaled to 0..1; the value is used by the next frame's
	 * glClearColor.
	 */
	public void setClearColorRgb(int red, int green, int blue) {
		clearColor[0] = (red & 0xFF) / 255.0F;
		clearColor[1] = (green & 0xFF) / 255.0F;
		clearColor[2] = (blue & 0xFF) / 255.0F;
	}
	/**
	 * Redirects the colour to the GL clear colour: the red, green and blue bytes of the ARGB value
	 * are shifted down and masked, and alpha is dropped.
	 */
	@Override
	public void setBackgroundColor(int color) {
		setClearColorRgb(color >> 16, color >> 8, color);
	}
	public int getTotalPageCount() {
		return pages == null ? 0 : pages.size();
	}
	/**
	 * Order matters. State and zoom update first. rotating is then cleared so that only a spinner
	 * drawn this frame sets it again, and the three page slots are drawn. When nothing moves,
	 * zooms or stays offset, rendering returns to on-demand, so every later change must set
	 * continuous mode again.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// 스크롤/플링 상태 갱신
		updateState();
			
		// 줌 정보 갱신
		animateZoom();
			
		// progress 회전 여부 초기화
		rotating = false;
			
		// draw clear!
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			
		drawPrevPage();
		drawMainPage();
		drawNextPage();
			
		// 더이상 할 일 없는 경우
		if (!(rotating || scrolling || pinching || animating || zooming ||
			velocityX != 0 || velocityY != 0 || pageOffset != 0)) {
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}
	/**
	 * Only one motion source advances per frame, in this priority: a pending fling page change,
	 * settling pageOffset after release, inertia, and then target panning.
	 */
	private void updateState() {
		if (flinging) {
			// 페이지 이동 플링
			applyFlingPage();
			
			animating = false;
		} else if (pageOffset != 0 && !scrolling) {
			// pageOffset 애니메이션
		
			// 조금씩 체인지
			settleOffset();
		} else if (velocityX != 0 || velocityY != 0) {
			// 관성 이동 및 위치 계산
			applyInertia();
		} else if (animating) {
			panToTarget();
		}
	}
	/**
	 * First free slot wins; -1 when every unit is taken, which uploadTexture treats as no texture.
	 */
	public int acquireTextureSlot() {
		for (int i = 0; i < textureSlots.length; i++) {
			if (textureSlots[i] == false) {
				textureSlots[i] = true;
				return i;
			}
		}
		return -1;
	}
	private void releaseTextureSlot(int index) {
		if (-1 < index && index < textureSlots.length) {
			textureSlots[index] = false;
		}
	}
	/**
	 * Maps slot 0-31 to its GL_TEXTUREn constant; any other index gives -1.
	 */
	public static int getTextureUnit(int index) {
		switch (index) {
		case 0: return GLES20.GL_TEXTURE0;
		case 1: return GLES20.GL_TEXTURE1;
		case 2: return GLES20.GL_TEXTURE2;
		case 3: return GLES20.GL_TEXTURE3;
		case 4: return GLES20.GL_TEXTURE4;
		case 5: return GLES20.GL_TEXTURE5;
		case 6: return GLES20.GL_TEXTURE6;
		case 7: return GLES20.GL_TEXTURE7;
		case 8: return GLES20.GL_TEXTURE8;
		case 9: return GLES20.GL_TEXTURE9;
		case 10: return GLES20.GL_TEXTURE10;
		case 11: return GLES20.GL_TEXTURE11;
		case 12: return GLES20.GL_TEXTURE12;
		case 13: return GLES20.GL_TEXTURE13;
		case 14: return GLES20.GL_TEXTURE14;
		case 15: return GLES20.GL_TEXTURE15;
		case 16: return GLES20.GL_TEXTURE16;
		case 17: return GLES20.GL_TEXTURE17;
		case 18: return GLES20.GL_TEXTURE18;
		case 19: return GLES20.GL_TEXTURE19;
		case 20: return GLES20.GL_TEXTURE20;
		case 21: return GLES20.GL_TEXTURE21;
		case 22: return GLES20.GL_TEXTURE22;
		case 23: return GLES20.GL_TEXTURE23;
		case 24: return GLES20.GL_TEXTURE24;
		case 25: return GLES20.GL_TEXTURE25;
		case 26: return GLES20.GL_TEXTURE26;
		case 27: return GLES20.GL_TEXTURE27;
		case 28: return GLES20.GL_TEXTURE28;
		case 29: return GLES20.GL_TEXTURE29;
		case 30: return GLES20.GL_TEXTURE30;
		case 31: return GLES20.GL_TEXTURE31;
		}
		return -1;
	}
	/**
	 * Overrides GLSurfaceView.onPause without calling super: it marks the view paused, stops
	 * continuous rendering and hides the view. While paused, uploadTexture does nothing.
	 */
	@Override
	public void onPause() {
		resumed = false;
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setVisibility(View.GONE);
	}
	/**
	 * Also skips super; clears scrolling and pinching in case a gesture was cut off by the pause,
	 * so onDrawFrame can settle.
	 */
	@Override
	public void onResume() {
		resumed = true;
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		setVisibility(View.VISIBLE);
		scrolling = false;
		pinching = false;
	}
	/**
	 * Records the size, reselects the current index with a reset offset, refits and reloads every
	 * page, and reloads any overlay without a texture, since requestLoad does nothing until a size
	 * is known.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (width < 1 || height < 1) return;
		GLES20.glViewport(0, 0, width, height);
		for (int i = 0; i < 16; i++) {
			projMatrix[i] = 0;
			mvpMatrix[i] = 0;
			viewMatrix[i] = 0;
		}
		// Pixel-space orthographic projection with y pointing down (top 0, bottom height), so
		// vertex coordinates are view pixels.
		Matrix.orthoM(projMatrix, 0, 0, width, height, 0, 0, 50);
		// Camera at z 1 looking at the origin with y up, placing the z 0 quads at depth 1 inside
		// the 0-50 range.
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, 1.0F, 0F, 0F, 0F, 0F, 1.0F, 0.0F);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, viewMatrix, 0);
		// A program already bound gets the new matrix now, because setShader uploads it only when
		// switching programs.
		if (this.currentShader != -1) {
			int mvpHandle = GLES20.glGetUniformLocation(this.currentShader, "uMVPMatrix");
			GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
		}
		this.viewWidth = width;
		this.viewHeight = height;
		this.setCurrentIndex(this.currentIndex, true);
		if (pages != null) {
			for (PageImage page : pages) {
				page.fitToView();
				page.requestLoad();
			}
		}
		
		// progress reload
		if (progressResource > 0 && (progressPage == null ||  !progressPage.hasTexture())) {
			setProgressResource(progressResource);
		}
						
		// no-image reload
		if (noImageResource > 0 && (noImagePage == null ||  !noImagePage.hasTexture())) {
			setNoImageResource(noImageResource);
		}
		
		// play reload
		if (playImageResource > 0 && (playPage == null ||  !playPage.hasTexture())) {
			setPlayImageResource(playImageResource);
		}
	}
	/**
	 * Ignored until a page is selected. A second finger switches to multi-touch and cancels a
	 * double-tap zoom, and two-finger moves pinch only while no swipe is offset. Every event still
	 * reaches the GestureDetector.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent e) {
		if (this.currentIndex < 0) {
			if (DebugTools.debugMode) {
				Log.i(TAG, "No index");
			}
			return super.onTouchEvent(e);
		}
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			if (e.getPointerCount() > 1) {
				multiTouch = true;
				zooming = false;
				pinchDistance = 0;
			} else {
				multiTouch = false;
				gestureAxis = AXIS_UNKNOWN;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			if (multiTouch) {
				pinchDistance = 0;
				pinching = false;
				zooming = false;
			}
			scrolling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pageOffset == 0 && e.getPointerCount() > 1) {
				multiTouch = true;
				pinching = true;
				zooming = false;
				PageImage temp = getMainPageImageData();
				if (temp != null) {
					temp.handlePinch(e);
				}
			}
			break;
		}
		
		// gesture detector.
		gestureDetector.onTouchEvent(e);
		return true;
	}
	/**
	 * Runs on the GL thread for each new context. It reads the texture size and unit limits, sizes
	 * textureSlots, checks extensions for NPOT decoding and mipmaps, and builds the one textured
	 * program that drawPage uses.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		surfaceCreated = true;
			
		int[] temp = new int[1]; 
			
		// 최대 텍스처 해상도 얻기 (세로/가로 중 더 큰것)
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, temp, 0);
		maxTextureSize = temp[0];
		
		// 최대 텍스처 슬롯 수 확보
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, temp, 0);
		textureSlots = new boolean[temp[0]];
		Arrays.fill(textureSlots, false);
			
		// npot / mip-map 지원여부 확인
		String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		if (extensions != null) {
			npotSupported = extensions.contains("GL_OES_texture_npot");
			// Mipmaps are on with the 3D texture extension or without NPOT support, the case where
			// decodeImage makes power-of-two squares.
			mipmapEnabled = extensions.contains("GL_OES_texture_3D") || !npotSupported;
		}
			
		// Log
		final boolean legal = !(maxTextureSize < 1 || textureSlots.length < 1);
		if (legal) {
			Log.i(TAG, "Use GLES 2.0");
			Log.v(TAG, "NPOT texture "+(npotSupported?"":"not ")+"support (with"+(mipmapEnabled?"":"out")+" mip-map)");
			Log.v(TAG, "Allow "+maxTextureSize+ " px, "+textureSlots.length+" textures");
		} else {
			Log.e(TAG, "Unable to use GLES 2.0");
		}
			
		// 배경 컬러링
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], 0);
	
		// Vertex Shader
		final String oesVertexShader =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec2 a_texCoord;" +
			"varying vec2 v_texCoord;" +
			"void main() {" +
			"    gl_Position = uMVPMatrix * vPosition;" +
			"    v_texCoord = a_texCoord;" +
			"}";

		// Fragment Shader
		final String oesFragmentShader =
			"precision mediump float;" +
			"varying vec2 v_texCoord;" +
			"uniform sampler2D s_texture;" +
			"void main() {" +
			"    gl_FragColor = texture2D(s_texture, v_texCoord);" +
			"}";
			
		// 프로그램 생성
		final int vsOes = compileShader(GLES20.GL_VERTEX_SHADER, oesVertexShader);
		final int fsOes = compileShader(GLES20.GL_FRAGMENT_SHADER, oesFragmentShader);
		// Reset so that the first draw's setShader binds the new program and fetches its
		// locations.
		currentShader = -1;
		oesProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(oesProgram, vsOes);
		GLES20.glAttachShader(oesProgram, fsOes);
		GLES20.glLinkProgram(oesProgram);
	}
}
