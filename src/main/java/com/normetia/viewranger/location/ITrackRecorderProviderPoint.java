package com.normetia.viewranger.location;

import com.normetia.viewranger.HasCoordinate;

/**
 * Such point must have coordinate and should be compatible to {@link HasCoordinate}.
 */
public interface ITrackRecorderProviderPoint extends HasCoordinate
{
}
