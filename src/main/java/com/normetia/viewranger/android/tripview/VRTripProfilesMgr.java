/*
 * Process-wide singleton holding the ordered list of trip view profiles, loaded from AppSettings
 * on first access and written back by save(). The pager and dialogs read entries by index through
 * getItem, which answers null rather than throwing.
 */
package com.normetia.viewranger.android.tripview;

import com.normetia.viewranger.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class VRTripProfilesMgr {
	
	private static VRTripProfilesMgr sInstance;
	
	private List<VRTripViewProfileSettings> mProfiles = new ArrayList<VRTripViewProfileSettings>();
	
	public static VRTripProfilesMgr getInstance(){
		// Fast path: once the instance exists, no lock is taken.
		if (sInstance!=null){
			return sInstance;
		}
		
		//lazily created singleton
		synchronized(VRTripProfilesMgr.class) {
            if (sInstance==null){
          	  sInstance = new VRTripProfilesMgr();
            }
            return sInstance;
        }
	}
	
	private VRTripProfilesMgr(){
		loadSaved();		
	}
	
	private void loadSaved(){
		List<VRTripViewProfileSettings> profiles = new ArrayList<VRTripViewProfileSettings>();		
		// Loads into a fresh list that then replaces mProfiles.
		AppSettings.getInstance().tripViewProfilesLoad(profiles);
		
		boolean hasSpecial = false;
		for (VRTripViewProfileSettings p:profiles){
			if (p.getIsTrackController()){
				hasSpecial = true;
				break;
			}
		}
		
		this.mProfiles = profiles;
	}
	
	public void save(){
		List<VRTripViewProfileSettings> profiles =  new ArrayList<VRTripViewProfileSettings>();		
		profiles.addAll(mProfiles);
		
		//the last profile is always kept
		int i = profiles.size()-1-1;
		
		// Walking backwards means a removal never shifts an entry that has not been checked yet.
		while (i>=0){
			VRTripViewProfileSettings profile = profiles.get(i);			
			if (!profile.isUserProfile()){
					profiles.remove(i);
			}
			i--;
		}
		// Only the filtered copy is stored. mProfiles itself keeps non-user entries in memory.
		AppSettings.getInstance().tripViewProfilesSave(profiles);
	}
	
	public List<VRTripViewProfileSettings> getProfiles(){
		// The live list is returned, so callers' changes are seen by the pager's adapter.
		return mProfiles;
	}
	
	public VRTripViewProfileSettings getItem(int index){
		try{
			return mProfiles.get(index);
		}catch(Exception ex){
			return null;
		}
	}
	
	public boolean nameExists(String name){
		
		try{			
			for(VRTripViewProfileSettings pr:mProfiles){
				// A null name throws inside the loop and is caught, so the method answers false.
				if (name.equalsIgnoreCase(pr.getName())){
					return true;
				}
			}
		}catch(Exception ex){			
		}
		
		return false;
	}


	public boolean canAddMore() {
		// The last entry is not counted. With 11 entries, userProfiles is 10 and no more may be
		// added.
		int userProfiles = mProfiles.size()-1;
		return userProfiles < 10;
	}

}
