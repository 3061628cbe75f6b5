// Stand-in, not the real com.byox.drawview library (not served here). Written from FrmDrawActivity's
// calls only: a plain working drawing view with the members that activity uses.
package com.byox.drawview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Every stroke, text and background image is one move in a history list. Moves before mHistoryEnd
 * are shown; the ones after it are the undone moves that redo brings back. A new move drops them.
 * The background image is a move too, so undoing back to an empty history removes it.
 */
public class DrawView extends View
{
    public interface OnDrawViewListener
    {
        void onStartDrawing();

        void onEndDrawing();

        void onClearDrawing();

        void onRequestText();

        void onAllMovesPainted();
    }

    private static class Move
    {
        DrawingMode mode;
        DrawingTool tool;
        Paint paint;
        Path path;
        float startX, startY, endX, endY;
        String text;
        Bitmap background;
    }

    private final List<Move> mMoves = new ArrayList<>();
    private int mHistoryEnd = 0;
    private final Paint mPaint = new Paint();
    private DrawingMode mDrawingMode = DrawingMode.DRAW;
    private DrawingTool mDrawingTool = DrawingTool.PEN;
    private OnDrawViewListener mListener;
    private Move mCurrentMove;
    private Move mTextMove;

    public DrawView(Context context)
    {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setTextSize(40f);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener)
    {
        mListener = listener;
    }

    /* Paint settings: each setter returns the view so they can be chained. */

    public DrawView setDrawColor(int color)
    {
        mPaint.setColor(color);
        return this;
    }

    public DrawView setPaintStyle(Paint.Style style)
    {
        mPaint.setStyle(style);
        return this;
    }

    public DrawView setDither(boolean dither)
    {
        mPaint.setDither(dither);
        return this;
    }

    public DrawView setDrawWidth(int width)
    {
        mPaint.setStrokeWidth(width);
        return this;
    }

    public DrawView setDrawAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
        return this;
    }

    public DrawView setAntiAlias(boolean antiAlias)
    {
        mPaint.setAntiAlias(antiAlias);
        return this;
    }

    public DrawView setLineCap(Paint.Cap cap)
    {
        mPaint.setStrokeCap(cap);
        return this;
    }

    public DrawView setFontFamily(Typeface typeface)
    {
        mPaint.setTypeface(typeface);
        return this;
    }

    public DrawView setFontSize(float size)
    {
        mPaint.setTextSize(size);
        return this;
    }

    /** A copy, so the caller's changes only take effect through the setters. */
    public Paint getCurrentPaintParams()
    {
        return new Paint(mPaint);
    }

    public void setDrawingTool(DrawingTool tool)
    {
        mDrawingTool = tool;
    }

    public void setDrawingMode(DrawingMode mode)
    {
        mDrawingMode = mode;
    }

    /* History */

    public boolean canUndo()
    {
        return mHistoryEnd > 0;
    }

    public boolean canRedo()
    {
        return mHistoryEnd < mMoves.size();
    }

    public void undo()
    {
        if (canUndo())
        {
            mHistoryEnd--;
            movesChanged();
        }
    }

    public void redo()
    {
        if (canRedo())
        {
            mHistoryEnd++;
            movesChanged();
        }
    }

    public boolean isDrawViewEmpty()
    {
        return mHistoryEnd == 0;
    }

    /** Clears every move, the background image and the redo list. */
    public void restartDrawing()
    {
        mMoves.clear();
        mHistoryEnd = 0;
        mCurrentMove = null;
        mTextMove = null;
        invalidate();
        if (mListener != null)
            mListener.onClearDrawing();
    }

    /**
     * Type and scale are ignored in this stub: any image is fitted inside the view and centred. In
     * the library they choose how the image is read and scaled.
     */
    public void setBackgroundImage(Bitmap bitmap, BackgroundType type, BackgroundScale scale)
    {
        Move move = new Move();
        move.background = bitmap;
        addMove(move);
        movesChanged();
    }

    /** Fills in the text of the placeholder put down when text was requested. */
    public void refreshLastText(String text)
    {
        if (mTextMove != null)
        {
            mTextMove.text = text;
            mTextMove = null;
            movesChanged();
        }
    }

    /** Takes the placeholder put down when text was requested out of the history again. */
    public void cancelTextRequest()
    {
        if (mTextMove != null)
        {
            mMoves.remove(mTextMove);
            mHistoryEnd = mMoves.size();
            mTextMove = null;
            movesChanged();
        }
    }

    /** [0] the drawing on white as a Bitmap the size of the view, [1] its format name. */
    public Object[] createCapture(DrawingCapture capture)
    {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawMoves(canvas, bitmap.getWidth(), bitmap.getHeight());
        return new Object[]{bitmap, "PNG"};
    }

    /* Touch and drawing */

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (mDrawingMode == DrawingMode.TEXT)
                    return true;
                mCurrentMove = new Move();
                mCurrentMove.mode = mDrawingMode;
                mCurrentMove.tool = mDrawingMode == DrawingMode.ERASER ? DrawingTool.PEN : mDrawingTool;
                mCurrentMove.paint = new Paint(mPaint);
                if (mDrawingMode == DrawingMode.ERASER)
                {
                    mCurrentMove.paint.setStyle(Paint.Style.STROKE);
                    mCurrentMove.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }
                mCurrentMove.path = new Path();
                mCurrentMove.path.moveTo(x, y);
                mCurrentMove.startX = mCurrentMove.endX = x;
                mCurrentMove.startY = mCurrentMove.endY = y;
                addMove(mCurrentMove);
                invalidate();
                if (mListener != null)
                    mListener.onStartDrawing();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mCurrentMove != null)
                {
                    mCurrentMove.path.lineTo(x, y);
                    mCurrentMove.endX = x;
                    mCurrentMove.endY = y;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (mDrawingMode == DrawingMode.TEXT)
                {
                    // An empty placeholder is put down where the finger lifted; the listener asks
                    // for the text and then calls refreshLastText or cancelTextRequest.
                    Move move = new Move();
                    move.mode = DrawingMode.TEXT;
                    move.paint = new Paint(mPaint);
                    move.paint.setStyle(Paint.Style.FILL);
                    move.startX = x;
                    move.startY = y;
                    move.text = "";
                    addMove(move);
                    mTextMove = move;
                    if (mListener != null)
                        mListener.onRequestText();
                    return true;
                }
                if (mCurrentMove != null)
                {
                    mCurrentMove.path.lineTo(x, y);
                    mCurrentMove.endX = x;
                    mCurrentMove.endY = y;
                    mCurrentMove = null;
                    invalidate();
                    if (mListener != null)
                    {
                        mListener.onEndDrawing();
                        mListener.onAllMovesPainted();
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                mCurrentMove = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawMoves(canvas, getWidth(), getHeight());
    }

    private void addMove(Move move)
    {
        // A new move drops whatever could still be redone.
        while (mMoves.size() > mHistoryEnd)
            mMoves.remove(mMoves.size() - 1);
        mMoves.add(move);
        mHistoryEnd = mMoves.size();
    }

    private void movesChanged()
    {
        invalidate();
        if (mListener != null)
            mListener.onAllMovesPainted();
    }

    /**
     * The latest shown background image goes underneath, fitted inside the area and centred. The
     * strokes go on a layer above it, so the eraser clears strokes and leaves the image.
     */
    private void drawMoves(Canvas canvas, int width, int height)
    {
        Bitmap background = null;
        for (int i = 0; i < mHistoryEnd; i++)
            if (mMoves.get(i).background != null)
                background = mMoves.get(i).background;
        if (background != null && !background.isRecycled())
        {
            float scale = Math.min(1f, Math.min((float) width / background.getWidth(), (float) height / background.getHeight()));
            float w = background.getWidth() * scale;
            float h = background.getHeight() * scale;
            float left = (width - w) / 2;
            float top = (height - h) / 2;
            canvas.drawBitmap(background, null, new RectF(left, top, left + w, top + h), null);
        }

        int save = canvas.saveLayer(null, null);
        for (int i = 0; i < mHistoryEnd; i++)
        {
            Move move = mMoves.get(i);
            if (move.background == null)
                drawMove(canvas, move);
        }
        canvas.restoreToCount(save);
    }

    private void drawMove(Canvas canvas, Move move)
    {
        Paint paint = move.paint;
        if (move.mode == DrawingMode.TEXT)
        {
            canvas.drawText(move.text, move.startX, move.startY, paint);
            return;
        }
        float left = Math.min(move.startX, move.endX);
        float top = Math.min(move.startY, move.endY);
        float right = Math.max(move.startX, move.endX);
        float bottom = Math.max(move.startY, move.endY);
        switch (move.tool)
        {
            case PEN:
                canvas.drawPath(move.path, paint);
                break;
            case LINE:
                canvas.drawLine(move.startX, move.startY, move.endX, move.endY, paint);
                break;
            case ARROW:
                canvas.drawLine(move.startX, move.startY, move.endX, move.endY, paint);
                // Two head strokes 30 degrees either side of the line, pointing back from its end.
                double angle = Math.atan2(move.endY - move.startY, move.endX - move.startX);
                float head = 20 + 3 * paint.getStrokeWidth();
                for (double side : new double[]{-Math.PI / 6, Math.PI / 6})
                    canvas.drawLine(move.endX, move.endY,
                            (float) (move.endX - head * Math.cos(angle + side)),
                            (float) (move.endY - head * Math.sin(angle + side)), paint);
                break;
            case RECTANGLE:
                canvas.drawRect(left, top, right, bottom, paint);
                break;
            case CIRCLE:
                // Centred where the finger went down, reaching to where it is now.
                float radius = (float) Math.hypot(move.endX - move.startX, move.endY - move.startY);
                canvas.drawCircle(move.startX, move.startY, radius, paint);
                break;
            case ELLIPSE:
                canvas.drawOval(new RectF(left, top, right, bottom), paint);
                break;
        }
    }
}
