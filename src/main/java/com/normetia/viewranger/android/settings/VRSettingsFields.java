/*
 * Defines the model behind a settings screen: each entry is a VRSettingsField that supplies its
 * name, captions and icon, and reacts to a click by changing its own value or by asking a
 * SettingsFieldsDisplay to open a nested list, dialog or picker. Concrete field kinds extend the
 * base class and implement abstract getters and setters that read and write the stored value,
 * while the display reports the user's choice back through one of the small callback interfaces.
 * Once a value is stored, the field runs runnableToRefresh to redraw its own row, or
 * runnableToRefreshParent when other rows may have changed too.
 */
package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;

import java.util.List;

public class VRSettingsFields {
	
	// -- abstract field with display name
	public static abstract class VRSettingsField {
		
		/**
		 * A value of 0 means the field has no name resource, and getName then returns null.
		 */
		private int nameRes = 0;
		/**
		 * A value of 0 means no left icon; VRSettingsListItemView hides its left image in that
		 * case.
		 */
		private int imageRes = 0;
		private String nameOverride = null;
		
		public VRSettingsField(int nameResource) {
			nameRes = nameResource;
		}
		
		public String getName(Context context) {
			// The override wins when it is set; otherwise a 0 resource gives null, and any other
			// resource is resolved through the context.
			return nameOverride!=null?nameOverride:(nameRes==0?null:context.getString(nameRes));
		}
		
		/**
		 * Empty by default; SublistField passes this as the subtitle of the list it opens.
		 */
		public String getSubName(Context context) {
			return "";
		}
		
		public View getCustomView() {
			return null;
		}

		/**
		 * Empty by default; the list item view hides the caption line when the text is empty.
		 */
		public String getCaption(Context context) {
			return "";
		}

		public String getCaption2(Context context) {
			return "";
		}
		
		/*
		 * set to 0 to not show image (default is 0)
		 */
		public int getCaptionImage() {
			return 0;
		}
		
		public int getImageResource() {
			return imageRes;
		}
		
		public void setImageResource(int resource) {
			imageRes = resource;
		}
		
		/**
		 * Is triggered when field was clicked. Implement to show new options. Call runnableToRefresh when you're ready to refresh
		 * the UI of the current field (usually after your option change), or runnableToRefreshParent to refresh the whole list
		 * @param context
		 * @param display
		 * @param runnableToRefresh
		 * @param runnableToRefreshParent
		 */
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
		}
		
		public void wasLongClicked(Context context, SettingsFieldsDisplay display, Runnable runnableToRefresh) {
		}
		
		/**
		 * True by default; TitleField, CustomViewField and CustomBooleanField in mode 0 return
		 * false.
		 */
		public boolean isEnabled() {
			return true;
		}
		
	}
	
	/**
	 * Managed to only display it's caption (not clickable)
	 */
	public static class TitleField extends VRSettingsField {
		public TitleField(int nameResource) {
			super(nameResource);
		}
		@Override
		public boolean isEnabled() {
			// Disabled, so the row serves only as a header; the list item view also shows it in
			// italics with a separate separator color.
			return false;
		}
	}
	
	/**
	 * The callback interfaces below are handed to the display, and each field type wraps its own
	 * setter and refresh call in one of them.
	 */
	public static interface OnStringEntered {
		public void stringEntered(String enteredString);
	}
	
	public static interface OnFilePathSelected {
		public void pathSelected(String path);
	}
	
	public static interface OnIntOptionSelected {
		public void optionSelected(int option);
	}
	
	/**
	 * Callback for a selected double option
	 */
	public static interface OnDoubleOptionSelected {
		public void optionSelected(double lat);
	}
	
	public static interface OnColorSelected {
		public void colorSelected(int integerEntered);
	}
	
	/**
	 * Implemented by the screen that hosts the list; fields call it to open nested lists, dialogs
	 * and pickers.
	 */
	public static interface SettingsFieldsDisplay {
		
		public void displayFields(String title, String subTitle, int imageRes, List<VRSettingsField> fields);
		
		/**
		 * CustomIntField passes its getMin and getMax here as the bounds for the dialog.
		 */
		public void showIntInputDialog(String title, int currentValue, int min, int max, OnIntOptionSelected callback);
		
		public void showColorPicker(String name, int currentColorValue, OnColorSelected callback);
		
		public void showPasswordInput(String title, String currentValue, OnStringEntered callback);
		
		public void showRingtonePicker(String title, String currentRingtone, OnFilePathSelected callback);
		
		public void showMessage(String message, boolean forever);
		
		public void oneStepBack();

		/**
		 * Show menu with options for a field of type IntOption
		 * @param title - Title of the activity with options
		 */
		void showMenuForIntOptions(String title, VRSettingsOptionLists.IntOptionsProvider options, int currentValueIndex, OnIntOptionSelected callback);
		
		void showMenuForDoubleOptions(String title, VRSettingsOptionLists.DoubleOptionsProvider options, double currentValue, OnDoubleOptionSelected callback);

		public void executeInTheBackGround(Runnable jobInBackground, Runnable runOnFinish);

		public void hideDialog();
	}
	
	/*---------------------------------------------------------- FIELD TYPES --------------------------------------------------------*/
	
	/**
	 * Field which displays its sublist of fields when clicked
	 *
	 */
	public static abstract class SublistField extends VRSettingsField {
	
		public SublistField(int nameResource) {
			super(nameResource);
		}
		
		/**
		 * Same as the one-argument form, but it also sets the left icon.
		 */
		public SublistField(int nameResource, int iconResource) {
			super(nameResource);
			setImageResource(iconResource);
		}
		
		/**
		 * Called again on every click, so the opened list reflects the current state rather than a
		 * cached copy.
		 */
		public abstract List<VRSettingsField> getFields(Context context);

		/**
		 * You shouldn't need to override this, if anything just override getFields
		 */
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			// The field's own name, subname and icon become the header of the list it opens.
			display.displayFields(getName(context), getSubName(context), getImageResource(), getFields(context));
		}
		
	}
	
	/**
	 * Not clickable and ignores clicks; subclasses provide their content through getCustomView,
	 * which the list item view places under the captions.
	 */
	public static abstract class CustomViewField extends VRSettingsField {
		
		public CustomViewField(int nameResource) {
			super(nameResource);
		}
		
		@Override
		public boolean isEnabled() {
			return false;
		}
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
		}
	}
	
	/**
	 * A selectable field whose behaviour depends on getMode: mode 1 selects it radio-style, mode 2
	 * opens a submenu, and mode 0 ignores clicks.
	 */
	public static abstract class CustomBooleanField extends VRSettingsField {
	
		public CustomBooleanField(int nameResource) {
			super(nameResource);
		}
		
		public abstract boolean getValue();
		public abstract void setValue(boolean newValue);
		/**
		 * 0 = not clickable
		 * 1 = clickable, selects this field and deselects the dependent fields
		 * 2 = clickable to show sublist (getFields)
		 * @return
		 */
		public abstract int getMode(); // 0 - not clickable , 1 - checkbox, 2 - clickable to show submenu
		/**
		 * Display getFields as submenu
		 * @return
		 */
		public List<VRSettingsField> getFields(Context context) {
			// Returning null passes null as the field list to displayFields in mode 2.
			return null;
		}
		
		/**
		 * Fields that are set to false before setValue(true) is executed
		 * @return
		 */
		public List<VRSettingsField> getDependentFields() {
			// Returning null skips the deselect step.
			return null;
		}
		
		@Override
		public boolean isEnabled() {
			return getMode()!=0;
		}
		
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
	        // Any mode other than 1 or 2 leaves the click without effect.
	        if (getMode()==0) {
	        	// non clickable
	        } else if (getMode()==1) {
	        	// checkbox
	            List<VRSettingsField> deps=getDependentFields();
	            if (deps!=null) {
		            for (int i=0; i<deps.size(); i++) {
		            	// Only CustomBooleanField entries are cleared and other field types in the
		            	// list are skipped; because this runs before setValue(true), a list that
		            	// includes this field itself still leaves it selected.
		            	if (deps.get(i) instanceof CustomBooleanField) {
		            		((CustomBooleanField)(deps.get(i))).setValue(false);
		            	}
		            }
	            }
	            setValue(true);
	            // The parent list is refreshed, not just this row, because the dependent rows
	            // changed their values as well.
	            runnableToRefreshParent.run();
	        } else if (getMode()==2) {
	        	// submenu
	            display.displayFields(getName(context), getSubName(context), getImageResource(), getFields(context));
	        }
		}
	}
		
	public static abstract class BooleanField extends VRSettingsField {
		
		public BooleanField(int nameResource) {
			super(nameResource);
		}
		
		public abstract boolean getValue();
		public abstract void setValue(boolean newValue);
		
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			// Toggles the stored value, for example from true to false, and then redraws only this
			// row.
			setValue(!getValue());
			runnableToRefresh.run();
	    }
	}
	
	public static abstract class PasswordField extends VRSettingsField {
		public PasswordField(int nameResource) {
			super(nameResource);
		}
		
		@Override
		public String getCaption(Context context) {
			String value = getValue();
			// A null value is treated as empty, which yields an empty caption that the list item
			// view then hides.
			if (value == null) {
				value = "";
			}
			
			String result = "";
			// One bullet for each character, so a 5-character value is shown as five bullets.
			for (int i=0; i<value.length(); i++) {
				result+= "\u2022";
			}

			return result;
		}
		
		public abstract String getValue();
		public abstract void setValue(String newValue);
		
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			display.showPasswordInput(getName(context), getValue(), new OnStringEntered() {
				
				@Override
				public void stringEntered(String enteredString) {
					// A null result leaves both the stored value and the row untouched.
					if (enteredString != null) {
						setValue(enteredString);
						runnableToRefresh.run();
					}
				}
			});
		}
	}
	
	public static abstract class RingtoneField extends VRSettingsField {
		public RingtoneField(int nameResource) {
			super(nameResource);
		}
		
		public abstract String getValue();
		public abstract void saveValue(String value);
		
		@Override
		public String getCaption(Context context) {
			String value = getValue();
			// A null or empty value counts as not selected; the caption only states whether a
			// ringtone is set and never shows its name.
			if (value != null && value.length() > 0) {
				return context.getString(R.string.ringtone_selected);
			} else {
				return context.getString(R.string.ringtone_not_selected);
			}
		}
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			display.showRingtonePicker(getName(context), getValue(), new OnFilePathSelected() {
				
				@Override
				public void pathSelected(String path) {
					// As with the password field, a null path stores nothing and skips the
					// refresh.
					if (path != null) {
						saveValue(path);
						runnableToRefresh.run();
					}
				}
			});
		}
	}
	
	public static abstract class CustomIntField extends VRSettingsField {
		public CustomIntField(int nameResource) {
			super(nameResource);
		}
		
		public abstract int getValue();
		public abstract void setValue(int value);
		public abstract int getMin();
		public abstract int getMax();
		
		@Override
		public String getCaption(Context context) {
			// The caption is the current value in decimal, for example 42 becomes "42".
			return String.valueOf(getValue());
		}
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			display.showIntInputDialog(getName(context), getValue(), getMin(), getMax(), new OnIntOptionSelected() {
				@Override
				public void optionSelected(int option) {
					// The bounds are passed to the dialog; here the value is stored exactly as
					// delivered.
					setValue(option);
					runnableToRefresh.run();
				}
			});
		}
		
	}
	
	public static abstract class ColorField extends VRSettingsField {
		public ColorField(int nameResource) {
			super(nameResource);
		}
		
		public abstract int getColor();
		public abstract void setColor(int color);
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			display.showColorPicker(getName(context), getColor(), new OnColorSelected() {
				
				@Override
				public void colorSelected(int integerEntered) {
					setColor(integerEntered);
					runnableToRefresh.run();
				}
			});
		}
	}
	
	public static abstract class ActionField extends VRSettingsField {
		public ActionField(int nameResource, int imageRes) {
			super(nameResource);
			setImageResource(imageRes);
		}
		
		public ActionField(int nameResource) {
			super(nameResource);
		}
		
		/**
		 * Read by the list item view when it loads this field.
		 */
		private boolean mPresentAsSublist = false;
		
		public void setPresentAsSublist(boolean b) {
			mPresentAsSublist = b;
		}
		
		public boolean getPresentAsSublist() {
			return mPresentAsSublist;
		}
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
		}
	}
	
	/** Option value from VRSettingsOptionLists.IntOptionsProvider */
	public static abstract class IntOptionsField extends VRSettingsField implements VRSettingsOptionLists.IntOptionSelected {
		/**
		 * May be null, in which case getCaption returns null.
		 */
		private VRSettingsOptionLists.IntOptionsProvider provider = null;
		
		public IntOptionsField(int nameResource, VRSettingsOptionLists.IntOptionsProvider provider) {
			super(nameResource);
			this.provider = provider;
		}
		
		public VRSettingsOptionLists.IntOptionsProvider getOptionsProvider() {
			return provider;
		}
		
		@Override
		public String getCaption(Context context) {
			// The caption is the provider's description of the current value.
			return provider == null ? null : provider.getDescription(context, getCurrentValue());
		}
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			display.showMenuForIntOptions(getName(context), getOptionsProvider(), getCurrentValue(), new OnIntOptionSelected() {
				@Override
				public void optionSelected(int option) {
					// The qualified this calls the field's abstract optionSelected; an unqualified
					// call would resolve to this callback method itself and recurse.
					IntOptionsField.this.optionSelected(option);
					runnableToRefresh.run();
				}
			});
		}
		
		/**
		 * Passed to showMenuForIntOptions as currentValueIndex and also to the provider to build
		 * the caption.
		 */
		public abstract int getCurrentValue();
		
		@Override
		public abstract void optionSelected(int option);
	}
	
	/** Option value from VRSettingsOptionLists.DoubleOptionsProvider */
	public static abstract class DoubleOptionsField extends VRSettingsField implements VRSettingsOptionLists.DoubleOptionSelected {
		private VRSettingsOptionLists.DoubleOptionsProvider provider = null;
		
		public DoubleOptionsField(int nameResource, VRSettingsOptionLists.DoubleOptionsProvider provider) {
			super(nameResource);
			this.provider = provider;
		}
		
		public VRSettingsOptionLists.DoubleOptionsProvider getOptionsProvider() {
			return provider;
		}
		
		@Override
		public String getCaption(Context context) {
			// Works like IntOptionsField, but uses the double provider and the double current
			// value.
			return provider == null ? null : provider.getDescription(context, getCurrentValue());
		}
		
		@Override
		public void wasClicked(final Context context, SettingsFieldsDisplay display, final Runnable runnableToRefresh, final Runnable runnableToRefreshParent) {
			display.showMenuForDoubleOptions(getName(context), getOptionsProvider(), getCurrentValue(), new OnDoubleOptionSelected() {
				@Override
				public void optionSelected(double option) {
					// Qualified for the same reason as in IntOptionsField: it reaches the field's
					// method and not the callback's method of the same name.
					DoubleOptionsField.this.optionSelected(option);
					runnableToRefresh.run();
				}
			});
		}
		
		public abstract double getCurrentValue();
		
		@Override
		public abstract void optionSelected(double lat);
	}
}
