/*
 * Draws a movable, resizable crop rectangle over an image and writes the chosen region of an image
 * file to a JPEG. setImageView must run first: it centres the fitted image size in this view and
 * uses that area both as the starting rectangle and as the bounds the rectangle may not leave.
 * Touch moves then drag the whole rectangle or one of its edges, and each redraw paints a darkened
 * mask, a grid of thirds, a border and corner marks. The save methods scale the rectangle from
 * view pixels to file pixels and either crop the file's bitmap or pixelate the part inside the
 * rectangle.
 */
package net.belvavio.browses.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.belvavio.browses.MainActivity;
import net.belvavio.browses.R;
import net.belvavio.browses.utils.BitmapUtils;

public class DragRectView extends View {
    /**
     * Current crop rectangle in this view's pixel coordinates.
     */
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    /**
     * Bounds of the fitted image area, fixed by setImageView; drags and the mask stay within them.
     */
    private int limitRight = 0, limitBottom = 0;
    private int limitLeft = 0, limitTop = 0;
    /**
     * Drag mode for the current gesture: 0 means none picked yet, 5 moves the whole rectangle, and
     * 1, 2, 3 and 4 drag the bottom, top, right and left edge. Both reset to 0 on each
     * ACTION_DOWN.
     */
    private int dragModeX = 0, dragModeY = 0;
    /**
     * Last touch point while the whole rectangle is moving, used to work out each move's offset.
     */
    private int downX = 0, downY = 0;
    private Paint borderPaint;
    private TextPaint labelPaint = null;

    /**
     * While false, onTouchEvent consumes touches without changing the rectangle.
     */
    private boolean touchEnabled = true;

    public DragRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public DragRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public DragRectView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Darkens the image area outside the rectangle with four strips: full-width strips above and
     * below it, and strips to its left and right between its top and bottom. The +1 stretches the
     * strips one pixel past the right and bottom limits.
     */
    private void drawMask(Canvas canvas) {
        Paint mask = new Paint();
        mask.setStyle(Paint.Style.FILL);
        mask.setColor(getContext().getResources().getColor(R.color.dark));
        canvas.drawRect(limitLeft, limitTop, limitRight + 1,top, mask); //top
        canvas.drawRect(limitLeft, bottom, limitRight + 1, limitBottom + 1, mask); //bottom
        canvas.drawRect(limitLeft, top, left, bottom, mask); // left
        canvas.drawRect(right, top, limitRight + 1, bottom, mask);
    }
    /**
     * Draws an L-shaped mark outside each corner: the lines sit tw=10 pixels outside the
     * rectangle, and each arm runs from tl=25 pixels beyond the corner to tl2=30 pixels along the
     * edge, stroked 10 pixels wide. For the top-left corner, the vertical arm is at x=left-10 from
     * top-25 to top+30.
     */
    private void drawCorners(Canvas canvas) {
        int tl = 25;
        int tl2 = 30;
        int tw = 10;
        int tw2 = 5;
        Paint con = new Paint();
        con.setStyle(Paint.Style.STROKE);
        con.setStrokeWidth(tw2 * 2.0f);
        con.setColor(getContext().getResources().getColor(android.R.color.white));
        canvas.drawLine(left - tw, top - tl, left - tw, top + tl2, con); // tl

        canvas.drawLine(left - tl, top - tw, left + tl2, top - tw, con); // tl

        canvas.drawLine(right + tw, top - tl, right + tw, top + tl2, con); // tr
        // Right-hand corners run their horizontal arm leftwards, from right+25 to right-30.
        canvas.drawLine(right + tl, top - tw, right - tl2, top - tw, con);

        canvas.drawLine(left - tw, bottom + tl, left - tw, bottom - tl2, con); // bl
        canvas.drawLine(left - tl, bottom + tw, left + tl2, bottom + tw, con);

        canvas.drawLine(right + tw, bottom + tl, right + tw, bottom - tl2, con); // br
        canvas.drawLine(right + tl, bottom + tw, right - tl2, bottom + tw, con);
    }
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(getContext().getResources().getColor(android.R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8f);

        labelPaint = new TextPaint();
        labelPaint.setColor(getContext().getResources().getColor(android.R.color.holo_blue_light));
        labelPaint.setTextSize(20f);
    }
    private boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    /**
     * Draws two vertical and two horizontal lines that split the rectangle into thirds.
     */
    private void drawGrid(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(getContext().getResources().getColor(android.R.color.white));

        float x1 = left;
        float x2 = right;
        float y1 = top;
        float y2 = bottom;
        // The subtraction and division are int, so the third is truncated before it becomes a
        // float; a width of 100 gives dx 33, with lines at left+33 and right-33.
        float dx = (right - left) / 3;
        canvas.drawLine(x1 + dx, y1, x1 + dx, y2, paint);
        canvas.drawLine(x2 - dx, y1, x2 - dx, y2, paint);

        float dy = (bottom - top) / 3;
        canvas.drawLine(x1, y1 + dy, x2, y1 + dy, paint);
        canvas.drawLine(x1, y2 - dy, x2, y2 - dy, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mask goes first so the grid, border and corner marks are drawn on top of it.
        drawMask(canvas);
        drawGrid(canvas);
        // min and max keep the border drawn even if the edges have crossed over.
        canvas.drawRect(Math.min(left, right), Math.min(top, bottom), Math.max(right, left), Math.max(bottom, top), borderPaint);
        drawCorners(canvas);
    }

    /**
     * Crops the bitmap loaded from pathTemp to the rectangle and writes it to a new temp JPEG at
     * quality 100, returning the file, or null if writing fails. Both bitmaps are recycled on
     * either path. imageView must hold a BitmapDrawable.
     */
    public File saveCropped(ImageView imageView, String pathTemp) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = BitmapUtils.loadBitmap(pathTemp);
        int[] wh = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(), imageView.getWidth(), imageView.getHeight());
        // One height-based ratio converts view pixels to file pixels on both axes, so the file's
        // bitmap is expected to keep the displayed image's aspect ratio. Example: a
        // 2000-pixel-tall file with wh[1] of 1000 gives ratio 2, so a rectangle with left 150 and
        // limitLeft 100 starts at file x 100.
        double ratio = (double) bitmap.getHeight() / wh[1];
        int left_ = (int) ((left - limitLeft) * ratio);
        int top_ = (int) ((top - limitTop) * ratio);
        int width_ = (int) ((right - left) * ratio);
        int height_ = (int) ((bottom - top) * ratio);
        // Trims the width and height so the crop can't run past the bitmap's right or bottom edge,
        // which createBitmap would reject.
        if (left_ + width_ > bitmap.getWidth())
            width_ = bitmap.getWidth() - left_;
        if (top_ + height_ > bitmap.getHeight())
            height_ = bitmap.getHeight() - top_;
        Bitmap subBitmap = Bitmap.createBitmap(bitmap, left_, top_, width_, height_);
        try {
            File file = File.createTempFile("temp_", ".jpg");
            FileOutputStream stream = new FileOutputStream(file);
            subBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(subBitmap);
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapUtils.recycle(bitmap);
        BitmapUtils.recycle(subBitmap);
        return null;
    }

    /**
     * Works like saveCropped, but decodes pathTemp directly with BitmapFactory and marks the
     * output file for deletion when the VM exits.
     */
    public File saveCroppedPath(ImageView imageView, String pathTemp) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = BitmapFactory.decodeFile(pathTemp);
        int[] wh = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(), imageView.getWidth(), imageView.getHeight());
        double ratio = (double) bitmap.getHeight() / wh[1];
        int left_ = (int) ((left - limitLeft) * ratio);
        int top_ = (int) ((top - limitTop) * ratio);
        int width_ = (int) ((right - left) * ratio);
        int height_ = (int) ((bottom - top) * ratio);
        if (left_ + width_ > bitmap.getWidth())
            width_ = bitmap.getWidth() - left_;
        if (top_ + height_ > bitmap.getHeight())
            height_ = bitmap.getHeight() - top_;
        Bitmap subBitmap = Bitmap.createBitmap(bitmap, left_, top_, width_, height_);
        try {
            File file = File.createTempFile("temp_", ".jpg");
            FileOutputStream stream = new FileOutputStream(file);
            subBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            file.deleteOnExit();
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(subBitmap);
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapUtils.recycle(bitmap);
        BitmapUtils.recycle(subBitmap);
        return null;
    }

    /**
     * Crops the same way as saveCropped; mode 1 writes a temp file deleted on exit, and any other
     * mode writes to the public Downloads directory.
     */
    public File saveNamed(ImageView imageView, String pathTemp, String name, int mode) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bitmap = BitmapUtils.loadBitmap(pathTemp);
        int[] wh = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(), imageView.getWidth(), imageView.getHeight());
        double ratio = (double) bitmap.getHeight() / wh[1];
        int left_ = (int) ((left - limitLeft) * ratio);
        int top_ = (int) ((top - limitTop) * ratio);
        int width_ = (int) ((right - left) * ratio);
        int height_ = (int) ((bottom - top) * ratio);
        if (left_ + width_ > bitmap.getWidth())
            width_ = bitmap.getWidth() - left_;
        if (top_ + height_ > bitmap.getHeight())
            height_ = bitmap.getHeight() - top_;
        Bitmap subBitmap = Bitmap.createBitmap(bitmap, left_, top_, width_, height_);
        try {
            File file;
            if(mode == 1) {
                file = File.createTempFile("temp_", ".jpg");
                file.deleteOnExit();
            } else {
                // Creates the Downloads directory if needed and names the file with the base name
                // that settings.uniqueFileBaseName returns for that directory, name and the jpg
                // extension.
                String directory_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                File dir = new File(directory_path);
                if(!dir.exists())
                    dir.mkdirs();
                file = new File(directory_path, MainActivity.settings.uniqueFileBaseName(directory_path, name, "jpg") + ".jpg");
            }
            FileOutputStream stream = new FileOutputStream(file);
            subBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(subBitmap);
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapUtils.recycle(bitmap);
        BitmapUtils.recycle(subBitmap);
        return null;
    }

    /**
     * Pixelates the part of the image inside the rectangle and saves the whole image as a temp
     * JPEG deleted on exit, returning the file, or null if writing fails. ratio sets the block
     * size to 1/ratio pixels; 0 makes one block as wide as the image.
     */
    public File saveScaled(ImageView imageView, String pathTemp, double ratio) {
        // copy gives a mutable ARGB_8888 bitmap, which the Canvas below needs in order to draw
        // into it.
        Bitmap bitmap = BitmapUtils.loadBitmap(pathTemp).copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] wh = BitmapUtils.fitSize(width, height, imageView.getWidth(), imageView.getHeight());
        double ratio_H = (double) bitmap.getHeight() / wh[1];
        int left_ = (int) ((left - limitLeft) * ratio_H);
        int top_ = (int) ((top - limitTop) * ratio_H);
        // Unlike in the crop methods, width_ and height_ here are the rectangle's right and bottom
        // edges in file pixels, capped at the bitmap size.
        int width_ = (int) ((right - limitLeft) * ratio_H);
        int height_ = (int) ((bottom - limitTop) * ratio_H);
        if (width_ > bitmap.getWidth())
            width_ = bitmap.getWidth();
        if (height_ > bitmap.getHeight())
            height_ = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        double multiply = ratio == 0 ? width : 1/ratio;
        // rows is the number of blocks across the width and columns the number down the height;
        // the loops below step row downward and col across. Example: ratio 0.05 gives multiply 20,
        // so a 400 by 300 image has rows 20 and columns 15.
        double rows = width/multiply;
        double columns = height/multiply;
        int capture_x;
        int capture_y;
        for(int row=0;row<columns;row++){
            for(int col=0;col<rows;col++){
                int cur_x = (int) (col * multiply);
                int cur_y = (int) (row * multiply);
                // Only blocks whose top-left corner lies more than a pixel inside the rectangle
                // are painted.
                if((cur_x >= left_ + 1) && (cur_y >= top_ + 1) && (cur_x <= width_-1) && (cur_y <= height_-1)) {
                    // The colour is sampled at the block's centre; if that falls outside the
                    // image, the image's centre is used.
                    capture_x = (int) ((col + 0.5)*multiply);
                    capture_y = (int) ((row + 0.5)*multiply);
                    if((capture_x >= width) || (capture_y >= height)){
                        capture_x = width/2;
                        capture_y = height/2;
                    }
                    paint.setColor(bitmap.getPixel(capture_x, capture_y));
                    // Fills a square two blocks wide, centred on the block's corner and reaching
                    // one block up and left; later blocks paint over the overlap. With multiply 20
                    // and col 3, x runs from 40 to 80 and the sample is taken at x 70.
                    canvas.drawRect((int)((col-1)*multiply), (int)((row-1)*multiply), (int)((col+1)*multiply), (int)((row+1)*multiply), paint);
                }
            }
        }
        // Detaches the canvas before the bitmap is compressed and recycled.
        canvas.setBitmap(null);
        try {
            File file = File.createTempFile("tmp_", ".jpg");
            file.deleteOnExit();
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            BitmapUtils.recycle(bitmap);
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapUtils.recycle(bitmap);
        return null;
    }

    /**
     * Centres a rectangle of the size fitSize returns in this view and makes it both the starting
     * crop rectangle and the drag limits. It must run after this view is measured and imageView is
     * laid out, since both sizes are read here. Example: a measured size of 1080 by 1500 with wh
     * of 1000 by 800 gives left 40, right 1040, top 350 and bottom 1150.
     */
    public void setImageView(ImageView imageView) {
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        int[] wh = BitmapUtils.fitSize(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(), imageView.getWidth(), imageView.getHeight());
        left = getMeasuredWidth()/2-wh[0]/2;
        right = getMeasuredWidth()/2+wh[0]/2;
        top = getMeasuredHeight()/2-wh[1]/2;
        bottom = getMeasuredHeight()/2+wh[1]/2;
        limitLeft = left;
        limitRight = right;
        limitTop = top;
        limitBottom = bottom;
        invalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are still reported as handled but leave the rectangle unchanged.
        if(!isTouchEnabled()) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragModeX = 0;
                dragModeY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Moves outside the image bounds do nothing except trigger a redraw.
                if((x < limitLeft) || (y < limitTop) || (x > limitRight) || (y > limitBottom)) {
                    invalidate();
                    break;
                }
                // Whole-rectangle moves are tried only when neither axis has locked onto an edge.
                if((dragModeX == 5 || dragModeX == 0) && (dragModeY == 5 || dragModeY == 0)) {
                    // The touch must lie in an inner zone inset on every side by a seventh of the
                    // rectangle's width; e.g. for left 100 and right 400 the inset is 42, so x
                    // must be between 142 and 358.
                    if((left + (right - left)/7 < x) && (top + (right - left)/7 < y) && (right -(right - left)/7 > x) && (bottom -(right - left)/7 > y)){
                        // The first move in this zone only records the anchor point; the rectangle
                        // shifts from the next move on.
                        if(dragModeX == 0 || dragModeY == 0){
                            downX = x;
                            downY = y;
                            dragModeX = 5;
                            dragModeY = 5;
                            return true;
                        }
                        dragModeX = 5;
                        dragModeY = 5;
                        int right_ = right, left_ = left;
                        int top_ = top, bottom_ = bottom;
                        // Each axis shifts by the distance moved since the last point, but only if
                        // the leading edge stays inside the limits; otherwise that axis stays put
                        // while the other may still move.
                        if(downX < x) {
                            right_ += (x-downX);
                            left_ += (x-downX);
                            if(right_ < limitRight) {
                                right = right_;
                                left = left_;
                            }
                        } else if(downX > x) {
                            right_ -= (downX-x);
                            left_ -= (downX-x);
                            if(left_ > limitLeft) {
                                right = right_;
                                left = left_;
                            }
                        }
                        if(downY < y) {
                            top_ += (y-downY);
                            bottom_ += (y-downY);
                            if(bottom_ < limitBottom) {
                                top = top_;
                                bottom = bottom_;
                            }
                        } else if(downY > y) {
                            top_ -= (downY-y);
                            bottom_ -= (downY-y);
                            if(top_ > limitTop) {
                                top = top_;
                                bottom = bottom_;
                            }
                        }
                        // The anchor follows the finger even when a shift was refused.
                        downX = x;
                        downY = y;
                        invalidate();
                        break;
                    }
                }
                // drag the edges near the touch point
                if((dragModeY == 1 || dragModeY == 0) && bottom-150 < y && bottom+150 > y && top+150 < y) {
                    dragModeY = 1;
                    bottom = y;
                    invalidate();
                } else if((dragModeY == 2 || dragModeY == 0) && top-150 < y && top+150 > y && bottom-150 > y) {
                    dragModeY = 2;
                    top = y;
                    invalidate();
                }
                // Once an axis picks an edge, its mode is kept until the next ACTION_DOWN, so that
                // edge keeps following the finger; in move mode 5 neither edge branch matches.
                if((dragModeX == 3 || dragModeX == 0) && right-150 < x && right+150 > x && left+150 < x) {
                    dragModeX = 3;
                    right = x;
                    invalidate();
                } else if((dragModeX == 4 || dragModeX == 0) && left-150 < x && left+150 > x && right-150 > x) {
                    dragModeX = 4;
                    left = x;
                    invalidate();
                }
                break;
        }

        // Returns true for every event so this view receives the rest of the gesture.
        return true;
    }
}
