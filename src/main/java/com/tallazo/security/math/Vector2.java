/*
 * Mutable 2D float vector; every operation changes x and y in place.
 */
package com.tallazo.security.math;

public class Vector2 {
    public float x = 0.0f;
    public float y = 0.0f;

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scales to unit length and returns the old length: (3,4) becomes (0.6,0.8) and returns 5. A
     * zero vector stays unchanged and returns 0.
     */
    public float normalize() {
        float length = length();
        if (length != 0) {
            float temp = 1.0f / length;
            this.x *= temp;
            this.y *= temp;
        }

        return length;
    }

    public void scale(float value) {
        x *= value;
        y *= value;
    }

    public void add(Vector2 v) {
        this.x += v.x;
        this.y += v.y;
    }

    @Override
    public String toString() {
        return x + ", " + y;
    }
}
