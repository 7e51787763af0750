/*
 * Shows a text-alert screen with four module shortcuts and opt-in and opt-out buttons, all handled
 * by one click listener. A shortcut looks up a saved application entry by name, hands its name and
 * URL to ItemActivity through static fields, and replaces the current activity. Opt-in prefills a
 * dialog from the saved name and email, validates the input, and runs a two-request network chain;
 * when that chain succeeds, it opens the messaging app with "JOIN". Opt-out opens the messaging
 * app with "STOP" when the device has telephony. The progress dialog is kept in a field so the
 * asynchronous callbacks can dismiss it.
 */
package com.telnovik.mobile.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telnovik.mobile.CustomDialogClass;
import com.telnovik.mobile.R;
import com.telnovik.mobile.SubscribeRequest;
import com.telnovik.mobile.TokenResponse;
import com.telnovik.mobile.helpers.APIConstants;
import com.telnovik.mobile.helpers.UIHelper;
import com.telnovik.mobile.managers.NetworkManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.telnovik.mobile.managers.URLManager;
import com.telnovik.mobile.managers.serviceManager.ServiceGenerator;
import com.telnovik.mobile.managers.serviceManager.client.SalesforceClient;
import com.telnovik.mobile.models.Application;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SMSFragment extends Fragment implements View.OnClickListener {
    private String message;
    private ImageButton myAccountImageButton,supportImageButton, socialImageButton, myRepImageButton;
    private Button optIntButton,optOutButton;
    /**
     * Set when subscribing starts and dismissed by whichever callback ends the chain; each new
     * subscribe overwrites it.
     */
    private ProgressDialog progressDialog;

    //User defined variables
    private String customerNameCookie = null;
    /**
     * First and last name start empty and keep the values from the last opt-in split, so they
     * carry over between clicks on the same fragment instance.
     */
    private String FirstNameCookie = "";
    private String LastNameCookie = "";
    private String emailCookie = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each value is read twice, once to test for null and once to use it. Null becomes "" so
        // the opt-in code can compare with "" and fill the text fields without null checks.
        emailCookie=SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.EMAIL, getContext().getApplicationContext()) != null ? SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.EMAIL, getContext().getApplicationContext()) : "";
        customerNameCookie=SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.CUSTOMER_NAME, getContext().getApplicationContext()) != null ? SharedPreferenceManager.getStringValue(SharedPreferenceManager.SharedPreferenceKey.CUSTOMER_NAME, getContext().getApplicationContext()) : "";

        // The view is inflated without attaching it to the container (false), since the fragment
        // manager attaches the returned view.
        final View view = inflater.inflate(R.layout.activity_sms, container, false);
        optIntButton = view.findViewById(R.id.optIntButton);
        optOutButton = view.findViewById(R.id.optOutButton);

        myAccountImageButton = view.findViewById(R.id.myAccountIButton);
        supportImageButton = view.findViewById(R.id.supportIButton);
        socialImageButton = view.findViewById(R.id.socialIButton);
        myRepImageButton = view.findViewById(R.id.myRepIButton);

        myAccountImageButton.setImageResource(R.drawable.myaccount);
        supportImageButton.setImageResource(R.drawable.support);
        socialImageButton.setImageResource(R.drawable.social_media);
        myRepImageButton.setImageResource(R.drawable.my_rep);

        // The fragment is the one listener for all six buttons, and onClick tells them apart by
        // view id.
        optIntButton.setOnClickListener(this);
        optOutButton.setOnClickListener(this);
        myAccountImageButton.setOnClickListener(this);
        supportImageButton.setOnClickListener(this);
        socialImageButton.setOnClickListener(this);
        myRepImageButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // A view id with no matching case passes through the switch and does nothing.
        switch (view.getId()) {
            case R.id.myAccountIButton:
                // When no network is reported, nothing further is done here and the shortcut does
                // not open.
                if(NetworkManager.isNetworkAvailable(getActivity())) {
                    openNavigationDrawerView(view, "My Account");
                }
                break;
            case R.id.supportIButton:
                if(NetworkManager.isNetworkAvailable(getActivity())) {
                    openNavigationDrawerView(view, "Support");
                }
                break;
            case R.id.socialIButton:
                if(NetworkManager.isNetworkAvailable(getActivity())) {
                    openNavigationDrawerView(view, "Social Media");
                }
                break;
            case R.id.myRepIButton:
                if(NetworkManager.isNetworkAvailable(getActivity())) {
                    openNavigationDrawerView(view, "My Rep");
                }
                break;
            case R.id.optIntButton:

                // The saved customer name is split on a literal pipe; it is escaped because split
                // takes a regex. For example, "Ann|Lee" fills the first name with "Ann" and the
                // last name with "Lee"; a name without a last part leaves the last name "". With no
                // saved name, the fields keep their earlier values, which start as "".
                if (!customerNameCookie.equals("")) {
                    String[] customerNames = customerNameCookie.split("\\|");
                    FirstNameCookie = customerNames[0];
                    LastNameCookie = customerNames.length > 1 ? customerNames[1] : "";
                }

                //Creating AlertDialog for Email Subscription For Text Alerts
                final CustomDialogClass customDialogClass = new CustomDialogClass(getActivity());
                // show() comes before the lookups because a Dialog runs its onCreate on first
                // show, and views set up there cannot be found before that.
                customDialogClass.show();

                final EditText firstNameValue = customDialogClass.findViewById(R.id.firstName);
                final EditText lastNameValue = customDialogClass.findViewById(R.id.lastName);
                final EditText EmailValue = customDialogClass.findViewById(R.id.EmailAdd);


                firstNameValue.setText(FirstNameCookie);
                lastNameValue.setText(LastNameCookie);
                EmailValue.setText(emailCookie);

                customDialogClass.setPositiveButton("SUBSCRIBE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All three fields must be non-blank after trimming before the email
                        // format is checked. A field of only spaces fails this test and shows the
                        // common validation message.
                        if (isTextAvailable(EmailValue.getText().toString()) && isTextAvailable(firstNameValue.getText().toString()) && isTextAvailable(lastNameValue.getText().toString())) {
                            if (isValidEmail(EmailValue.getText().toString())) {
                                // The progress dialog is stored in the field before the request
                                // starts, so every callback in subscribeEmail can find and dismiss
                                // it. The final false makes it not cancelable by the user.
                                progressDialog = ProgressDialog.show(getActivity(), "", "Subscribing in..", false, false);
                                subscribeEmail(EmailValue.getText().toString(),firstNameValue.getText().toString(),lastNameValue.getText().toString());
                                // The input dialog closes at once; the outcome is reported later
                                // by the network callbacks, not here.
                                customDialogClass.dismiss();
                            }
                            else
                            {
                                UIHelper.makeLongToast(getContext(), getString(R.string.EmailValidationMessage));
                            }
                        }
                        else {
                            UIHelper.makeLongToast(getContext(), getString(R.string.CommonValidationMessage));
                        }
                    }
                });
                break;

            case R.id.optOutButton:
                // Without the telephony feature, a toast is shown instead of opening the messaging
                // app.
                if(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    sendSMS("STOP");
                }
                else{
                    UIHelper.makeLongToast(getContext(), getString(R.string.SMSFeatureNotAvailableMessage));
                }
                break;
        }
    }

    /**
     * The module name must match a saved application entry. The entry's name and adjusted URL
     * reach ItemActivity through static fields, not intent extras, so they are set before the
     * intent is started.
     */
    private void openNavigationDrawerView(View view, String moduleName) {
        Application application = Application.getApplication(moduleName, SharedPreferenceManager.getObject(SharedPreferenceManager.SharedPreferenceKey.APPLIACTIONS, getContext().getApplicationContext()).getApplications());
        ItemActivity.applicationName = application.getName();

        ItemActivity.url = URLManager.getModifiedUrl(application.getApplicationUrl(), getContext());
        Intent intent = new Intent(view.getContext(), ItemActivity.class);
        // The host activity is finished before the new one starts, so going back from ItemActivity
        // does not return to this screen.
        getActivity().finish();
        startActivity(intent);
    }

    //Opens the SMS app with the given text addressed to the short code
    public void sendSMS( String textMessage) {
        // ACTION_SENDTO with the smsto scheme opens a messaging app addressed to this fixed
        // number, and the sms_body extra prefills the text; the user still has to send it.
        // startActivity throws ActivityNotFoundException when no app handles the intent.
        String number = "smsto:55501";
        Uri smsUri = Uri.parse(number);
        Intent i = new Intent(Intent.ACTION_SENDTO, smsUri);
        i.putExtra("sms_body", textMessage);
        startActivity(i);
    }

    private boolean isValidEmail(CharSequence email) {
        // matches() requires the whole text to fit Android's email pattern, and null gives false.
        return (email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }
    private boolean isTextAvailable(String text){
        // Trimming comes first, so text of only whitespace, such as "  ", counts as empty and
        // returns false.
        text = text.trim();
        return !text.isEmpty() && text.length() != 0 && text !=null && !text.equals("");
    }

    //Subscribe user to reveive text alerts via email
    private void subscribeEmail(final String Subscriberemail, final String firstName, final String LastName) {
        // This is a two-step chain. A token is fetched with an unauthenticated client, then a
        // second client carrying that token sends the subscription. Every end of the chain
        // dismisses the progress dialog; once the screen has gone, it does nothing.
        SalesforceClient client = ServiceGenerator.createService(SalesforceClient.class);
        // The token request carries the grant type, client id, client secret, user name and
        // password, all taken from APIConstants.
        final Call<TokenResponse> getTokenCall = client.getToken(APIConstants.SalesforceApi.GRANT_TYPE.getKey(),
                APIConstants.SalesforceApi.CLIENT_ID.getKey(),
                APIConstants.SalesforceApi.CLIENT_SECRET.getKey(),
                APIConstants.SalesforceApi.USERNAME.getKey(),
                APIConstants.SalesforceApi.PASSWORD.getKey());

        getTokenCall.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                // Retrofit gives a null body for responses outside the 2xx range, so server-side
                // errors take the else branch below.
                TokenResponse tokenResponse = response.body();
                if(tokenResponse != null) {
                    // A new client is built for each fetched token. The request body holds the
                    // three values that passed validation in the dialog.
                    SalesforceClient client = ServiceGenerator.createService(SalesforceClient.class, tokenResponse.getAccess_tokenSFDC());
                    final Call<ResponseBody> subscribeCall = client.subscribe(new SubscribeRequest(Subscriberemail, firstName, LastName));
                    subscribeCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // isAdded() is checked before any UI work because getString and
                            // getActivity need an attached fragment; a late response after leaving
                            // the screen is dropped.
                            if (!isAdded()) {
                                return;
                            }
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The dialog is dismissed before the body is inspected, so every
                            // outcome below runs with it already gone.
                            ResponseBody responseBody = response.body();

                            if (responseBody != null) {
                                try {
                                    //Check for sucess status
                                    if (responseBody.string().equalsIgnoreCase("\"success\"")) {
                                        //check for feature availability for SMS and call
                                        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                            //Send Default Message
                                            try {
                                                // JOIN is sent only after the server confirms the
                                                // subscription, and only on devices with telephony.
                                                sendSMS("JOIN");
                                            } catch (ActivityNotFoundException activityException) {
                                                UIHelper.makeLongToast(getActivity().getApplicationContext(), getString(R.string.CommonError));
                                            }
                                        } else {
                                            UIHelper.makeLongToast(getActivity().getApplicationContext(), getString(R.string.SMSCompatibilityError));
                                        }
                                    }
                                } catch (IOException e) {
                                    // A read failure is only logged; the progress dialog was
                                    // already dismissed above.
                                    e.printStackTrace();
                                }
                            } else {
                                UIHelper.makeLongToast(getActivity().getApplicationContext(), getString(R.string.EmailSubscriptionError));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (!isAdded()) {
                                return;
                            }
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            UIHelper.makeLongToast(getActivity().getApplicationContext(), getString(R.string.EmailSubscriptionError));
                        }
                    });
                } else {
                    // A token response without a body ends the chain here, with the same error
                    // toast as a network failure.
                    if (!isAdded()) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    UIHelper.makeLongToast(getActivity().getApplicationContext(), getString(R.string.EmailSubscriptionError));
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                // onFailure covers network errors and errors while building the request or reading
                // the response. It ends the chain the same way as the empty-token case.
                if (!isAdded()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                UIHelper.makeLongToast(getActivity().getApplicationContext(), getString(R.string.EmailSubscriptionError));
            }
        });
    }
}
