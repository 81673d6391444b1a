package com.normetia.viewranger.virtualEye.main.opengl.labels;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.normetia.viewranger.virtualEye.main.VELabelView;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.Scene;

/**
 * The label of one marker in the skyline view: a plane at the marker's place in the scene, turned
 * to the camera (at the centre of the scene) and sized to keep the same size on screen, that shows
 * the label VELabelView draws for the marker's view model. A tap on the plane finds the model
 * through its parent label (getModel).
 */
public class Label3D extends Object3D implements IAnimatedObject {

    private static int sNextId = 0;

    private final Renderer mRenderer;
    private final VEBaseMarkerViewModel mModel;
    private final VELabelView mLabelView = new VELabelView();
    private final Texture mTexture;
    private final Plane mPlane;
    private Bitmap mBitmap;
    private Scene mScene;

    public Label3D(Renderer renderer, VEBaseMarkerViewModel model) {
        mRenderer = renderer;
        mModel = model;
        mBitmap = drawBitmap();
        mTexture = new Texture("label" + (sNextId++), mBitmap);
        mPlane = new Plane(1, 1, 1, 1);
        mPlane.setMaterial(new BillboardMaterial(renderer, mTexture));
        mPlane.setTransparent(true);
        mPlane.setDoubleSided(true);
        addChild(mPlane);
        setVisible(false);
        update();
    }

    public VEBaseMarkerViewModel getModel() {
        return mModel;
    }

    /**
     * The label in the top left corner of a bitmap of the model's power-of-two size.
     */
    private Bitmap drawBitmap() {
        int width = Math.max(1, mModel.viewBitmapWidth);
        int height = Math.max(1, mModel.viewBitmapHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mLabelView.draw(new Canvas(bitmap), mModel, this);
        return bitmap;
    }

    @Override
    public void addToScene(Scene scene) {
        mScene = scene;
        scene.addChild(this);
    }

    @Override
    public void animateIn() {
        setVisible(true);
    }

    @Override
    public void animateOutAndRemove() {
        setVisible(false);
        remove();
    }

    @Override
    public void remove() {
        if (mScene != null) {
            mScene.removeChild(this);
            mScene = null;
        }
    }

    /**
     * Places the label at its marker, facing the camera, with one bitmap pixel the size of one
     * screen pixel.
     */
    @Override
    public void update() {
        Vector3 position = mModel.SphericalCoord;
        if (position == null) {
            return;
        }
        setPosition(position);
        setLookAt(0, 0, 0);
        enableLookAt();

        double distance = position.length();
        int viewportHeight = Math.max(1, mRenderer.getViewportHeight());
        double fov = mRenderer.getCurrentCamera().getFieldOfView();
        double unitsPerPixel = 2 * distance * Math.tan(Math.toRadians(fov / 2)) / viewportHeight;
        mPlane.setScale(mBitmap.getWidth() * unitsPerPixel, mBitmap.getHeight() * unitsPerPixel, 1);
        // The label's drawn part is the top left of the bitmap: its middle goes over the marker.
        mPlane.setPosition((mBitmap.getWidth() / 2.0 - mModel.viewWidth / 2.0) * unitsPerPixel,
                (mModel.viewHeight / 2.0 - mBitmap.getHeight() / 2.0) * unitsPerPixel, 0);
    }

    /**
     * Draws the label again after its model's texts changed.
     */
    @Override
    public void updateBitmap() {
        Bitmap old = mBitmap;
        mBitmap = drawBitmap();
        mTexture.setBitmap(mBitmap);
        TextureManager.getInstance().replaceTexture(mTexture);
        if (old != null && old != mBitmap) {
            old.recycle();
        }
        update();
    }
}
