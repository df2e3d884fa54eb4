package com.tallazo.security.view.element;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One textured rectangle in surface pixels, drawn as a 4-vertex triangle strip in the order
 * top-left, top-right, bottom-left, bottom-right (the order RenderView.drawColoredRect uses).
 * init must run before any other call; it allocates the two direct buffers that
 * glVertexAttribPointer reads.
 */
public class Quad {
    private final float[] vertexCoords = new float[12];
    private final float[] texCoordValues = new float[8];
    private FloatBuffer vertexBuffer = null;
    private FloatBuffer texCoordBuffer = null;

    /**
     * 4 vertices of 3 floats and 4 texture points of 2 floats, in native order. The rectangle
     * starts empty at 0 and the texture coordinates cover the whole texture.
     */
    public void init() {
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(this.vertexCoords.length * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBytes.asFloatBuffer();
        ByteBuffer texBytes = ByteBuffer.allocateDirect(this.texCoordValues.length * 4);
        texBytes.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texBytes.asFloatBuffer();
        setRect(0.0f, 0.0f, 0.0f, 0.0f);
        reset();
    }

    /**
     * Positions are at z 0, so everything stacks in draw order.
     */
    public void setRect(float left, float top, float right, float bottom) {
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
        this.vertexBuffer.position(0);
        this.vertexBuffer.put(this.vertexCoords);
        this.vertexBuffer.position(0);
    }

    /**
     * Maps the rectangle onto the texture area from (u0, v0) to (u1, v1). v grows downward, the
     * way GLUtils uploads a bitmap: v 0 is the bitmap's first row.
     */
    public void setTexRect(float u0, float v0, float u1, float v1) {
        this.texCoordValues[0] = u0;
        this.texCoordValues[1] = v0;
        this.texCoordValues[2] = u1;
        this.texCoordValues[3] = v0;
        this.texCoordValues[4] = u0;
        this.texCoordValues[5] = v1;
        this.texCoordValues[6] = u1;
        this.texCoordValues[7] = v1;
        this.texCoordBuffer.position(0);
        this.texCoordBuffer.put(this.texCoordValues);
        this.texCoordBuffer.position(0);
    }

    /**
     * The whole texture, 0..1 on both axes.
     */
    public void reset() {
        setTexRect(0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * Covers the top-left width×height texels of a texture whose texel size is scaleX×scaleY in
     * texture units. Example: a 1920×1080 frame in a 4096 px texture gives u 0..0.46875 and v
     * 0..0.263671875.
     */
    public void setTexTransform(float scaleX, float scaleY, float width, float height) {
        setTexRect(0.0f, 0.0f, width * scaleX, height * scaleY);
    }

    /**
     * Limit 12 floats, so limit() / 3 gives the 4 vertices to draw.
     */
    public FloatBuffer vertices() {
        return this.vertexBuffer;
    }

    public FloatBuffer texCoords() {
        return this.texCoordBuffer;
    }
}
