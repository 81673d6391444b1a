package com.normetia.viewranger.virtualEye.main.opengl.labels;

import org.rajawali3d.scene.Scene;

/**
 * A marker of the skyline view that lives in the 3D scene: it is added to and removed from the
 * scene, shown and hidden, and follows its view model (update: place and size; updateBitmap: its
 * drawn text).
 */
public interface IAnimatedObject {

    void addToScene(Scene scene);

    void animateIn();

    void animateOutAndRemove();

    void remove();

    void update();

    void updateBitmap();
}
