/*
 * Lets the user set a profile photo plus a first and last name, prefilled from the shared map
 * document. On an Android document, the constructor also fetches the current photo in the
 * background behind a progress dialog and posts the result to the UI through a Handler. Saving
 * while signed out only closes the form. Otherwise it fetches the current user from the network,
 * runs the name and picture updates together, and moves on whether they succeed or fail. The
 * openAsNewForm flag given to the constructor decides whether moving on closes only this form or
 * ends the whole wizard, and whether a skip button is shown.
 */
package com.normetia.viewranger.android.accountwizard;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRAccountListeners;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRAndroidMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.EmptyFocusField;
import com.normetia.viewranger.android.controls.TakePhotoButton;
import com.normetia.viewranger.android.controls.VREditText;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class VRWizardAccountFormsNameAndPhoto extends VRWizardAccountFormsBase
{
	/**
	 * Kept as a field so the last-name field's keyboard action can move focus here.
	 */
	private VRRoundedButton btnSubmit;
    private TakePhotoButton photo;
    private LabelAndEditText txtFirstName, txtLastName;
    /**
     * Set once in the constructor to the inverse of openAsNewForm and read only by goToNextStep.
     */
    private boolean nextStepCloseFormOnly = false;    	
    
    /**
     * Created without a Looper argument, so it posts to the thread that built the form; the
     * background photo callback uses it to get back onto that thread.
     */
    private Handler mHandler = new Handler();
    private Date dateToSave = null;
    
    
    @Override
    public String getTitle() {
        return getResources().getString(R.string.wizard_name_photo_title);
    }

    @Override
    public String getMessage() {
        return getResources().getString(R.string.wizard_name_photo_message);
        
    }
    
    /**
     * When openAsNewForm is true, the form adds a skip button and splits the button row into equal
     * thirds. When it is false, Save is the only button and sits at the right end.
     */
    @Deprecated
    public VRWizardAccountFormsNameAndPhoto(final VRWizardManagerView oWizardMainView, boolean openAsNewForm)
    {
        super(oWizardMainView);
        
        nextStepCloseFormOnly = !openAsNewForm;
        
        LinearLayout pnlItems = new LinearLayout(getContext());
        pnlItems.setOrientation(LinearLayout.VERTICAL);
        pnlBack.addView(pnlItems, getUsualPanelItemsWidth(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        //prepair space that will not select anything
        EmptyFocusField oEmptyField = new EmptyFocusField(getContext());
        pnlItems.addView(oEmptyField);
        ((android.widget.LinearLayout.LayoutParams)pnlItems.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        
        LinearLayout pnlId = new LinearLayout(getContext());
        pnlId.setOrientation(LinearLayout.HORIZONTAL);
        pnlItems.addView(pnlId, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);        
        LinearLayout.LayoutParams pnlIdParams = (LinearLayout.LayoutParams) pnlId.getLayoutParams();
        pnlIdParams.topMargin = Draw.dp(30);
        
        {
            LinearLayout pnl = new LinearLayout(getContext());
            pnl.setOrientation(LinearLayout.VERTICAL);
            pnlId.addView(pnl, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams pnlParams = (LinearLayout.LayoutParams) pnl.getLayoutParams();
            pnlParams.rightMargin = Draw.dp(15);
            pnlParams.gravity = Gravity.TOP;
                        
            TextView label = getNewTitleLabel(getContext(), getResources().getString(R.string.wizard_photo_label));
            label.setGravity(Gravity.LEFT);
            pnl.addView(label, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);        
            LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
            labelParams.leftMargin = Draw.dp(3);
            
            photo = new TakePhotoButton(oWizardMainView.getActivity(), 70);
            pnl.addView(photo, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            ((android.widget.LinearLayout.LayoutParams)photo.getLayoutParams()).gravity = Gravity.LEFT;
        }
        
        {
            LinearLayout pnl = new LinearLayout(getContext());
            pnl.setOrientation(LinearLayout.VERTICAL);
            pnlId.addView(pnl, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams pnlParams = (LinearLayout.LayoutParams) pnl.getLayoutParams();
            // Zero width with weight 1 gives the name column all the width left over after the
            // photo column and its 15dp right margin.
            pnlParams.width = 0;
            pnlParams.weight = 1;
            pnlParams.gravity = Gravity.TOP;                
            
            txtFirstName = new LabelAndEditText(getContext(), getResources().getString(R.string.wizard_first_name));
            txtFirstName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            pnl.addView(txtFirstName, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams txtFirstParams = (LinearLayout.LayoutParams) txtFirstName.getLayoutParams();
            txtFirstParams.bottomMargin = Draw.dp(5);
                        
            txtLastName = new LabelAndEditText(getContext(), "");
            txtLastName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS |  InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            pnl.addView(txtLastName, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            
            // The keyboard's action key on the last-name field does not submit. It hides the
            // keyboard and moves focus to Save, and returning true keeps the default action
            // handling from running.
            txtLastName.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    VREditText.hideKeyboard(VRWizardAccountFormsNameAndPhoto.this);
                    btnSubmit.requestFocus();
                    return true;//consumed.
                }
            });
        }

        LinearLayout pnlBtns = new LinearLayout(getContext());
        pnlBtns.setOrientation(LinearLayout.HORIZONTAL);
        pnlItems.addView(pnlBtns, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams btnsParams = (LinearLayout.LayoutParams) pnlBtns.getLayoutParams();
        btnsParams.topMargin = Draw.dp(42);
        
        //We can cancel now if open as new form
        if(openAsNewForm)
        {
            // Skip saves nothing. Because this button exists only when openAsNewForm is true,
            // nextStepCloseFormOnly is false here, so skipping ends the whole wizard.
            VRRoundedButton btn = getFormatedButton(0);
            btn.setText(getResources().getString(R.string.wizard_skip_button));
            pnlBtns.addView(btn, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams btnLp=(LinearLayout.LayoutParams)btn.getLayoutParams();
            btnLp.width = 0;
            btnLp.weight = 1;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToNextStep();
                }
            });                        
        }
        //space
        View mSpace = new View(getContext());
        pnlBtns.addView(mSpace, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        mSpace.setMinimumHeight(30);
        LinearLayout.LayoutParams mSpaceParams = (LinearLayout.LayoutParams) mSpace.getLayoutParams();
        mSpaceParams.width = 0;
        mSpaceParams.weight = 1;
        
        {
            btnSubmit = getFormatedButton(0);
            btnSubmit.setText(getResources().getString(R.string.wizard_save_button));
            btnSubmit.setMinimumHeight(20);
            pnlBtns.addView(btnSubmit, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            
            if(openAsNewForm)
            {
                LinearLayout.LayoutParams btnCancParams = (LinearLayout.LayoutParams) btnSubmit.getLayoutParams();
                btnCancParams.width = 0;
                btnCancParams.weight = 1;    
            }
            
            btnSubmit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submitClicked();
                }
            });
        }
        //prefill
        VRMapDocument mDoc = VRMapDocument.getDocument();
        // Only non-null names are copied in, so a document with no stored names leaves both fields
        // empty.
        if(mDoc.getUserFirstName() != null)
            txtFirstName.setText(mDoc.getUserFirstName());
        
        if(mDoc.getUserLastName() != null)
            txtLastName.setText(mDoc.getUserLastName());
        
        // The photo is fetched only when the document is the Android subclass; any other document
        // leaves the photo button in its initial state with no progress dialog shown.
        if(mDoc instanceof VRAndroidMapDocument)
        {
        	VRAndroidMapDocument adoc = ((VRAndroidMapDocument)mDoc);
        	
            oWizardMainView.getActivity().showProgressDialog(getResources().getString(R.string.dialog_please_wait));
        	adoc.getUsersPhoto(-1, oWizardMainView.getBitmapCache(), new VRBitmapCache.BitmapPromise() {
        		@Override
        		public void gotBitmapInBackground(final Bitmap bitmap) {
        			// The promise is delivered on a background thread, so hiding the dialog and
        			// setting the image are posted to the handler. A null bitmap still hides the
        			// dialog but leaves the photo unchanged.
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        		            oWizardMainView.getActivity().hideProgressDialog();
        		            if(bitmap != null)
        		            	photo.setImage(bitmap);        		            	        		        	
        				}
        			});
        			
        		}
        	});
        }
        
    }    
    
    /**
     * Reads the form's values, sends them to the user service and then calls goToNextStep. When
     * the user is not logged in, it closes only this form whatever the constructor flag was, and
     * nothing is sent.
     */
    private void submitClicked()
    {
        VRMapDocument oDoc = VRMapDocument.getDocument();
        if(!oDoc.getUserLoggedIn())
        {
            getWizardMainView().closeCurrentForm();
            return;
        }
        
        getWizardMainView().getActivity().showProgressDialog(getResources().getString(R.string.dialog_please_wait));
        // The trimmed names and the bitmap are captured into finals before the async chain, so
        // later edits to the fields do not change what gets sent.
        final String firstName = txtFirstName.getText().trim();
        final String lastName = txtLastName.getText().trim();
        final Bitmap profileImage = photo.getImage();

        // NETWORK_ONLY fetches a fresh user from the server, and its id is what the name and
        // picture updates are addressed to.
        Observable<User> obsGetMe = UserService.getService().getMe(CacheService.CacheMode.NETWORK_ONLY)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {

                        Observable<User> setNamesObs;
                        // Names are sent only when both trimmed names are non-empty. For example,
                        // first "Ann" with last "" skips the names call and passes the fetched
                        // user through unchanged.
                        if (firstName.length() > 0 && lastName.length() > 0) {
                            setNamesObs = UserService.getService().setNames(Integer.valueOf(user.id), firstName.length() > 0 ? firstName : null, lastName.length() > 0 ? lastName : null);
                        } else {
                            setNamesObs = Observable.just(user);
                        }

                        Observable<User> setPicObs;
                        // The bitmap is written as JPEG at quality 100 to a temp file, which is
                        // then uploaded with an image/jpeg body. If writing the file throws, the
                        // fetched user is passed through instead, so the names update still runs.
                        if (profileImage != null) {
                            try {
                                File tempFile = File.createTempFile("profileimage", "tmp");
                                tempFile.createNewFile();
                                FileOutputStream fos = new FileOutputStream(tempFile);
                                profileImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                                setPicObs = UserService.getService().setPicture(Integer.valueOf(user.id), RequestBody.create(MediaType.parse("image/jpeg"), tempFile));
                            } catch (Exception e) {
                                setPicObs = Observable.just(user);
                            }
                        } else {
                            setPicObs = Observable.just(user);
                        }
                        // Merging makes both the names call and the picture call run; only the
                        // last result is passed on, once both have finished.
                        return setNamesObs.mergeWith(setPicObs).takeLast(1);
                    }
                });

        // On success the progress dialog is hidden and the form moves on before the account
        // listeners are told that account info changed. The error handler below moves on without
        // notifying them.
        obsGetMe.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                getWizardMainView().getActivity().hideProgressDialog();
                goToNextStep();
                VRAccountListeners.getInstance().accountInfoUpdated();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                //Fail or success, they are both "successful".. just go to the next step now that it doesnt matter
                getWizardMainView().getActivity().hideProgressDialog();
                goToNextStep();
            }
        });
    }
    
    /**
     * Example: built with openAsNewForm true, nextStepCloseFormOnly is false and the wizard
     * finishes; built with false, only this form is closed and control returns to the form beneath
     * it.
     */
    void goToNextStep()
    {
        if(nextStepCloseFormOnly)
            getWizardMainView().closeCurrentForm();
        else
            getWizardMainView().finishWizard();
        
    }

}
