/*
 * Loads one country's point-of-interest categories from a text file in the main overlay's config
 * folder into a tree under a fresh root. It also fills a map from class type to category, then
 * applies enabled flags from a binary record file. getClassification keeps a shared instance and
 * reloads both files whenever the map settings' country differs from the last one loaded. Lookups
 * give a class type's category, test whether it sits inside another, or reduce it to a bucket 0–6
 * from numbers offset by 9900.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRCategory;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.StringTokenizer;

public class VRPOIClassification {
	private short						mCountry			= -1;
	private VRCategory					my_category_tree	= null;

	/**
	 * Created only in initiate, so changedCountry and the lookups need initiate first; a repeated
	 * class type keeps the last category read.
	 */
	private HashMap<Integer, VRCategory>	my_i_to_cat_map;

	private String getFilename(int country, int languageID) {
		VRAppFolder mainFolder = VRAppFolderManager.getMainOverlay();
		if (mainFolder == null) {
			// TODO: Handle error - exception?
			return null;
		}

		String filename = "categories_" + country + ".ini";

		// IDs 1–99 replace the last two characters of ".ini" with the ID padded to two digits:
		// country 44, language 1 gives categories_44.i01.
		if (languageID > 0 && languageID < 100) {
			NumberFormat nf = DecimalFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			nf.setMinimumIntegerDigits(2);
			String languageIDString = nf.format(languageID);
			filename = filename.substring(0, filename.length() - 2) + languageIDString;
		}
		return mainFolder.getConfigFolderPath() + File.separator + filename;
	}

	private String getPrefsFilename(int country) {
		VRAppFolder mainFolder = VRAppFolderManager.getMainOverlay();
		if (mainFolder == null) {
			// TODO: Handle error - exception?
			return null;
		}
		String filename = "categories_" + country + ".ini";
		return mainFolder.getConfigFolderPath() + File.separator + filename;
	}

	private File findFile(int country, int languageID) {
		String filename = getFilename(country, languageID);
		if (filename == null) {
			return null;
		}
		return new File(filename);
	}

	private File findFile(int country) {
		File result = findFile(country, 1);
		// Falls back to the plain .ini name when the language-1 file is absent.
		if (result == null || (!result.exists())) {
			result = findFile(country, 0);
		}
		return result;
	}

	public void initiate(int country) {
		my_i_to_cat_map = new HashMap<Integer, VRCategory>(257);
		readCategoryFile(country);
		// Must follow readCategoryFile, because saved states only update categories already in the
		// map.
		readCategoriesEnabledState(country);
		mCountry = (short) country;
	}

	public void changedCountry(int country) {
		my_i_to_cat_map.clear();
		readCategoryFile(country);
		readCategoriesEnabledState(country);
		mCountry = (short) country;
	}

	public VRCategory getCategory(int classType) {
		return my_i_to_cat_map.get(classType);
	}

	private static VRPOIClassification	sInstance	= null;

	public static VRPOIClassification getClassification() {
		if (null == sInstance) {
			sInstance = new VRPOIClassification();
			sInstance.initiate(MapSettings.getInstance().getCountry());
		}
		if (VRPOIClassification.sInstance.mCountry != MapSettings.getInstance().getCountry()) {
			sInstance.changedCountry(MapSettings.getInstance().getCountry());
		}
		return sInstance;
	}

	/**
	 * A non-positive class gives 6 and 9900–9906 give their offset. Otherwise the category's
	 * getParentClassId value, then its parent's, is offset by 9900, and anything outside 0–6 gives
	 * -1. For example 9903 gives 3, and an unmapped 12345 gives -1.
	 */
	public int getCategoryForClass(int classType) {
		int mapped = -1;
		if (classType <= 0) {
			mapped = 6;
		} else {
			mapped = classType - 9900;
			if (mapped < 0 || mapped >= 7) {
				VRCategory category = my_i_to_cat_map.get(classType);
				if (category != null) {
					mapped = category.getParentClassId() - 9900;
					if (mapped < 0 || mapped >= 7) {
						if (category.getParent() != null) {
							mapped = category.getParent().getParentClassId() - 9900;
						}
					}
				}
				if (mapped < 0 || mapped >= 7) {
					mapped = -1;
				}
			}
		}
		return mapped;
	}

	public void readCategoriesEnabledState(int language) {
		String filename = getPrefsFilename(language);
		FileChannel fChan = null;
		try {
			FileInputStream fis = new FileInputStream(filename);
			fChan = fis.getChannel();
			ByteBuffer bb = VRVrcFileUtils.allocateBuffer();
			// File version
			VRVrcFileUtils.readShort(fChan, bb);
			// Each record is 5 bytes, an int class type and a byte of flags, after a skipped
			// version short. The loop stops when less than a whole record remains, non-zero flags
			// enable, and unmapped class types are ignored.
			while (fChan.position() + 5 <= fChan.size()) {
				int classType = VRVrcFileUtils.readInt(fChan, bb);
				int flags = VRVrcFileUtils.readByte(fChan, bb);
				VRCategory cat = getCategory(classType);
				if (cat != null) {
					cat.setEnabled(flags != 0);
				}
			}
		} catch (FileNotFoundException e) {
			// No state saved
		} catch (IOException e) {
			VRDebug.logWarning(20, "Failure reading category state: " + e.toString());
		} finally {
			if (fChan != null) {
				try {
					fChan.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Lines are skipped until one holds "Version:" and a non-negative integer; each later line may
	 * define one category. When the file is absent, country 1's files are tried; if none exists
	 * the tree stays empty.
	 */
	public void readCategoryFile(int country) {
		BufferedReader reader = null;
		try {
			my_category_tree = new VRCategory(null, null, 0, 20);
			File file = findFile(country);
			if (file == null || !file.exists()) {
				if (country != 1) {
					file = findFile(1);
				}
			}
			if (file == null) {
				return;
			}
			reader = new BufferedReader(new FileReader(file));
			String line;
			int catsVersion = -1;
			do {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				StringTokenizer st = new StringTokenizer(line);
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.equals("Version:")) {
						token = st.nextToken();
						try {
							catsVersion = Integer.parseInt(token);
						} catch (NumberFormatException ex) {
						}
					}
				}
			} while (catsVersion < 0 && line != null);

			while (true) {
				line = reader.readLine();
				StringTokenizer st = null;
				int numPlus = 0;
				String categoryName = null;
				String categoryIconName = null;
				if (line != null) {
					st = new StringTokenizer(line);
				}
				// 9504 1 Service/Amenity
				// All lines must have at least 3 tokens
				if (line != null && st.countTokens() >= 3) {
					int classType = 0;
					int parentClassType = 0;
					try{
						// All three leading numbers must parse or the line is skipped: "9504 9902
						// 0 Cafe {cafe} y" gives class 9504, parent 9902 and numPlus 0.
						classType = Integer.parseInt((st.nextToken()));
						parentClassType = Integer.parseInt((st.nextToken()));
						numPlus = Integer.parseInt((st.nextToken()));
					}catch(NumberFormatException ex){
						continue;
					}
					
					// Choose next bit as the name: rest of line unless {
					if (st.hasMoreTokens()) {
						// Switching delimiters to braces takes the rest of the line up to the
						// first brace, so names may contain spaces; here " Cafe " is trimmed to
						// "Cafe".
						categoryName = st.nextToken("{}");
					}
					// Next bit is the icon
					if (null != categoryName) {
						categoryName = categoryName.trim();

						VRCategory parent = my_category_tree; // Top level
						// Parent has been specified - try to find it
						if (parentClassType != 0) {
							// Parents must come earlier in the file; an unknown parent, or one
							// whose canAddChildren is false, sends the category to the top level.
							parent = my_i_to_cat_map.get(parentClassType);
						}
						if (null == parent || !parent.canAddChildren()) {
							parent = my_category_tree; // Top level
						}
						// Icon
						if (st.hasMoreTokens()) {
							categoryIconName = st.nextToken();
						}
						boolean enabled = false;
						boolean disabled = false;
						if (null != categoryIconName) {
							categoryIconName = categoryIconName.trim();
							// Enabled status
							StringBuffer statusString = new StringBuffer();
							// Text after the icon is joined and lower-cased. An 'x' disables and
							// beats a 'y', which enables, so the example's " y" enables it; with
							// neither, the parent's state is inherited.
							while (st.hasMoreTokens()) {
								statusString.append(st.nextToken());
							}
							String s = statusString.toString().toLowerCase();
							enabled = s.indexOf('y') >= 0;
							disabled = s.indexOf('x') >= 0;
						}
						// A name that trims to nothing creates no category.
						if (categoryName.length() > 0) {
							VRCategory category = null;
							if (numPlus != 0) {
								category = new VRCategory(parent, categoryName, classType, numPlus);
							} else {
								category = new VRCategory(parent, categoryName, classType);
							}
							parent.addSubCatgeory(category);
							my_i_to_cat_map.put(classType, category);
							if (null != categoryIconName) {
								category.setIconName(categoryIconName);
							}
							if (disabled) {
								category.setEnabled(false); // Disabled
							} else if (enabled) {
								category.setEnabled(true);
							} else {
								category.setEnabled(parent.isEnabled());
							}
						}
					}
				}

				if (line == null) {
					break;
				}

			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			VRDebug.logWarning(20, "Error reading category file: " + e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Equal class types count as contained; otherwise toTest's category answers through
	 * isAChildOf, and an unmapped toTest gives false.
	 */
	public boolean isCategoryContainedWithin(int toTest, int sought) {
		if (sought == toTest) {
			return true;
		} else {
			VRCategory category = my_i_to_cat_map.get(toTest);
			if (category != null) {
				return category.isAChildOf(sought);
			}
		}
		return false;
	}
}
