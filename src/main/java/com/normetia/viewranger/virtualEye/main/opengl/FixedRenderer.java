/*
 * Base renderer that replaces the library's model loading with its own id counter and ignores
 * touch and wallpaper offset events. The constructor uses reflection to take the base class's
 * private maps of loader runnables and callbacks, and the constructor of its nested ModelRunnable
 * class. loadModel then builds a runnable under a fresh id, records it and its callback under that
 * id and runs it on the inherited loader executor. If building or scheduling fails, the callback
 * is told the load failed.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.async.IAsyncLoaderCallback;
import org.rajawali3d.renderer.Renderer;

public abstract class FixedRenderer extends Renderer {

    private SparseArray<Runnable> mLoaderThreads;
    private SparseArray<IAsyncLoaderCallback> mLoaderCallbacks;
    private Constructor<?> runnableConstructor;

    public FixedRenderer(Context context) {
        super(context);
        // Each new renderer resets the shared static counter, so ids restart at 0.
        ID_INDEX = 0;
        try {
            // From a concrete subclass of this abstract class, two getSuperclass steps reach
            // Renderer.
            Class<?> clazz = getClass().getSuperclass().getSuperclass();
            Field threadsField = clazz.getDeclaredField("mLoaderThreads");
            threadsField.setAccessible(true);
            mLoaderThreads = (SparseArray<Runnable>) threadsField.get(this);
            Field loaderCallbacksField = clazz.getDeclaredField("mLoaderCallbacks");
            loaderCallbacksField.setAccessible(true);
            mLoaderCallbacks = (SparseArray<IAsyncLoaderCallback>) loaderCallbacksField.get(this);
            runnableConstructor = Class.forName("org.rajawali3d.renderer" +
                    ".Renderer$ModelRunnable").getConstructors()[0];
            runnableConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

    }

    private static int ID_INDEX = 0;


    @Override
    public ALoader loadModel(ALoader parser, IAsyncLoaderCallback callback, int index) {
        // The caller's index is stored as the parser's tag, apart from the internal id.
        parser.setTag(index);
        try {
            // Post-increment: the first load gets id 0, the next gets 1.
            int id = ID_INDEX++;
            Runnable runnable = (Runnable) runnableConstructor.newInstance(this, parser, id);
            mLoaderThreads.put(id, runnable);
            mLoaderCallbacks.put(id, callback);
            mLoaderExecutor.execute(runnable);
        } catch (Exception e) {
            // Failures are reported through the callback instead of thrown; the parser is returned
            // either way.
            callback.onModelLoadFailed(parser);
        }

        return parser;
    }
}
