/*
 * Chooses which marker labels to show across an arc of bearings without letting them overlap.
 * calculate first keeps only the models whose label can reach the arc. It sorts them into an
 * importance set, plus size-ordered sets for annotation types 1, 3 and 2. It then places the
 * largest uncovered label from each of those three sets, and finally walks the importance set
 * adding any label that is not covered by one already placed. Labels with enforced visibility are
 * added without the overlap test and never block others; getResult orders the chosen labels
 * farthest first and needs calculate to have run.
 */
package com.normetia.viewranger.virtualEye.main;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class VELabelPlacement {

    /**
     * The three size-ordered sets are kept together so that add can remove a placed model from
     * each of them.
     */
    private ArrayList<TreeSet<VEBaseMarkerViewModel>> mLabelSetsSize;
    private TreeSet<VEBaseMarkerViewModel> mLabelsByImportance;
    private TreeSet<VEBaseMarkerViewModel> mPeaksBySize;
    private TreeSet<VEBaseMarkerViewModel> mWaterBySize;
    private TreeSet<VEBaseMarkerViewModel> mPlacesBySize;

    private ArrayList<VEBaseMarkerViewModel> mResult = null;
    private CancelIndicator mCancel = null;
    private Collection<VEBaseMarkerViewModel> mModels;
    /**
     * mPpr divides pixel sizes, turning them into angles that are compared against bearings.
     */
    private double mθ;
    private double mPpr;
    private double mLeftAngle;
    private double mCenterAngle;

    public VELabelPlacement(Collection<VEBaseMarkerViewModel> models, double centerAngle, double leftBound, double θ, double ppr) {
        super();
        mModels = models;
        mLeftAngle = leftBound;
        mθ = θ;
        mPpr = ppr;
        mCenterAngle = centerAngle;
    }

    public void calculate(CancelIndicator cancel) {
        // Cancels the previous run's indicator before storing the new one, so an earlier run
        // checking its indicator sees it as cancelled.
        if (mCancel != null) mCancel.cancel();
        mCancel = cancel;

        createDataStructures();
        // Cancellation is checked only between phases, so a cancelled run leaves mResult partly
        // filled.
        if (mCancel != null && mCancel.isCancelled()) return;

        // One label per category comes first: the largest uncovered one of each, so each type gets
        // a place before importance decides the rest.
        placeBest(mPeaksBySize);
        placeBest(mWaterBySize);
        placeBest(mPlacesBySize);

        if (mCancel != null && mCancel.isCancelled()) return;

        Iterator<VEBaseMarkerViewModel> iter = mLabelsByImportance.iterator();
        VEBaseMarkerViewModel model;
        while (iter.hasNext()) {
            model = iter.next();
            // Removing through the iterator first means the remove inside add finds nothing to
            // delete, so the set is not changed behind the iterator.
            iter.remove();
            if (model.isVisibilityEnforced()) {
                add(model);
            } else {
                if (!isCovered(model)) {
                    add(model);
                }
            }
        }
    }

    private void add(VEBaseMarkerViewModel model) {
        if (model == null) return;
        // Dropping the model from every candidate set keeps it from being visited or placed a
        // second time.
        mLabelsByImportance.remove(model);
        for (TreeSet<VEBaseMarkerViewModel> t : mLabelSetsSize) {
            t.remove(model);
        }
        mResult.add(model);
    }

    private void placeBest(TreeSet<VEBaseMarkerViewModel> set) {
        Iterator<VEBaseMarkerViewModel> iter = set.iterator();
        while (iter.hasNext()) {
            VEBaseMarkerViewModel m = iter.next();
            // Covered candidates are dropped as they are skipped; the break stops after the first
            // placement, so each category contributes one label here.
            iter.remove();
            if (!isCovered(m)) {
                add(m);
                break;
            }
        }
    }


    private void createDataStructures() {
        mResult = new ArrayList<VEBaseMarkerViewModel>();
        // Most important first, then nearest, then by the object's text; a TreeSet treats a zero
        // result as a duplicate, so of two models equal on all three keys only the first added is
        // kept.
        Comparator<VEBaseMarkerViewModel> byImportance = new Comparator<VEBaseMarkerViewModel>() {

            @Override
            public int compare(VEBaseMarkerViewModel l, VEBaseMarkerViewModel r) {
                if (l.getImportance() > r.getImportance()) return -1;
                if (l.getImportance() < r.getImportance()) return 1;
                if (l.distance < r.distance) return -1;
                if (l.distance > r.distance) return 1;
                return l.object.toString().compareTo(r.object.toString());
            }
        };

        mLabelsByImportance = new TreeSet<VEBaseMarkerViewModel>(byImportance);

        Comparator<VEBaseMarkerViewModel> bySize = new Comparator<VEBaseMarkerViewModel>() {

            @Override
            public int compare(VEBaseMarkerViewModel l, VEBaseMarkerViewModel r) {
                // Same ordering with size in place of importance, largest first.
                if (l.getSize() > r.getSize()) return -1;
                if (l.getSize() < r.getSize()) return 1;
                if (l.distance < r.distance) return -1;
                if (l.distance > r.distance) return 1;
                return l.object.toString().compareTo(r.object.toString());
            }
        };

        mPeaksBySize = new TreeSet<VEBaseMarkerViewModel>(bySize);
        mWaterBySize = new TreeSet<VEBaseMarkerViewModel>(bySize);
        mPlacesBySize = new TreeSet<VEBaseMarkerViewModel>(bySize);

        for (VEBaseMarkerViewModel model : mModels) {
            VRBaseObject object = model.object;
            if (object == null) {
                continue;
            }

            double extendTop = 0;
            double extendBottom;
            // Alignment 1 extends only extendTop, by the full width; alignment 2 extends both
            // sides by half; any other value adds nothing. Example: viewWidth 100 with mPpr 500
            // and alignment 2 gives 0.1 on each side.
            if (model.getHorizontalAlignment() == 1) {
                // the label extends by its full width on one side only
                extendTop = model.viewWidth / mPpr;
                extendBottom = 0;
            } else {
                if (model.getHorizontalAlignment() == 2) {
                    // a centred label extends by half its width on both sides
                    extendTop = model.viewWidth / 2.0 / mPpr;
                }
                extendBottom = extendTop;
            }

            // The start is moved back by extendTop and wrapped into 0..2π, and the span grows by
            // both extensions; models failing this test are skipped.
            if (!VRMath.isInArc(model.bearingFromNorth, VRMath.cap_to_0_to_2pi(mLeftAngle - extendTop), mθ + extendTop + extendBottom))
                continue;


            if (object instanceof VRMapAnnotation) {
                mLabelsByImportance.add(model);
                VRMapAnnotation annotation = (VRMapAnnotation) object;


                // Every annotation competes on importance; types 1, 3 and 2 also enter the peak,
                // water and place size sets, while other types enter only the importance set.
                if (annotation.getType() == 1) {
                    mPeaksBySize.add(model);
                } else if (annotation.getType() == 3) {
                    mWaterBySize.add(model);
                } else if (annotation.getType() == 2) {
                    mPlacesBySize.add(model);
                }
            } else {
                //only what are enforced, so we don't put any unwanted marker on screen
                if (model.isVisibilityEnforced()) {
                    // These go straight into the result without any overlap test.
                    mResult.add(model);
                }
            }
        }

        mLabelSetsSize = new ArrayList<TreeSet<VEBaseMarkerViewModel>>();
        mLabelSetsSize.add(mPeaksBySize);
        mLabelSetsSize.add(mWaterBySize);
        mLabelSetsSize.add(mPlacesBySize);
    }

    /**
     * we are using simple circle collision
     * below we get e as a radius of collider as length of diagonal (√2)
     * of label size rectangle
     */
    private boolean isCovered(VEBaseMarkerViewModel model) {
        // The radius uses only the candidate's height plus a 10% margin: a viewHeight of 40 with
        // an mPpr of 1000 gives about 0.0622.
        double e = (model.viewHeight * Math.sqrt(2.0) / mPpr) * 1.1;
        for (VEBaseMarkerViewModel m : mResult) {
            if (m.isVisibilityEnforced()) continue;

            // Each label's angle is its bearing from north minus bearingFromBottom, wrapped into
            // 0..2π; the second test repeats the check with the candidate's angle shifted by e.
            double modelAngle = VRMath.cap_to_0_to_2pi(model.bearingFromNorth - model.bearingFromBottom);
            double modelmAngle = VRMath.cap_to_0_to_2pi(m.bearingFromNorth - m.bearingFromBottom);

            if (VRMath.isInArc(modelAngle, modelmAngle, e) || VRMath.isInArc(modelAngle + e, modelmAngle, e)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<VEBaseMarkerViewModel> getResult() {
        // Sorts mResult in place, farthest first with ties broken by the model's text, and returns
        // that same list; before calculate has run, mResult is null and the sort throws.
        Collections.sort(mResult, new Comparator<VEBaseMarkerViewModel>() {

            @Override
            public int compare(VEBaseMarkerViewModel lhs, VEBaseMarkerViewModel rhs) {
                if (lhs.distance < rhs.distance) return 1;
                if (lhs.distance > rhs.distance) return -1;
                return lhs.toString().compareTo(rhs.toString());
            }
        });
        return mResult;
    }

    public double getCenterAngle() {
        return mCenterAngle;
    }
}
