package com.briroto.android.hal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.briroto.android.lib.Debug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Sends SMS messages through the platform SmsManager. While the parts of a message
 * are still waiting for their SMS_SENT results, further messages are queued and sent
 * once all pending parts have been reported or timed out.
 */
class AndroidSmsProvider implements GSmsProvider
{
    private Context context = null;
    private Handler handler;
    private Queue<QueuedSms> queue;
    private class QueuedSms {
        protected String destination;
        protected String text;
        protected GSmsListener listener;

        QueuedSms(String destination, String text, GSmsListener listener) {
            this.text = text;
            this.destination = destination;
            this.listener = listener;
        }
    }
    /**
     * Number of message parts still waiting for an SMS_SENT result or a timeout; while it is above
     * zero new messages are queued.
     */
    private int pendingCount = 0;

    public AndroidSmsProvider(Context context)
    {
        this.context = context;
        queue = new LinkedList<QueuedSms>();
        handler = new Handler();
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void enqueue(String dest, String text, GSmsListener listener)
    {
        Debug.log(1, "Adding message to queue: " + dest);
        queue.add(new QueuedSms(dest, text, listener));
    }

    /**
     * This is a BroadcastReceiver that listens for SMS_SENT messages. It will pass
     * back the results from attempting to send the message to the GSmsListener.
     */
    private class SmsSentReceiver extends BroadcastReceiver
    {
        private static final String ACTION_SMS_SENT = "com.briroto.android.kit.send.SMS_SENT";
        private boolean hasFatalError;
        private GSmsListener listener;
        private String action;
        private String text;
        private String destination;
        private int partIndex;
        private SmsTimeoutRunnable timeoutTask = null;

        /**
         * One receiver per message part, each with its own 10 second timeout.
         */
        public SmsSentReceiver(GSmsListener listener, String action, String destination, String text, int partIndex)
        {
            this.listener = listener;
            this.action = action;
            this.destination = destination;
            this.text = text;
            this.partIndex = partIndex;

            Debug.log(1, "SmsBroadcastReceiver.SmsBroadcastReceiver() - " + this.action);

            // Set up an emergency timeout on the SMS. If the SMS_SENT intent isn't delivered
            // by then, cancel the receiver.
            timeoutTask = new SmsTimeoutRunnable();
            handler.postDelayed(timeoutTask, 10000);

            if (context != null) {
                registerLocalReceiver(this, new IntentFilter(action));
            }
        }

        private void handleResult(Intent intent)
        {
            boolean hasSucceeded = false;
            boolean hasFailed = false;
            // Set when the result neither succeeds nor fails the message.
            boolean skipResult = false;
            int errorCode = 0;
            int resultCode = getResultCode();
            String errorMessage = null;
            int resultId = 0;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    break;
                // This code is neither success nor failure: the listener is not called and the
                // receiver stays registered.
                case 1999:
                    hasFatalError = true;
                    skipResult = true;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    errorMessage = "General failure. The phone number may be invalid.";
                    errorCode = intent.getIntExtra("errorCode", 0);
                    resultId = 1;
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    errorMessage = "Radio is off. Are you in airplane mode?";
                    resultId = 2;
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    errorMessage = "Invalid SMS message format";
                    resultId = 3;
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    errorMessage = "No SMS service";
                    resultId = 4;
                    break;
                default:
                    hasFatalError = true;
                    errorMessage = "Unknown error";
                    // resultId falls back to 555 when the unknown result code is zero or negative.
                    resultCode = getResultCode();
                    errorCode = resultCode;
                    resultId = (resultCode > 0) ? resultCode : 555;
                    break;
            }

            if (errorMessage != null && errorCode != 0) {
                errorMessage = errorMessage + " (" + errorCode + ")";
            }

            if (errorMessage != null) {
                hasFailed = true;
            } else if (!skipResult) {
                hasSucceeded = true;
            }

            // If we succeeded and this is from the first part of the message,
            // handle saving the message to the Android sent sms folder.
            if (hasSucceeded && (partIndex == 0)) {
                saveToSentFolder(destination, text);
            }

            Debug.log(1, "SmsBroadcastReceiver.handleIntent() - " + action + ", Success: " + hasSucceeded + ", Failed: " + hasFailed + ", Error: " + errorMessage + ", Code: " + errorCode + ", Result: " + resultId);

            if (hasFatalError) {
                // Unhandled result code: dump the intent so we know what we got.
                DebugBase.dumpIntent(intent);
            }

            if (hasSucceeded || hasFailed) {
                if (listener != null) {
                    listener.complete(hasSucceeded, resultId, errorMessage, null);
                    listener = null;
                }

                // Only unregister if we haven't hit an unknown SMS result code.
                if (!hasFatalError) {
                    unregisterSelf();
                }
            }
        }

        private void unregisterSelf()
        {
            // Forget about us once we're done.
            if (context != null) {
                try {
                    context.unregisterReceiver(this);
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
            }
        }

        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            // Be defensive. Don't crash in message stack
            try {
                // Kill the timeout task, we clearly got a result.
                handler.removeCallbacks(timeoutTask);
                pendingCount -= 1;
                if (pendingCount == 0) {
                    // The next queued message is started before this result is handled.
                    sendNextQueued();
                }
                handleResult(arg1);
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }


        private class SmsTimeoutRunnable implements Runnable {
            @Override
            public void run() {
                Debug.log(5, "SMS Timeout - No SMS_SENT intent received");
                // Assumes no SMS_SENT arrived; listener is not null-checked, so it relies on the
                // receiver not having completed already.
                pendingCount -= 1;
                if (pendingCount == 0) {
                    sendNextQueued();
                }

                listener.complete(false, 777, "SMS Timeout - No SMS_SENT intent received" , null);
                listener = null;

                unregisterSelf();
            }

        }
    }

    /**
     * Save data into the Android sent folder
     */
    protected boolean saveToSentFolder(String dest, String text)
    {
        if (!HalContextHolder.hasPermission(context, "android.permission.SEND_SMS")) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();

            // Normalize.
            dest = Helpers.getDigitsString(dest);

            values.put("address", dest);
            values.put("body", text);
            Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            return (uri != null);
        } catch (Throwable t) {
            Debug.log(1, "Unable to save SMS in system sent SMS folder. This is fine - you need READ_SMS and SEND_SMS if you want this to work.");
        }
        return false;
    }

    protected void sendNextQueued()
    {
        QueuedSms message = queue.poll();
        if (message != null) {
            Debug.log(1, "Sending message from queue: " + message.destination);
            sendSms(message.destination, message.text, message.listener);
        }
    }

    @Override
    public int canDeviceSendSms()
    {
        boolean hasAndroidId = checkAndroidId();
        boolean isAirplaneOn = isAirplaneModeOn();
        boolean hasPermission = HalContextHolder.hasPermission(context, "android.permission.SEND_SMS");

        // We also need to get the current Phone Type so we know which Cell technology we're on.
        // We also need to get the Sim State so we know that the user has put their Sim Card in.
        int phoneType = -1;
        int simState = -1;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = tm.getPhoneType();
            simState = tm.getSimState();
        } catch (Throwable t) {
            Debug.ex(t, false);
        }
        // Needs a phone radio and a SIM that is not reported absent; a failed lookup leaves -1,
        // which passes both checks.
        boolean hasSim = (phoneType != TelephonyManager.PHONE_TYPE_NONE) && (TelephonyManager.SIM_STATE_ABSENT != simState);

        // SMS is available only with a phone radio, a SIM present and airplane mode off.
        if (!hasAndroidId && !isAirplaneOn && hasSim) {
            if (hasPermission) {
                return 1;
            } else {
                return 2;
            }
        }

        return 3;
    }

    @Override
    public boolean sendSms(String dest, String text, GSmsListener listener)
    {
        // We always have to check for this.
        if (!HalContextHolder.hasPermission(context, "android.permission.SEND_SMS")) {
            return false;
        }

        // Support Multi-Part SMS messages
        if (!Reflection._SmsManager.Load()) {
            return false;
        }

        // While parts are pending, true means queued, not sent.
        if (pendingCount > 0) {
            enqueue(dest, text, listener);
            return true;
        }

        // Parts counted in pendingCount that have no receiver (and so no timeout) yet.
        int partsLeft = 0;
        try {
            Object smsManager = Reflection._SmsManager.getDefault();

            ArrayList<String> parts = Reflection._SmsManager.divideMessage(smsManager, text);
            ArrayList<PendingIntent> receiverIntents = new ArrayList<PendingIntent>(parts.size());

            // Set before the receivers are created so each result or timeout counts down from the
            // full number of parts.
            pendingCount = parts.size();
            partsLeft = parts.size();
            for (int ii = 0; ii < parts.size(); ii++) {
                // Build a per-part action from the listener hash and the part index.
                String action = SmsSentReceiver.ACTION_SMS_SENT + "_" + listener.hashCode() + "_" + ii;

                Intent sentIntent = new Intent(action);
                sentIntent.setPackage(context.getPackageName());
                int piFlags = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, sentIntent, piFlags);
                receiverIntents.add(pi);

                // Set up handling for the SMS_SENT message.
                SmsSentReceiver smsBroadcastReceiver = new SmsSentReceiver(listener, action, dest, text, ii);
                partsLeft--;
            }

            Reflection._SmsManager.sendMultipartTextMessage(smsManager, Helpers.getDigitsString(dest), null, parts, receiverIntents, null);

            return true;
        } catch (Throwable t) {
            Debug.ex(t, false);
            if (partsLeft > 0) {
                pendingCount -= partsLeft;
                if (pendingCount == 0) {
                    sendNextQueued();
                }
            }
        }
        return false;
    }

    private boolean isAirplaneModeOn()
    {
        try {
            int flag = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            if (flag != 0) {
                // Airplane mode is on.
                return true;
            }
        } catch (Throwable t) {
            // Just ignore and return false.
        }
        return false;
    }

    private boolean checkAndroidId()
    {
        try {
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            // Just ignore.
        }
        return false;
    }
}
