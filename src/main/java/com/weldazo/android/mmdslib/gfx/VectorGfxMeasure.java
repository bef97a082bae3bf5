package com.weldazo.android.mmdslib.gfx;

/**
 * Implementation of ArrangeMeasurement that does not use any Android classes or functions.
 */
public class VectorGfxMeasure implements ArrangeMeasurement {
    
    
    protected float scale;
    protected float invScale;
    protected boolean yIsUp;
    protected float ymod;

    protected float offsetX = 0;
    protected float offsetY = 0;

    public VectorGfxMeasure(float scale, boolean yIsUp) {
        this.scale = scale;
        this.invScale = 1.0f / this.scale;
        this.yIsUp = yIsUp;
        // When y is not up, angstrom y is negated so it grows downward in device space; e.g. scale
        // 2, offsetY 100, ay 5 gives 90.
        this.ymod = yIsUp ? 1 : -1 ;
    }
    
    public void setOffset(float originX, float originY) {
        this.offsetX = originX;
        this.offsetY = originY;
    }
    
    public float offsetX() {
        return this.offsetX;
    }

    public float offsetY() {
        return this.offsetY;
    }

    @Override
    public float scale() {
        return this.scale;
    }

    @Override
    public float angToX(float ax) {
        return (ax * this.scale) + this.offsetX ;
    }

    @Override
    public float angToY(float ay) {
        return (ay * this.scale * this.ymod) + this.offsetY;
    }

    @Override
    public float xToAng(float px) {
        return (px - this.offsetX) * this.invScale;
    }

    @Override
    public float yToAng(float py) {
        // Inverse of angToY: subtract the offset first, then undo scale and ymod. Since ymod is 1
        // or -1 it is its own inverse, so multiplying by it again restores the sign.
        return (py - this.offsetY) * this.invScale * this.ymod;
    }
    
    @Override
    public boolean yIsUp() {
        return this.yIsUp;
    }

    public boolean devRounding() {
        return false;
    }

    /**
     * Measure text with the vector font.
     *
     * @param str The string to measure.
     * @param fontSize The font size to measure.
     * @return the measurements computed by VectorGfxBuilder.measureVectorFont.
     */
    @Override
    public float[] measureText(String str, float fontSize) {
        return VectorGfxBuilder.measureVectorFont(str,fontSize);
    }

    @Override
    public void deltaOffset(float dX, float dY) {
        // Offsets are in device units and are added to the existing offset rather than replacing
        // it as setOffset does.
        this.offsetX += dX;
        this.offsetY += dY;
    }

    @Override
    public void deltaScale(float deltaScale) {
        this.scale *= deltaScale;
        // invScale must be recomputed whenever scale changes, or xToAng and yToAng would keep
        // using the old scale. A zero scale yields an infinite invScale.
        this.invScale = 1.0f / this.scale;
    }

}
