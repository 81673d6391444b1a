/*
 * Adapts the library's color picker by reaching into its private fields through reflection. The
 * constructor keeps a reference to the picker's object lookup list. initialize, after the base
 * setup, swaps the private picker material for a BillboardMaterial and updates the material
 * manager to match. unregisterObject blanks an object's slot in the shared list rather than
 * shrinking it.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import com.normetia.viewranger.virtualEye.main.opengl.labels.BillboardMaterial;

import java.lang.reflect.Field;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.MaterialManager;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.ObjectColorPicker;

public class FixedObjectColorPicker extends ObjectColorPicker {
    protected List<?> mObjects;
    protected Material mMaterial;

    private Renderer renderer;

    public FixedObjectColorPicker(Renderer renderer) {
        super(renderer);
        this.renderer = renderer;
        try {
            Field objectsField = getClass().getSuperclass().getDeclaredField("mObjectLookup");
            objectsField.setAccessible(true);
            // This is the base class's own list, so changes made here affect its lookups directly.
            mObjects = (List<?>) objectsField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        try {
            Field materialField = getClass().getSuperclass().getDeclaredField("mPickerMaterial");
            materialField.setAccessible(true);
            mMaterial = (Material) materialField.get(this);
            // The old material leaves the manager before the new one is added, so only the
            // BillboardMaterial stays registered.
            MaterialManager.getInstance().removeMaterial(mMaterial);
            mMaterial = new BillboardMaterial(renderer, null);
            materialField.set(this, mMaterial);
            MaterialManager.getInstance().addMaterial(mMaterial);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterObject(Object3D object) {
        // null out the slot instead of removing it so the indices of the other objects stay valid
        if (mObjects.contains(object)) {
            mObjects.set(mObjects.indexOf(object), null);
        }
    }
}
