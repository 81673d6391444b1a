/*
 * Smooths orientation from the accelerometer and magnetometer by averaging readings in a binary
 * tree of spherical interpolations. Accelerometer values are only stored. Each magnetometer update
 * converts the pair into a quaternion when the two readings are within 100 ms of each other, keeps
 * it as the newest reading and pushes it onto a stack. combine folds the top of the stack pairwise
 * so that every 16 readings collapse into one block. getCompassQuaternion then averages the
 * complete blocks, oldest first.
 */
package com.normetia.viewranger.virtualEye.orientationProvider;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * class for smoothing probably bad compass orientation using
 * orientation by compass sensor and accelerometers sensor
 */

class SmoothCompassOrientation {

    private float[] magnetometerValues = null;
    private long magnetometerTime = -1;
    private float[] accelerometerValues = null;
    private long accelerometerTime = -1;

    private Quaternion mNewestOrientation = null;

    private Stack<Quaternion> mStack = new Stack<>();
    /**
     * Counts the readings pushed since the last reset, which is not the stack size; both the merge
     * schedule in combine and the block count in getCompassQuaternion are derived from it.
     */
    private int mStackCount = 0;

    private Quaternion quaternion = new Quaternion();
    private Matrix4 matrix = new Matrix4();

    public SmoothCompassOrientation(long mapDelay) {
    }

    public void setMagnetometerValues(float[] magnetometerValues) {
        this.magnetometerValues = magnetometerValues.clone();
        this.magnetometerTime = System.currentTimeMillis();
        // Only magnetometer updates trigger a fusion step; accelerometer updates just refresh the
        // stored values.
        update();
    }

    public void setAccelerometerValues(float[] accelerometerValues) {
        this.accelerometerValues = accelerometerValues.clone();
        this.accelerometerTime = System.currentTimeMillis();
    }

    /** clean */
    public void reset() {
        mStack.clear();
        mStackCount = 0;
    }

    /** combine accelerometer and compass orientation together */
    public void update() {
        if (accelerometerValues == null || magnetometerValues == null)
            return;

        // skip readings taken too far apart in time
        if (Math.abs(accelerometerTime - magnetometerTime) > 100)
            return;

        float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrix(rotationMatrix, null,
                accelerometerValues, magnetometerValues);

        quaternion.identity();
        matrix.setAll(rotationMatrix);
        try {
            matrix.inverse(); // may fail with bad or missing accelerometer data
        } catch (Exception e) {
        }
        quaternion.fromMatrix(matrix);
        quaternion.normalize();

        mNewestOrientation = quaternion;

        mStack.push(quaternion);
        mStackCount++;
        // Merging starts at pairs. On the 4th reading, count 2 merges readings 3 and 4, then count
        // 4 merges that result with the earlier merge of readings 1 and 2, which leaves one entry
        // standing for four readings.
        combine(2);

        // After 224 readings, each further completed block of 16 drops the bottom, and therefore
        // oldest, stack entry, which keeps the stack near 14 blocks.
        if (mStackCount > 14 * 16 && mStackCount % 16 == 0) {
            mStack.remove(0);
        }
    }

    private void combine(int count) {
        if (count > 16)
            return;
        // A level merges only when the reading count is a multiple of it. At 8 readings, levels 2,
        // 4 and 8 merge but level 16 does not.
        if (mStackCount % count == 0) {
            Quaternion q1 = mStack.pop();
            Quaternion q2 = mStack.pop();
            Quaternion q = new Quaternion();
            q.slerp(q1, q2, 0.5);
            mStack.push(q);
            combine(count * 2);
        }
    }

    public boolean hasData() {
        return accelerometerValues != null && magnetometerValues != null;
    }

    public boolean isSmooth() {
        return mStackCount > 64;
    }

    /**
     * Hands over the latest reading once; a second call before the next fusion step returns null.
     */
    public Quaternion removeNewestCompassQuaternion() {
        Quaternion q = mNewestOrientation;
        mNewestOrientation = null;
        return q;
    }

    public Quaternion getCompassQuaternion() {
        if (mStack.isEmpty())
            return null;
        List<Quaternion> vector = new ArrayList<>();
        // Number of complete 16-reading blocks, capped at 14. For example, 100 readings give 6
        // blocks and 300 give 14.
        int count = (Math.min(mStackCount, 14 * 16)) / 16;
        if (count > 0) {
            int i = 0;
            // A Stack iterates from bottom to top, so the oldest complete blocks come first and
            // the partly merged recent entries on top are excluded.
            for (Quaternion quaternion : mStack) {
                if (i < count)
                    vector.add(quaternion);
                else
                    break;
                i++;
            }
            while (vector.size() > 1) {
                List<Quaternion> newVector = new ArrayList<>();
                // Averages neighbours pairwise. With an odd size the last entry is left out, so 5
                // blocks reduce to 2 and then to 1.
                for (int j = 0; j < vector.size() - 1; j = j + 2) {
                    Quaternion q = new Quaternion();
                    q.slerp(vector.get(j), vector.get(j + 1), 0.5);
                    newVector.add(q);
                }
                vector = newVector;
            }

            if (vector.isEmpty()) {
                return null;
            } else {
                Quaternion q = (vector.get(0));
                return q;
            }
        } else {
            return null;
        }
    }
}
