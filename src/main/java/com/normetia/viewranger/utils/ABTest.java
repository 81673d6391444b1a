package com.normetia.viewranger.utils;

import com.normetia.viewranger.network.api.models.ABTestApiEmbeddedModel;
import com.normetia.viewranger.network.api.models.ABTestApiEmbeddedModel.ABExperiment;

/**
 * Holds the A/B experiments the current user belongs to. Every lookup returns a fallback when no
 * experiment model is held.
 */
public class ABTest {
	
	private static ABTest sInstance;
	
	/**
	 * Created lazily on the first call, and the same instance is returned after that.
	 */
	public static ABTest getInstance(){
		if (sInstance == null){
			sInstance = new ABTest();
		}
		return sInstance; 
	}
	
	private ABTestApiEmbeddedModel mExperiments = null;
	
	
	/**
	 * Returns the first experiment whose id equals pExperimentId. Returns null when there is no
	 * model, no array or no match. Entries with a null id are skipped, and a null pExperimentId
	 * never matches.
	 */
	private ABExperiment getExperiment(String pExperimentId){
		if (mExperiments == null) return null;
		ABExperiment experiments[] = mExperiments.getExperiments(); 
		if (experiments == null) return null;
		for(ABExperiment exp: experiments){
			if (exp.experimentId!=null && exp.experimentId.equals(pExperimentId)){
				return exp;
			}
		}
		return null;
	}
	
	/**
	 * Returns the AB Test Group for the current user given the experiment name
	 */
	public int getTestGroup(String experimentId, int defaultGroup){
		ABExperiment experimentDetails = getExperiment(experimentId);
		if (experimentDetails == null) return defaultGroup;
		return experimentDetails.userTestGroup;
	}
	
	/**
	 * Is the current user part of the experiment
	 */
	public boolean isInExperiment(String experimentId){
		// Membership means only that an experiment with this id exists. The group value is not
		// checked.
		ABExperiment experiment = getExperiment(experimentId);
		if (experiment == null) return false;
		return true;
	}
	
	/**
	 * Returns the AB Test Group Name for the current user given the experiment name
	 * This can be used as a tracking code.
	 * @return null if no experiment with that name, or string
	 */
	public String getAnalyticsIdentifier(String experimentId){
		ABExperiment experiment = getExperiment(experimentId);
		if (experiment == null) return null;
		return experiment.userTestGroupName;
	}
	
	
}
