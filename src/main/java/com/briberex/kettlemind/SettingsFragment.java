/*
 * Shows the settings screen, which covers the signed-in or signed-out profile area, sound
 * switches, subscription status, privacy policy, notifications and store rating. Views are bound
 * in onCreateView, and a Firebase auth listener is registered there and removed in onDestroyView.
 * onResume and the auth listener both call populateProfileData and then modifyView, so the screen
 * is rebuilt from GameDataManager and AppPreferences each time it returns or the user signs out.
 * Every tappable view routes through the single onClick switch, which plays a click sound and
 * opens an activity, dialog or billing flow. Logout goes through a confirmation dialog that saves
 * user data before signing out.
 */
package com.briberex.kettlemind;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.auth.KMGoogleAuth;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.workout.TrainingFragment;

import io.branch.referral.Branch;

import java.util.Date;

/**
 * Implements View.OnClickListener so one onClick method handles every registered view.
 * Edit-profile, login and register listeners are attached later in modifyView, depending on
 * sign-in state, not in onCreateView.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SETTINGS_ACTIVITY";
    private static final int RC_AUTH = 524;
    private TextView mLoginText, mRegisterText, mLogOut,
            mTextSubNotification, mPlanExpiryText, mTextSubPlan;
    private LinearLayout mTextViewEditProfile, mLoggedInGroup, mLoggedOutGroup,
            mInviteFriendsBanner, mLinearProSubscription;
    private TextView mInviteFriendBannerDesc, mInviteFriendBannerReward;
    private View mLogoutInset;
    private ImageView profilepic;
    private TextView nameView, emailView, mEditProfText,tv_rateus,tv_subPrivacyPolicy;
    private TrainingFragment.FragmentInterface actionbarListener;
    private Switch mSwitchInterfaceSounds, mSwitchBackgroundMusic;
    /**
     * Both flags start true but are overwritten from AppPreferences in onCreateView before the
     * switches are shown, so the defaults never reach the UI.
     */
    private boolean mInterfaceSoundCheck = true;
    private boolean mBackgroundCheck = true;
    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept in a field so the exact instance registered in onCreateView can be removed in
     * onDestroyView.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Root of the inflated layout, reassigned on every onCreateView call.
     */
    View view;


    public SettingsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so getActivity() is non-null here for both the analytics
        // instance and the SoundUtils player.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        this.soundUtils = new SoundUtils(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        mTextViewEditProfile = view.findViewById(R.id.textViewEditProfile);
        mTextSubPlan = view.findViewById(R.id.textSubPlan);
        mTextSubNotification = view.findViewById(R.id.textSubNotifications);
        profilepic = view.findViewById(R.id.iv_profileimage);
        mLogOut = view.findViewById(R.id.settings_logout);
        mLoginText = view.findViewById(R.id.profile_login);
        mRegisterText = view.findViewById(R.id.profile_register);
        mEditProfText = view.findViewById(R.id.edit_profiletext);
        mLinearProSubscription = view.findViewById(R.id.ll_pro_subscribe);
        mLoggedInGroup = view.findViewById(R.id.loggedin_group);
        mLoggedOutGroup = view.findViewById(R.id.loggedout_group);
        mLogoutInset = view.findViewById(R.id.logout_inset);
        nameView = view.findViewById(R.id.textview_settings_name);
        mPlanExpiryText = view.findViewById(R.id.textProPlan);
        emailView = view.findViewById(R.id.textview_settings_email);
        tv_subPrivacyPolicy = view.findViewById(R.id.textSubPrivacyPolicy);
        mSwitchInterfaceSounds = view.findViewById(R.id.swith_sound);
        mSwitchBackgroundMusic = view.findViewById(R.id.swith_music);
        // Only the always-visible rows are wired here.
        mTextSubPlan.setOnClickListener(this);
        mLinearProSubscription.setOnClickListener(this);
        tv_rateus = view.findViewById(R.id.textsubRateus);
        tv_rateus.setOnClickListener(this);
        tv_subPrivacyPolicy.setOnClickListener(this);
        mTextSubNotification.setOnClickListener(this);
        mLogOut.setOnClickListener(this);
        // The stored values are read and applied with setChecked before the listeners below are
        // attached. Restoring the state therefore neither plays a click nor writes the preference
        // back.
        mInterfaceSoundCheck = AppPreferences.getInstance().getInterfaceSound();
        mBackgroundCheck = AppPreferences.getInstance().getBackgroundSound();

        mSwitchInterfaceSounds.setChecked(mInterfaceSoundCheck);
        mSwitchBackgroundMusic.setChecked(mBackgroundCheck);

        // Each toggle writes the new value to AppPreferences immediately, so no separate save step
        // exists when leaving the screen.
        mSwitchBackgroundMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                mBackgroundCheck = isChecked;
                AppPreferences.getInstance().setBackgroundSound(isChecked);
            }
        });

        mSwitchInterfaceSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                mInterfaceSoundCheck = isChecked;
                AppPreferences.getInstance().setInterfaceSound(isChecked);
            }
        });

        // This listener acts only when the signed-in user becomes null. It clears the stored
        // profile image, refreshes the profile, drops the analytics, Branch and Crashlytics
        // identities and then switches the view to the logged-out layout. It is registered on each
        // onCreateView call and removed in onDestroyView.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    GameDataManager.getInstance().getUserDataPref();
                    //Reset profile image in App Pref
                    AppPreferences.getInstance().clearProfileImage();

                    //populate profile data inside the view
                    populateProfileData();
                    mFirebaseAnalytics.setUserId(null);
                    Branch.getInstance().logout();
                    Crashlytics.setUserIdentifier("");
                    modifyView();
                }
            }
        };
        // Firebase also calls the listener once right after registration with the current state,
        // so a screen created while signed out runs the logged-out reset at once.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops callbacks that would touch views belonging to a destroyed view
        // hierarchy.
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textViewEditProfile:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                startActivity(new Intent(getActivity(), ProfileEditActivity.class));
                break;
            case R.id.settings_logout:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();

                // The analytics screen name is set before the dialog opens, so the confirmation is
                // logged as its own screen.
                mFirebaseAnalytics.setCurrentScreen(getActivity(), "Logout Confirmation Dialogue", null);
                showLogoutAlert();

                break;
            case R.id.profile_login:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                Intent loginIntent = new Intent(getActivity(), AuthenticationActivity.class);
                // Both extras tell AuthenticationActivity which flow to open; the register branch
                // below differs only in the two values.
                loginIntent.putExtra("sourceScreen", "login");
                loginIntent.putExtra("MODE", AuthenticationActivity.MODE_LOGIN);
                startActivity(loginIntent);
                break;
            case R.id.profile_register:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                Intent registerIntent = new Intent(getActivity(), AuthenticationActivity.class);
                registerIntent.putExtra("sourceScreen", "register");
                registerIntent.putExtra("MODE", AuthenticationActivity.MODE_SIGNUP);
                startActivity(registerIntent);
                break;
            // This row only plays a sound and logs; purchasing starts from textSubPlan.
            case R.id.ll_pro_subscribe:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                Log.d("Subscribe", "Click on Pro Subscribe");
                break;
            case R.id.textSubNotifications:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                startActivity(new Intent(getActivity(), NotificationActivity.class));
                break;
            case R.id.textSubPrivacyPolicy:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                loadPolicyView();
                break;

            case R.id.textSubPlan:
                if (this.soundUtils != null)
                    this.soundUtils.playClickSound();
                SetUpBilling();
                break;
            case R.id.textsubRateus:
                // Unlike the other rows, this one plays no click sound before leaving the app.
                String url = "https://play.google.com/store/apps/details?id=com.briberex.kettlemind";
                redirectStore(url);
                break;

        }
    }

    public  void SetUpBilling()
    {
            // Uses the static billing manager held by HomeActivity and passes the current activity
            // to launch the purchase flow.
            com.briberex.kettlemind.HomeActivity.mBillingManager.BillingFlow(getActivity());
    }


    private void loadPolicyView() {
        // Creating and Building the Dialog
        final Dialog dialogPrivacy = new Dialog(getActivity(), R.style.AppTheme);
        dialogPrivacy.setContentView(R.layout.dialog_privacy_webview);
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Privacy Policy ", null);

        final WebView webViewPrivacy = dialogPrivacy.findViewById(R.id.wv_privacy);
        final ProgressBar progress = dialogPrivacy.findViewById(R.id.privacydialog_progress);
        ImageView errorCancel = dialogPrivacy.findViewById(R.id.iv_close);
        // SRC_ATOP tints the close icon's visible pixels black and keeps its transparent areas.
        errorCancel.setColorFilter(getResources().getColor(R.color.color_black), PorterDuff.Mode.SRC_ATOP);

        errorCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null)
                    soundUtils.playBackSound();
                dialogPrivacy.dismiss();
            }
        });


        // Overview mode together with the wide viewport scales the page to fit the screen width.
        webViewPrivacy.getSettings().setLoadWithOverviewMode(true);
        webViewPrivacy.getSettings().setUseWideViewPort(true);
        webViewPrivacy.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                view.loadUrl(url);
                                                return true;
                                            }


                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                Log.d(TAG, "onPageFinished: ");
                                                // Page loading finished
                                                progress.setVisibility(View.GONE);
                                                webViewPrivacy.setVisibility(View.VISIBLE);
                                            }
                                        }
        );
        // JavaScript is enabled before loadUrl so the first page load already runs its scripts.
        webViewPrivacy.getSettings().setJavaScriptEnabled(true);
        webViewPrivacy.loadUrl("https://www.studio.example/privacy-policy/");
        dialogPrivacy.show();
    }



    private void redirectStore(String updateUrl) {
        // ACTION_VIEW lets the system choose a handler for the store URL, such as a store app or a
        // browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));

        // NEW_TASK starts the target in its own task rather than on top of this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            actionbarListener = (TrainingFragment.FragmentInterface) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionbarListener != null) {
            actionbarListener.hideActionBar();
        }
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Settings ", null);
        populateProfileData();
        modifyView();
    }

    /**
     * Yes saves data, signs out and opens IntroSlider with ISFORCEAUTH set, while No only
     * dismisses the dialog.
     */
    private void showLogoutAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(R.string.log_out_message);

        // Back or an outside tap closes the dialog with no action, like No.
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                // User data is saved while the user is still signed in, before signOut clears the
                // session.
                GameDataManager.getInstance().saveUserData();
                // Signing out of Firebase also fires mAuthListener, which resets the profile and
                // switches this screen to the logged-out layout.
                FirebaseAuth.getInstance().signOut();
                // The Google sign-in session is ended separately so the next Google login can ask
                // for an account again.
                KMGoogleAuth googleAuth = new KMGoogleAuth(getActivity());
                googleAuth.signOut();
                dialog.dismiss();
                Intent loginIntent = new Intent(getActivity(), IntroSlider.class);
                loginIntent.putExtra("ISFORCEAUTH", true);
                startActivity(loginIntent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Applies two checks in sequence, sign-in state and then pro status, and the second overrides
     * visibility set by the first. For example, signed out with pro: the first branch hides
     * mLinearProSubscription, then the pro branch shows it again and hides mTextSubPlan.
     */
    private void modifyView() {
        // The logged-in layout needs both a Firebase user and a user ID in GameDataManager; if
        // either is null the logged-out layout is shown.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && GameDataManager.getInstance().getUserID() != null) {
            Log.d("Subscription", "First Condition");

            mLoggedInGroup.setVisibility(View.VISIBLE);
            mLoggedOutGroup.setVisibility(View.GONE);
            mEditProfText.setVisibility(View.VISIBLE);
            mEditProfText.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getActivity(), R.drawable.ic_edit_icon_select), null);
            // Edit profile becomes clickable only here. Listeners set in either branch are never
            // removed, but their views are hidden in the other state.
            mTextViewEditProfile.setOnClickListener(this);
            mLogoutInset.setVisibility(View.VISIBLE);
            mLogOut.setVisibility(View.VISIBLE);

        } else {
            Log.d("Subscription", "Second Condition");

            mLoggedInGroup.setVisibility(View.GONE);
            mLoggedOutGroup.setVisibility(View.VISIBLE);
            mEditProfText.setVisibility(View.GONE);
            mLogoutInset.setVisibility(View.GONE);
            mLogOut.setVisibility(View.GONE);
            mLinearProSubscription.setVisibility(View.GONE);
            mTextSubPlan.setVisibility(View.VISIBLE);
            mLoginText.setOnClickListener(this);
            mRegisterText.setOnClickListener(this);
        }

        // Example: signed in without pro leads to the last branch, which hides the pro row and
        // shows textSubPlan with the price label.
        if (GameDataManager.getInstance().isProSubscription()) {
            Log.d("Subscription", "Third Condition");

            mLinearProSubscription.setVisibility(View.VISIBLE);
            long fine = GameDataManager.getInstance().getExpiryTimeMills();
            Date date = new Date(fine);
            // With a user ID the expiry line reads "till lifetime". Without one it is hidden only
            // when auto-renew is stored, and otherwise keeps its previous visibility.
            if (GameDataManager.getInstance().getUserID() != null) {
                mPlanExpiryText.setText("till lifetime");
                mPlanExpiryText.setVisibility(View.VISIBLE);

            } else {
                if (AppPreferences.getInstance().getAutoRenew()) {
                    mPlanExpiryText.setVisibility(View.GONE);

                }
            }
            mTextSubPlan.setVisibility(View.GONE);
        } else {
            Log.d("Subscription", "Last Condition");

            mLinearProSubscription.setVisibility(View.GONE);
            mTextSubPlan.setVisibility(View.VISIBLE);
            // The label joins a fixed prefix with the formatted price of the billing manager's
            // prod1 one-time purchase offer, as in "Unlock Pro @ " followed by that price string.
            mTextSubPlan.setText("Unlock Pro @ " + com.briberex.kettlemind.HomeActivity.mBillingManager.prod1.getOneTimePurchaseOfferDetails().getFormattedPrice());

        }

    }


    /**
     * Fills the name, email and photo. A profile image URI stored in AppPreferences takes
     * priority, and GameDataManager's photo URL is the fallback.
     */
    private void populateProfileData() {

        String internalImage = AppPreferences.getInstance().getProfileImage();
        Uri internalImageUri = null;
        if (internalImage != null) {
            internalImageUri = Uri.parse(internalImage);
            Log.d(TAG, "populateProfileData : internalImage " + internalImage);

        }


        emailView.setText(GameDataManager.getInstance().getUserEmail());
        nameView.setText(GameDataManager.getInstance().getUserFirstName());
        // Skipping the memory cache means a new image stored at the same location is re-decoded
        // instead of shown from memory. The disk cache, user placeholder and circular crop apply
        // to both sources.
        RequestOptions options = new RequestOptions().skipMemoryCache(true).placeholder(R.drawable.ic_user).
                diskCacheStrategy(DiskCacheStrategy.ALL).circleCrop();

        FragmentActivity activity = getActivity();
        // The auth listener can fire when the fragment is not attached, and requireActivity()
        // would then throw, so the image load runs only while attached. The text fields above are
        // set regardless.
        if (isAdded() && activity != null) {
            if (internalImage != null) {
                Log.d(TAG, "populateProfileData: internalImage from AppPref : " + internalImage);
                Glide.with(requireActivity()).load(internalImageUri).apply(options).into(profilepic);

            } else {
                Log.d(TAG, "populateProfileData:GameManager from getUserPhotoUrl : " + GameDataManager.getInstance().getUserPhotoUrl());

                Glide.with(requireActivity()).load(GameDataManager.getInstance().getUserPhotoUrl()).apply(options).into(profilepic);

            }
        }
    }


}
