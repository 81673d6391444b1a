/*
 * Shows a consent prompt fetched from UserService for one consent value, and records the user's
 * yes or no answer to each question. The prompt model fills the title, bullet list, icon, one row
 * per question and an HTML footer. Each question is registered in panelResponse with -1 until a
 * button sets 1 or 0. Once allAnswered reports true, the response is saved in UserSettings and a
 * post task is started. Three seconds later the host AccountActivity is told consent is finished.
 * A failed or timed-out load skips straight to that finish call, and the pending load is cancelled
 * in onDestroyView.
 */
package com.normetia.viewranger.ui.account;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.UserConsentPromptModel;
import com.normetia.viewranger.network.api.models.UserConsentPromptResponse;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.UserConsentPostTask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class AccountConsentFragment extends AccountFragment {

    private LinearLayout mQuestionLayout;
    private HtmlTextView mFooter;
    private TextView mTitle;
    private ImageView mImage;
    /**
     * Taken from the "consentValue" argument and used to choose which prompt to request.
     */
    private int consentValue;
    private LinearLayout mDescription;
    /**
     * Collects the answers for the current view; a new one is created on each onCreateView.
     */
    private UserConsentPromptResponse panelResponse;
    /**
     * Kept so onDestroyView can cancel a load that is still in flight.
     */
    private Subscription mPromptSubscription;

    public AccountConsentFragment() {
        // Required empty public constructor
    }

    /**
     * onCreateView reads this argument from getArguments(), so the fragment must be built through
     * this method for that read to find it.
     */
    public static AccountConsentFragment newInstance(final int consentValue) {
        AccountConsentFragment fragment = new AccountConsentFragment();
        Bundle args = new Bundle();
        args.putInt("consentValue", consentValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_account_consent, container, false);
        consentValue = getArguments().getInt("consentValue");
        mTitle = mView.findViewById(R.id.title);
        mDescription = mView.findViewById(R.id.description);
        mImage = mView.findViewById(R.id.image);
        mQuestionLayout = (LinearLayout) mView.findViewById(R.id.questionsLayout);
        mFooter = (HtmlTextView) mView.findViewById(R.id.footer);
        panelResponse = new UserConsentPromptResponse();

        loadData();

        applyConfiguration(null);
        return mView;
    }

    private void loadData() {
        // If no prompt arrives within 3 seconds, the timeout delivers onError. observeOn comes
        // after the timeout, so every callback runs on the main thread.
        mPromptSubscription = UserService.getService().getUserConsentPrompts(consentValue).timeout(3, TimeUnit.SECONDS).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserConsentPromptModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The activity is checked before the cast, because the error can arrive
                        // after the fragment has detached.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        ((AccountActivity) AccountConsentFragment.this.getActivity()).userFinishedConsent();
                    }

                    @Override
                    public void onNext(final UserConsentPromptModel userPromptModel) {
                        // A null model leaves the prompt empty, and consent is not finished from
                        // here.
                        if (userPromptModel == null) {
                            return;
                        }
                        // The panel code becomes the response type that is later saved and posted.
                        panelResponse.setType(userPromptModel.getPanel_code());
                        mTitle.setText(userPromptModel.getTitle());

                        // Bullets are appended to mDescription; existing children are not cleared
                        // first.
                        for (String header : userPromptModel.getHeader_bullets()) {
                            addBenefits(header);
                        }

                        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_consent_prompt_icon));
                        // Existing question rows are replaced only when the model has at least one
                        // question.
                        if (userPromptModel.getQuestions().length > 0) {
                            mQuestionLayout.removeAllViews();
                            for (int i = 0; i < userPromptModel.getQuestions().length; i++) {
                                addQuestionView(i, userPromptModel.getQuestions()[i]);
                            }
                        }
                        mFooter.setHtmlFromString(userPromptModel.getFooter_text(), false);


                        Analytics.logShowScreenWithDimension(Analytics.Screen.UserPrompt, new Analytics.Dimensions() {
                            @Override
                            public void assign() {
                                // The screen dimension joins panel code and version with a space,
                                // for example code "P1" and version 2 give "P1 2".
                                general = userPromptModel.getPanel_code() + " " + userPromptModel.getVersion();
                            }
                        });
                    }
                });


    }


    private void addBenefits(String s) {
        // Views are not inflated into a fragment that has no activity or whose activity is
        // finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (s == null) {
            return;
        }

        // Inflated without a parent and then added to mDescription below.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_bullet_textview, null);
        ((TextView) view.findViewById(R.id.benefits_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_textsize));
        ((TextView) view.findViewById(R.id.benefits_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        TextView benefitsTest = view.findViewById(R.id.benefits_text);
        benefitsTest.setText(s);

        mDescription.addView(view);
    }


    private void addQuestionView(int index, final UserConsentPromptModel.UserPromptQuestion question) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_consent_question, null);
        final TextView questionText = (TextView) view.findViewById(R.id.question);
        final Button yesBtn = (Button) view.findViewById(R.id.yes_button);
        final Button noBtn = (Button) view.findViewById(R.id.no_button);
        // Option 0 labels the yes button and option 1 the no button, so each question needs at
        // least two options.
        yesBtn.setText(question.getOptions()[0].answerText);
        noBtn.setText(question.getOptions()[1].answerText);
        // -1 is the value the question holds until one of its buttons is pressed.
        panelResponse.setPromptResponse(question.getCode(), -1);

        questionText.setText(question.getQuestion());

        questionText.setGravity(Gravity.CENTER_HORIZONTAL);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen button turns green and the other turns blue, so pressing the other
                // button later just swaps the highlight.
                yesBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.solidGreenButton));
                noBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.solidBlueButton));

                Analytics.logEventWithDimensions(Analytics.Category.UserPrompt, Analytics.Action.Press, "Answered - " + question.getCode(), null, new Analytics.Dimensions() {
                    @Override
                    public void assign() {
                        general = question.getOptions()[0].answerValue + "";
                    }
                });

                // The stored value is always 1 for yes, whatever answerValue option 0 carries;
                // answerValue only goes into the analytics dimension.
                panelResponse.setValue(question.getCode(), 1);
                // Every answer re-checks completeness, so the last question answered triggers the
                // post.
                if (panelResponse.allAnswered()) {
                    postConsentData();
                }
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.solidGreenButton));
                yesBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.solidBlueButton));

                Analytics.logEventWithDimensions(Analytics.Category.UserPrompt, Analytics.Action.Press, "Answered - " + question.getCode(), null, new Analytics.Dimensions() {
                    @Override
                    public void assign() {
                        general = question.getOptions()[1].answerValue + "";
                    }
                });

                // No always stores 0, mirroring the yes handler.
                panelResponse.setValue(question.getCode(), 0);
                if (panelResponse.allAnswered()) {
                    postConsentData();
                }
            }
        });


        mQuestionLayout.addView(view);
    }

    private void postConsentData() {
        // Shows the host's indicator with an empty title while the finish delay runs.
        showProgress("");

        // The shown flag and the answers are written to UserSettings before the post task is
        // started.
        UserSettings.getInstance().setConsentPanelShowed(true);
        UserSettings.getInstance().setUserConsentResponse(panelResponse);

        UserConsentPostTask userConsentPostTask = new UserConsentPostTask("user_consent_prompt");
        TaskRunner.getInstance().run(userConsentPostTask);

        // The task runs 3000 ms later on the Timer's own background thread, which is why it
        // re-checks the activity before using it.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // RESULT_OK is set before the host is told consent is finished.
                getActivity().setResult(Activity.RESULT_OK);
                ((AccountActivity) AccountConsentFragment.this.getActivity()).userFinishedConsent();
            }
        }, 3000);

    }


    @Override
    public void onDestroyView() {
        // Unsubscribing stops a late prompt or error from touching views that no longer exist.
        if (mPromptSubscription != null) {
            mPromptSubscription.unsubscribe();
            mPromptSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyConfiguration(newConfig);

        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration(Configuration config) {
        // Reapplies the orientation-based side padding, with no extra padding, to the content
        // view.
        wrapViewBasedOnOrientation(mView.findViewById(R.id.content), 0);
    }
}
