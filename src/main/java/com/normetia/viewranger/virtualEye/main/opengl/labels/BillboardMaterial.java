package com.normetia.viewranger.virtualEye.main.opengl.labels;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.renderer.Renderer;

/**
 * The unlit material of the skyline labels, which always face the camera: it shows the label's
 * drawn texture as it is. Without a texture it draws the object's own colour, as the object
 * picker needs for its colour picking pass.
 */
public class BillboardMaterial extends Material {

    public BillboardMaterial(Renderer renderer, Texture texture) {
        super();
        enableLighting(false);
        if (texture != null) {
            setColorInfluence(0);
            try {
                addTexture(texture);
            } catch (ATexture.TextureException e) {
                e.printStackTrace();
            }
        }
    }
}
