package com.normetia.viewranger.virtualEye.main;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The virtual eye's label for a place on the skyline, as its 3D label draws it. */
@RunWith(RobolectricTestRunner.class)
public class VELabelViewTest {

    /** A hill's label draws its icon upright: the label's angle is 0, so the canvas is not rotated. */
    @Test
    public void hillIconIsDrawnUpright() {
        VRMapAnnotation hill = new VRMapAnnotation();
        hill.setType(1);
        VEBaseMarkerViewModel<VRMapAnnotation> model = new VEBaseMarkerViewModel<>(RuntimeEnvironment.getApplication(), hill);
        model.titleString = "Catbells";
        model.subTitleString = "2 km";
        final List<Float> rotations = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(256, 32, Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float degrees) {
                rotations.add(degrees);
                super.rotate(degrees);
            }
        };

        new VELabelView().draw(canvas, model, null);

        assertEquals(new ArrayList<Float>(), rotations);
    }
}
