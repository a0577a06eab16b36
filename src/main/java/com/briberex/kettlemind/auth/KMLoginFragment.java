/*
 * Shows the login screen, which has Google, email-link and guest buttons plus a "sign up" text
 * that switches to the sign-up fragment. Every click first plays a sound, clears the email field's
 * focus and clears any pending linking provider. Offline clicks are then refused except on the
 * sign-up text. The chosen action is handed to the hosting AuthenticationActivity with the
 * "signin" mode, and nothing happens if the host is another activity. The email field is checked
 * whenever it loses focus and again when the email button is pressed.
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

public class KMLoginFragment extends Fragment implements View.OnClickListener {

  private Button mButtonGoogle,mButtonEmail,mButtonFacebook;
  private EditText editEmail;
  /**
   * Passed with every sign-in request from this screen; KMSignUpFragment sends "create_account"
   * for the same calls.
   */
  public static final String LOGMODESIGNIN = "signin";
  private Button mButtonGuest;
  private TextView mTextSignup;
  private TextInputLayout mEmailTL;
  private FirebaseAnalytics mFirebaseAnalytics;

  /**
   * Created in onCreateView (a rebuilt view releases the one before) and released in onDestroy;
   * click handling checks for null because it may already be released.
   */
  SoundUtils soundUtils;
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created once per fragment instance and used by onResume to record the screen.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_login, container, false);
    if (soundUtils != null) soundUtils.soundRelease();
    soundUtils = new SoundUtils(getActivity());
    mTextSignup = view.findViewById(R.id.text_signup);

    mButtonGoogle = view.findViewById(R.id.button_google);
    mButtonGoogle.setOnClickListener(this);


    mButtonEmail = view.findViewById(R.id.button_mail);
    mButtonEmail.setOnClickListener(this);


    mEmailTL = view.findViewById(R.id.email_tl);
    editEmail = view.findViewById(R.id.edit_email);

    mButtonGuest = view.findViewById(R.id.button_guest);

    handleEmailField();

    SpannableString signUpText = new SpannableString(getResources().getString(R.string.signup_dont_have_account));


    // The span's onClick is empty. The switch to sign-up is made by mTextSignup's own click
    // listener, which onClick matches on R.id.text_signup.
    ClickableSpan span = new ClickableSpan() {

      @Override
      public void onClick(View widget) {
      }

      // Not calling super skips the default link color as well as the underline, so the
      // ForegroundColorSpan below supplies the color.
      @Override
      public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
      }
    };


    // Highlight the sign-up part of the localized text; offsets depend on the translation
    String locale = Locale.getDefault().getLanguage();
    if (locale.equals("ja")) {
      signUpText.setSpan(span, 18, signUpText.length(), 0);
      signUpText.setSpan(new ForegroundColorSpan( ThemeUtils.getThemeColorPrimary(getActivity())), 18, signUpText.length(), 0);
    } else if (locale.equals("es")) {
      signUpText.setSpan(span, 28, signUpText.length(), 0);
      signUpText.setSpan(new ForegroundColorSpan( ThemeUtils.getThemeColorPrimary(getActivity())), 28, signUpText.length(), 0);
    } else {
      signUpText.setSpan(span, 23, signUpText.length(), 0);
      signUpText.setSpan(new ForegroundColorSpan( ThemeUtils.getThemeColorPrimary(getActivity())), 23, signUpText.length(), 0);
    }


    // LinkMovementMethod is what lets the ClickableSpan take taps. The transparent highlight hides
    // the tint shown while the text is pressed.
    mTextSignup.setMovementMethod(LinkMovementMethod.getInstance());
    mTextSignup.setHighlightColor(Color.TRANSPARENT);
    mTextSignup.setText(signUpText);

    mTextSignup.setOnClickListener(this);
    mButtonGuest.setOnClickListener(this);

    return view;
  }


  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so returning from another screen records this one again.
    mFirebaseAnalytics.setCurrentScreen(getActivity(), "Log In ", null);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (soundUtils != null) {
      soundUtils.soundRelease();
      soundUtils = null;
    }
  }

  @Override
  public void onClick(View view) {
    if(soundUtils!=null){
      soundUtils.playClickSound();
    }

    // Clearing focus fires the focus listener from handleEmailField, so a click also revalidates
    // the field.
    editEmail.clearFocus();
    // Clearing the provider here makes a new attempt from this screen sign in rather than link to
    // an earlier account.
    AppPreferences.getInstance().setlinkingProvider(null);
    // Only the sign-up text works offline, since it just swaps fragments.
    if (!LoginUtils.isOnline(getActivity()) && view.getId() != R.id.text_signup) {
      Toast.makeText(getActivity(),
        R.string.unable_to_connect
        , Toast.LENGTH_SHORT).show();
      return;
    }
    switch (view.getId()) {
      case R.id.button_google:
        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).signInwithGoogle(LOGMODESIGNIN);
        }
        break;
      case R.id.button_facebook:
        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).signInithFB(LOGMODESIGNIN);
        }
        break;

      case R.id.button_mail:
        // Invalid text only sets an error on the layout. Valid text is sent with LOGMODESIGNIN.
        if (LoginUtils.isValidEmail(editEmail.getText().toString())) {

          if (getActivity() instanceof AuthenticationActivity) {
            ((AuthenticationActivity) getActivity()).signinWithEmailLinkSend(
              editEmail.getText().toString(), LOGMODESIGNIN);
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
      case R.id.text_signup:

        if (getActivity() instanceof AuthenticationActivity) {
          ((AuthenticationActivity) getActivity()).switchFragment("signup", new Bundle());
        }
        break;

    }
  }

  /**
   * The touch listener makes the field focusable again and returns false, so normal touch handling
   * still places the cursor.
   */
  private void handleEmailField() {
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
        // Reads the field's own focus, so the check runs only after focus leaves. Empty text
        // counts as acceptable and clears any error.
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
        // Hiding the keyboard and clearing focus on the editor action also triggers the focus-loss
        // check. Returning false lets the default action run too.
        InputMethodManager imm = (InputMethodManager) v.getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
        return false;
      }
    });

  }
}
