package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Grid cell showing a rounded tile, an icon bitmap rendered off the UI thread, and a title. Touch
 * handling tells a tap, a tap on an already selected icon, a double tap and a long touch apart.
 */
public class PageIcon extends View
{


    public interface Listener 
    {

        /**
         * Long touch on icon
         * @param icon Page icon that was long touched
         */
        void pageIconLongTouch(PageIcon icon);

        /**
         * Icon was selected
         * @param icon Page icon that was selected
         * @param wasSelected True if the icon was already selected
         */
        void pageIconSelected(PageIcon icon, boolean wasSelected);

        /**
         * User double-tapped an icon
         * @param icon Page icon that was double tapped.
         */
        void pageIconDoubleTap(PageIcon icon);

        /**
         * User hit shift selection keyboard equivalent
         * @param icon  Page icon with current focus
         * @param dx    Change in x position (e.g. -1, 0 or 1)
         * @param dy    Change in y position (e.g. -1, 0 or 1)
         */
        void pageIconShiftFocus(PageIcon icon, int dx, int dy);

    }


    Listener listen = null;
    protected int gridX = 0;
    protected int gridY = 0;
    protected int iconW = 0;
    protected int iconH = 0;
    protected boolean isSelected = false;
    protected boolean isHighlighted = false;
    protected String title = null;
    protected Bitmap icon = null;
    private long lastFingerRelease = 0;
    private AsyncTask<Void,Void,Bitmap> asyncRend = null;
    private final static int POOL_LIMIT = 3;         // simultaneous # renderings
    /**
     * Process-wide lock and counter shared by all icons, capping concurrent prepareIcon calls at
     * POOL_LIMIT.
     */
    private static Object poolMutex = "!";
    private static int poolSize = 0;

    /**
     * Window in milliseconds for a second release to count as a double tap, and the delay before
     * an already-selected tap opens the menu.
     */
    private int DOUBLE_TIMEOUT = 300;


    private Timer slowTimer = null;
    private Timer menuTimer = null;


    public PageIcon(Context context)
    {
        super(context);
    }


    public int getGridX()
    {
        return gridX;
    }

    
    public int getGridY()
    {
        return gridY;
    }


    public void setGridPos(int x, int y)
    {
        gridX = x;
        gridY = y;
    }


    public int getIconW()
    {
        return iconW;
    }


    public int getIconH()
    {
        return iconH;
    }


    public void setIconSize(int w, int h)
    {
        iconW = w;
        iconH = h;
    }


    public boolean getSelected()
    {
        return isSelected;
    }


    @Override
    public void setSelected(boolean sel)
    {
        if (isSelected != sel) {
            isSelected = sel;
            invalidate();
        }
    }


    public boolean getHighlighted()
    {
        return isHighlighted;
    }


    public void setHighlighted(boolean high)
    {
        if (isHighlighted != high) {
            isHighlighted = high;
            invalidate();
        }
    }


    public void setListener(Listener listen)
    {
        this.listen = listen;
    }


    /**
     * Nulling the field is what tells the pending long-touch runnable not to fire, since that
     * runnable checks for null.
     */
    public void cancelTimer()
    {
        if (slowTimer != null)
        {
            slowTimer.cancel();
            slowTimer = null;
        }
    }

    //
    // View overrides
    //

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Starts icon rendering on every layout, but produceIcon only starts a task while no icon
        // or task exists.
        produceIcon();
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        // sanity checks
        final int w = getWidth();
        final int h = getHeight();

        // draw background for the icon
        RectF iconArea = GfxUtil.makeRectF(FloatMath.floor(0.5f * (w - iconW)), 0, iconW, iconH);
        Path rounded = GfxUtil.makeRoundedRect(iconArea, GfxUtil.scaleInt(10));
        int trgb1, trgb2;
        if (isHighlighted)
        {
            trgb1 = 0x0000c958;
            trgb2 = 0x4c008550;
        }
        else if (isSelected)
        {
            trgb1 = 0x3346d4d2;
            trgb2 = 0x33008fd2;
        }
        else
        {
            trgb1 = 0xc046d4d2;
            trgb2 = 0xc0008fd2;
        }
        canvas.drawPath(rounded, GfxUtil.makeFillLinear(iconArea.left,  iconArea.top,    trgb1,
                                                        iconArea.right, iconArea.bottom, trgb2));

        canvas.drawPath(rounded, GfxUtil.makeStroke((isSelected || isHighlighted) ? 0x80ffffff : 0xc0ffffff, 1));

        
        // draw the icon if it has been acquired
        if (icon != null)
        {
            int ix = Util.ifloor(0.5f * (iconArea.left + iconArea.right - icon.getWidth()));
            int iy = Util.ifloor(0.5f * (iconArea.top + iconArea.bottom - icon.getHeight()));
            canvas.drawBitmap(icon, ix, iy, null);
        }


        // draw title
        if (Util.notBlank(title)) {
            Paint measureFont = GfxUtil.makeFont(14 * GfxUtil.PIXEL_DENSITY, 0x00ffffff);
            Paint.FontMetrics metrics = measureFont.getFontMetrics();
            float width = measureFont.measureText(title);
            // Fits on one line, so it is centred and drawn directly. Otherwise it wraps, keeping
            // at least one line and dropping lines that would pass the title area, clipped to the
            // rows kept.
            if (width < w) {
                final float tx = FloatMath.floor(0.5f * (w - width));
                final float ty = iconH + FloatMath.floor(0.5f * (h - iconH - metrics.ascent));
                canvas.drawText(title, tx, ty, measureFont);
            } else {
                canvas.save();

                final TextPaint textPaint = new TextPaint(measureFont);
                final Layout lay = new StaticLayout(title, textPaint, w, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                int ulines = lay.getLineCount();
                final float maxH = h - iconH;
                while (ulines > 1 && lay.getLineBottom(ulines - 1) > maxH) ulines--;
                final float th = lay.getLineBottom(ulines - 1);
                final float ty = iconH + Math.max(0, FloatMath.floor(0.5f * (h - iconH - th)));
                canvas.clipRect(GfxUtil.makeRectF(0, ty, w, th));
                canvas.translate(0, ty);
                lay.draw(canvas);
                canvas.restore();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return false;
    }


    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret = true;
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // kill any menu timer
            if (menuTimer != null)
            {
                menuTimer.cancel();
                menuTimer = null;
            }

            // set our control's touched status
            // (change visuals, drag, etc)
            setHighlighted(true);

            // start slow timer for longtouch (popup menu)
            if (slowTimer != null)
                slowTimer.cancel();
            slowTimer = new Timer();
            final PageIcon pageIcon = this;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Timer threads run off the UI thread, so listener calls and field changes are
                    // posted back to it.
                    pageIcon.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // if slowtimer has matured then fire off long touch
                            // handler.  Note we also null out the timer here, so
                            // that the release handler can tell if the timer
                            // is still active
                            if (slowTimer != null)
                            {
                                // Cleared (and its thread ended) before the callbacks so the later
                                // ACTION_UP finds no timer and sees the long touch as already handled.
                                cancelTimer();
                                listen.pageIconSelected(pageIcon, false);
                                listen.pageIconLongTouch(pageIcon);
                            }
                        }
                    });
                }
            };
            slowTimer.schedule(task, 500);
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            // kill the long touch timer
            cancelTimer();

            // if in bounds, process the action
            setHighlighted(false);

            // verify touch is still in bounds
            if (event.getX() < 0 || event.getX() >= getWidth() ||
                event.getY() < 0 || event.getY() >= getHeight())
                return true;

            // check for double tap
            long now = SystemClock.uptimeMillis();
            // Measured between releases, not presses. The first release is always compared with 0.
            boolean isDouble = now - lastFingerRelease < DOUBLE_TIMEOUT;
            lastFingerRelease = now;

            // by default we are getting a menu request if we touch an already
            // selected button
            boolean already = isSelected && !isDouble;

            // set our selection status
            setSelected(true);

            // if already selected, then schedule a menu
            if (already)
            {
                // kill menu timer if running
                if (menuTimer != null)
                    menuTimer.cancel();

                // launch a new menutimer, that will fire if not re-touched
                // after a double timeout
                menuTimer = new Timer();
                final PageIcon pageIcon = this;
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        pageIcon.post(new Runnable() {
                            @Override
                            public void run() {
                                if (menuTimer != null)
                                    menuTimer.cancel();
                                menuTimer = null;
                                listen.pageIconSelected(pageIcon, true);
                            }
                        });
                    }
                };
                // 10 ms past the double-tap window, so a second release in that window cancels
                // this timer on its ACTION_DOWN first.
                menuTimer.schedule(task, DOUBLE_TIMEOUT + 10);
            }
            else listen.pageIconSelected(this, false);

            // if a double tap, also send the request
            if (isDouble)
                listen.pageIconDoubleTap(this);
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            // kill the long touch timer, and reset highlight
            cancelTimer();
            setHighlighted(false);
        }
        else ret = false;

        return ret;
    }

    


    //
    // for subclass
    //

    protected Bitmap prepareIcon(int w, int h)
    {
        return null;
    }


    //
    // internal
    //

    private void produceIcon()
    {
        // only need async stack if icon needed
        if (icon == null && asyncRend == null)
        {
            asyncRend = new AsyncTask<Void,Void,Bitmap>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(Bitmap calcIcon) {
                    // fill in caption and thumbnail, update display
                    icon = calcIcon;
                    if (icon != null)
                        invalidate();
                }

                @Override
                protected Bitmap doInBackground(Void... args) {
                    // by default the calculation is still in progress
                    Bitmap calcIcon = null;

                    // loop until we are not cancelled
                    while (!isCancelled()) {
                        // attempt to get a processing token
                        boolean gotToken = false;
                        synchronized (poolMutex) {
                            // Takes one of the POOL_LIMIT slots, or retries every 50 ms until one
                            // frees or the task is cancelled. Cancellation returns null.
                            if (poolSize < POOL_LIMIT) {
                                poolSize++;
                                gotToken = true;
                            }
                        }

                        // if we got a token, process and put it back
                        if (gotToken) {
                            // create icon
                            calcIcon = prepareIcon(iconW, iconH);

                            // put the processing token back
                            synchronized (poolMutex) {
                                // Gives the slot back right after rendering, before returning the
                                // bitmap.
                                poolSize--;
                            }

                            // break out of looping
                            break;
                        } else // if no token, wait a bit
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException iex) {
                            }
                    }

                    // return our finished icon
                    return calcIcon;
                }

            };

            // fire it all up
            asyncRend.execute();


        }
    }
    


}
