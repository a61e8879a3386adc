/*
 * Runs phone-number registration in two steps on one screen. The user picks a country code and
 * enters a number; a six-digit code is generated on the device, sent by SMS through DataTransfer
 * and saved in default SharedPreferences with the number and an IsVerify flag. On the next launch
 * that flag picks the phone form or the code form. When the typed code matches, a background
 * thread gets a GCM registration id and passes it with mHandler to DataTransfer.RegisterUser. On
 * success the registration is stored, and later launches go straight to MainActivity.
 */
package app.tornelor.fastalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.SecureRandom;

public class RegisterActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private static final String TAG = "Register";
	
	private CountrieSpinnerAdapter mSpinnerAdapter;
	Spinner mSpinnerCountry;
	RelativeLayout mRltvLayoutRegistration;
	RelativeLayout mRltvLayoutVerify;
	TextView mTxtViewErrorMessage;
	TextView mTxtViewErrorMessageVerify;
	EditText mEditTxtPhone;
	EditText mEditTxtVerifyCode;
	private String[] mRecourseList;
	private String mCountryCode;
	/**
	 * Assigned only inside isRegistered(), so that call must run before any other method reads it.
	 */
	SharedPreferences mSettings;
	
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Created in onCreate on the UI thread, so messages posted from the registration thread are
     * handled there: what 1 is success, what 2 is failure.
     */
    private Handler mHandler;
    private LinearLayout mProgress;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If user registered before, don't need to activate again
		// Open Main Screen
		if(isRegistered()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			
			// IsVerify stays true across launches once an SMS was sent, so the user comes back to
			// the code form instead of sending a new code.
			boolean isVerifyCodeSent = mSettings.getBoolean("IsVerify", false);
			
			Crashlytics.start(this);
			
				setContentView(R.layout.activity_register);
				
				mRltvLayoutRegistration = (RelativeLayout)findViewById(R.id.rltvLayoutRegister);
				mRltvLayoutVerify = (RelativeLayout)findViewById(R.id.rltvLayoutVerify);
				
				// Set Title
				getActionBar().setTitle(R.string.register);
				getActionBar().setDisplayShowHomeEnabled(false);
				
				
				if(isVerifyCodeSent == true) {
					mRltvLayoutRegistration.setVisibility(View.GONE);
					mRltvLayoutVerify.setVisibility(View.VISIBLE);
				}
				else {
					mRltvLayoutRegistration.setVisibility(View.VISIBLE);
					mRltvLayoutVerify.setVisibility(View.GONE);
				}
				
				// The dialogs, strings and the GCM call below all go through
				// GlobalParameters.mContext, so it must point at this activity before they run.
				GlobalParameters.mContext = this;
				
				// Initialize Spinner
				mRecourseList = getResources().getStringArray(R.array.CountryCodes);
				// Each CountryCodes entry is split on a comma in onItemSelected, and the first of
				// exactly two parts becomes the country code.
				mSpinnerAdapter = new CountrieSpinnerAdapter(this, R.layout.item_country, mRecourseList);
				mSpinnerCountry = (Spinner)findViewById(R.id.spinnerCountryCode);
				mSpinnerCountry.setAdapter(mSpinnerAdapter);
				
				mEditTxtPhone = (EditText)findViewById(R.id.editTxtPhone);
				mEditTxtVerifyCode = (EditText)findViewById(R.id.editTxtVerifyCode);
				mTxtViewErrorMessage = (TextView)findViewById(R.id.txtViewErrorMessage);
				mTxtViewErrorMessageVerify = (TextView)findViewById(R.id.txtViewErrorMessageVerify);
				mProgress = (LinearLayout)findViewById(R.id.lnrProgressVerify);
				mProgress.setVisibility(View.INVISIBLE);
				
				// Clickable "re-enter phone" link
				SpannableString ss = new SpannableString(GlobalParameters.mContext.getString(R.string.re_enter_phone));
			    // Undoes the SMS step: shows the phone form again and clears IsVerify, VerifyCode
			    // and PhoneNumber, so a new code must be requested.
			    ClickableSpan clickableSpan = new ClickableSpan(){
			            @Override
			            public void onClick(View textView) {
			            	mRltvLayoutRegistration.setVisibility(View.VISIBLE);
							mRltvLayoutVerify.setVisibility(View.GONE);
							mEditTxtPhone.setText("");
							
							SharedPreferences.Editor edit = mSettings.edit();
							edit.putBoolean("IsVerify", false);
							edit.putString("VerifyCode", "");
							edit.putString("PhoneNumber", "");
							edit.apply();
			            }
			    };
			    // The span covers the whole string, so a tap anywhere in the text triggers it; the
			    // LinkMovementMethod set below is what lets the tap reach the span.
			    ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    
			    TextView txtViewReEnterPhone = (TextView)findViewById(R.id.txtViewReEnterPhone);
			    txtViewReEnterPhone.setText(ss);
			    txtViewReEnterPhone.setMovementMethod(LinkMovementMethod.getInstance());
			    
				Button btnUserRegister = (Button)findViewById(R.id.btnUserRegister);
				Button btnUserVerify = (Button)findViewById(R.id.btnUserVerify);
				btnUserRegister.setOnClickListener(this);
				btnUserVerify.setOnClickListener(this);
				
				// Listen to the Spinner Item Change
				mSpinnerCountry.setOnItemSelectedListener(this);
				
				mHandler = new Handler(){
					@Override
					public void handleMessage(Message message){
						// A what 1 message carries a Bundle with RegistrationID and PhoneNumber.
						// These are stored with IsRegistrated and IsFirstTime set true, which
						// makes isRegistered() skip this screen from then on. The dialog's OK
						// opens MainActivity and closes this activity.
						if(message.what == 1){
							AlertDialog.Builder builder = new AlertDialog.Builder(GlobalParameters.mContext);
							builder.setMessage(
									GlobalParameters.mContext.getString(R.string.finish_registration_message))
									.setPositiveButton(GlobalParameters.mContext.getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													Intent intent = new Intent(GlobalParameters.mContext, MainActivity.class);
													startActivity(intent);
													finish();
												}
											});
							// Create and show the AlertDialog
							AlertDialog dlg = builder.create();
							dlg.show();
							
							Bundle bundle = message.getData();
							SharedPreferences.Editor editor = mSettings.edit();
							
							editor.putString("RegistrationID", bundle.getString("RegistrationID"));
			    			editor.putString("PhoneNumber", bundle.getString("PhoneNumber"));
			    			editor.putBoolean("IsRegistrated", true);
			    			editor.putBoolean("IsFirstTime", true);
			    			editor.apply();
						}
						else if(message.what == 2){
							// Registration failed: back to the verify form, so the user can try again
							mProgress.setVisibility(View.INVISIBLE);
							// Only the form comes back; the stored code is kept, so the same code
							// can be submitted again.
							mRltvLayoutVerify.setVisibility(View.VISIBLE);
						}
					}
				};
		}
	}
	
	private boolean isRegistered(){
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isRegistered = mSettings.getBoolean("IsRegistrated", false);
		return isRegistered;
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder;
		switch (view.getId())
		{
			case R.id.btnUserRegister:
				// No country code has been parsed from the spinner yet, so the press does nothing.
				if(mCountryCode == null || mCountryCode.equals("")) {
				}
				else
				{
					String countryCode = mCountryCode;
					String phone = mEditTxtPhone.getText().toString();
					
					//Don't allow to go to the next page unless it is OK
					if(countryCode == null || countryCode.equals("") || phone == null || phone.equals(""))
					{
						if(phone == null || phone.equals("")) {
							mTxtViewErrorMessage.setText(GlobalParameters.mContext.getString(R.string.error_phone_empty));
						}
					}
					else if(phone.length() < 7) {
						mTxtViewErrorMessage.setText(GlobalParameters.mContext.getString(R.string.error_phone_small));
					}
					else
					{
						// Start with 0?
						if(phone.startsWith("0"))
						{
							phone = phone.substring(1);
						}
						
						// Create Verification code
				    	SecureRandom rand = new SecureRandom();
				    	// nextInt(899999) returns 0 to 899998, so the code lies between 100000 and
				    	// 999998 and always has six digits, which the verify step checks.
				    	int codeToVerify = rand.nextInt(899999) + 100000;
						
						// Send SMS to user phone number for verification
						String phoneNumber = countryCode + phone;
						
						DataTransfer.SendSMS(phoneNumber, Integer.toString(codeToVerify));
		
						// Save Verify Code and show next section for verification
						SharedPreferences.Editor edit = mSettings.edit();
						edit.putBoolean("IsVerify", true);
						edit.putString("VerifyCode", Integer.toString(codeToVerify));
						edit.putString("PhoneNumber", phoneNumber);
						edit.putString("CountryCode", countryCode);
						edit.apply();
						
						// The panels switch only when the dialog's OK is pressed.
						builder = new AlertDialog.Builder(GlobalParameters.mContext);
						builder.setMessage(
								GlobalParameters.mContext.getString(R.string.sent_sms_message))
								.setPositiveButton(GlobalParameters.mContext.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												mRltvLayoutRegistration.setVisibility(View.GONE);
												mRltvLayoutVerify.setVisibility(View.VISIBLE);
												mEditTxtVerifyCode.requestFocus();
											}
										});
						// Create and show the AlertDialog
						AlertDialog dlg = builder.create();
						dlg.show();
					}
				}
				break;
			case R.id.btnUserVerify:
				// A missing code, or one that is not six characters long, means the stored state
				// is unusable; it is cleared and the user is sent back to enter the phone number.
				String realCode = mSettings.getString("VerifyCode", null);
				if(realCode == null || realCode.length() != 6){
					// Something is wrong
					SharedPreferences.Editor edit = mSettings.edit();
					edit.putBoolean("IsVerify", false);
					edit.putString("VerifyCode", "");
					edit.putString("PhoneNumber", "");
					edit.apply();
					
					builder = new AlertDialog.Builder(GlobalParameters.mContext);
					builder.setMessage(
							GlobalParameters.mContext.getString(R.string.enter_phone_number_again))
							.setPositiveButton(GlobalParameters.mContext.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											mRltvLayoutRegistration.setVisibility(View.VISIBLE);
											mRltvLayoutVerify.setVisibility(View.GONE);
										}
									});
					// Create and show the AlertDialog
					AlertDialog dlg = builder.create();
					dlg.show();
				}
				else {
					String code = mEditTxtVerifyCode.getText().toString();
					// The typed text must equal the stored code exactly; on a mismatch an error is
					// shown and the field emptied, and the stored code stays in place.
					if(code.equals(realCode) == false) {
						mTxtViewErrorMessageVerify.setText(
								GlobalParameters.mContext.getString(R.string.error_verification_code_not_match));
						mEditTxtVerifyCode.setText("");
					}
					else
					{
						// Verification Code Matches
						// Try to Get Registration Key from Google Server
						// Show next screen
						
						mProgress.setVisibility(View.VISIBLE);
						// The verify form is hidden and the progress shown while the network work
						// runs; a what 2 message from the handler reverses this.
						mRltvLayoutVerify.setVisibility(View.INVISIBLE);					
						// gcm.register blocks on the network, so it runs off the UI thread, and
						// results come back only through mHandler. If no phone number is stored,
						// RegisterUser is not called and this thread posts nothing.
						Thread thread = new Thread() {
							@Override
							public void run() { 
								
								try { 
									GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GlobalParameters.mContext);
									String regid = gcm.register(SENDER_ID);
									String phoneNumber = mSettings.getString("PhoneNumber", null);
									if(phoneNumber != null)
										DataTransfer.RegisterUser(phoneNumber, regid, mHandler, GlobalParameters.mContext);
									
								} catch (IOException e) {
									Log.v("Exception", "" + e.getMessage());
									// Any failure posts what 2, which brings the verify form back
									// on the UI thread.
									mHandler.sendEmptyMessage(2);
								}
								catch (Exception e) {
									e.printStackTrace();
									Log.v("Exception", "" + e.getMessage());
									mHandler.sendEmptyMessage(2);
								}	
							}
						};
						thread.start();
					}
				}
				break;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Entries that don't split into exactly two parts leave mCountryCode unchanged.
		if(position != -1) {
			String[] splitString = mRecourseList[position].split(",");
			if(splitString.length == 2) {
				mCountryCode = splitString[0].trim();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
