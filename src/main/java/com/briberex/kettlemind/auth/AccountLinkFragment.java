/*
 * Screen shown during sign-in when an account for an email already exists under another provider,
 * offering to sign in with that provider so the accounts can be linked. The EMAILID and PROVIDER
 * arguments pick the message and which single link button gets a click listener; the other
 * provider buttons are hidden. Each click plays a sound and is forwarded to the hosting
 * AuthenticationActivity, either as signinWithAccounts with a provider id or as onBackPressed to
 * choose another method. SoundUtils lives from onResume to onDestroy.
 */
package com.briberex.kettlemind.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.utils.SoundUtils;

public class AccountLinkFragment extends Fragment implements View.OnClickListener {
    /**
     * Filled from the EMAILID and PROVIDER arguments in onCreateView; both stay null when no
     * arguments were given.
     */
    String email, provider;
    LinearLayout emailLinkGroup;
    Button linkFBButton, linkGoogleButton, linkMailButton;
    EditText editEmail;
    FirebaseAnalytics mFirebaseAnalytics;
    SoundUtils soundUtils;

    public AccountLinkFragment() {
        // Required empty public constructor
    }


    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Account Already Exists", null /* class override */);
        // Created in onResume; the one from an earlier resume is released before it is replaced,
        // and the last is released in onDestroy.
        if (soundUtils != null) soundUtils.soundRelease();
        soundUtils = new SoundUtils(getActivity());
    }

    @Override
    public void onDestroy() {
        // Releasing here pairs with the creation in onResume, and nulling the field makes any
        // later click skip the sound.
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_link_accounts, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        if (getArguments() != null) {
            email = getArguments().getString("EMAILID");
            provider = getArguments().getString("PROVIDER");
        }
        String message = "Account for " + email + " already exits with a different provider, Do you want to link your account?";
        emailLinkGroup = view.findViewById(R.id.link_dialog_email_group);
        linkFBButton = view.findViewById(R.id.link_button_facebook);
        linkGoogleButton = view.findViewById(R.id.link_button_google);
        linkMailButton = view.findViewById(R.id.link_button_mail);
        editEmail = view.findViewById(R.id.email_edittext);
        // PROVIDER is dereferenced here, so the fragment needs it in its arguments. "facebook.com"
        // and "google.com" each show their own button; any other value counts as an email account,
        // which prefills the address and shows only the mail button.
        if (provider.equals("facebook.com")) {
            message = getString(R.string.linkaccfacbook, email);
            emailLinkGroup.setVisibility(View.GONE);
            linkGoogleButton.setVisibility(View.GONE);
            linkFBButton.setOnClickListener(this);
        } else if (provider.equals("google.com")) {
            message = getString(R.string.linkaccgooglw, email);
            emailLinkGroup.setVisibility(View.GONE);
            linkFBButton.setVisibility(View.GONE);
            linkGoogleButton.setOnClickListener(this);
        } else {
            message = getString(R.string.linkaccemail, email);
            editEmail.setText(email);
            linkFBButton.setVisibility(View.GONE);
            linkGoogleButton.setVisibility(View.GONE);
            linkMailButton.setOnClickListener(this);
        }
        ((TextView) view.findViewById(R.id.credential_link_message)).setText(message);
        ((Button) view.findViewById(R.id.try_different_method)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Null before the first onResume and after onDestroy, so no sound plays at those times.
        if (soundUtils != null) {
            soundUtils.playClickSound();
        }
        switch (view.getId()) {
            case R.id.link_button_facebook:
                // The instanceof checks also fail when the fragment is detached and getActivity
                // returns null, so the click then does nothing.
                if (getActivity() instanceof AuthenticationActivity) {
                    ((AuthenticationActivity) getActivity()).signinWithAccounts("facebook.com", null);
                }
                break;
            case R.id.link_button_google:
                if (getActivity() instanceof AuthenticationActivity) {
                    ((AuthenticationActivity) getActivity()).signinWithAccounts("google.com", null);
                }
                break;
            case R.id.link_button_mail:
                // The typed address must equal the original exactly, with no trimming or case
                // folding; adding a trailing space, for example, shows the invalid-details toast
                // instead of signing in.
                if (editEmail.getText().toString().equals(email)) {
                    if (getActivity() instanceof AuthenticationActivity) {
                        ((AuthenticationActivity) getActivity()).signinWithAccounts("password", editEmail.getText().toString());
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.invaliddetails), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.try_different_method:
                // Logged as a separate screen before the host goes back.
                mFirebaseAnalytics.setCurrentScreen(getActivity(), "Try Different Method", null);
                if (getActivity() instanceof AuthenticationActivity) {
                    ((AuthenticationActivity) getActivity()).onBackPressed();
                }
                break;
        }
    }
}
