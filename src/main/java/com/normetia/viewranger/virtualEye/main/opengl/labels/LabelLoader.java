package com.normetia.viewranger.virtualEye.main.opengl.labels;

import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.ILoader;
import org.rajawali3d.loader.ParsingException;
import org.rajawali3d.renderer.Renderer;

/**
 * Builds the label of a marker (drawing its bitmap) away from the GL thread, through the
 * renderer's asynchronous model loading; getLabel gives it once loaded.
 */
public class LabelLoader extends ALoader {

    private final Renderer mLabelRenderer;
    private final VEBaseMarkerViewModel mModel;
    private Label3D mLabel;

    public LabelLoader(Renderer renderer, VEBaseMarkerViewModel model) {
        super(renderer, (String) null);
        mLabelRenderer = renderer;
        mModel = model;
    }

    @Override
    public ILoader parse() throws ParsingException {
        try {
            mLabel = new Label3D(mLabelRenderer, mModel);
        } catch (RuntimeException e) {
            throw new ParsingException(e);
        }
        return this;
    }

    public IAnimatedObject getLabel() {
        return mLabel;
    }
}
