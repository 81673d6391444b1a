package com.normetia.viewranger.navigation;

/**
 * <p>
 * A history telling which points have been deemed achieved.
 * </p>
 *
 * @param <E> The type of point passed around.
 */
public interface INavigationHistory<E> {
	
	/**
	 * Whether the passed point has been achieved.
	 *
	 * @param point To check
	 * @return boolean
	 */
	public abstract boolean hasAchieved(E point);
	
	/**
	 * @param point to compute distance from
	 * @return double
	 */
	public abstract double getMinDistanceAhead(E point);
	
	/**
	 * @param point to compute distance from
	 * @return double
	 * @see #getMinDistanceAhead
	 */
	public abstract double getMinDistanceBehind(E point);
	
}
