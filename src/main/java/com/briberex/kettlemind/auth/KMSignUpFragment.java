/*
 * Shows the create-account screen: an email-link button, a Google button, a guest button, a terms
 * text with two web links, and a text that switches back to login. Clicks follow a fixed order of
 * sound, clearing the pending linking provider, clearing the field's focus, and an online check
 * that only the login text bypasses. Accepted clicks are forwarded to AuthenticationActivity with
 * the "create_account" mode. Unlike the login screen, the sound helper lives for the whole
 * fragment instead of one view. The email field is checked each time it loses focus.
 */
package com.briberex.kettlemind.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;

import java.util.Locale;

public class KMSignUpFragment extends Fragment implements View.OnClickListener {

  private TextView mTextViewTerms;
  private Button mButtonGoogle,mButtonEmail,mButtonFacebook;
  private EditText editEmail;
  private TextInputLayout mEmailTL;
  /**
   * Sent with each request from this screen so the activity receives the account-creation mode
   * rather than "signin".
   */
  public static final String LOGMODECREATE = "create_account";
  private Button mButtonGuest;
  private TextView mTextSignIn;
  private FirebaseAnalytics mFirebaseAnalytics;
  /**
   * Created in onCreate and released in onDestroy, so a view rebuilt from the back stack keeps the
   * same instance. It is null after onDestroy, which is why onClick checks it.
   */
  SoundUtils soundUtils;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    // Built here rather than in onCreateView, so repeated view creation does not make new
    // instances.
    soundUtils = new SoundUtils(getActivity());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_signup, container, false);

    mTextViewTerms = view.findViewById(R.id.text_terms);

    mButtonEmail = view.findViewById(R.id.button_mail);
    mButtonEmail.setOnClickListener(this);

    mEmailTL = view.findViewById(R.id.email_tl);
    mButtonGuest = view.findViewById(R.id.button_guest);
    editEmail = view.findViewById(R.id.edit_email);

    handleEmailField();


    String locale = Locale.getDefault().getLanguage();
    SpannableString termsText = new SpannableString(getResources().getString(R.string.terms_conditions));
    Log.e("Test", "onCreateView: locale " + locale);

    // Link the terms and privacy parts of the localized text; offsets depend on the translation
    if (locale.equals("ja")) {
      // End offsets are exclusive, so (6, 10) covers characters 6 to 9. The ranges are not
      // searched for in the text, so they must match the translated words and fit inside the
      // string, or setSpan throws IndexOutOfBoundsException.
      termsText.setSpan(new URLSpan("http://company.example/terms/"), 6, 10, 0);
      termsText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 6, 10, 0);
      termsText.setSpan(new URLSpan("http://www.company.example/privacy-policy/"), 11, 20, 0);
      termsText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 11, 20, 0);
    } else if (locale.equals("es")) {
      termsText.setSpan(new URLSpan("http://company.example/terms/"), 48, 68, 0);
      termsText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 48, 68, 0);
      termsText.setSpan(new URLSpan("http://www.company.example/privacy-policy/"), 71, 93, 0);
      termsText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 71, 93, 0);
    } else {
      // With the default text, the terms link covers characters 32 to 47 and the privacy link
      // covers 53 to 66.
      termsText.setSpan(new URLSpan("http://company.example/terms/"), 32, 48, 0);
      termsText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 32, 48, 0);
      termsText.setSpan(new URLSpan("http://www.company.example/privacy-policy/"), 53, 67, 0);
      termsText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 53, 67, 0);
    }
    // Without LinkMovementMethod, the URLSpan ranges would be colored but would not open anything
    // when tapped.
    mTextViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
    mTextViewTerms.setText(termsText);

    mTextSignIn = view.findViewById(R.id.text_signin);
    SpannableString signInText = new SpannableString(getResources().getString(R.string.login_already_have_account));


    // The span's onClick is empty. Returning to login is done by mTextSignIn's click listener,
    // which onClick matches on R.id.text_signin.
    ClickableSpan span = new ClickableSpan() {

      @Override
      public void onClick(View widget) {
      }

      // Skipping super drops the default link color and underline, and the ForegroundColorSpan
      // added next restores the color.
      @Override
      public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
      }
    };

    // The highlight runs from the offset to the end of the text. For example, a 45-character
    // default string gets characters 25 through 44. A string shorter than the offset makes setSpan
    // throw.
    if (locale.equals("ja")) {
      signInText.setSpan(span, 16, signInText.length(), 0);
      signInText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 16, signInText.length(), 0);

    } else if (locale.equals("es")) {
      signInText.setSpan(span, 24, signInText.length(), 0);
      signInText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 24, signInText.length(), 0);

    } else {
      signInText.setSpan(span, 25, signInText.length(), 0);
      signInText.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColorPrimary(getActivity())), 25, signInText.length(), 0);

    }


    mTextSignIn.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent highlight stops the pressed span from being tinted.
    mTextSignIn.setHighlightColor(Color.TRANSPARENT);
    mTextSignIn.setText(signInText);


    mTextSignIn.setOnClickListener(this);

    mButtonGoogle = view.findViewById(R.id.button_google);
    mButtonGoogle.setOnClickListener(this);
    mButtonGuest.setOnClickListener(this);

    return view;
  }


  @Override
  public void onResume() {
    super.onResume();
    // Records the screen each time the fragment resumes, including when coming back from another
    // screen.
    mFirebaseAnalytics.setCurrentScreen(getActivity(), "Create Account ", null);

  }

  @Override
  public void onClick(View view) {
    if(soundUtils!=null){
      soundUtils.playClickSound();
    }
    // Clearing the provider makes any new attempt from this screen a plain sign-in, not a link.
    AppPreferences.getInstance().setlinkingProvider(null);
    // Clearing focus fires the focus listener, so the field is rechecked before the button is
    // handled.
    editEmail.clearFocus();
    // The login text is exempt because switching fragments needs no connection.
    if (!LoginUtils.isOnline(getActivity()) && view.getId() != R.id.text_signin) {
      Toast.makeText(getActivity(),
              R.string.unable_to_connect  , Toast.LENGTH_SHORT).show();
      return;
    }
    switch (view.getId()) {
      case R.id.button_google:
        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).signInwithGoogle(LOGMODECREATE);
        }
        break;
      case R.id.button_facebook:

        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).signInithFB(LOGMODECREATE);
        }

        break;

      case R.id.button_mail:
        // Invalid input sets an error on the layout and starts nothing. Valid input is sent with
        // LOGMODECREATE.
        if (LoginUtils.isValidEmail(editEmail.getText().toString())) {

          if (getActivity() instanceof AuthenticationActivity) {
            ((AuthenticationActivity) getActivity()).signinWithEmailLinkSend(
              editEmail.getText().toString(), LOGMODECREATE);
          }
        } else {
          mEmailTL.setError("Enter Valid Email ID");
        }

        break;

      case R.id.button_guest:
        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).launchSkillsEdit(true);
        }
        break;
      case R.id.text_signin:

        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).switchFragment("login", new Bundle());
        }
        break;

    }
  }


  private void handleEmailField() {
    // Makes the field focusable again on touch. Returning false lets the normal touch handling
    // place the cursor.
    editEmail.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
      }
    });
    editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Uses the field's own focus, so the check runs only after focus leaves. Empty text counts
        // as acceptable and clears the error.
        if (!editEmail.isFocused()) {
          if (!LoginUtils.isValidEmail(editEmail.getText().toString())
            && !editEmail.getText().toString().equals("")) {
            mEmailTL.setError("Invalid Email.");
          } else {
            mEmailTL.setError(null);
          }
        }

      }
    });

    editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Hiding the keyboard and clearing focus also runs the focus-loss check. The false return
        // lets the default editor action continue.
        InputMethodManager imm = (InputMethodManager) v.getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
        return false;
      }
    });

  }

  @Override
  public void onDestroy() {
    // Calls soundRelease and drops the reference, so a later click finds null and plays no sound.
    super.onDestroy();
    if(soundUtils!=null){
      soundUtils.soundRelease();
      soundUtils = null;
    }
  }
}
