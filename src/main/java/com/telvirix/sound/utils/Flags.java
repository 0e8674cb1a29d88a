/*
 * Keeps up to 20 marker points, each paired with a mirrored bitmap decoded from one of 20 images
 * and with the index of that image. The three lists stay aligned by position, and mIsUsed records
 * which image indices are taken so that removed ones can be reused.
 */
package com.telvirix.sound.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.calvedor.jbeat.R;

import java.util.ArrayList;

public class Flags {
    public ArrayList<PointF> mFlags = new ArrayList<>();
    public ArrayList<Bitmap> mFlagsBitmap = new ArrayList<>();
    public ArrayList<Integer> mAddedFlagsIndex = new ArrayList<>();
    public int[] imgs = {
            R.drawable.img_check_1, R.drawable.img_check_2, R.drawable.img_check_3,
            R.drawable.img_check_4, R.drawable.img_check_5, R.drawable.img_check_6,
            R.drawable.img_check_7, R.drawable.img_check_8, R.drawable.img_check_9,
            R.drawable.img_check_10, R.drawable.img_check_11, R.drawable.img_check_12,
            R.drawable.img_check_13, R.drawable.img_check_14, R.drawable.img_check_15,
            R.drawable.img_check_16, R.drawable.img_check_17, R.drawable.img_check_18,
            R.drawable.img_check_19, R.drawable.img_check_20
    };
    public boolean[] mIsUsed = new boolean[imgs.length];
    public void addFlag(Context context, PointF pt) {
        // Any flag past the twentieth is ignored.
        if (size()<20) {
            Matrix matrixMirrorY = new Matrix();
            Bitmap bitmap;
            // This matrix negates x and the homogeneous weight, so after division x is kept and y
            // is negated, flipping the image top to bottom.
            float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, -1};
            matrixMirrorY.setValues(mirrorY);

            int sel=0;
            // Takes the lowest free image index; with fewer than 20 flags one is always free,
            // because add, remove and clear keep mIsUsed in step with the lists.
            for (int i=0;i<mIsUsed.length;i++) {
                if (!mIsUsed[i]) {
                    sel = i;
                    break;
                }
            }

            bitmap = BitmapFactory.decodeResource(context.getResources(), imgs[sel]);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixMirrorY, true);
            mFlagsBitmap.add(bitmap);

            mFlags.add(pt);
            mAddedFlagsIndex.add(sel);
            mIsUsed[sel] = true;
        }
    }

    public void removeFlag(PointF pt) {
        // Matches exact float coordinates, scanning from the newest flag, and removes only that
        // one entry from all three lists, freeing its image index.
        for ( int i = mFlags.size()-1; i >= 0; i--) {
            PointF flag = mFlags.get(i);
            if (flag.x == pt.x && flag.y == pt.y) {
                mFlags.remove(i);
                mFlagsBitmap.remove(i);
                int selIndex = mAddedFlagsIndex.get(i);
                mIsUsed[selIndex] = false;
                mAddedFlagsIndex.remove(i);
                break;
            }
        }
    }

    public boolean isEmpty() {
        return mFlags.isEmpty();
    }

    public ArrayList<PointF> getPoints() {
        return mFlags;
    }

    public int size() {
        return mFlags.size();
    }

    public void clear() {
        mFlags.clear();
        mFlagsBitmap.clear();
        mAddedFlagsIndex.clear();
        // A new array frees every image index.
        mIsUsed = new boolean[imgs.length];
    }
}
