/*
 * Shows a settings dialog for the SMS rate limit: load reads the current maximum count and
 * interval through SmsRateLimitUtil, getContentView builds two spinners from that state, and the
 * OK button writes the chosen values back. Both spinner listeners and the reverse mappings share
 * mMaxCount and mIntervalMs, so a stored value that matches no preset is kept and its spinner is
 * flagged as "other" instead of being overwritten. After a change, a restart notice is shown when
 * SmsRateLimitUtil says one is needed, and saving can offer to reboot through su.
 */
package com.syvelia.smsratelimit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvelia.smsratelimit.util.AsyncContentViewAlertDialog;
import com.syvelia.smsratelimit.util.UiUtils;
import com.syvelia.smsratelimit.util.sms.SmsRateLimitUtil;
import com.syvelia.smsratelimit.util.su.BusyBoxRequiredException;

import java.io.IOException;
import java.util.Arrays;

import org.acra.ACRA;

public class MainDialog extends AsyncContentViewAlertDialog {

	private static final String TAG = MainDialog.class.getSimpleName();
    /**
     * Value written for the last count preset; the reverse mapping also places a stored 0 on that
     * same position.
     */
    private static final long UNLIMITED_MAX_COUNT = 999999999;

	/**
	 * Created in the constructor, so posted runnables run on the looper of the thread that built
	 * the dialog.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;
    private boolean mDemoVersion;

    private View mRestartRequiredTextView;
    private View mPerTextView;
    private Spinner mMaxCountSpinner;
    private Long mMaxCount;
    private Spinner mIntervalMsSpinner;
    private Long mIntervalMs;

	private SmsRateLimitUtil mSmsRateLimitUtil;

	public MainDialog(Context context) {
		super(context);

		mContext = context;

		setTitle(R.string.app_name);
		setIcon(R.drawable.ic_launcher);

		// Null listeners here; show() replaces the positive button's click handling so that a
		// failed or blocked save keeps the dialog open.
		setPositiveButton(android.R.string.ok, null);
		setNegativeButton(android.R.string.cancel, null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setInverseBackgroundForced(true);
		}

        // If reading the package name throws, the error is reported and mDemoVersion stays false.
        try {
            mDemoVersion = "com.syvelia.smsratelimitdemo".equals(context.getApplicationContext().getPackageName());
        } catch (Exception e) {
            Log.w(TAG, e);
            ACRA.getErrorReporter().handleSilentException(e);
        }

	}

	@Override
	protected boolean load(AlertDialog dialog) {

		boolean result = false;

		// Must be set before getContentView, whose listeners call checkRestartRequired on it.
		mSmsRateLimitUtil = new SmsRateLimitUtil(mContext);

		try {
			mMaxCount = mSmsRateLimitUtil.getMaxCount();
			mIntervalMs = mSmsRateLimitUtil.getIntervalMs();
			Log.i(TAG, "mMaxCount: " + mMaxCount + ", mIntervalMs: " + mIntervalMs);

			// True only when both reads succeed; any exception leaves it false.
			result = true;

		} catch (final BusyBoxRequiredException e){

			Log.w(TAG, e);

			// The error dialog is posted through mHandler rather than shown directly from load.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.busy_box_required_title)
							.setMessage(mContext.getString(R.string.busy_box_required_message, e.getMessage()))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=stericson.busybox"));
										mContext.startActivity(intent);

									} catch (Exception e1) {
										Log.w(TAG, e1);
									}
									// Dismisses the settings dialog passed to load, not this
									// alert, whether or not the store page could be opened.
									dialog.dismiss();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialog.dismiss();
								}
							})
							.show();
				}
			});

		} catch (Exception e) {

			Log.w(TAG, e);
			// Exceptions whose text contains this phrase are still logged but not sent to the
			// error reporter.
			if (!e.toString().contains("Working Directory: null Environment: null")) {
				ACRA.getErrorReporter().handleSilentException(e);
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.app_name)
							.setMessage(R.string.sms_limit_get_failure)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialog.dismiss();
								}
							})
							.show();
				}
			});

		}

		return result;
	}

	@Override
	protected void onLoadError(AlertDialog dialog) {
	}

	@Override
	protected View getContentView(AlertDialog dialog) {

		View result = LayoutInflater.from(mContext).inflate(R.layout.main_dialog, null);

		assert result != null;

        mRestartRequiredTextView = result.findViewById(R.id.restart_required);
        mPerTextView = result.findViewById(R.id.per);

        // Demo builds show a notice that opens a store listing when tapped; a failure to open it
        // is only logged.
        if (mDemoVersion) {
            View demoVersionTextView = result.findViewById(R.id.demo_version);
            demoVersionTextView.setVisibility(View.VISIBLE);
            demoVersionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.syvelia.smsratelimitfull"));
                        mContext.startActivity(intent);

                    } catch (Exception e){
                        Log.w(TAG, e);
                    }
                }
            });
        }

		mMaxCountSpinner = result.findViewById(R.id.max_count);
		mMaxCountSpinner.setAdapter(new MyArrayAdapter(mContext,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
						android.R.layout.simple_spinner_dropdown_item :
						android.R.layout.simple_spinner_item,
				Arrays.asList(mContext.getResources().getTextArray(R.array.counts)))
		{
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				// In demo builds only the first two rows can be picked: position 0 (no stored
				// count) and position 1 (5).
				return !mDemoVersion || position < 2;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view != null) {
					TextView text = view.findViewById(mTextViewResourceId);
					if (text != null) {
						// Rows that isEnabled rejects are drawn light gray so the demo limit is
						// visible in the list.
						text.setTextColor(isEnabled(position) ? Color.BLACK : Color.LTGRAY);

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							// Before ICE_CREAM_SANDWICH the plain spinner item layout is used, so
							// 8 dp of padding is added to each drop-down row.
							int padding = UiUtils.dp2px(mContext, 8);
							text.setPadding(padding, padding, padding, padding);
						}
					}
				}
				return view;
			}
		});

		// Clears the pending selection so that, if none of the presets below match,
		// getSelectedItemPosition reports -1 and the adapter is marked other.
		mMaxCountSpinner.setSelection(-1);
		mMaxCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean mFirst = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions must match R.array.counts and the reverse mapping below. For a stored
				// value that is no preset, the first callback comes from the first layout, which
				// selects position 0; it is no pick, so the stored value stays.
				switch (mFirst && ((MyArrayAdapter)mMaxCountSpinner.getAdapter()).isOther() ? -1 : position) {
					case 0:
						mMaxCount = null;
						break;
					case 1:
						mMaxCount = 5L;
						break;
					case 2:
						mMaxCount = 10L;
						break;
					case 3:
						mMaxCount = 30L;
						break;
					case 4:
						mMaxCount = 50L;
						break;
					case 5:
						mMaxCount = 100L;
						break;
					case 6:
						mMaxCount = 300L;
						break;
					case 7:
						mMaxCount = 500L;
						break;
					case 8:
						mMaxCount = 1000L;
						break;
					case 9:
						mMaxCount = UNLIMITED_MAX_COUNT;
						break;
				}

				// The interval row is shown for "other" and for any real finite count; for example
				// 30 shows it, while position 0 (null) and position 9 (unlimited) hide it.
				boolean visible = ((MyArrayAdapter)mMaxCountSpinner.getAdapter()).isOther() ||
						(   mMaxCount != null &&
							mMaxCount != 0 &&
							mMaxCount != UNLIMITED_MAX_COUNT
						);

				mPerTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
				mIntervalMsSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);

				checkRestartRequired();

				// Only callbacks after the first clear the other flag, so a real pick replaces the
				// "other" label while the initial layout callback leaves it.
				if (mFirst){
					mFirst = false;
				} else {
					((MyArrayAdapter)mMaxCountSpinner.getAdapter()).setOther(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Reverse of the switch above; a stored count of, say, 7 matches no branch, leaves the
		// position at -1 and so turns on the other flag.
		if (mMaxCount == null) {
			mMaxCountSpinner.setSelection(0);
		} else if (mMaxCount == 5) {
			mMaxCountSpinner.setSelection(1);
		} else if (mMaxCount == 10) {
			mMaxCountSpinner.setSelection(2);
		} else if (mMaxCount == 30) {
			mMaxCountSpinner.setSelection(3);
		} else if (mMaxCount == 50) {
			mMaxCountSpinner.setSelection(4);
		} else if (mMaxCount == 100) {
			mMaxCountSpinner.setSelection(5);
		} else if (mMaxCount == 300) {
			mMaxCountSpinner.setSelection(6);
		} else if (mMaxCount == 500) {
			mMaxCountSpinner.setSelection(7);
		} else if (mMaxCount == 1000) {
			mMaxCountSpinner.setSelection(8);
		} else if (mMaxCount == 0 || mMaxCount == UNLIMITED_MAX_COUNT) {
			mMaxCountSpinner.setSelection(9);
		}

		if (mMaxCountSpinner.getSelectedItemPosition() == -1){
			((MyArrayAdapter)mMaxCountSpinner.getAdapter()).setOther(true);
		}

		mIntervalMsSpinner = result.findViewById(R.id.interval_ms);
		mIntervalMsSpinner.setAdapter(new MyArrayAdapter(mContext,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
						android.R.layout.simple_spinner_dropdown_item :
						android.R.layout.simple_spinner_item,
				Arrays.asList(mContext.getResources().getTextArray(R.array.intervals)))
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view != null) {
					TextView text = view.findViewById(mTextViewResourceId);
					if (text != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							int padding = UiUtils.dp2px(mContext, 8);
							text.setPadding(padding, padding, padding, padding);
						}
					}
				}
				return view;
			}
		});

		mIntervalMsSpinner.setSelection(-1);
		mIntervalMsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean mFirst = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions must match R.array.intervals. Any interval other than one minute, hour
				// or day is shown as "other", and stays, as for the counts above.
				switch (mFirst && ((MyArrayAdapter)mIntervalMsSpinner.getAdapter()).isOther() ? -1 : position) {
					case 0:
						mIntervalMs = DateUtils.MINUTE_IN_MILLIS;
						break;
					case 1:
						mIntervalMs = DateUtils.HOUR_IN_MILLIS;
						break;
					case 2:
						mIntervalMs = DateUtils.DAY_IN_MILLIS;
						break;
				}

				checkRestartRequired();

				if (mFirst){
					mFirst = false;
				} else {
					((MyArrayAdapter)mIntervalMsSpinner.getAdapter()).setOther(false);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A null interval matches no preset and ends up marked other, as does any unlisted length.
		if (mIntervalMs != null) {
			if (mIntervalMs == DateUtils.MINUTE_IN_MILLIS) {
				mIntervalMsSpinner.setSelection(0);
			} else if (mIntervalMs == DateUtils.HOUR_IN_MILLIS) {
				mIntervalMsSpinner.setSelection(1);
			} else if (mIntervalMs == DateUtils.DAY_IN_MILLIS) {
				mIntervalMsSpinner.setSelection(2);
			}
		}

		if (mIntervalMsSpinner.getSelectedItemPosition() == -1){
			((MyArrayAdapter)mIntervalMsSpinner.getAdapter()).setOther(true);
		}

		return result;
	}

	private void checkRestartRequired() {
		// Relies on mSmsRateLimitUtil from load and on the view found in getContentView, and is
		// re-run after every spinner callback.
		mRestartRequiredTextView.setVisibility(
				mSmsRateLimitUtil.isRestartRequired(mMaxCount, mIntervalMs) ? View.VISIBLE : View.GONE);
	}

	@Override
	public AlertDialog show() {

		// Buttons exist only after the dialog is shown, so the positive handler is attached here.
		final AlertDialog dialog = super.show();

		Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (positive != null) {
			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// While either spinner still shows "other", tapping OK does nothing and the
					// dialog stays open, so a value that is no preset is never written back.
					if (mMaxCountSpinner != null && mIntervalMsSpinner != null &&
							!((MyArrayAdapter)mMaxCountSpinner.getAdapter()).isOther() &&
							!((MyArrayAdapter)mIntervalMsSpinner.getAdapter()).isOther()
					) {

						try {
							mSmsRateLimitUtil.setMaxCount(mMaxCount);
							// The interval is written only for a non-null, non-zero count;
							// position 0 and a stored 0 save the count alone.
							if (mMaxCount != null &&
									mMaxCount != 0
							) {
								mSmsRateLimitUtil.setIntervalMs(mIntervalMs);
							}

							// Checked again after saving; if a restart is needed the dialog stays
							// open until the user answers the reboot prompt.
							if (mSmsRateLimitUtil.isRestartRequired(mMaxCount, mIntervalMs)) {
								new AlertDialog.Builder(mContext)
										.setTitle(R.string.restart_required)
										.setMessage(R.string.restart_message)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												try {
													// Runs reboot as root; if the command cannot be
													// started the error is only logged and the dialog is
													// dismissed anyway.
													Runtime.getRuntime().exec(new String[]{"su","-c","reboot now"});
												} catch (IOException e) {
													Log.w(TAG, e);
												}
												dialog.dismiss();
											}
										})
										.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialog.dismiss();
											}
										})
										.show();
							} else {
								dialog.dismiss();
							}

						} catch (Exception e){
							Log.w(TAG, e);
							ACRA.getErrorReporter().handleSilentException(e);
							new AlertDialog.Builder(mContext)
									.setTitle(R.string.app_name)
									.setMessage(R.string.sms_limit_set_failure)
									.setPositiveButton(android.R.string.ok, null)
									.show();
						}
					}
				}
			});
		}

		return dialog;
	}
}
