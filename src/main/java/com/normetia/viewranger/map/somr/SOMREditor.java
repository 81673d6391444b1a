/*
 * Holds one tile selection being built for a map download. The selection covers one online map
 * layer and consists of a saved-map record plus an editor that collects grid cells by (i, j). A
 * session begins with startNewSelection or editExistingSelection, and both also fix a cap on the
 * cell count from a per-map budget and a layer-wide budget. The add methods fill cells from
 * coordinate rectangles or along a path of points and stop once that cap is reached. The size
 * estimate and status text are derived from the cell count and the layer's average tile size.
 * saveAndFinishCurrentSelection or finishEditing end the session by dropping the record and the
 * editor.
 */
package com.normetia.viewranger.map.somr;

import android.text.format.Formatter;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRIJCoordinate;
import com.normetia.viewranger.map_new.data.UnRestrictedFeatureModel;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * This class keeps an in-memory version of the editable saved online map information.
 */
public class SOMREditor {
	/**
	 * Record under edit; null outside a session. It must be set before
	 * getSelectionRect(coordinateRect) or the count methods are called, because they read its min
	 * step directly.
	 */
	private SavedOnlineMapInfo mSavedMap = null;
	/**
	 * Layer of the current record; the finishing methods leave it in place, unlike the record and
	 * editor.
	 */
	private OnlineMapInfo mOnlineMap = null;
	/**
	 * Holds the selected cells; while it is null, every query answers 0 or false and the add
	 * methods do nothing.
	 */
	private SavedOnlineMapInfo.Editor mMapEditor = null;
	private boolean mEditingExistingSelection;
	/**
	 * Cell cap for the session; it stays 0 until a session starts, and with 0 any add stops at
	 * once because the count already meets the cap.
	 */
	private int mSelectionLimit = 0;
	
	public SOMREditor() {
		
	}
	
	/**
	 * A null layer returns early and leaves any earlier session untouched. The record is built in
	 * memory, and its steps are set before createEditor so the editor starts from them. A
	 * maxTilesInAMapAtMinStep of -1 makes the per-map cap come from the layer instead.
	 */
	public void startNewSelection(OnlineMapInfo onlineMap, int minStep, int maxStep, int maxTilesInAMapAtMinStep) {
		if (onlineMap == null) {
			return;
		}
		mEditingExistingSelection = false;
		
		// Create a dummy saved map with the desired settings.
		mSavedMap = new SavedOnlineMapInfo(onlineMap);
		mOnlineMap = onlineMap;

		mSavedMap.setMinStep(minStep);
		mSavedMap.setMaxStep(maxStep);
		
		mMapEditor = mSavedMap.createEditor();
		
		// Blocks until the limit is known; an empty stream yields 0, and a null item also becomes
		// 0 on the next line.
		Integer selectionLimit = getSelectionLimit(mSavedMap, onlineMap, maxTilesInAMapAtMinStep)
				.toBlocking().firstOrDefault(0);
		mSelectionLimit = selectionLimit != null ? selectionLimit : 0;
	}
	
	/**
	 * Loads the record synchronously and sets the flag before checking it, so a failed lookup
	 * still reports editing an existing selection. If the layer is missing, the loaded record
	 * stays set but the editor is not replaced.
	 */
	public boolean editExistingSelection(long savedSelectionId) {
		mSavedMap = SavedOnlineMaps.getInstance().getById(savedSelectionId).toBlocking().first();
		mEditingExistingSelection = true;

		if (mSavedMap == null) {
			return false;
		}

		OnlineMapInfo onlineMap = OnlineMaps.getOnlineMap(mSavedMap.getLayerId()).toBlocking().first();
		mOnlineMap = onlineMap;
		if (onlineMap == null) {
			return false;
		}

		mMapEditor = mSavedMap.createEditor();

		Integer selectionLimit = getSelectionLimit(mSavedMap, onlineMap, -1).toBlocking()
				.firstOrDefault(0);
		mSelectionLimit = selectionLimit != null ? selectionLimit : 0;
		return true;
	}

	/**
	 * The cap is the smaller of the layer-wide remainder and the per-map cap; e.g. a remainder of
	 * 120 and a per-map cap of 50 give 50. When the layer has no total cap, the remainder is null
	 * and only the per-map cap applies.
	 */
	private Observable<Integer> getSelectionLimit(final SavedOnlineMapInfo mSavedMap,
			final OnlineMapInfo onlineMap, final int maxTilesInAMapAtMinStep) {
		return getGlobalSelectionLimit(mSavedMap, onlineMap, mSavedMap.getMinStep(), true)
				.map(new Func1<Integer, Integer>() {
					@Override
					public Integer call(Integer globalSelectionLimit) {

						int maxSelectionsInAMap = maxTilesInAMapAtMinStep == -1 ?
								getPerMapSelectionLimit(onlineMap)
								:
								maxTilesInAMapAtMinStep;

						return globalSelectionLimit != null ?
								Math.min(globalSelectionLimit, maxSelectionsInAMap) : maxSelectionsInAMap;
					}
				});
	}

	/**
	 * Divides the layer's max pre-cache tiles by the record's bitmap count for argument 1, e.g.
	 * 2000 / 40 gives 50 cells. It reads the field mSavedMap, not a parameter.
	 */
	private int getPerMapSelectionLimit(OnlineMapInfo onlineMap) {
		if (onlineMap == null) {
			return 0;
		}

		return (int)Math.floor(onlineMap.getMaxPreCacheTiles() / mSavedMap.getTotalBitmapCount(1));
	}

	/**
	 * Emits a single null when the layer has no total tile cap. Otherwise it subtracts from that
	 * cap the tiles used by every other saved map of the layer, each counted as per-selection
	 * bitmaps at its max step times its selection count. The result can be negative once other
	 * maps use more than the cap.
	 */
	public static Observable<Integer> getGlobalSelectionLimit(final SavedOnlineMapInfo mSavedMap,
			final OnlineMapInfo onlineMap, final int step, final boolean excludeGivenMap) {
		if (onlineMap.getMaxTotalTilesAtMaxZoom() == null) {
			return Observable.just(null);
		}

		return SavedOnlineMaps.getInstance().getAllSavedOnlineMapsForOnlineMap(mSavedMap.getLayerId())
				.map(new Func1<List<SavedOnlineMapInfo>, Integer>() {
					@Override
					public Integer call(List<SavedOnlineMapInfo> savedOnlineMapInfos) {
						int remainingTileCount = 0;

						for (SavedOnlineMapInfo savedMap : savedOnlineMapInfos) {
							// Skipping by id keeps the given map's stored usage out of the sum; it
							// is added back only when excludeGivenMap is false.
							if (savedMap.getId().equals(mSavedMap.getId())) {
								continue;
							}

							int totalBitmapsPerSelection = savedMap.getTotalBitmapCountPerSelectionAtMaxStep();
							int totalSelectionCount = savedMap.getSelectionCount();
							remainingTileCount += (totalBitmapsPerSelection * totalSelectionCount);
						}

						if (!excludeGivenMap) {
							remainingTileCount += mSavedMap.getTotalBitmapCountPerSelectionAtMaxStep() *
									mSavedMap.getSelectionCount();
						}

						int selectionLimit = onlineMap.getMaxTotalTilesAtMaxZoom() - remainingTileCount;

						// For a lower step the remaining tile budget is turned into cells at that
						// step. Example: a remainder of 6000 tiles with 16 bitmaps per selection
						// at max step and 1 at step gives 6000 / 16 = 375 cells (integer
						// division).
						if (step != mSavedMap.getMaxStep()) {
							// Not the max step. Get the factor increase using the current max step
							int factorIncreaseFromMin = mSavedMap.getTotalBitmapCountPerSelection(mSavedMap.getMaxStep())
									/ mSavedMap.getTotalBitmapCountPerSelection(step);

							selectionLimit /= factorIncreaseFromMin;
						}

						return selectionLimit;
					}
				});
	}

	public boolean isEditingExistingSelection() {
		return mEditingExistingSelection;
	}

	public void clearSelection() {
		if (mMapEditor != null) {
			mMapEditor.clearSelection();
		}
	}
	
	public int getSelectionGridMinimumLayer() {
		if (mSavedMap != null) {
			return mSavedMap.getMinStep();
		} else {
			return 0;
		}
	}
	
	public int getSelectionGridMaximumLayer() {
		if (mSavedMap != null) {
			return mSavedMap.getMaxStep();
		} else {
			return 0;
		}
	}

	public int getSelectionGridRectangleCount() {
		if (mMapEditor != null) {
			return mMapEditor.getSelectionCount();
		} else {
			return 0;
		}
	}
	
	/**
	 * Uses at-or-above, so the add loops stop with the count exactly at the cap.
	 */
	public boolean isMaxSelectionGridRectanglesSelected() {
		return (mMapEditor != null) && (mMapEditor.getSelectionCount() >= mSelectionLimit);
	}
	
	/**
	 * Strictly above; this only happens when the cap is lower than the cells already held, e.g. an
	 * existing record reloaded after other maps used up the layer budget.
	 */
	boolean isTooManySelectionGridRectanglesSelected() {
		return (mMapEditor != null) && (mMapEditor.getSelectionCount() > mSelectionLimit);
	}

	public int getSelectionLimit() {
		return mSelectionLimit;
	}

	/**
	 * Negative while under the cap, e.g. 30 cells with a cap of 50 gives -20.
	 */
	public int getSelectionsOverLimitCount() {
		if (mMapEditor == null) {
			return 0;
		}

		return mMapEditor.getSelectionCount() - mSelectionLimit;
	}
	
	public boolean isInOnlineMapSelection(int i, int j) {
		if (mMapEditor == null) {
			return false;
		} else {
			return mMapEditor.containsSelection(i, j);
		}
	}
	
	/**
	 * Runs the blocking add on the CPU scheduler and emits its single result before completing.
	 */
	public Observable<Boolean> addAllSelectionsWithinRect(final VRCoordinateRect aCoordinateRect,
			final CancelIndicator cancelIndicator) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				subscriber.onNext(addAllSelectionsWithinRectBlocking(aCoordinateRect, cancelIndicator));
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.cpu());
	}

	/**
	 * Returns false on cancellation, with no session or layer, or when the cap is reached; cells
	 * added before stopping stay selected. A rectangle outside the layer bounds returns true with
	 * nothing added.
	 */
	public boolean addAllSelectionsWithinRectBlocking(VRCoordinateRect aCoordinateRect,
			CancelIndicator cancelIndicator) {

		if (cancelIndicator != null && cancelIndicator.isCancelled()) {
			return false;
		}
		
		if ((mMapEditor == null) || (mOnlineMap == null)) {
			return false;
		}
		
		VRRectangle selectionRect = getSelectionRect(aCoordinateRect);
		boolean changedSomething = false;
		if (selectionRect != null) {
			int	startTileX = selectionRect.left;
			int	endTileX = selectionRect.right;
			int	startTileY = selectionRect.bottom;
			int	endTileY = selectionRect.top;
			for (int iTileX = startTileX; iTileX <= endTileX; iTileX++) {
				// The J loop runs from bottom to top inclusive, so if top is below bottom no cells
				// are added and false is returned.
				for (int iTileY = startTileY; iTileY <= endTileY; iTileY++) {
					if (cancelIndicator != null && cancelIndicator.isCancelled()) {
						return false;
					}
					// The cap is checked before every add, so this method never pushes the count
					// past the limit.
					if (isMaxSelectionGridRectanglesSelected()) {
						return false;
					} else {
						mMapEditor.addSelection(iTileX, iTileY);
					}
					// Set for every add call, including cells that were already selected.
					changedSomething = true;
				}
			}
			return changedSomething;
		}
		return true;
	}
	
	/**
	 * Converts the south-west and north-east corners to tile (i, j) at the given step without
	 * clipping them to the layer bounds. Returns null only when the rectangle does not intersect
	 * those bounds.
	 */
	public VRRectangle getSelectionRect(VRCoordinateRect aCoordinateRect, int step) {
		VRRectangle ijSelectionRect = null;
		if (aCoordinateRect.intersects(mOnlineMap.getCoordinateBounds())) {
			int drawStartTileX;
			int drawEndTileX;
			int drawStartTileY;
			int drawEndTileY;
			
			VRIJCoordinate bottomLeftTile = new VRIJCoordinate(aCoordinateRect.getSouthWest(), step, mOnlineMap);
			VRIJCoordinate topRightTile = new VRIJCoordinate(aCoordinateRect.getNorthEast(), step, mOnlineMap);
			
			drawStartTileX = bottomLeftTile.getI();
			drawEndTileX = topRightTile.getI();
			drawStartTileY = bottomLeftTile.getJ();
			drawEndTileY = topRightTile.getJ();
			
			ijSelectionRect = new VRRectangle(drawStartTileX, drawEndTileY, drawEndTileX, drawStartTileY);
		}
		return ijSelectionRect;
	}

	/**
	 * Cells live on the min-step grid, so conversions default to that step.
	 */
	public VRRectangle getSelectionRect(VRCoordinateRect coordinateRect) {
		return getSelectionRect(coordinateRect, mSavedMap.getMinStep());
	}

	/**
	 * @return the number of selections in the given bounds, or -1 for no selections.
	 */
	public long getNumberOfSelectionsInBounds(VRCoordinateRect coordinateRect) {
		// The count is an inclusive width times height, e.g. i 10..12 and j 5..8 give 3 * 4 = 12.
		// The multiplication is done in int before widening to long.
		long selectionCount = -1;
		
		VRRectangle selectionRect = getSelectionRect(coordinateRect, mSavedMap.getMinStep());
		if (selectionRect != null) {
			selectionCount = (selectionRect.right - selectionRect.left + 1) * 
								(Math.abs(selectionRect.top - selectionRect.bottom) + 1);
		}
		
		return selectionCount;
	}

	/**
	 * @return the number of unrestricted selections in the given bounds, or -1 for no selections.
	 */
	public long getNumberOfUnrestrictedSelectionsInBounds(VRCoordinateRect coordinateRect) {
		// Also -1 when the layer has no unrestricted feature or its min zoom is not positive;
		// otherwise the count is taken on that zoom's grid.
		UnRestrictedFeatureModel unRestrictedFeature = mOnlineMap.getUnRestrictedFeature();
		if (unRestrictedFeature == null) {
			return -1;
		}
		
		if (unRestrictedFeature.getMinZoom()<=0) {
			return -1;
		}
		
		long selectionCount = -1;
		VRRectangle selectionRect = getSelectionRect(coordinateRect, unRestrictedFeature.getMinZoom());
		if (selectionRect != null) {
			selectionCount = (selectionRect.right - selectionRect.left + 1) * 
								(Math.abs(selectionRect.top - selectionRect.bottom) + 1);
		}
		
		return selectionCount;
	}
	
	/**
	 * Cells in bounds times bitmaps per cell, where the per-cell figure sums getSubIJTiles sizes
	 * for each step of a tile sampled at the rectangle centre. Example: sizes 1, 4 and 16 with 12
	 * cells give 12 * 21 = 252.
	 */
	public long getNumberOfBitmapsInBounds(VRCoordinateRect coordinateRect) {
		long numberOfSelectionsInBounds;

		if (getSelectionRect(coordinateRect) == null) {
			return -1;
		} else {
			numberOfSelectionsInBounds = getNumberOfSelectionsInBounds(coordinateRect);
		}

		long numberOfBitmapsInBounds = 0;
		VRIJCoordinate sampleIJ = new VRIJCoordinate(coordinateRect.center(), mSavedMap.getMinStep(), mOnlineMap);
		for (int step = mSavedMap.getMinStep(); step <= mSavedMap.getMaxStep(); step++) {
			numberOfBitmapsInBounds += sampleIJ.getSubIJTiles(step).size();
		}
		
		return numberOfSelectionsInBounds * numberOfBitmapsInBounds;
	}

	/**
	 * The radius argument is passed on as the corridor width.
	 */
	public Observable<Boolean> addSelectionsAlongCorridor(final Collection<HasCoordinate> points, final double radius) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				subscriber.onNext(addSelectionsAlongCorridorBlocking(points, radius));
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.cpu());
	}

	public boolean addSelectionsAlongCorridorBlocking(Collection<HasCoordinate> points, double corridorWidthMetres) {
		// Each segment is sampled every tenth of the width, and each sample adds the cells in a
		// rectangle of that full width around it. Example: width 500 m gives samples every 50 m.
		final double sampleRadius = corridorWidthMetres / 10;

		VRCoordinate previousCoordinate = null;
		for (HasCoordinate point : points) {
			VRCoordinate coordinate = point.getCoordinate();

			if (previousCoordinate != null) {
				Collection<VRCoordinate> coordinates = previousCoordinate.sampleTo(coordinate, sampleRadius);

				for (VRCoordinate sampleCoordinate : coordinates) {
					if (!addAllSelectionsWithinRectBlocking(
							VRCoordinateRect.fromCenterAndRadius(sampleCoordinate, corridorWidthMetres), null)) {
						return false;
					}
				}

			} else if (points.size() == 1) {
					// If only point. Sample a circle of radius corridorWidthMetres
				if (!addAllSelectionsWithinRectBlocking(
						VRCoordinateRect.fromCenterAndRadius(point.getCoordinate(), corridorWidthMetres), null)) {
					return false;
				}
			}

			previousCoordinate = coordinate;
		}

		return true;
	}
	
	public SavedOnlineMapInfo getSavedMap() {
		return mSavedMap;
	}
	
	public OnlineMapInfo getOnlineMap() {
		return mOnlineMap;
	}
	
	public SavedOnlineMapInfo.Editor getSavedMapEditor() {
		return mMapEditor;
	}
	
	public Observable<Boolean> saveAndFinishCurrentSelection() {
		// The editor and record are detached before save, so later calls see no session; the layer
		// and edit flag are kept. Without an editor the result is a single false.
		SavedOnlineMapInfo.Editor dummySavedMapEditor = mMapEditor;
		mSavedMap = 		null;
		mMapEditor = 		null;
		
		Observable<Boolean> result;
		if (dummySavedMapEditor != null) {
			result = dummySavedMapEditor.save(true);
		} else {
			result = Observable.just(false);
		}
		return result;
	}

	/**
	 * Discards the session without saving anything.
	 */
	public void finishEditing() {
		mSavedMap = 		null;
		mMapEditor = 		null;
	}

	public void	fillOnlineMapCoverArray(	byte[] pCoverArray,
										VRIntegerPoint	pFillStep,
										VRCoordinateRect pCoverArrayBounds,
										int aSceneryArrayHeight,
										int aSceneryArrayWidth,
										int aSceneryArrayStartI,
										int aSceneryArrayStartJ) {
		// Loads every saved map synchronously, even when the array is null.
		final Collection<SavedOnlineMapInfo>	savedOnlineMaps = SavedOnlineMaps.getInstance().getAllSavedOnlineMaps().toBlocking().first();
		if (pCoverArray != null) {
			// 1 marks free cells; cells of other saved maps on the same layer and min step are
			// then set to 4, and with no session the array stays all 1.
			Arrays.fill(pCoverArray, (byte) 1);
			
			// Any other maps with selections should be displayed.
			if (savedOnlineMaps == null) {
				return;
			} else {
				for (SavedOnlineMapInfo map : savedOnlineMaps) {
					if ((mSavedMap != null) &&
							(pCoverArrayBounds.intersects(map.getBounds())) && (map.getLayerId() == mSavedMap.getLayerId())
							&& (map.getMinStep() == mSavedMap.getMinStep())
							&& (!map.getId().equals(mSavedMap.getId())) ) {
						Collection<SavedOnlineMapInfo.Selection> savedSelections = map.getSelections();
						// Paint it into the cover array.
						if (savedSelections != null) {
							for(SavedOnlineMapInfo.Selection selection : savedSelections) {
								if (selection != null) {
									int tileI = selection.getI();
									int tileJ = selection.getJ();
									if ((tileJ >= aSceneryArrayStartJ) && (tileI >= aSceneryArrayStartI) && (tileJ < aSceneryArrayStartJ + aSceneryArrayWidth)) {
										// Mark the tile's byte in the cover array.
										
										int	byteIndex = (tileI - aSceneryArrayStartI) * aSceneryArrayWidth + tileJ - aSceneryArrayStartJ;
										if ((byteIndex >= 0) && (byteIndex < pCoverArray.length) ) {
											pCoverArray[byteIndex] = 0x04;
										}
									}
								}	
							}
						}
					}
				}
			}
		}
	}

	/**
	 * -1 yields the zoom warning, a positive size yields the formatted size in place of the first
	 * "%@", and anything else, including -2, yields an empty string.
	 */
	public Observable<String> getMapDownloadSelectionInfo() {
		if (mSavedMap == null) {
			return Observable.just("");
		}

		return getMapDownloadSelectionCount()
				.map(new Func1<Long, String>() {
					@Override
					public String call(Long selectionCount) {
						StringBuilder output = new StringBuilder();

						if (selectionCount == -1) {
							output.append(VRApplication.getAppContext()
									.getString(R.string.map_area_select_zoom_warning)
							);
						} else if (selectionCount > 0) {
							output.append(VRApplication.getAppContext()
									.getString(R.string.map_area_select_download_size)
									.replaceFirst("%@",
											Formatter.formatFileSize(VRApplication.getAppContext(), selectionCount))
							);
						}

						return output.toString();
					}
				});
	}

	/**
	 * @return Estimated download size. -2 if there is no selection, -1 if too many
	 * selections, otherwise the estimated download size.
	 */
	public Observable<Long> getMapDownloadSelectionCount() {
		if (mSavedMap == null) {
			return Observable.just(-2L);
		}

		return OnlineMaps.getOnlineMap(mSavedMap.getLayerId())
				.observeOn(VRSchedulers.cpu())
				.map(new Func1<OnlineMapInfo, Long>() {
					@Override
					public Long call(OnlineMapInfo onlineMapInfo) {
						if (onlineMapInfo == null) {
							return -2L;
						}

						int selectionCount =
								getSelectionGridRectangleCount();
						int minStep =
								getSelectionGridMinimumLayer();
						int maxStep =  getSelectionGridMaximumLayer();

						int tileCount = 0;
						int tileCountAtMaxZoom = 0;

						// Tiles per step are cells times 4^(step - min), e.g. 10 cells over steps
						// 12..14 give 10 + 40 + 160 = 210.
						for (int step = minStep; step <= maxStep; step++) {
							int factor = (int) Math.pow(4, step - minStep);
							int stepTileCount = selectionCount * factor;

							// With a layer-wide cap, only the count at the layer's max pre-cache
							// zoom is used, provided that zoom lies within the range.
							if (onlineMapInfo.getMaxTotalTilesAtMaxZoom() != null &&
									step == onlineMapInfo.getMaxPreCacheZoom()) {
								tileCountAtMaxZoom = stepTileCount;
							}
							tileCount += stepTileCount;
						}

						if (tileCountAtMaxZoom > 0) {
							tileCount = tileCountAtMaxZoom;
						}

						// The cast to long comes before the multiplication, so the byte product is
						// computed in long.
						long downloadSize =
								(long) tileCount
								*
								onlineMapInfo.getAvTileSizeBytes();

						boolean hasZoomInfo =
								tileCount > 0 ||
										onlineMapInfo.getMaxTotalTilesAtMaxZoom() != null;

						// Over the cap reports -1 whenever there are tiles or the layer has a
						// total cap.
						if (hasZoomInfo) {
							if (isTooManySelectionGridRectanglesSelected()) {
								return -1L;
							}
						}

						if (tileCount > 0) {
							return downloadSize;
						}

						return -2L;
					}
				});

	}

}
