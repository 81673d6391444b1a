package com.normetia.viewranger.android.mapprompt;

import java.util.HashMap;
import java.util.Map;

/** Manager for several position keepers */
public class UIPositionKeepersMgr {

	/** Objects */
	private Map<String, AnimationPositionKeeper> mMap = new HashMap<>();

	/** Get an AnimationPositionKeeper object */
	public AnimationPositionKeeper getOne(int sourceWidth_, int sourceHeight_, int destWidth_, int destHeight_, float numOfZooms_) {
		// Equal sizes and zoom count give the same key, for example "400#300#200#150#0.5", so the
		// same keeper and its position are reused.
		String key = getKey(sourceWidth_, sourceHeight_, destWidth_, destHeight_, numOfZooms_);
		AnimationPositionKeeper result = mMap.get(key);
		if(result==null) {
			//add
			result = new AnimationPositionKeeper(numOfZooms_);
			mMap.put(key, result);
		}
		return result;
	}

	private String getKey(int s1, int s2, int s3, int s4, float a) {
		return s1+"#" + s2 + "#" + s3 + "#" + s4 + "#" +a;
	}

	/** Single coordinate */
	private static class ZoomCoord {
		float value = 0;
		boolean asc = true;

		/**
		 * Moves 1 per call back and forth between 0 and max. Example: with max 3, the values are
		 * 1,2,3,3,2,1,0,1. With max 0, it stays at 0.
		 */
		public void next(int maxValue_) {
			if(asc) {
				//ascending 0 -> max
				if(++value>maxValue_) {
					value = maxValue_;
					asc = false;
				}
			} else {
				//descending max -> 0
				if(--value<=0) {
					value = 0;
					asc = true;
				}
			}
		}

		public void reset() {
			value = 0;
			asc = true;
		}
	}

	/** Holds position */
	public static class AnimationPositionKeeper {
		private float mZoomFactor = 1;
		/** Position in current image */
		private ZoomCoord mZoomX = new ZoomCoord();
		private ZoomCoord mZoomY = new ZoomCoord();

		/** Last time animation step was done (ms). We have a time gap */
		private long mZoomAnimDtLastStep = 0;

		private AnimationPositionKeeper(float zoomFactor_) {
			mZoomFactor = Math.max(0.1f, Math.min(1, zoomFactor_));
		}

		/** Based on real elapsed time, advance to next position */
		public void advance(int maxX_, int maxY_) {
			//don't bother when image is very small
			if(maxX_<50) {
				maxX_=0;
			}
			if(maxY_<50) {
				maxY_=0;
			}

			final long nowMS = System.currentTimeMillis();
			// At most one step per 75 ms, however often this is called. The first call always
			// steps.
			if(nowMS - mZoomAnimDtLastStep > 75) {
				mZoomAnimDtLastStep = nowMS;
				mZoomX.next(maxX_);
				mZoomY.next(maxY_);
			}
		}

		/**
		 * Timing is not reset, only the positions.
		 */
		public void reset() {
			mZoomX.reset();
			mZoomY.reset();
		}

		public float getZoomFactor() {
			return mZoomFactor;
		}

		public int getX() {
			return (int) mZoomX.value;
		}

		public int getY() {
			return (int) mZoomY.value;
		}
	}

}
