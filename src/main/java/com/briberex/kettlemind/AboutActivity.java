/*
 * Runs the profile-completion screen that follows sign-in, and ends by finishing with RESULT_OK,
 * or with RESULT_CANCELED when no user is signed in. onCreate shows a progress dialog and calls
 * getUserProfile. That call either leaves the name form open for a brand-new account, loads the
 * profile from Firestore, or finishes at once. Saving validates the names, builds the user record
 * through GameDataManager from the form and any guest game data, and writes it to Firestore. It
 * then verifies a stored referral through the verify_referral callable before finishing. Network
 * failures open a retry dialog keyed by a TYPE code, and a picked gallery image is uploaded so its
 * download URL can feed the next save.
 */
package com.briberex.kettlemind;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.data_handlers.DataSyncManager;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.ReferrerModel;
import com.briberex.kettlemind.data_handlers.UserDataModel;
import com.briberex.kettlemind.data_handlers.UserGameDataModel;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.ProgressIndeterminate;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.utils.dialogs.ContinueDialog;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements View.OnClickListener so a single onClick handles both the save button and the camera
 * icon, switching on the view ID.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AboutActivity";
    private ActionBar mActionBar;
    private Toolbar mToolbar;
    private EditText mEditTextFirstName;
    private EditText mEditTextLastName;
    private Button mButtonSave;
    private ProgressIndeterminate progress_Indeter;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private FirebaseUser currentUser;
    /**
     * Set to true only after the new user document is written successfully, and returned to the
     * caller as the isNewRegistration extra by goToHomeActivity.
     */
    private boolean isNewRegistration = false;
    private String newProfilePic;
    /**
     * These codes are only compared inside showNoInternet's retry button, to pick which step to
     * run again; their numeric values carry no other meaning.
     */
    private static final int TYPE_GETPROFILE = 522;
    private static final int TYPE_CREATEDOC = 686;
    private static final int TYPE_WRITEFBID = 756;
    private static final int TYPE_REFERRALCHECK = 217;
    private FirebaseAnalytics mFirebaseAnalytics;
    TextInputLayout mTextLayoutFirst, mTextLayoutLast;
    SoundUtils soundUtils;
    private ImageView mProfilePic, mImageviewCamera;

    /**
     * Request code that onActivityResult matches before it treats the result as a picked image.
     */
    private static final int PICK_IMAGE = 1000;
    Uri imageUri;
    public static final int WRITE_EXTERNAL_STORAGE_CODE = 123;
    /**
     * Holds the bitmap decoded from the picked image; it stays at its previous value, initially
     * null, when the decoding throws.
     */
    Bitmap bitmap = null;
    /**
     * Download URL of the uploaded profile picture, set by uploadImage; when non-null,
     * createNewUserData uses it in place of the account's own photo URL.
     */
    Uri imageProfileUrl = null;
    FirebaseStorage storage;
    StorageReference storageRef;
    StorageReference profilePicRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        //initialize
        soundUtils = new SoundUtils(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mToolbar = findViewById(R.id.toolbar_profile);
        setSupportActionBar(mToolbar);

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.user_profile);
        mEditTextFirstName = findViewById(R.id.edit_first_name);
        mEditTextLastName = findViewById(R.id.edit_last_name);
        mProfilePic = findViewById(R.id.iv_profileedit);
        mImageviewCamera = findViewById(R.id.imageview_camera);
        mTextLayoutFirst = findViewById(R.id.textlayout_firstName);
        mTextLayoutLast = findViewById(R.id.textlayout_lastName);
        mButtonSave = findViewById(R.id.button_about_save);
        mButtonSave.setOnClickListener(this);
        LinearLayout ll = findViewById(R.id.ll_edit_about);
        // Tapping the background hides the soft keyboard; returning false leaves the touch event
        // unconsumed so normal handling continues.
        ll.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                hideKeyboard(v);
                return false;
            }
        });

        // check auth
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        progress_Indeter = new ProgressIndeterminate(this);
        // The progress dialog is shown before getUserProfile, and each of its branches either
        // hides it, replaces it with a retry dialog, or finishes the activity; onDestroy also
        // hides it.
        progress_Indeter.showProgressDialog();
        getUserProfile();
        // The camera icon background is tinted with the theme's primary colour; SRC_ATOP keeps the
        // drawable's own shape and alpha.
        Drawable drawable = getResources().getDrawable(R.drawable.circle_camara);
        drawable.setColorFilter(ThemeUtils.getThemeColorPrimary(this), PorterDuff.Mode.SRC_ATOP);
        mImageviewCamera.setBackground(drawable);
        mImageviewCamera.setOnClickListener(this::onClick);
        // Runs after getUserProfile even when that call has already called finish, so the fields
        // and photo may be filled on a finishing activity.
        autoFillFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Complete Profile ", null /* class override */);
        // Any pending redirect-notification preference is cleared each time this screen resumes.
        if(AppPreferences.getInstance().getRedirectNotification() != null){
            AppPreferences.getInstance().setRedirectNotification(null);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_about_save:

                if (soundUtils != null) {
                    soundUtils.playClickSound();
                }

                submitClick();
                break;
            case R.id.imageview_camera:
                getImageFromGallery();
                break;
            default:
                break;
        }
    }

    /**
     * Save handler. When no user is signed in, it finishes through goToLoginActivity and saves
     * nothing.
     */
    private void submitClick() {

        // Checks the live FirebaseAuth user at click time rather than the currentUser captured in
        // onCreate.
        if (FirebaseAuth.getInstance().getCurrentUser()==null){
            goToLoginActivity();
            return;
        }

        if (validateFields()) {
            // Called before createNewUserData, which reads guest game data through
            // getUserGameData.
            GameDataManager.getInstance().getGuestUserDataPref();
            createNewUserData(false);
        }

    }

    protected void hideKeyboard(View view)
    {
        // Hides the keyboard using the window token of the touched view; HIDE_NOT_ALWAYS skips
        // hiding when the keyboard was forced open.
        InputMethodManager in = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        in .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Prefills the name fields by splitting the display name on single spaces: "Ana Maria Lopez"
     * gives first "Ana" and last "Maria", dropping "Lopez", while "Ana" gives an empty last name.
     * With no user it calls goToLoginActivity but does not return, so the second null check below
     * is what prevents a crash.
     */
    private void autoFillFields() {

        if (currentUser == null) {
            goToLoginActivity();
        }

        if (currentUser != null && currentUser.getDisplayName() != null) {
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .circleCrop();
            //split into first name and last name
            try {
                String fullName = currentUser.getDisplayName();
                String firstName = fullName.split(" ")[0];
                String lastName = "";
                if (fullName.split(" ").length > 1)
                    lastName = fullName.split(" ")[1];
                Log.d(TAG, "firstName : " + firstName);
                Log.d(TAG, "lastName : " + lastName);

                mEditTextFirstName.setText("" + firstName);
                mEditTextLastName.setText("" + lastName);

            } catch (Exception e) {
                e.printStackTrace();

            }finally {
                Log.e(TAG, "autoFillFields: " + currentUser.getPhotoUrl());
                // Loads the account photo, or the default image when there is none, circle-cropped
                // and bypassing the memory cache.
                if (currentUser.getPhotoUrl() != null) {
                    Glide.with(this).load(currentUser.getPhotoUrl()).apply(options).into(mProfilePic);
                } else {
                    Glide.with(this).load(GameDataManager.getInstance().getDefaultImage()).apply(options).into(mProfilePic);
                }
            }
        }
    }


    /**
     * Both names must match only ASCII letters and digits, the first name needs at least 2
     * characters and the last name at least 1. For example, "Jo"/"X" passes, "J"/"Smith" fails on
     * the first name, and "José" fails because é is outside the character class. When the first
     * name fails, the last name is not checked, so at most one error is shown per attempt.
     */
    private boolean validateFields() {

        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher firstNameMatcher = pattern.matcher(mEditTextFirstName.getText().toString());
        Matcher lastNameMatcher = pattern.matcher(mEditTextLastName.getText().toString());
        // An error is cleared once the length threshold is met; a name that is long enough but
        // contains other characters gets its error set again below.
        if (mEditTextFirstName.getText().length() >= 2) {
            mTextLayoutFirst.setErrorEnabled(false);
        }

        if (mEditTextLastName.getText().length() >= 1) {
            mTextLayoutLast.setErrorEnabled(false);
        }

        if (firstNameMatcher.matches() && !mEditTextFirstName.getText().toString().contains(" ") && !mEditTextFirstName.getText().toString().equals("")
                && mEditTextFirstName.getText().length() >= 2) {
            if (lastNameMatcher.matches() && !mEditTextLastName.getText().toString().contains(" ") && !mEditTextLastName.getText().toString().equals("")
                    && mEditTextLastName.getText().length() >= 1) {
                return true;
            } else {
                mTextLayoutLast.setError("At Least 1 Characters Required");
            }
            return false;
        } else {
            mTextLayoutFirst.setError("At Least 2 Characters Required");
        }

        return false;
    }


    /**
     * Decides which path to take. If there is no local user ID and the account was created at this
     * sign-in (creation time equals last sign-in time), the user is new and must fill in the form.
     * If there is no local ID otherwise, the profile is fetched from Firestore. If a local ID
     * exists, the user goes home directly, or after writing the Facebook map when that map has not
     * been written yet. With no signed-in user it finishes through goToLoginActivity.
     */
    private void getUserProfile() {

        if (currentUser == null) {
            goToLoginActivity();
            return;
        }

        GameDataManager.getInstance().getUserDataPref();
        // getUserDataPref is called before getUserID is read in these checks. An account counts as
        // new when there is no local ID and its creation timestamp equals its last sign-in
        // timestamp, for example both 1000; a later sign-in makes them differ and sends it to the
        // Firestore fetch.
        if (GameDataManager.getInstance().getUserID() == null && currentUser.getMetadata() != null
                && currentUser.getMetadata().getCreationTimestamp() == currentUser.getMetadata().getLastSignInTimestamp()) {
            Log.d(TAG, "getUserProfile: NEW USER");
            progress_Indeter.hideProgressDialog();
        } else if (GameDataManager.getInstance().getUserID() == null) {
            getUserProfileFirebase();
        } else {
            try {
                GameDataManager.getInstance().refreshUserIdentities(currentUser);
                Log.d(TAG, GameDataManager.getInstance().getUserDataAsJSON());


                // The flag is set by checkFacebookLogin after the Facebook map is written, so
                // later launches skip that write.
                if (AppPreferences.getInstance().getFBMapStatus()) {
                    goToHomeActivity();
                } else {
                    checkFacebookLogin();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * An offline device or a failed fetch opens the retry dialog, whose button reruns
     * getUserProfile from the start. A fetch that succeeds but finds no document only hides the
     * progress, so the user fills in the form as a new user.
     */
    private void getUserProfileFirebase() {
        if (LoginUtils.isOnline(this)) {
            DataSyncManager.getInstance().fetchDataFromFirestore(currentUser)
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document != null && document.exists()) {
                                    // The snapshot is loaded into GameDataManager before
                                    // checkFacebookLogin, because that method reads the identities
                                    // and fbuid from it.
                                    DataSyncManager.getInstance().resetSynctime();
                                    GameDataManager.getInstance().loadUserDataFromSnapshot(document);
                                    checkFacebookLogin();
                                } else {
                                    progress_Indeter.hideProgressDialog();
                                }
                            } else {
                                showNoInternet(TYPE_GETPROFILE,false);
                                Log.e(TAG, "get failed with ", task.getException());
                            }
                        }
                    });
        } else {
            showNoInternet(TYPE_GETPROFILE,false);
        }
    }

    /**
     * When the user has an fbuid, writes a map {uid: Firebase uid} under that fbuid through
     * DataSyncManager, then records the write in preferences and goes home. A failed write opens
     * the retry dialog for this step. Without an fbuid it goes home directly, and without a
     * signed-in user it does nothing.
     */
    private void checkFacebookLogin() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            GameDataManager.getInstance().refreshUserIdentities(FirebaseAuth.getInstance().getCurrentUser());
            if (GameDataManager.getInstance().getUserFbuid() != null) {
                //get user fbuid
                String fbuid = GameDataManager.getInstance().getUserFbuid();
                Map<String, Object> mapData = new HashMap<>();
                mapData.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                //write fb account link
                DataSyncManager
                        .getInstance()
                        .createFacebookMap(fbuid, mapData)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    AppPreferences.getInstance().setFBMapStatus(true);
                                    goToHomeActivity();
                                } else {
                                    Log.e(TAG, "onComplete: ", task.getException());
                                    showNoInternet(TYPE_WRITEFBID,false);
                                }
                            }
                        });
            } else {
                goToHomeActivity();
            }
        }
    }

    /**
     * Shows a full-screen connection error dialog that cannot be dismissed with back when
     * cancelable is false, so the try-again button is the way out. The button reruns only the step
     * whose code matches TYPE, then dismisses the dialog; for TYPE_CREATEDOC, submitClick
     * validates the fields and rebuilds the user again.
     */
    private void showNoInternet(int TYPE,boolean cancelable) {
        Dialog dialog = new Dialog(AboutActivity.this, R.style.Translucent);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.dialog_connection_error);

        Button ok = dialog.findViewById(R.id.bt_tryagain);

        ok.setOnClickListener(v -> {

            if (TYPE == TYPE_GETPROFILE) {
                getUserProfile();
            }
            ;
            if (TYPE == TYPE_CREATEDOC) {
                submitClick();
            }
            ;
            if (TYPE == TYPE_WRITEFBID) {
                checkFacebookLogin();
            }
            ;
            if (TYPE == TYPE_REFERRALCHECK) {
                checkReferrals();
            }
            ;
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showAlertDialog(int errorcode, boolean cancelable,String title)
    {

        // The dialog is always non-cancelable whatever is passed in; Try again reruns the whole
        // referral check, and Cancel finishes toward home without applying the referral.
        AlertDialog.Builder alertDialog =new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.unknownerror_tryagain);
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkReferrals();
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                goToHomeActivity();
            }
        });
        AlertDialog dialog=alertDialog.create();
        dialog.show();
    }

    /**
     * Saves the user data and clears the first-launch flag before returning RESULT_OK. The
     * isNewRegistration extra is false unless this instance wrote a new user document.
     */
    private void goToHomeActivity() {

        //save preferences
        GameDataManager.getInstance().saveUserData();
        AppPreferences.getInstance().setFirstLaunch(false);


        Intent returnIntent = new Intent();
        returnIntent.putExtra("isNewRegistration", this.isNewRegistration);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Returns RESULT_CANCELED with an empty intent, used whenever no user is signed in.
     */
    private void goToLoginActivity(){
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();
    }

    /**
     * Builds a Bundle of name, email, uid and photoUrl for GameDataManager.createNewUser. The
     * uploaded image URL comes first, then the account photo, and otherwise no photoUrl key is
     * added. Guest game data, when present, is parsed from JSON into a map keyed by string and
     * then cleared from guest preferences; otherwise an empty map is attached.
     */
    private void createNewUserData(boolean keepState) {
        Bundle bundle = new Bundle();
        Map<String, UserGameDataModel> mapUserGameDataModel = new HashMap<>();

        bundle.putString("first_name", mEditTextFirstName.getText().toString());
        bundle.putString("last_name", mEditTextLastName.getText().toString());
        bundle.putString("email", currentUser.getEmail());
        if(imageProfileUrl!=null)
        {
            bundle.putString("photoUrl", imageProfileUrl.toString());
        }else
        {
            if(currentUser.getPhotoUrl()!=null)
                bundle.putString("photoUrl", currentUser.getPhotoUrl().toString());
        }
        bundle.putString("uid", currentUser.getUid());
        // This local variable shadows the field with a fresh FirebaseAuth lookup, and
        // createNewUser receives this fresh user.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        //convert user preference data to fbuser
        if (GameDataManager.getInstance().getUserGameData() != null) {
            String json = GameDataManager.getInstance().getUserGameData();
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic Map<String, UserGameDataModel>
            // type so Gson builds UserGameDataModel values instead of plain maps.
            Type type = new TypeToken<Map<String, UserGameDataModel>>() {
            }.getType();
            mapUserGameDataModel = gson.fromJson(json, type);

            //clear user preference data
            GameDataManager.getInstance().clearGuestUserDataPref();
        }
        GameDataManager.getInstance().createNewUser(currentUser,bundle);
        //attach map to FB user
        GameDataManager.getInstance().setUserGameData(mapUserGameDataModel);
        writeToFirestore(GameDataManager.getInstance().getUserDataModel());
    }


    /**
     * Users with an fbuid are written through the batch method, which also receives a {uid} map;
     * others are written as a single user document. On success a Branch COMPLETE_REGISTRATION
     * event is logged with the uid as transaction ID, the registration flag is set, and the
     * referral check follows. On failure a toast appears and the form stays open for another save.
     */
    private void writeToFirestore(UserDataModel userDataModel) {
        progress_Indeter.showProgressDialog();

        Map<String, Object> mapData = new HashMap<>();

        // The progress dialog is shown before this online check, so it is also showing when the
        // offline retry dialog opens.
        if (LoginUtils.isOnline(this)) {
            Task<Void> task;

            if (userDataModel.getFbuid() != null) {
                mapData.put("uid", userDataModel.getUid());
                task = DataSyncManager.getInstance().createNewUserDocumentFirestoreBatch(userDataModel, mapData);
            } else {
                task = DataSyncManager.getInstance().createNewUserDocumentFirestore(userDataModel);
            }

            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {

                        BranchEvent registrationEvent = new BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
                                .setTransactionID(userDataModel.getUid())
                                .setDescription("New user registration");

                        registrationEvent.logEvent(AboutActivity.this);

                        Log.d(TAG, "Registration Successful");
                        isNewRegistration = true;
                        checkReferrals();
                    } else {
                        progress_Indeter.hideProgressDialog();
                        Toast.makeText(AboutActivity.this, "Registration Failed", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Registration failed", task.getException());
                    }
                }
            });
        } else {
            showNoInternet(TYPE_CREATEDOC,false);
        }
    }

    /**
     * Reads a pending referral as JSON from preferences. Connectivity is checked only when a
     * referral exists, so a user with no referral finishes even while offline; no signed-in user
     * or no referral goes straight home.
     */
    private void checkReferrals(){
        String jsonObj = AppPreferences.getInstance().getReferralObject();

        if(jsonObj!=null ) {
            if(!LoginUtils.isOnline(this)) {
                showNoInternet(TYPE_REFERRALCHECK, false);
                return ;
            }
        }

        if (FirebaseAuth.getInstance().getCurrentUser() == null || jsonObj==null ) {
            goToHomeActivity();
            return;
        }

        ReferrerModel referrerModel = null;
        Gson gson = new Gson();
        Type type = new TypeToken<ReferrerModel>() {
        }.getType();
        // The stored JSON is parsed into a ReferrerModel whose ID, photo URL and name become the
        // callable arguments.
        referrerModel = gson.fromJson(jsonObj, type);


        // Arguments for the referral verification callable
        Map<String, Object> data = new HashMap<>();
        data.put("userName", GameDataManager.getInstance().getUserFullName());
        data.put("userPic", GameDataManager.getInstance().getUserPhotoUrl());
        data.put("referrerId", referrerModel.getReferrerId());
        data.put("referrerPic", referrerModel.getReferrerPhotoUrl());
        data.put("referrerName", referrerModel.getReferrerName());


        FirebaseFunctions.getInstance()
                .getHttpsCallable("verify_referral")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        if(task.isSuccessful()) {

                            try {
                                Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
                                // A missing isSuccessful key makes the Boolean unboxing throw,
                                // which the outer catch turns into the Internal Error dialog. A
                                // false value only logs, with no navigation, and the referral
                                // stays stored.
                                if ((Boolean) result.get("isSuccessful")) {

                                    //set referral used in preferences
                                    AppPreferences.getInstance().setDisableFreeTrial(true);
                                    Log.d(TAG, "then: expiryDay " + result.get("expiryTime"));

                                    // The callable result can hold the expiry as Integer or Long;
                                    // both end up as a Long, so 5 arrives as Integer and is stored
                                    // as 5L.
                                    if (result.get("expiryTime") instanceof Long)
                                        GameDataManager.getInstance().setExpityTime( (Long) result.get("expiryTime"));

                                    if (result.get("expiryTime") instanceof Integer)
                                        GameDataManager.getInstance().setExpityTime(Long.valueOf( (Integer) result.get("expiryTime")));

                                    /**
                                     * All okay get Data
                                     */
                                    String friendName = null;
                                    // friendName is taken only when the value is a String, and
                                    // otherwise stays null for the dialog text fallback.
                                    if(result.get("friendName") instanceof String)
                                        friendName = ( result.get("friendName")).toString();
                                    try{
                                        // The reward is parsed from its string form: "1" shows the
                                        // reward dialog, "0" goes home, and "1.5" or a missing key
                                        // throws and also goes home. A missing dialogTitle or
                                        // dialogMessage throws inside this try and likewise goes
                                        // home.
                                        double rewardGiven  = (Integer.parseInt(result.get("reward").toString()) );
                                        if(rewardGiven>0){

                                            mFirebaseAnalytics.logEvent("referral_received", new Bundle());
                                            showReferralDialog(friendName ,  result.get("dialogTitle").toString() ,  result.get("dialogMessage").toString());
                                        } else {
                                            goToHomeActivity();
                                        }
                                    } catch (Exception ex){
                                        goToHomeActivity();
                                    }

                                    Log.d(TAG, "then: Referral Succesful ");
                                    // The stored referral is cleared after either path above,
                                    // because finish only schedules closing and execution
                                    // continues past goToHomeActivity.
                                    AppPreferences.getInstance().setReferralObject(null);
                                }else {
                                    Log.d(TAG, "then: Referral Failed 1 ");
                                }
                            } catch (Exception e ){
                                Log.e(TAG,"then: Referral Failed 2: ", e);
                                showAlertDialog(1,false,"Internal Error");
                            }

                        } else {

                            Log.e(TAG,"then:Referral Failed 3 ",task.getException());
                            showAlertDialog(1,false,"Internal Error");
                        }

                        return null;
                    }
                });

    }



    /**
     * The fallback message applies only when a null message is passed in. The dialog's dismiss
     * listener calls goToHomeActivity, so closing it completes the flow.
     */
    private void showReferralDialog(String friendName, String string_dialogTitle, String string_dialogMsg) {
        if (string_dialogMsg == null) {
            if(friendName!=null)
                string_dialogMsg = "Congrats here is your 1 week pro subscription reward from "+friendName;
            else
                string_dialogMsg = "Congrats here is your 1 week pro subscription reward from your friend";
        }

        Dialog dialog = ContinueDialog.ContinueDialogBuilder.newInstance()
                .setMessage(string_dialogMsg)
                .setTitle(string_dialogTitle)
                .setDialogTitle(getResources().getString(R.string.dialog_refreward_title2))
                .setButtonText(getResources().getString(R.string.dialog_refreward_btn))
                .setSoundUtil(soundUtils)
                .setType(ContinueDialog.TYPE.REFERRAL_REWARD)
                .build(this);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                goToHomeActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this screen cannot
        // be left through back without producing a result.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is hidden before the activity is destroyed, and the sound resources
        // are released and nulled so the click handler's null check skips playback.
        progress_Indeter.hideProgressDialog();
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }



    private void getImageFromGallery()
    {
        // Below KitKat the generic GET_CONTENT picker is used; from KitKat on, OPEN_DOCUMENT with
        // CATEGORY_OPENABLE limits the choice to images that can be opened as a stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful PICK_IMAGE result with data is handled. The Uri is saved to
        // preferences and decoded into bitmap; if decoding throws, the previous bitmap value is
        // loaded instead.
        if(requestCode==PICK_IMAGE && resultCode== Activity.RESULT_OK) {
            if(data == null){
                return;
            }
            try {
                imageUri = data.getData();
                if (imageUri != null) {
                    AppPreferences.getInstance().setProfileImage(imageUri);
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mProfilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clearing the image URI first drops the old image before Glide loads the new one.
            mProfilePic.setImageURI(null);

            Log.d("image_bitmap", "onActivityResult() called with: requestCode = imageUri "+ imageUri);

            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .circleCrop();


            // The upload starts only once Glide has the circle-cropped drawable ready; returning
            // false from both callbacks lets Glide still apply the result or error to the view
            // itself.
            Glide.with(this).load(bitmap).apply(options).listener(
                    new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mProfilePic.setImageDrawable(resource);
                            uploadImage();
                            return false;
                        }
                    })

                    .into(mProfilePic);



        }
    }

    /**
     * Uploads what the ImageView currently renders, taken from its drawing cache at view size with
     * the circle crop applied, not the original file. The PNG goes to profilepics/<uid>, so each
     * upload replaces the previous picture for that user. After the upload, a second request
     * fetches the download URL into imageProfileUrl, and a failure at either stage hides the
     * progress and shows a toast.
     */
    private void uploadImage()
    {
        progress_Indeter.showProgressDialog();
        mProfilePic.setDrawingCacheEnabled(true);
        mProfilePic.buildDrawingCache();
        Bitmap bitmap = mProfilePic.getDrawingCache();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 30 has no effect on the bytes produced.
        bitmap.compress(Bitmap.CompressFormat.PNG, 30 /*ignored for PNG*/, baos);
        byte[] data = baos.toByteArray();

        storage  = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
        profilePicRef = storageRef.child("profilepics/" + currentUser.getUid());

        UploadTask uploadTask = profilePicRef.putBytes(data);

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progress_Indeter.hideProgressDialog();
                showToast("Unable to upload");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                profilePicRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        imageProfileUrl =downloadUrl;
                        progress_Indeter.hideProgressDialog();
                        Log.e(TAG, "getDownloadUrl downloadUrl: " + downloadUrl);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progress_Indeter.hideProgressDialog();
                        Toast.makeText(AboutActivity.this, "Unable to download", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }



    /**
     * Shows a short toast; used here when the upload fails.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


}
