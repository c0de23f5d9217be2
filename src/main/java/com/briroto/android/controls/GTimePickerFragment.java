/*
 * A dialog fragment that wraps a GTimerView from its layout and lets the caller take a duration or
 * an expiration time. Setters may be called before the view exists: they store pending values, and
 * onCreateView replays them. The two modes exclude each other, with -1 meaning unset. Timer
 * callbacks update _duration and _expireTime, refresh the expiry text, and forward to the caller's
 * listeners. onDestroy reports a cancel if confirm was never clicked, then drops all listeners.
 */
package com.briroto.android.controls;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

public class GTimePickerFragment extends DialogFragment
{
    public GTimePickerFragment()
    {
        setStyle(STYLE_NO_TITLE, R.style.Theme_Briroto_Dialog);

        // Because the instance is retained, the listeners and pending values survive a
        // configuration change, while the view fields are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /**
     * Set the duration mode, applying it to the timer if it already exists.
     */
    public void setDurationMode(int durationMinutes)
    {
        if (_timerView != null)
        {
            _timerView.setDurationMode(durationMinutes);
            // The value is stored even when the timer exists, so that a recreated view can replay
            // it.
            _pendingDurationMode = durationMinutes;
        }
        else
        {
            _pendingDurationMode = durationMinutes;
        }
        // Clearing the other mode makes sure onCreateView replays only this one.
        _pendingModifyTime = -1;
    }

    /**
     * Set the modify mode, applying it to the timer if it already exists.
     */
    public void setModifyMode(long expireTime)
    {
        if (_timerView != null)
        {
            _timerView.setModifyMode(expireTime);
            _pendingModifyTime = expireTime;
        }
        else
        {
            _pendingModifyTime = expireTime;
        }
        // This clears the pending duration, so the modify mode is the one replayed.
        _pendingDurationMode = -1;
    }

    /**
     * Set the desired time provider.
     */
    public void setTimeProvider(GTimerView.TimeProvider timeProvider)
    {
        // The time provider is kept so that onCreateView can hand it to a timer created later.
        _timeProvider = timeProvider;
        if (_timerView != null)
        {
            _timerView.setTimeProvider(_timeProvider);
        }
    }

    /**
     * Set whether the dialog is automatically dismissed upon confirmation.
     */
    public void setDismissOnConfirm(boolean dismissOnConfirm)
    {
        _dismissOnConfirm = dismissOnConfirm;
        // Whether the confirm button shows depends on both this flag and the confirm listener.
        updateConfirmButton();
    }

    /**
     * Set whether the dialog is automatically dismissed upon a user action.
     */
    public void setDismissOnUserAction(boolean dismissOnUserAction)
    {
        _dismissOnUserAction = dismissOnUserAction;
    }

    /**
     * Get the duration the user has specified.
     * @return  Duration.
     */
    public int getDuration()
    {
        // Returns -1 until onCreateView reads the value from the timer.
        return _duration;
    }

    /**
     * Get the expiration time the user has specified.
     * @return  Expiration time.
     */
    public long getExpireTime()
    {
        return _expireTime;
    }

    /**
     * Set a desired confirmation listener.  The listener, if set, will show the confirm button.
     */
    public void setOnConfirmedListener(OnConfirmedListener listener)
    {
        _confirmedListener = listener;
        updateConfirmButton();
    }

    /**
     * Set a desired cancellation listener.
     */
    public void setOnCancelledListener(OnCancelledListener listener)
    {
        _cancelledListener = listener;
    }

    /**
     * Set a desired duration changed listener.
     */
    public void setOnDurationChangedListener(GTimerView.OnDurationChangedListener listener)
    {
        _durationChangedListener = listener;
    }

    /**
     * Set a desired expire time changed listener.
     */
    public void setOnExpireTimeChangedListener(GTimerView.OnExpireTimeChangedListener listener)
    {
        _expireTimeChangedListener = listener;
    }

    /**
     * Set a desired user action complete listener.
     */
    public void setOnUserActionCompleteListener(GTimerView.OnUserActionCompleteListener listener)
    {
        _userActionCompleteListener = listener;
    }

    public interface OnConfirmedListener
    {
        /**
         * Called when the user confirms settings.  Only register for this event
         * if you want the OK/Confirm button on the dialog to be displayed.
         */
        public void onConfirmed(GTimePickerFragment fragment);
    }

    public interface OnCancelledListener
    {
        /**
         * Called when the fragment is destroyed without the user confirming values.
         */
        public void onCancelled(GTimePickerFragment fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.briroto_time_picker_fragment, null);

        _expiresText = (TextView)root.findViewById(R.id.briroto_text_expires);
        _timerView = (GTimerView)root.findViewById(R.id.briroto_timer);
        _confirmButton = (android.widget.Button)root.findViewById(R.id.briroto_button_confirm);

        // Runs before the timer check; the confirm button is optional, and updateConfirmButton
        // handles it being null.
        updateConfirmButton();

        if (_timerView == null)
        {
            throw new IllegalStateException("GTimePickerFragment requires that " +
                                            "briroto_time_picker_fragment layout contains briroto_timer.");
        }

        _timerView.setOnDurationChangedListener(new GTimerView.OnDurationChangedListener()
        {
            @Override
            public void onDurationChanged(GTimerView view, int durationMinutes)
            {
                // Follows the user's changes only while in duration mode. For example, after
                // setDurationMode(30) and a user pick of 45, a recreated view replays 45.
                if (_pendingDurationMode >= 0)
                {
                    _pendingDurationMode = durationMinutes;
                }
                _duration = durationMinutes;
                if (_durationChangedListener != null)
                {
                    _durationChangedListener.onDurationChanged(view, durationMinutes);
                }
            }
        });

        _timerView.setOnExpireTimeChangedListener(new GTimerView.OnExpireTimeChangedListener()
        {
            @Override
            public void onExpireTimeChanged(GTimerView view, long expireTime)
            {
                // Follows the user's changes only while in modify mode, so a recreated view
                // restores the latest expiration time.
                if (_pendingModifyTime >= 0)
                {
                    _pendingModifyTime = expireTime;
                }
                _expireTime = expireTime;
                updateExpireText();
                if (_expireTimeChangedListener != null)
                {
                    _expireTimeChangedListener.onExpireTimeChanged(view, expireTime);
                }
            }
        });

        _timerView.setOnUserActionCompleteListener(new GTimerView.OnUserActionCompleteListener()
        {
            @Override
            public void onUserActionComplete(GTimerView view)
            {
                if (_userActionCompleteListener != null)
                {
                    _userActionCompleteListener.onUserActionComplete(view);
                }
                // The caller is notified before the dialog is dismissed.
                if (_dismissOnUserAction)
                {
                    dismiss();
                }
            }
        });

        if (_timeProvider != null)
        {
            _timerView.setTimeProvider(_timeProvider);
        }

        // Replaying through the setters also reapplies the rule that the two modes exclude each
        // other; if both are -1, the timer keeps its own default.
        if (-1 != _pendingDurationMode)
        {
            setDurationMode(_pendingDurationMode);
        }
        else if (-1 != _pendingModifyTime)
        {
            setModifyMode(_pendingModifyTime);
        }

        // Read once after the modes are applied, so the getters have values before any change
        // callback fires.
        _duration = _timerView.getDuration();
        _expireTime = _timerView.getExpireTime();

        updateExpireText();

        if (_confirmButton != null)
        {
            _confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Set before the listener runs, so onDestroy will not also report a cancel.
                    _confirmed = true;
                    if (_confirmedListener != null)
                    {
                        _confirmedListener.onConfirmed(GTimePickerFragment.this);
                    }
                    if (_dismissOnConfirm)
                    {
                        dismiss();
                    }
                }
            });
        }

        return root;
    }

    @Override
    public void onDestroyView()
    {
        final Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
        {
            // For a retained fragment, clearing the dismiss message means tearing down the view
            // does not send a dismiss notification for the dialog.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();

        // Nulled so that setters called while there is no view store pending values instead of
        // touching a detached timer.
        _timerView = null;
        _expiresText = null;
        _confirmButton = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A cancel is reported for any destruction without a confirm click, including dismissal
        // through a user action.
        if (!_confirmed && (_cancelledListener != null))
        {
            _cancelledListener.onCancelled(this);
        }

        // Released so the fragment holds no caller references after it is destroyed.
        _confirmedListener = null;
        _cancelledListener = null;
        _durationChangedListener = null;
        _expireTimeChangedListener = null;
        _userActionCompleteListener = null;
        _timeProvider = null;
    }

    private void updateExpireText()
    {
        if (_expiresText != null)
        {
            // Zero or negative values, including the initial -1, show the no-expire string.
            if (_expireTime > 0)
            {
                Resources res = getResources();
                String expireMessage = res.getString(R.string.briroto_time_picker_expires_at);
                // "{0}" marks where the expiration time is inserted.
                int marker = expireMessage.indexOf("{0}");
                // If the template has no {0}, it is shown as is, without the time.
                if (marker >= 0)
                {
                    final HtmlBuilder builder = new HtmlBuilder();
                    builder.appendEscaped(expireMessage.substring(0, marker));
                    builder.openBold();
                    // The time follows the activity's 12- or 24-hour format and is lowercased, for
                    // example "3:15 pm".
                    String message = DateFormat.getTimeFormat(getActivity()).format(new Date(_expireTime)).toLowerCase();
                    builder.appendEscaped(" " + message);
                    builder.closeBold();
                    // marker + 3 skips the three characters of "{0}"; for example, "Expires{0}."
                    // becomes "Expires", then a bold " 3:15 pm", then ".".
                    builder.appendEscaped(expireMessage.substring(marker + 3));

                    CharSequence expires = builder.toSpanned();
                    _expiresText.setText(expires, TextView.BufferType.SPANNABLE);
                }
                else
                {
                    _expiresText.setText(expireMessage);
                }
            }
            else
            {
                _expiresText.setText(R.string.briroto_time_picker_no_expire_time);
            }
        }
    }

    private void updateConfirmButton()
    {
        if (_confirmButton != null)
        {
            // Shown when either dismissal on confirm is set or a confirm listener is present;
            // otherwise the button is GONE and takes no space.
            _confirmButton.setVisibility((_dismissOnConfirm || (_confirmedListener != null)) ? View.VISIBLE : View.GONE);
        }
    }

    private GTimerView _timerView;
    private TextView _expiresText;
    private android.widget.Button _confirmButton;

    private OnConfirmedListener _confirmedListener;
    private OnCancelledListener _cancelledListener;
    private GTimerView.OnDurationChangedListener _durationChangedListener;
    private GTimerView.OnExpireTimeChangedListener _expireTimeChangedListener;
    private GTimerView.OnUserActionCompleteListener _userActionCompleteListener;
    private GTimerView.TimeProvider _timeProvider;

    private boolean _confirmed;
    private boolean _dismissOnConfirm;
    private boolean _dismissOnUserAction;

    /**
     * -1 means no mode is pending; the setters keep at most one of the two at or above 0.
     */
    private int _pendingDurationMode = -1;
    private long _pendingModifyTime = -1;

    /**
     * -1 until onCreateView reads the values from the timer.
     */
    private int _duration = -1;
    private long _expireTime = -1;
}
