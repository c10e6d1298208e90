/*
 * Builds an alert dialog that first shows a centered wait message and an indeterminate spinner,
 * then swaps in real content once a background load finishes. Subclasses supply load(), which runs
 * on a new thread started when the dialog appears. They also supply getContentView(), which is
 * called on the handler's thread only after load returns true. A false result or any exception
 * from load leads to onLoadError, which dismisses the dialog by default. The constructor fills
 * mLinearLayout with the placeholder, and the posted callback later replaces its children.
 */
package com.syvelia.smsratelimit.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvelia.smsratelimit.R;

/**
 * Alert dialog with content view that is loaded asynchronously.
 */
public abstract class AsyncContentViewAlertDialog extends AlertDialog.Builder {

    private static final String TAG = AsyncContentViewAlertDialog.class.getSimpleName();

    /**
     * Created on the thread that constructs the builder, so it is bound to that thread's looper.
     * Load results are posted here so views are changed on that thread, never on the worker.
     */
    private Handler mHandler = new Handler();

    /**
     * Container set as the dialog view; it holds the wait placeholder until a successful load
     * replaces it with the content view.
     */
    private LinearLayout mLinearLayout;

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public AsyncContentViewAlertDialog(Context context) {
        super(context);
        // Progress dialog
        TextView messageView = new TextView(context);
        messageView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(context.getString(R.string.please_wait));
        messageView.setTextSize(16);

        ProgressBar progressBar = new ProgressBar(context);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);

        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Converts 8 dp to pixels and applies the same inset to all four sides.
        int padding = UiUtils.dp2px(context, 8);
        mLinearLayout.setPadding(padding, padding, padding, padding);

        mLinearLayout.addView(messageView);
        mLinearLayout.addView(progressBar);

        // Every dialog created from this builder starts with the wait message and spinner.
        setView(mLinearLayout);
    }

    /**
     * Create, load, and show dialog.
     *
     * @return Created dialog.
     */
    @Override
    public AlertDialog show() {

        // create() is used instead of super.show() so the listener is attached before the dialog
        // appears.
        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Loading starts only once the dialog is on screen, on a new thread each time
                // onShow fires, so load() must not touch views.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            final boolean successful = load(dialog);
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (successful) {
                                        // Clearing first leaves the content view as the only
                                        // child, with the message and spinner gone.
                                        mLinearLayout.removeAllViews();
                                        mLinearLayout.addView(getContentView(dialog));
                                    } else {
                                        onLoadError(dialog);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // An exception from load() is a failed load too.
                            Log.w(TAG, e);
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    onLoadError(dialog);
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Return content view.
     *
     * @param dialog Dialog.
     * @return Content view.
     */
    protected abstract View getContentView(AlertDialog dialog);

    /**
     * Load content (in the background).
     *
     * @param dialog Dialog
     * @return <code>true</code> on success, <code>false</code> on failure.
     */
    protected abstract boolean load(AlertDialog dialog);

    /**
     * Callback method called when loading has failed.
     *
     * Dismisses the dialog by default; override to handle differently.
     *
     * @param dialog Dialog.
     */
    protected void onLoadError(AlertDialog dialog) {
        // Runs on the handler's thread, both for a false result and for an exception thrown by
        // load.
        dialog.dismiss();
    }
}
