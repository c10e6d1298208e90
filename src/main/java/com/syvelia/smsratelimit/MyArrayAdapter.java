/*
 * Spinner adapter that can show an "other" label in the closed spinner while its drop-down list
 * keeps showing the real entries, used when the current setting matches no entry.
 */
package com.syvelia.smsratelimit;

import android.content.Context;

import com.syvelia.smsratelimit.util.CustomLabelSpinnerAdapter;

import java.util.List;

public class MyArrayAdapter extends CustomLabelSpinnerAdapter<CharSequence> {

    private boolean mOther;

    public MyArrayAdapter(Context context, int textViewResourceId, List<CharSequence> objects) {
        super(context, textViewResourceId, objects);
    }

    public boolean isOther() {
        return mOther;
    }

    public void setOther(boolean other) {
        mOther = other;
        // to update text
        notifyDataSetChanged();
    }

    @Override
    protected String getLabel(CharSequence value, boolean forDropDownView) {
        return !forDropDownView && mOther ? getContext().getString(R.string.other) : value.toString();
    }
}
