/*
 * Shows a progress layout, connects a shared Wearable API client and sends "GetContacts" on
 * "/message_path". When ListenerService fills GlobalParameters.mContacts and posts code 1 to the
 * handler installed here, the list gets an adapter over those contacts and replaces the progress
 * layout. Tapping a contact sends "SendMessage:" plus its phone number on the same path and opens
 * MainActivity.
 */
package app.tornelor.fastalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class SayOutMainActivity extends Activity implements WearableListView.ClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private WearableListView mListView;
    private LinearLayout mProgressBarLayout;
    SendMessageThread mMessageThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sayout_main_layout);

        mListView = (WearableListView) findViewById(R.id.lstViewContacts);
        mListView.setClickListener(this);

        mProgressBarLayout = (LinearLayout)findViewById(R.id.linlaProgress);
        mProgressBarLayout.setVisibility(View.VISIBLE);
        // The list stays hidden until contacts arrive, so no row can be tapped before then.
        mListView.setVisibility(View.GONE);

        GlobalParameters.mGoogleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        if(!GlobalParameters.mGoogleClient.isConnected())
            GlobalParameters.mGoogleClient.connect();

        // Installed before the request goes out, so the reply finds it. Created on the main thread
        // without a Looper argument, it runs handleMessage on the UI thread, where views may be
        // touched.
        GlobalParameters.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1)
                {
                    // A new adapter is built each time, because ListenerService swaps in a new
                    // list instead of filling the old one.
                    mListView.setAdapter(new ContactsAdapter(SayOutMainActivity.this, GlobalParameters.mContacts));
                    mProgressBarLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        };

        mMessageThread = new SendMessageThread("GetContacts", "/message_path");
        mMessageThread.start();
    }


    @Override
    protected void onDestroy() {
        // The client holds this activity as its callback; a recreated screen builds its own.
        GlobalParameters.mGoogleClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {

        // The row index maps one to one onto the contact list that was given to the adapter.
        int position = viewHolder.getPosition();
        ContactObject contact = GlobalParameters.mContacts.get(position);
        if(contact != null) {
            // The phone number goes out before the recording screen opens.
            new SendMessageThread("SendMessage:" + contact.mContactPhoneNumber, "/message_path").start();

            Intent intentRecord = new Intent(this, MainActivity.class);
            startActivity(intentRecord);
        }
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
