package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.gfx.Theme;
import com.weldazo.android.mmdslib.util.GfxUtil;
import com.weldazo.android.mmdslib.util.Util;
import com.weldazo.android.mmdslib.util.Vec;

import java.util.ArrayList;

/**
 * Container that stacks the main view, a stack of command banks, one optional context bank and one
 * flash message. Child z-order follows addView order, so later additions draw over the main view,
 * which is always inserted at index 0.
 */
public class InteractiveView extends ViewGroup implements ButtonResponder
{


    protected View mainView;
    protected Bitmap backgroundImage = null;

    protected boolean isCommandVisible = false;

    protected ArrayList<ButtonBank> commandBanks = new ArrayList<ButtonBank>();

    protected ButtonBank contextBank = null;

    private long flashTimer = 0;
    private ImageView flashView = null;


    public InteractiveView(Context context)
    {
        super(context);
        // ViewGroup skips onDraw by default; without this the tiled background would never be
        // painted.
        setWillNotDraw(false);
    }
 

    public View getMainView()
    {
        return mainView;
    }


    /**
     * Replaces the main view and keeps it at child index 0 so banks and messages stay drawn above
     * it. Lays it out at once because onLayout only resizes children when the frame changes.
     */
    public void setMainView(View newView)
    {
        if (mainView != null)
            removeView(mainView);
        mainView = newView;
        addView(mainView, 0);
        mainView.layout(0, 0, getWidth(), getHeight());
    }


    public ButtonBank getCommandBank()
    {
        return commandBanks.size() == 0 ? null : commandBanks.get(commandBanks.size() - 1);
    }


    public int numCommandBanks()
    {
        return commandBanks.size();
    }


    /**
     * Only the top bank stays attached; lower banks are detached but kept in the list so
     * popCommandBank can bring them back. Any context bank and flash message are dismissed first.
     */
    public void pushCommandBank(ButtonBank newBank)
    {
        clearMessage();
        hideContextBank();

        isCommandVisible = true;

        // hide all old banks
        for (int n = 0; n < commandBanks.size(); n++)
            removeView(commandBanks.get(n));

        // show new bank
        commandBanks.add(newBank);
        addView(newBank);
        positionCommandBank(newBank, true);

        newBank.notifyRaised();
    }


    /**
     * No-op on an empty stack. The bank being removed is notified before it is detached. The bank
     * underneath is slid back in, and positionCommandBank reattaches it because pushCommandBank
     * detached it.
     */
    public void popCommandBank()
    {
        clearMessage();
        hideContextBank();

        int idx = commandBanks.size() - 1;

        if (idx >= 0)
        {
            ButtonBank bank = commandBanks.get(idx);
            bank.notifyClosed();
            removeView(bank);
            commandBanks.remove(idx);

            if (idx > 0)
            {
                isCommandVisible = true;
                positionCommandBank(commandBanks.get(idx - 1), true);
            }
        }
    }


    /**
     * Only acts when the stack is non-empty and currently hidden. The bank may still be attached
     * after hideCommandBank, since hiding only moves it below the screen.
     */
    public void showCommandBank()
    {
        clearMessage();
        hideContextBank();

        // slide on to the screen from below
        int idx = commandBanks.size() - 1;
        if (!isCommandVisible && idx >= 0)
        {
            isCommandVisible = true;

            // get command bank
            ButtonBank bank = commandBanks.get(idx);
            bank.notifyRaised();

            // add to screen if needed
            if (bank.getParent() == null)
                addView(bank);
            positionCommandBank(bank, true);
        }
    }


    public void hideCommandBank()
    {
        clearMessage();
        hideContextBank();

        // slide off the screen to the bottom
        int idx = commandBanks.size() - 1;
        // The bank is not detached here. It is moved to start at the view's bottom edge, h, so it
        // sits just off screen and showCommandBank can reuse it.
        if (isCommandVisible && idx >= 0)
        {
            isCommandVisible = false;

            // get command bank
            ButtonBank bank = commandBanks.get(idx);
            bank.notifyLowered();

            // animate
            final int h = getHeight();
            int x = bank.getLeft();
            int bw = bank.getWidth();
            int bh = bank.getHeight();
            bank.layout(x, h, x + bw, h + bh);

            // Starts bh above the new, off-screen frame, which is the old on-screen spot, and
            // eases down to 0, so it appears to slide out.
            TranslateAnimation slide = new TranslateAnimation(0.0f, 0.0f, -bh, 0.0f);
            slide.setDuration(200);
            bank.startAnimation(slide);
        }
    }


    public boolean isCommandVisible()
    {
        // The flag alone can stay true after the last bank is popped, so an empty stack is
        // reported as not visible.
        return commandBanks.size() == 0 ? false : isCommandVisible;
    }


    public void toggleCommandBank()
    {
        if (isCommandVisible)
            hideCommandBank();
        else
            showCommandBank();
    }


    public int commandBankHeight()
    {
        int idx = commandBanks.size() - 1;
        return idx < 0 ? 0 : commandBanks.get(idx).getMeasuredHeight();
    }


    /**
     * Hides the command bank so only one kind of bank is on screen at a time.
     */
    public void showContextBank(ButtonBank newBank)
    {
        clearMessage();
        hideContextBank();
        hideCommandBank();

        // add the new bank to the view
        contextBank = newBank;
        addView(contextBank);
        positionContextBank(true);
    }


    public void hideContextBank()
    {
        if (contextBank != null) {
            clearMessage();
            removeView(contextBank);
            contextBank = null;
        }
    }


    public boolean hasContextBank()
    {
        return contextBank != null;
    }


    public ButtonBank getContextBank()
    {
        return contextBank;
    }


    public void flashMessage(String msg)
    {
        flashMessage(msg, false, 5000);
    }


    public void flashMessage(String msg, boolean isError)
    {
        flashMessage(msg, isError, 5000);
    }


    /**
     * A timeout of zero or less leaves the message up until clearMessage or a newer message
     * removes it. Background alpha depends on Theme.whiteOnBlack.
     */
    public void flashMessage(String msg, boolean isError, int timeout)
    {
        // create the messsage
        createFlashView(msg, isError ? Theme.error : Theme.highlight, Theme.whiteOnBlack ? 0xc0336699 : 0x20336699 );

        // time out if requested
        flashTimer = SystemClock.uptimeMillis();
        if (timeout > 0) {
            Runnable action = new Runnable() {
                public void run() {
                    long now = SystemClock.uptimeMillis();
                    // 100 ms of slack absorbs posting delay. For example, a 5000 ms timeout fires
                    // when more than 4900 ms have passed since the last flash; short timeouts
                    // still need more than 100 ms.
                    if (now - flashTimer > Math.max(100, timeout - 100) &&
                            flashView != null) {
                        removeView(flashView);
                        flashView = null;
                    }
                }
            };
            postDelayed(action, timeout);
        }
    }


    public void clearMessage()
    {
        if (flashView != null) {
            removeView(flashView);
            flashView = null;
        }
    }
    

    //
    // ViewGroup overrides
    //
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Children are only repositioned when this view's own bounds change. Visibility changes
        // reposition banks explicitly instead.
        if (changed) {
            if (mainView != null)
                mainView.layout(0, 0, right - left, bottom - top);

            // keep command bars up to date
            if (isCommandVisible && commandBanks.size() > 0)
                positionCommandBank(commandBanks.get(commandBanks.size() - 1), false);

            // ensure context bar is correct
            positionContextBank(false);
        }
    }

    //
    // View overrides
    //

    @Override
    public void onDraw(Canvas canvas)
    {

        // get the drawable bounds
        final int w = getWidth();
        final int h = getHeight();


        // load background if needed
        if (backgroundImage == null)
        {
            // Decoded lazily on first draw and cached for the life of the view.
            backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.mmi_backgr);

        }


        // tile the background image
        if (backgroundImage != null)
        {
            final int bw = backgroundImage.getWidth();
            final int bh = backgroundImage.getHeight();
            // Starts at the origin and repeats until the bounds are covered; the last tiles may
            // overhang the right or bottom edge.
            for (int x = 0; x < w; x += bw)
                for (int y = 0; y < h; y += bh)
                    canvas.drawBitmap(backgroundImage, x, y, null);
        }


        // main view draws on top of background
        // (handled automatically by ViewGroup code)

        // title bar (with back button) is next
        // (handled automatically by ViewGroup code)

        // command bar is on top of that
        // (handled automatically by ViewGroup code)

    }

    

    private void positionCommandBank(ButtonBank bank, boolean inMotion)
    {
        // sanity check
        final int w = getWidth();
        final int h = getHeight();
        // Before the first layout there is no size to measure against; onLayout repositions the
        // bank later.
        if (w == 0 || h == 0)
            return;

        // ensure bank is part of view
        if (bank.getParent() == null)
            addView(bank);

        // size it
        bank.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        final int bw = bank.getMeasuredWidth();
        final int bh = bank.getMeasuredHeight();

        // position it
        final int x = (w - bw) >> 1;
        if (inMotion) {
            // slide new bank on to the screen from below
            bank.clearAnimation();
            bank.layout(x, h-bh, x + bw, h);
            TranslateAnimation slide = new TranslateAnimation(0.0f, 0.0f, bh, 0.0f);
            slide.setDuration(200);
            bank.startAnimation(slide);
        } else {
            // put in final position
            bank.layout(x, h-bh, x + bw, h);
        }
    }


    /**
     * With a touch point, tries eight placements around the finger and keeps the best-scoring one.
     * Otherwise the bank is centred on screen. Fades in either way, so onLayout also replays the
     * fade.
     */
    private void positionContextBank(boolean inMotion)
    {
        // sanity checks
        if (contextBank == null)
            return;
        final int w = getWidth();
        final int h = getHeight();
        if (w == 0 || h == 0)
            return;

        // add to the mainview if needed
        if (contextBank.getParent() == null)
            addView(contextBank);

        if (contextBank.hasFinger())
        {
            // float the bank at the point of touch

            // center of touch, separation distance between touch and
            // the finger graphic.
            final float fx = contextBank.getFingerX();
            final float fy = contextBank.getFingerY();
            // Gap between the finger and the bank: 20 density-scaled pixels, rounded.
            final float fsz = Util.iround(20f * GfxUtil.PIXEL_DENSITY);

            // deltax and deltay tell which corner to put banner in, relative to
            // the touch position.
            final int DELTAX[] = {       -1,  0,  1, -1, 1, -1,  0, 1 };
            final int DELTAY[] = {       -1, -1, -1,  0, 0,  1,  1, 1 };

            // pre-compute rectangles (maxW,maxH), and scores
            final int limitW[] = new int[8];
            final int limitH[] = new int[8];
            final int measureW[] = new int[8];
            final int measureH[] = new int[8];
            final float score[] = new float[8];
            final float minsz = contextBank.getMinimumSize();
            for (int n = 0; n < 8; n++)
            {
                // figure out hitting margins
                limitW[n] = Util.ifloor(DELTAX[n] < 0 ? fx - fsz : DELTAX[n] > 0 ? w - fx - fsz : w);
                limitH[n] = Util.ifloor(DELTAY[n] < 0 ? fy - fsz : DELTAY[n] > 0 ? h - fy - fsz : h);

                // if hitting margins is too close, skip
                if (limitW[n] < minsz || limitH[n] < minsz)
                {
                    // Lower than any fitting or overrunning candidate, so it only wins if every
                    // direction is this bad.
                    score[n] = -2000.0f;
                    continue;
                }

                // if bounding box is too small to host content, forget it
                if (limitW[n] < contextBank.getButtonSize() ||
                    limitH[n] < contextBank.getButtonSize())
                {
                    score[n] = 0.0f;
                    continue;
                }

                // size the bank and score it
                contextBank.measure(MeasureSpec.makeMeasureSpec(limitW[n], MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(limitH[n], MeasureSpec.AT_MOST));
                measureW[n] = contextBank.getMeasuredWidth();
                measureH[n] = contextBank.getMeasuredHeight();
                score[n] = contextBank.getMeasureScore();

                // did our measured size overrun the limits?  If so, penalize.
                if (measureW[n] > limitW[n]) score[n] -= 1000;
                if (measureH[n] > limitH[n]) score[n] -= 1000;

            }

            // get insertion point and measured context size
            final int idx = Vec.idxMax(score);
            // For -1 the left edge is fx-fsz-measureW, for 0 the bank is centred on fx, and for +1
            // the left edge is fx+fsz. E.g. fx=100, fsz=20, measureW=60 gives x = -60+100-20 = 20
            // for -1.
            int x = Util.iround(0.5f * measureW[idx] * (DELTAX[idx] - 1) + fx + DELTAX[idx] * fsz);
            int y = Util.iround(0.5f * measureH[idx] * (DELTAY[idx] - 1) + fy + DELTAY[idx] * fsz);

            // correct for outgoing screen content
            x = Math.max(0, Math.min(w - measureW[idx], x));
            y = Math.max(0, Math.min(h - measureH[idx], y));

            // final measuring and place on screen
            contextBank.measure(MeasureSpec.makeMeasureSpec(limitW[idx], MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(limitH[idx], MeasureSpec.AT_MOST));
            contextBank.layout(x, y, measureW[idx] + x, measureH[idx] + y);
        }
        else
        {
            // hover context bank in center of screen

            // measure it
            contextBank.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            final int bw = contextBank.getMeasuredWidth();
            final int bh = contextBank.getMeasuredHeight();

            // place center of screen
            final int x = (w - bw) >> 1;
            final int y = (h - bh) >> 1;
            contextBank.layout(x, y, x + bw, y + bh);
        }

        // animate it in
        AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(200);
        contextBank.startAnimation(fade);
    }


    /**
     * Renders the text once into a bitmap shown by an ImageView. Does nothing before the view has
     * a size, so an early flashMessage shows nothing.
     */
    private void createFlashView(String msg, int fg, int bg)
    {
        // sanity check
        if (getWidth() == 0 || getHeight() == 0)
            return;

        // remove any old message
        clearMessage();

        // create the layout
        Paint font = GfxUtil.makeFont(24f * GfxUtil.PIXEL_DENSITY, fg);
        Layout lay = new StaticLayout(msg, new TextPaint(font),
                                      getWidth() - 10, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);

        // get the size
        float lineW = 0f;
        for (int n = 0; n < lay.getLineCount(); n++)
            lineW = Math.max(lineW, lay.getLineMax(n));
        // Sized to the widest wrapped line rather than the wrap width, plus the 10 px padding.
        int w = ((int)lineW) + 10;
        int h = lay.getHeight() + 10;

        // prepare bitmap
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawPath(GfxUtil.makeRoundedRect(GfxUtil.makeRectF(0, 0, w, h), 10), GfxUtil.makeFill(bg));
        canvas.save();
        // The layout is as wide as the wrap width, so centring uses its full width. Its
        // centre-aligned text then lands in the middle of the tighter bitmap.
        canvas.translate((w - lay.getWidth()) >> 1, 5);
        lay.draw(canvas);
        canvas.restore();

        //  view it
        flashView = new ImageView(getContext());
        flashView.setImageBitmap(bmp);
        addView(flashView);

        // position at last command bank's top
        int x = (getWidth() - w) >> 1;
        int y;
        // Sits 5 px above the top command bank when it is showing, otherwise 5 px above the bottom
        // edge.
        if (isCommandVisible && commandBanks.size() > 0)
            y = getHeight() - 5 - h - commandBanks.get(commandBanks.size() - 1).getMeasuredHeight();
        else
            y = getHeight() - 5 - h;
        flashView.layout(x, y, x + w, y + h);
    }


}
