package com.briberex.kettlemind;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.ProgressIndeterminate;
import com.briberex.kettlemind.utils.SoundUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Edit the signed-in user's first and last name and profile picture. A picked picture is
 * uploaded to profilepics/&lt;uid&gt; (as on the profile screen after sign-in); saving stores the
 * name and the picture's URL in the user data, syncs it, and keeps the local picture for the
 * settings screen.
 */
public class ProfileEditActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ProfileEditActivity";
    private static final int PICK_IMAGE = 1000;
    private static final int MAX_IMAGE_SIZE = 512;
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

    private EditText mEditFirstName, mEditLastName;
    private TextInputLayout mLayoutFirstName, mLayoutLastName;
    private ImageView mProfilePic;
    private ProgressIndeterminate progress;
    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseUser currentUser;
    private Uri pickedImageUri;
    private String uploadedPhotoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        GameDataManager.getInstance().getUserDataPref();
        if (currentUser == null || GameDataManager.getInstance().getUserID() == null) {
            // Only a signed-in user has a profile to edit.
            finish();
            return;
        }

        setContentView(R.layout.activity_profile_edit);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        soundUtils = new SoundUtils(this);
        progress = new ProgressIndeterminate(this);

        Toolbar toolbar = findViewById(R.id.toolbar_profile_edit);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.edit_profile);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mEditFirstName = findViewById(R.id.edit_profile_first_name);
        mEditLastName = findViewById(R.id.edit_profile_last_name);
        mLayoutFirstName = findViewById(R.id.textlayout_profile_first_name);
        mLayoutLastName = findViewById(R.id.textlayout_profile_last_name);
        mProfilePic = findViewById(R.id.iv_profile_edit_photo);
        ImageView camera = findViewById(R.id.iv_profile_edit_camera);
        Button save = findViewById(R.id.button_profile_save);
        camera.setOnClickListener(this);
        mProfilePic.setOnClickListener(this);
        save.setOnClickListener(this);

        mEditFirstName.setText(valueOrEmpty(GameDataManager.getInstance().getUserFirstName()));
        mEditLastName.setText(valueOrEmpty(GameDataManager.getInstance().getUserLastName()));
        showCurrentPhoto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "Edit Profile ", null);
        }
    }

    @Override
    public void onClick(View v) {
        if (soundUtils != null) {
            soundUtils.playClickSound();
        }
        int id = v.getId();
        if (id == R.id.iv_profile_edit_camera || id == R.id.iv_profile_edit_photo) {
            pickImage();
        } else if (id == R.id.button_profile_save) {
            saveProfile();
        }
    }

    private void showCurrentPhoto() {
        RequestOptions options = new RequestOptions().skipMemoryCache(true).circleCrop().placeholder(R.drawable.ic_user);
        String localImage = AppPreferences.getInstance().getProfileImage();
        if (localImage != null) {
            Glide.with(this).load(Uri.parse(localImage)).apply(options).into(mProfilePic);
        } else {
            Glide.with(this).load(GameDataManager.getInstance().getUserPhotoUrl()).apply(options).into(mProfilePic);
        }
    }

    private void pickImage() {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        Bitmap bitmap = decodeScaled(uri);
        if (bitmap == null) {
            Toast.makeText(this, R.string.profile_image_unreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        pickedImageUri = uri;
        RequestOptions options = new RequestOptions().skipMemoryCache(true).circleCrop();
        Glide.with(this).load(bitmap).apply(options).into(mProfilePic);
        uploadImage(bitmap);
    }

    /**
     * Reads the picked image, scaled so its longer side is at most MAX_IMAGE_SIZE pixels.
     */
    private Bitmap decodeScaled(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            int sample = 1;
            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            while (longer / (sample * 2) >= MAX_IMAGE_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "decodeScaled: ", e);
            return null;
        }
    }

    /**
     * Replaces the user's picture in storage; the download URL is kept for saving.
     */
    private void uploadImage(Bitmap bitmap) {
        progress.showProgressDialog();
        uploadedPhotoUrl = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        try {
            final StorageReference ref = FirebaseStorage.getInstance().getReference()
                    .child("profilepics/" + currentUser.getUid());
            UploadTask uploadTask = ref.putBytes(bytes);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "uploadImage: ", e);
                    uploadFailed();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            progress.hideProgressDialog();
                            uploadedPhotoUrl = downloadUrl.toString();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "getDownloadUrl: ", e);
                            uploadFailed();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "uploadImage: ", e);
            uploadFailed();
        }
    }

    /**
     * The previous picture stays.
     */
    private void uploadFailed() {
        progress.hideProgressDialog();
        pickedImageUri = null;
        uploadedPhotoUrl = null;
        showCurrentPhoto();
        Toast.makeText(this, R.string.profile_image_upload_failed, Toast.LENGTH_SHORT).show();
    }

    private void saveProfile() {
        if (!validateFields()) return;
        String firstName = mEditFirstName.getText().toString();
        String lastName = mEditLastName.getText().toString();

        GameDataManager.getInstance().setUserName(firstName, lastName);
        if (uploadedPhotoUrl != null && pickedImageUri != null) {
            GameDataManager.getInstance().setUserPhotoUrl(uploadedPhotoUrl);
            AppPreferences.getInstance().setProfileImage(pickedImageUri);
        }
        GameDataManager.getInstance().saveUserData();
        GameDataManager.getInstance().forceSyncWithFirestore();

        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Same rules as the profile form after sign-in: a first name of at least 2 and a last name of
     * at least 1 letters or digits, no spaces.
     */
    private boolean validateFields() {
        String firstName = mEditFirstName.getText().toString();
        String lastName = mEditLastName.getText().toString();
        mLayoutFirstName.setError(null);
        mLayoutLastName.setError(null);
        if (firstName.length() < 2 || !NAME_PATTERN.matcher(firstName).matches()) {
            mLayoutFirstName.setError(getString(R.string.profile_first_name_error));
            return false;
        }
        if (lastName.length() < 1 || !NAME_PATTERN.matcher(lastName).matches()) {
            mLayoutLastName.setError(getString(R.string.profile_last_name_error));
            return false;
        }
        return true;
    }

    private static String valueOrEmpty(String value) {
        return value != null ? value : "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (soundUtils != null) {
                soundUtils.playBackSound();
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (progress != null) {
            progress.hideProgressDialog();
        }
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }
}
