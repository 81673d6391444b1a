/*
 * Builds a 3D arrow from a bundled OBJ model, adds it to the renderer's current scene and lets
 * callers move and aim it. The constructor loads and textures the mesh, wraps it as a child of
 * this initially hidden object, adds this object to the scene and registers the mesh with the
 * renderer's picker. setData then positions the arrow, sets whether it shows and turns it toward a
 * target. Drawing is skipped while a screenshot is taken unless a debug setting allows it.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.DebugSettings;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.loader.LoaderOBJ;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class Arrow extends Object3D {

    private Object3D model;

    private Material material;

    private RJRenderer renderer;

    public Arrow(RJRenderer renderer, float scale, ATexture texture, int viewHandle) {
        this.renderer = renderer;
        // The given scale is an increment on the mesh's native size: 0 gives scale 1, 0.5 gives
        // 1.5.
        scale += 1;

        material = new Material();
        // With color influence 0 the texture alone colors the arrow.
        material.setColorInfluence(0);
        material.setDiffuseMethod(new DiffuseMethod.Lambert());

        try {
            LoaderOBJ objParser = new LoaderOBJ(this.renderer.getContext().getResources(), this.renderer.getTextureManager(),
                    R.raw.arrownew);
            objParser.parse();
            model = objParser.getParsedObject();
            model.setMaterial(material);
            model.setName("arrow");

            model.setScale(scale);
            material.addTexture(texture);

            // The arrow stays hidden until setData supplies a visible flag.
            setVisible(false);
            setMaterial(new Material());
            addChild(model);

            this.renderer.getCurrentScene().addChild(this);
            // The inner mesh, not this wrapper, is what the picker knows about.
            this.renderer.getPicker().registerObject(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setData(ArrowData arrowData) {
        setPosition(arrowData.position);
        setVisible(arrowData.visible);
        setLookAt(arrowData.target);
    }

    @Override
    public void render(Camera camera, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix, Matrix4 vmMatrix, Material sceneMaterial) {
        // Returning early draws nothing for this frame, children included.
        if (renderer.getScreenshot() && !DebugSettings.getInstance().getVEShowArrowInScreenshot())
            return;
        super.render(camera, projMatrix, vMatrix, parentMatrix, vmMatrix, sceneMaterial);
    }

    /**
     * The empty override skips color-picking drawing for this object.
     */
    @Override
    public void renderColorPicking(Camera camera, Material colorPickingMaterial) {

    }

    /**
     * Carries geographic coordinates alongside their scene-space vectors; setData uses only the
     * vectors and the visible flag.
     */
    public static class ArrowData {
        public VRCoordinate positionCoord;
        public VRCoordinate targetCoord;

        public Vector3 position;
        public Vector3 target;

        public boolean visible = true;

        public ArrowData(VRCoordinate positionCoord, Vector3 position, VRCoordinate targetCoord, Vector3 target) {
            this.positionCoord = positionCoord;
            this.targetCoord = targetCoord;
            this.position = position;
            this.target = target;
        }
    }
}
