/*
 * Draws up to 32 camera channel tiles with OpenGL ES 2.0 and turns touch input into calls on a
 * layout module, a PTZ joystick and an activity listener. The GL thread calls onSurfaceCreated,
 * which builds the three shader programs and eight textures, then onSurfaceChanged, which builds
 * the pixel-space matrix, then onDrawFrame. onDrawFrame draws each on-screen channel as native YUV
 * video or the fallback texture, adds picture, text and digit overlays and borders, then draws the
 * floating channel and the PTZ overlay. Channels are indexed by id, sortOrder maps display slots
 * to ids, and highResIndex picks the slot whose channel is active. Nothing is drawn until
 * setRenderModule has supplied a layout module.
 */
package com.tallazo.security.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tallazo.security.download.Dra2JniLib;
import com.tallazo.security.view.element.CaptureFrame;
import com.tallazo.security.view.element.PictureView;
import com.tallazo.security.view.element.Quad;
import com.tallazo.security.view.element.TextOverlay;
import com.tallazo.security.view.layout.LayoutModule;
import com.tallazo.security.view.layout.PtzJoystick;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kr.co.hcncctv.surveillance.R;

/**
 * Acts as its own renderer: GL callbacks and the draw helpers run on the GL thread, while the
 * touch handlers and the public setters run on the UI thread and share the same fields.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * The three matrices are rebuilt in onSurfaceChanged; mvpMatrix is projection times view, and
     * setShader uploads it to each program it switches to.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Eight GL texture names: units 0 to 2 are sampled as Y, U and V, unit 3 holds the fallback
     * image, 4 the digit strip, 5 the text overlay (512x64), 6 the picture (1024x512) and 7
     * drawBitmapAt (128x128).
     */
    private int[] textureIds = new int[8];
    /**
     * -1 means no program is bound, so the next setShader call always switches; onSurfaceCreated
     * resets it because a new context has no program in use.
     */
    private int currentProgram = -1;
    private int channelProgram = -1;
    private int yuvProgram = -1;
    private int colorProgram = -1;
    /**
     * Replaced by the GL_MAX_TEXTURE_SIZE query in onSurfaceCreated; drawYuvChannel uses it for
     * the native update and as the texture coordinate scale.
     */
    private int maxTextureSize = 4096;
    /**
     * Attribute and uniform locations belong to currentProgram and are looked up again by
     * setShader whenever the program changes.
     */
    private int positionLocation = -1;
    private int texCoordLocation = -1;
    private int yTextureLocation = -1;
    private int uTextureLocation = -1;
    private int vTextureLocation = -1;
    private int textureLocation = -1;
    private int colorLocation = -1;
    /**
     * Scratch space for drawColoredRect: four vertices of x, y, z in triangle-strip order.
     */
    private float[] vertexCoords = new float[12];
    private FloatBuffer vertexBuffer = null;
    /**
     * Indexed by channel id; initView makes channels[i].channelId equal i, which getChannel and
     * the pictures[ch.channelId] lookups rely on.
     */
    private CaptureFrame[] channels = new CaptureFrame[32];
    private CaptureFrame highResChannel = null;
    /**
     * Drawn after all other channels so it stacks on top; setHighResChannel sets it together with
     * highResChannel.
     */
    private CaptureFrame floatingChannel = null;
    /**
     * Capped at 32 by setChannelCount; onDrawFrame draws channel ids below this count.
     */
    private int channelCount;
    private TextOverlay[] textOverlays = new TextOverlay[32];
    private PictureView[] pictures = new PictureView[32];
    /**
     * Slot-to-channel-id table; findSortIndex is its inverse, and moveChannel reorders it in
     * place.
     */
    private int[] sortOrder = new int[32];
    /**
     * Slot index, not channel id; getActiveIndex turns it into an id through sortOrder.
     */
    public int highResIndex;
    private LayoutModule renderModule = null;
    private PtzJoystick ptzModule = null;
    public ActivityCallbacks renderListener = null;
    private GestureDetector gestureDetector = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Drag origin from the last one-pointer DOWN in PTZ mode.
     */
    private float touchX = 0.0f;
    private float touchY = 0.0f;
    /**
     * Half the two-finger distance when the pinch began; 0 means no baseline yet.
     */
    private float pinchDistance = 0.0f;
    /**
     * Set from the GL_EXTENSIONS string and passed to the native texture update as 1 or 0.
     */
    private boolean npotSupported = false;
    public boolean longPressEnabled = true;
    public boolean doubleTapEnabled = true;
    public boolean overlayEnabled = true;
    private boolean ptzMode = false;
    /**
     * While true, onDrawFrame keeps requesting frames so the view redraws continuously during a
     * touch.
     */
    private boolean touching = false;
    private boolean multiTouch = false;
    /**
     * Set by onLongPress; while true, onTouchEvent sends moves and the release to onTouchAction
     * instead of onFling.
     */
    private boolean longPressing = false;
    // Border colors as R, G, B, A
    private static final float[] COLOR_NONE = new float[]  {0.0f, 0.0f, 0.0f, 0.0f};
    private static final float[] COLOR_GREEN = new float[] {0.2f, 1.0f, 0.2f, 1.0f};
    private static final float[] COLOR_RED = new float[] {1.0f, 0.2f, 0.2f, 1.0f};

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Linear search of sortOrder for a channel id; an id that is not found returns slot 0.
     * Example: with sortOrder {2, 0, 1, ...}, target 0 returns 1.
     */
    private int findSortIndex(int target) {
        for (int i = 0; i < 32; ++i) {
            if (target == this.sortOrder[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reserves width x height RGBA storage with no pixel data, so later texSubImage2D calls can
     * update it in place from the origin; any bitmap uploaded this way must fit inside that size.
     */
    private void allocateTexture(int glUnit, int jniId, int width, int height) {
        GLES20.glActiveTexture(glUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, jniId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }
    /**
     * False when the frame is under 1 px wide or tall, or lies wholly outside the surface.
     * Example: left -50 and right -1 gives right < 0, so it is skipped.
     */
    private boolean isOnScreen(CaptureFrame frame) {
        float left = frame.getLeft();
        float top = frame.getTop();
        float right = frame.getRight();
        float bottom = frame.getBottom();
        return (right - left < 1.0f) || (bottom - top < 1.0f) ||
                (left > this.surfaceWidth) || (right < 0.0f) ||
                (top > this.surfaceHeight) || (bottom < 0.0f) ? false : true;
    }

    /**
     * The top edge is raised by the frame height times the module's spacing, so the border also
     * encloses the label area above the tile. Example: top 100, bottom 300 and spacing 0.1 give a
     * border top of 80. Four 2 px strips are drawn with borderMode as the color code.
     */
    private void drawBorder(CaptureFrame frame, int borderMode) {
        float left = frame.getLeft();
        float right = frame.getRight();
        float top = frame.getTop() - (frame.getBottom() - frame.getTop()) * this.renderModule.getSpacing();
        float bottom = frame.getBottom();
        drawColoredRect(left, top, right, top + 2.0f, borderMode);
        drawColoredRect(right - 2.0f, top, right, bottom, borderMode);
        drawColoredRect(left, bottom - 2.0f, right, bottom, borderMode);
        drawColoredRect(left, top, left + 2.0f, bottom, borderMode);
    }

    /**
     * Color code 1 draws green, any negative value red, and anything else all-zero RGBA.
     */
    private void drawColoredRect(float left, float top, float right, float bottom, int color) {
        this.vertexCoords[0] = left;
        this.vertexCoords[1] = top;
        this.vertexCoords[2] = 0.0f;
        this.vertexCoords[3] = right;
        this.vertexCoords[4] = top;
        this.vertexCoords[5] = 0.0f;
        this.vertexCoords[6] = left;
        this.vertexCoords[7] = bottom;
        this.vertexCoords[8] = 0.0f;
        this.vertexCoords[9] = right;
        this.vertexCoords[10] = bottom;
        this.vertexCoords[11] = 0.0f;
        // Allocated once, at 12 floats of 4 bytes each, as a direct buffer in native byte order,
        // which glVertexAttribPointer needs.
        if (this.vertexBuffer == null) {
            ByteBuffer bytes = ByteBuffer.allocateDirect(this.vertexCoords.length * 4);
            bytes.order(ByteOrder.nativeOrder());
            this.vertexBuffer = bytes.asFloatBuffer();
        }
        // put advances the position, so it is rewound both before writing and before GL reads from
        // the start.
        this.vertexBuffer.position(0);
        this.vertexBuffer.put(this.vertexCoords);
        this.vertexBuffer.position(0);
        // The program must be bound first because positionLocation and colorLocation are looked up
        // for the bound program.
        setShader(this.colorProgram);
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
        int color2 = this.colorLocation;
        if (color == 1) {
            GLES20.glUniform4fv(color2, 1, COLOR_GREEN, 0);
        } else if (color < 0) {
            GLES20.glUniform4fv(color2, 1, COLOR_RED, 0);
        } else {
            GLES20.glUniform4fv(color2, 1, COLOR_NONE, 0);
        }
        // 12 / 3 gives 4 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexCoords.length / 3);
    }

    /**
     * Used for frames that are not YUV: samples unit 3, which onSurfaceCreated filled with the
     * bundled fallback bitmap.
     */
    private void drawChannelVideo(CaptureFrame frame) {
        frame.quad.reset();
        setShader(this.channelProgram);
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, frame.quad.vertices());
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, frame.quad.texCoords());
        GLES20.glUniform1i(this.textureLocation, 3);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, frame.quad.vertices().limit() / 3);
    }
    /**
     * Uploads the overlay bitmap into unit 5 on every call, then draws it where place puts it
     * relative to the frame and spacing. For a YUV frame with all three values non-negative, it
     * also draws eight glyphs from the digit texture in unit 4.
     */
    private void drawTextOverlay(TextOverlay overlay, CaptureFrame frame) {
        if (!this.overlayEnabled) {
            return;
        }
        setShader(this.channelProgram);
        // Blending is turned off on every exit so the video and border draws that follow are not
        // blended.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        Bitmap bitmap = overlay.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[5]);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        overlay.place(frame, this.renderModule.getSpacing());
        overlay.update();
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, overlay.quad.vertices());
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, overlay.quad.texCoords());
        GLES20.glUniform1i(this.textureLocation, 5);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, overlay.quad.vertices().limit() / 3);
        // A negative value in any of the three fields turns the whole digit row off.
        if (frame.isYuv() && overlay.firstValue >= 0 && overlay.secondValue >= 0 && overlay.thirdValue >= 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[4]);
            // Two digits per value, -1 marks a separator
            int[] targetRow = new int[]{overlay.firstValue / 10, overlay.firstValue % 10, -1, overlay.secondValue / 10, overlay.secondValue % 10, -1, overlay.thirdValue / 10, overlay.thirdValue % 10, -1};
            // Only eight of the nine entries are drawn, so the trailing separator is skipped.
            // Example: values 24, 3 and 9 give 2, 4, -1, 0, 3, -1, 0, 9.
            for (int i = 0; i < 8; i++) {
                overlay.placeDigit(frame, i, this.renderModule.getSpacing());
                overlay.setDigit(targetRow[i]);
                GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, overlay.quad.vertices());
                GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, overlay.quad.texCoords());
                GLES20.glUniform1i(this.textureLocation, 4);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, overlay.quad.vertices().limit() / 3);
            }
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * onDrawFrame calls this only for YUV frames. The bitmap is uploaded into unit 6 after place
     * has positioned the quad; it must fit the 1024x512 storage.
     */
    private void drawPicture(PictureView picture, CaptureFrame frame) {
        if (!this.overlayEnabled) {
            return;
        }
        Bitmap bitmap = picture.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        setShader(this.channelProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[6]);
        picture.place(frame);
        if (!bitmap.isRecycled()) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, picture.quad.vertices());
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, picture.quad.texCoords());
        GLES20.glUniform1i(this.textureLocation, 6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, picture.quad.vertices().limit() / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The native call updates the textures for this channel and returns at least two floats, which
     * go to setTexTransform with a scale of 1/maxTextureSize. Example: with a 4096 limit, the
     * scale is about 0.000244. The Y, U and V samplers read units 0, 1 and 2.
     */
    private void drawYuvChannel(CaptureFrame frame) {
        float[] coords = Dra2JniLib.updateTexture(frame.channelId, this.npotSupported ? 1 : 0, this.maxTextureSize, this.textureIds);
        float texScale = 1.0f / this.maxTextureSize;
        frame.quad.setTexTransform(texScale, texScale, coords[0], coords[1]);
        setShader(this.yuvProgram);
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, frame.quad.vertices());
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, frame.quad.texCoords());
        GLES20.glUniform1i(this.yTextureLocation, 0);
        GLES20.glUniform1i(this.uTextureLocation, 1);
        GLES20.glUniform1i(this.vTextureLocation, 2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, frame.quad.vertices().limit() / 3);
    }

    /**
     * The client version must be set before setRenderer, and setRenderMode only after it. In
     * RENDERMODE_WHEN_DIRTY frames are drawn only on requestRender.
     */
    private void initView() {
        setEGLContextClientVersion(2);
        // false asks GLSurfaceView for a config without a depth buffer; the 2D tiles are drawn in
        // call order.
        setEGLConfigChooser(false);
        setFocusable(false);
        this.gestureDetector = new GestureDetector(getContext(), new GestureHandler());
        this.gestureDetector.setOnDoubleTapListener(new DoubleTapHandler());
        // All 32 channels, overlays and pictures are created up front, so the array slots are
        // never null.
        for (int i = 0; i < 32; i++) {
            this.channels[i] = new CaptureFrame();
            this.channels[i].channelId = i;
            this.textOverlays[i] = new TextOverlay();
            this.textOverlays[i].index = i;
            this.pictures[i] = new PictureView();
            this.pictures[i].index = i;
        }
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Returns the shader handle for onSurfaceCreated to attach and link; the compile status is not
     * read here.
     */
    private int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Each event goes to the joystick first, then becomes pinch or drag calls on the listener.
     * With no listener set, the whole event is dropped, including the joystick update.
     */
    private void handlePtzTouch(MotionEvent event) {
        if (this.renderListener == null) {
            return;
        }
        if (this.ptzModule != null) {
            this.ptzModule.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            // With two or more pointers the baseline is half the distance between the first two;
            // for example, 300 px apart gives 150.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    this.multiTouch = true;
                    float dx = event.getX(0) - event.getX(1);
                    float dy = event.getY(0) - event.getY(1);
                    this.pinchDistance = ((float) Math.sqrt((dx * dx) + (dy * dy))) * 0.5f;
                } else {
                    this.multiTouch = false;
                    this.touchX = event.getX();
                    this.touchY = event.getY();
                }
                this.touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
                // Each lift, including one finger of a pinch, reports the active channel and
                // clears the pinch baseline, so the next two-finger move starts a new one.
                this.renderListener.onModeChanged(getActiveIndex());
                this.pinchDistance = 0.0f;
                this.touching = false;
                break;
            // The pinch change is measured against the baseline from the gesture start, which is
            // not updated while moving. A one-finger drag is measured from the down point. Once a
            // second finger has been seen, it is ignored until a one-pointer DOWN clears
            // multiTouch.
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    this.multiTouch = true;
                    float dx2 = event.getX(0) - event.getX(1);
                    float dy2 = event.getY(0) - event.getY(1);
                    float dist = ((float) Math.sqrt((dx2 * dx2) + (dy2 * dy2))) * 0.5f;
                    // The first two-finger move after a reset only records the baseline. Later
                    // moves send the change, e.g. baseline 150 and current 180 pass +30 to
                    // scrollDirection.
                    if (this.pinchDistance == 0.0f) {
                        this.pinchDistance = dist;
                        break;
                    } else if (this.ptzModule != null) {
                        int dir = this.ptzModule.scrollDirection(dist - this.pinchDistance);
                        this.renderListener.onRangeChanged(dir, getActiveIndex());
                        break;
                    }
                } else if (!this.multiTouch) {
                    // Example: a down at (100, 100) and a move to (140, 90) pass dx 40 and dy -10
                    // to updateDirection.
                    float dx3 = event.getX() - this.touchX;
                    float dy3 = event.getY() - this.touchY;
                    if (this.ptzModule != null) {
                        float flag = this.ptzModule.updateDirection(dx3, dy3);
                        this.renderListener.onZoomChanged(this.ptzModule.direction, flag, getActiveIndex());
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Does nothing when the program is already bound, which keeps repeated draws cheap. Otherwise
     * it disables the old arrays, binds the program, enables vPosition (and a_texCoord for the
     * textured programs), uploads the MVP matrix and refreshes the sampler or color locations.
     */
    private void setShader(int program) {
        if (this.currentProgram == program) {
            return;
        }
        if (this.currentProgram != -1) {
            GLES20.glDisableVertexAttribArray(this.positionLocation);
            GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        }
        GLES20.glUseProgram(program);
        this.currentProgram = program;
        this.positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // The color program has no a_texCoord attribute, so its texture coordinate array is never
        // enabled.
        if (program != this.colorProgram) {
            this.texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
            GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        }
        int mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        // Uniform values are stored per program, so the matrix must be sent each time a program is
        // bound.
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, this.mvpMatrix, 0);
        if (program == this.yuvProgram) {
            this.yTextureLocation = GLES20.glGetUniformLocation(program, "y_texture");
            this.uTextureLocation = GLES20.glGetUniformLocation(program, "u_texture");
            this.vTextureLocation = GLES20.glGetUniformLocation(program, "v_texture");
        } else if (program == this.channelProgram) {
            this.textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
        } else if (program == this.colorProgram) {
            this.colorLocation = GLES20.glGetUniformLocation(program, "vColor");
        }
    }

    /**
     * Bounded by channelCount, unlike setOsdText, which accepts any index below 32.
     */
    public void setPictureText(int index, String text) {
        if (index >= 0 && index < this.channelCount) {
            this.pictures[index].setText(text);
            this.pictures[index].rebuild();
        }
    }

    /**
     * After resetChannels sets stableFrames to 5, each report of an unchanged size counts it down.
     * A different size records the new size and drops the count to 0. Once at 0, a repeat of the
     * recorded size sets -1, and a new size is just recorded. Example: five 1920x1080 reports take
     * 5 to 0, and a sixth sets -1.
     */
    public void updateChannelState(int channelId, int width, int height) {
        if (channelId < 0) {
            return;
        }
        if (channelId < 32) {
            CaptureFrame frame = this.channels[channelId];
            frame.streamWidth = width;
            frame.streamHeight = height;
            if (frame.stableFrames > 0) {
                if (width == frame.lastWidth && height == frame.lastHeight) {
                    frame.stableFrames--;
                    return;
                } else {
                    frame.lastWidth = frame.streamWidth;
                    frame.lastHeight = frame.streamHeight;
                    frame.stableFrames = 0;
                    return;
                }
            }
            if (width == frame.lastWidth && height == frame.lastHeight) {
                frame.stableFrames = -1;
            } else {
                frame.lastWidth = frame.streamWidth;
                frame.lastHeight = frame.streamHeight;
            }
        }
    }

    public void resetModule() {
        if (this.renderModule != null) {
            this.renderModule.layoutChannels(true, true);
            this.renderModule.recenter();
        }
    }

    /**
     * Passes the sortOrder array itself, so the receiver sees later reorders.
     */
    public void notifySortChanged() {
        if (this.renderListener != null) {
            this.renderListener.onCursorFields(this.sortOrder);
        }
    }

    /**
     * Both positions are clamped to the slots in use, and the entries in between shift one place
     * toward from. Example: {0,1,2,3} with from 0 and to 2 becomes {1,2,0,3}; from 2 and to 0
     * gives {2,0,1,3}. highResIndex is left unchanged, so getActiveIndex may now name another
     * channel.
     */
    public void moveChannel(int from, int to) {
        if (from < 0) {
            from = 0;
        }
        if (to < 0) {
            to = 0;
        }
        if (from >= this.channelCount) {
            from = this.channelCount - 1;
        }
        if (to >= this.channelCount) {
            to = this.channelCount - 1;
        }
        if (from == to) {
            return;
        }
        int origin = this.sortOrder[from];
        if (from < to) {
            System.arraycopy(this.sortOrder, from + 1, this.sortOrder, from, to - from);
        } else {
            System.arraycopy(this.sortOrder, to, this.sortOrder, to + 1, from - to);
        }
        this.sortOrder[to] = origin;
    }

    /**
     * Looks up by channel id; returns null outside 0 to 31.
     */
    public CaptureFrame getChannel(int index) {
        if (index < 0) {
            return null;
        }
        if (index < 32) {
            return this.channels[index];
        }
        return null;
    }

    /**
     * Looks up by display slot through sortOrder.
     */
    public CaptureFrame getSortedChannel(int index) {
        if (index < 0) {
            return null;
        }
        if (index < 32) {
            int channel = this.sortOrder[index];
            return this.channels[channel];
        }
        return null;
    }

    /**
     * index is a display slot; the listener receives the touch point and the channel id in that
     * slot.
     */
    public void onChannelTouch(MotionEvent event, int index) {
        if (index < 0 || index >= this.channelCount) {return;}
        CaptureFrame frame = getSortedChannel(index);
        if (frame == null) {return;}
        if(this.renderListener == null) return;
        this.renderListener.postTimeChanged(event.getX(), event.getY(), frame.channelId);
    }

    /**
     * Issues GL calls directly, so it only works on the GL thread inside a draw pass. The bitmap
     * goes to unit 7 and must fit the 128x128 storage allocated there.
     */
    public void drawBitmapAt(Bitmap bitmap, Quad quad, float left, float top, float width, float height) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        setShader(this.channelProgram);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[7]);
        quad.setRect(left, top, left + width, top + height);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        GLES20.glVertexAttribPointer(this.positionLocation, 3, GLES20.GL_FLOAT, false, 0, quad.vertices());
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, quad.texCoords());
        GLES20.glUniform1i(this.textureLocation, 7);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quad.vertices().limit() / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    /**
     * One bit per channel id, e.g. channel 5 gives 32; channel 31 sets the sign bit.
     */
    public int getHighChannelFlag() {
        if (this.highResChannel != null) {
            return 1 << this.highResChannel.channelId;
        }
        return 0;
    }

    public int getHighResChannel() {
        if (this.highResChannel != null) {
            return this.highResChannel.channelId;
        }
        return -1;
    }

    public CaptureFrame getHighresVideo() {
        return this.highResChannel;
    }

    /**
     * Zero while a high-resolution channel is chosen; otherwise sets a bit for each channel with a
     * positive view size, e.g. channels 0 and 2 give 5.
     */
    public int getLowChannelFlag() {
        if (this.highResChannel != null) {
            return 0;
        }
        int flags = 0;
        for (int i = 0; i < 32; i++) {
            CaptureFrame ch = this.channels[i];
            if (ch.viewWidth > 0.0f && ch.viewHeight > 0.0f) {
                flags |= 1 << (i + 0);
            }
        }
        return flags;
    }

    public LayoutModule getRenderModule() {
        return this.renderModule;
    }

    /**
     * Returns null, not an empty array, when there is no module or no channel has both a view area
     * and a stream size.
     */
    public CaptureFrame[] getVisibleChannels() {
        if (this.renderModule == null) {return null;}
        List<CaptureFrame> visible = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            CaptureFrame ch = this.channels[i];
            if (ch.viewWidth > 0.0f && ch.viewHeight > 0.0f && ch.streamWidth > 0 && ch.streamHeight > 0) {
                visible.add(ch);
            }
        }
        if (visible.isEmpty()) {return null;}
        return (CaptureFrame[]) visible.toArray(new CaptureFrame[visible.size()]);
    }

    /**
     * No bounds check: an index outside 0 to 31 throws ArrayIndexOutOfBoundsException.
     */
    public Bitmap getOsdBitmap(int index) {
        return this.textOverlays[index].getBitmap();
    }
    public Bitmap getPictureBitmap(int index) {return this.pictures[index].getBitmap();}
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // super.onPause is GLSurfaceView's, which pauses the GL thread; this class's own onPause
        // override only changes render mode and visibility.
        super.onPause();
        resetChannels();
        if(this.renderListener != null) {
            // The listener's activity reference is cleared before the listener is dropped.
            this.renderListener.activity = null;
            this.renderListener = null;
        }
        this.ptzModule = null;
        this.renderModule = null;
        this.gestureDetector = null;
    }

    /**
     * Draw order sets stacking: channels in slot order, then the active channel's green border
     * over its neighbours, then the floating channel over everything, then the PTZ overlay.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared even with no module, so the screen shows only the clear color until one is set.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (this.renderModule == null) {
            Log.e("3R_RenderView", "No render module");
            return;
        }
        // The module advances before any frame position is read, so this pass draws the updated
        // layout.
        this.renderModule.tick();
        // Read once, so the skip in the loop and the final draw use the same channel even if the
        // UI thread changes the field.
        CaptureFrame floating = this.floatingChannel;
        // i is a channel id here, and the pictures and textOverlays arrays use the same index.
        for (int i = 0; i < this.channelCount; i++) {
            CaptureFrame ch = this.channels[i];
            if (ch != floating && isOnScreen(ch)) {
                if (ch.isYuv()) {
                    drawYuvChannel(ch);
                    drawPicture(this.pictures[i], ch);
                } else {
                    drawChannelVideo(ch);
                }
                drawTextOverlay(this.textOverlays[i], ch);
                // The active channel is left out here so its green border can be drawn after all
                // its neighbours.
                if(ch.channelId != this.getActiveIndex())
                    drawBorder(ch, ch.borderMode);
            }
        }
        // The active id can be at or above channelCount, for example after moveChannel or setSort;
        // then no active border is drawn.
        if (getActiveIndex() < this.channelCount) {
            CaptureFrame activeCh = this.channels[getActiveIndex()];
            if (activeCh != floating && isOnScreen(activeCh)) {
                drawBorder(activeCh, 1);
            }
        }
        if (floating != null && isOnScreen(floating)) {
            if (floating.isYuv()) {
                drawYuvChannel(floating);
                drawPicture(this.pictures[floating.channelId], floating);
            } else {
                drawChannelVideo(floating);
            }
            drawTextOverlay(this.textOverlays[floating.channelId], floating);
            drawBorder(floating, (floating.channelId == getActiveIndex()) ? 1 : floating.borderMode);
        }
        if (this.ptzMode && this.ptzModule != null && getActiveIndex() < this.channelCount) {
            CaptureFrame activeCh2 = this.channels[getActiveIndex()];
            this.ptzModule.draw(activeCh2, this.surfaceWidth, this.surfaceHeight, this.multiTouch);
        }
        // In RENDERMODE_WHEN_DIRTY, this keeps frames coming while a finger is down or the module
        // reports it is busy; after that, drawing stops until the next requestRender.
        if (this.touching || this.renderModule.isBusy()) {
            requestRender();
        }
    }

    /**
     * GLSurfaceView.onPause is not called here, so the GL thread and its context keep running
     * while the view is hidden.
     */
    @Override
    public void onPause() {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setVisibility(GONE);
    }

    @Override
    public void onResume() {
        setVisibility(VISIBLE);
        requestRender();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero-sized surface is ignored, leaving the old matrices and layout in place.
        if (width < 1 || height < 1) {return;}
        GLES20.glViewport(0, 0, width, height);
        for (int i = 0; i < 16; i++) {
            this.projectionMatrix[i] = 0.0f;
            this.mvpMatrix[i] = 0.0f;
            this.viewMatrix[i] = 0.0f;
        }
        // With top at 0 and bottom at height, units are pixels and y grows downward. Example: on a
        // 1080x1920 surface, point (540, 960) maps to clip (0, 0).
        Matrix.orthoM(this.projectionMatrix, 0, 0.0f, width, height, 0.0f, 0.0f, 50.0f);
        // The eye sits at z = 1 looking at the origin, so the z = 0 quads lie within the 0 to 50
        // depth range.
        Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
        // setShader skips re-binding the current program, so the new matrix is pushed to it here.
        if (this.currentProgram != -1) {
            int mvpLocation = GLES20.glGetUniformLocation(this.currentProgram, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, this.mvpMatrix, 0);
        }
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        if (this.renderModule != null) {
            // The module gets the new size and lays the channels out again before the listener is
            // told.
            this.renderModule.setScreenSize(width, height);
            this.renderModule.layoutChannels(false, true);
        }
        if (this.renderListener != null) {
            this.renderListener.postReset();
        }
    }

    /**
     * Runs for each new EGL context, so every program and texture from an earlier context is
     * rebuilt here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] props = new int[1];
        this.currentProgram = -1;
        // maxTextureSize is passed to the native update and sets the texture coordinate scale.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, props, 0);
        this.maxTextureSize = props[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, props, 0);
        // Read only for the log line.
        int texUnits = props[0];
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extensions != null) {
            this.npotSupported = extensions.contains("GL_OES_texture_npot");
        }
        if (this.maxTextureSize < 1) {
            Log.e("3R_RenderView", "Unable to use GLES 2.0");
        } else {
            Log.v("3R_RenderView", "Use GLES 2.0: NPOT texture" + (this.npotSupported ? " " : " not ") + "support (" + this.maxTextureSize + " px, " + texUnits + " units)");
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // This fragment shader converts YUV to RGB with U and V centred at 0.5.
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_texCoord;varying vec2 v_texCoord;void main() {    gl_Position = uMVPMatrix * vPosition;    v_texCoord = a_texCoord;}");
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;varying vec2 v_texCoord;uniform sampler2D y_texture;uniform sampler2D u_texture;uniform sampler2D v_texture;void main() {    float y = texture2D(y_texture, v_texCoord).r;    float u = texture2D(u_texture, v_texCoord).r - 0.5;    float v = texture2D(v_texture, v_texCoord).r - 0.5;    float r = y + 1.403 * v;    float g = y - 0.344 * u - 0.714 * v;    float b = y + 1.77  * u;    if (r < 0.0) r = 0.0;    if (b < 0.0) b = 0.0;    gl_FragColor = vec4(r, g, b, 1);}");
        this.yuvProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.yuvProgram, vs);
        GLES20.glAttachShader(this.yuvProgram, fs);
        GLES20.glLinkProgram(this.yuvProgram);
        // Deleting the shaders after linking only flags them; the linked program keeps working.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int vs2 = compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_texCoord;varying vec2 v_texCoord;void main() {    gl_Position = uMVPMatrix * vPosition;    v_texCoord = a_texCoord;}");
        int fs2 = compileShader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;varying vec2 v_texCoord;uniform sampler2D s_texture;void main() {    gl_FragColor = texture2D(s_texture, v_texCoord);}");
        this.channelProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.channelProgram, vs2);
        GLES20.glAttachShader(this.channelProgram, fs2);
        GLES20.glLinkProgram(this.channelProgram);
        GLES20.glDeleteShader(vs2);
        GLES20.glDeleteShader(fs2);
        int vs3 = compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;attribute vec4 vPosition;void main() {    gl_Position = uMVPMatrix * vPosition;}");
        int fs3 = compileShader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;uniform vec4 vColor;void main() {    gl_FragColor = vColor;}");
        this.colorProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.colorProgram, vs3);
        GLES20.glAttachShader(this.colorProgram, fs3);
        GLES20.glLinkProgram(this.colorProgram);
        GLES20.glDeleteShader(vs3);
        GLES20.glDeleteShader(fs3);
        // Eight names, matching the eight slots described on textureIds.
        GLES20.glGenTextures(8, this.textureIds, 0);
        // Uploaded into unit 3 with linear filtering and sampled by drawChannelVideo.
        Bitmap noSignal = BitmapFactory.decodeResource(getResources(), R.drawable.no_signal);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[3]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, noSignal, 0);
        Bitmap osdTex = BitmapFactory.decodeResource(getResources(), R.drawable.osd_texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[4]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, osdTex, 0);
        // Fixed-size storage for the overlay, picture and drawBitmapAt uploads.
        allocateTexture(GLES20.GL_TEXTURE5, this.textureIds[5], 512, 64);
        allocateTexture(GLES20.GL_TEXTURE6, this.textureIds[6], 1024, 512);
        allocateTexture(GLES20.GL_TEXTURE7, this.textureIds[7], 128, 128);
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event schedules a frame.
        requestRender();
        // PTZ mode skips the gesture detector and layout module, so taps and long presses are not
        // reported then.
        if (this.ptzMode) {
            handlePtzTouch(event);
            return true;
        }
        // The detector sees the event first. Its long-press callback fires later and sets
        // longPressing, which changes how the following events are routed.
        this.gestureDetector.onTouchEvent(event);
        if (this.renderModule == null) {
            return true;
        }
        // After onLongPress has sent action 0, moves go to onTouchAction with 1 and the release
        // with -1. Otherwise every event goes to onFling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
                if (this.longPressing) {
                    this.longPressing = false;
                    this.renderModule.onTouchAction(event, -1);
                } else {
                    this.renderModule.onFling(event);
                }
                this.touching = false;
                break;
            default:
                if (this.longPressing) {
                    this.renderModule.onTouchAction(event, 1);
                } else {
                    this.renderModule.onFling(event);
                }
                this.touching = true;
                break;
        }
        return true;
    }

    public boolean hasHighResChannel() {
        return this.highResChannel != null;
    }

    /**
     * Covers all 32 channels, not just channelCount. Saving the old size and setting stableFrames
     * to 5 starts the countdown in updateChannelState. The zero stream size keeps each channel out
     * of getVisibleChannels until a new size is reported.
     */
    public void resetChannels() {
        for (CaptureFrame ch : this.channels) {
            ch.lastWidth = ch.streamWidth;
            ch.lastHeight = ch.streamHeight;
            ch.stableFrames = 5;
            ch.streamWidth = 0;
            ch.streamHeight = 0;
            this.pictures[ch.channelId].reset();
            Dra2JniLib.resetTexture(ch.channelId);
        }
    }

    /**
     * Resets channels and lays out before the new count is stored, then lays out again with it.
     * highResIndex returns to slot 0, and the floating and high-resolution channels are cleared.
     */
    public void setChannelCount(int count) {
        resetChannels();
        syncModule();
        this.channelCount = count > 32 ? 32 : count;
        this.highResIndex = 0;
        this.floatingChannel = null;
        this.highResChannel = null;
        for (CaptureFrame ch : this.channels) {
            ch.borderMode = 0;
        }
        if (this.renderModule != null) {
            this.renderModule.layoutChannels(false, true);
        }
        requestRender();
    }

    public void setFloatingChannel(CaptureFrame frame) {
        this.floatingChannel = frame;
    }

    /**
     * A negative id clears only the high-resolution channel and leaves the floating channel and
     * highResIndex as they were. An id of 32 or more changes nothing but still re-runs the layout.
     */
    public void setHighResChannel(int id) {
        if (id < 0) {
            this.highResChannel = null;
        } else if (id < 32) {
            this.highResChannel = this.channels[id];
            this.floatingChannel = this.channels[id];
            this.highResIndex = findSortIndex(id);
        }
        syncModule();
    }

    public void setOnRenderListener(ActivityCallbacks listener) {
        this.renderListener = listener;
    }

    /**
     * The joystick is reset on every mode change, in either direction.
     */
    public void setPTZmode(boolean enabled) {
        this.ptzMode = enabled;
        if (this.ptzModule != null) {
            this.ptzModule.reset();
        }
    }

    public void setPtzModule(PtzJoystick ptz) {
        this.ptzModule = ptz;
        if (this.ptzModule != null) {
            this.ptzModule.setRenderView(this);
        }
    }

    /**
     * module must not be null. The size passed is 0 x 0 if no surface has been sized yet;
     * onSurfaceChanged sends the real size later.
     */
    public void setRenderModule(LayoutModule module) {
        this.renderModule = module;
        this.renderModule.setScreenSize(this.surfaceWidth, this.surfaceHeight);
        this.renderModule.setRenderView(this);
    }

    /**
     * Copies exactly 32 entries, so a shorter table throws. Each entry is used as a channel index
     * and must be in 0 to 31.
     */
    public void setSort(int[] table) {
        System.arraycopy(table, 0, this.sortOrder, 0, this.sortOrder.length);
    }

    /**
     * Same reset as resetChannels for one id, but the channel's picture is left untouched; the
     * native reset runs even when no channel matches.
     */
    public void resetChannel(int channelId) {
        for (CaptureFrame ch : this.channels) {
            if (ch.channelId == channelId) {
                ch.lastWidth = ch.streamWidth;
                ch.lastHeight = ch.streamHeight;
                ch.stableFrames = 5;
                ch.streamWidth = 0;
                ch.streamHeight = 0;
            }
        }
        Dra2JniLib.resetTexture(channelId);
    }

    public void stopModule() {
        if (this.renderModule != null) {
            this.renderModule.layoutChannels(false, false);
        }
    }

    public void syncModule() {
        if (this.renderModule != null) {
            this.renderModule.layoutChannels(true, true);
        }
    }

    public void resetSortOrder() {
        for (int i = 0; i < 32; i++) {
            this.sortOrder[i] = i;
        }
        if (this.renderModule != null) {
            this.renderModule.layoutChannels(true, false);
        }
    }

    /**
     * Returns a channel id read from the slot highResIndex.
     */
    public int getActiveIndex() {
        return this.sortOrder[this.highResIndex];
    }

    public void setOsdText(int index, String text) {
        if(index < 0) return;
        if (index < 32) {
            TextOverlay osd = this.textOverlays[index];
            osd.text = text;
            osd.rebuild();
        }
    }

    /**
     * Each value is split into value/10 and value%10 when drawn, so only 0 to 99 gives two single
     * digits; e.g. 2024 gives 202 and 4.
     */
    public void setOsdPosition(int index, int year, int month, int day) {
        if(index < 0) return;
        if (index < 32) {
            TextOverlay osd = this.textOverlays[index];
            osd.firstValue = year;
            osd.secondValue = month;
            osd.thirdValue = day;
        }
    }

    /**
     * Returning false leaves the events unconsumed by the detector; onTouchEvent still returns
     * true.
     */
    private class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (RenderView.this.renderModule != null && RenderView.this.doubleTapEnabled) {
                RenderView.this.renderModule.onTap(event);
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {return false;}

        /**
         * Called only after the double-tap timeout passes without a second tap. Selection runs
         * first, so onSeek gets the active channel after any change onTouchSelect made.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (RenderView.this.renderModule != null) {
                RenderView.this.renderModule.onTouchSelect(event);
            }
            if (RenderView.this.renderListener != null) {
                RenderView.this.renderListener.onSeek((int) event.getX(), (int) event.getY(), RenderView.this.getActiveIndex());
            }
            return false;
        }
    }

    /**
     * Only onLongPress has any effect; it sends action 0 to the module and switches onTouchEvent
     * to its long-press routing.
     */
    private class GestureHandler implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {return false;}
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float vx, float vy) {return false;}
        @Override
        public void onLongPress(MotionEvent event) {
            if (RenderView.this.renderModule != null && RenderView.this.longPressEnabled) {
                RenderView.this.renderModule.onTouchAction(event, 0);
                RenderView.this.longPressing = true;
            }
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float dx, float dy) {return false;}
        @Override
        public void onShowPress(MotionEvent event) {}
        @Override
        public boolean onSingleTapUp(MotionEvent event) {return false;}
    }
}
