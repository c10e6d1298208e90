package com.syvelia.smsratelimit.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter that takes into account that the labels could be different for the narrowed and dropdown states.
 *
 * @param <T> Type of data-object.
 */
public abstract class CustomLabelSpinnerAdapter<T> extends ArrayAdapter<T> {

    /**
     * Id of the TextView inside each row layout whose text is replaced by getLabel().
     */
    protected final int mTextViewResourceId;

    /**
     * Constructor.
     *
     * @param context             Context.
     * @param layoutId            Layout id.
     * @param objects             Objects.
     */
    public CustomLabelSpinnerAdapter(Context context, int layoutId, List<T> objects) {
        // android.R.id.text1 is the text id used by the platform's simple spinner item layouts.
        this(context, layoutId, android.R.id.text1, objects);
    }

    /**
     * Constructor.
     *
     * @param context             Context.
     * @param layoutId            Layout id.
     * @param textViewResourceId  Text view resource id.
     * @param objects             Objects.
     */
    public CustomLabelSpinnerAdapter(Context context, int layoutId, int textViewResourceId, List<T> objects) {
        super(context, layoutId, textViewResourceId, objects);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super fills the row from the item's toString(); setText() must run afterwards so the
        // custom label overwrites it.
        View view = super.getView(position, convertView, parent);
        setText(position, view, false);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown list gets its own label variant, since dropdownView is true here.
        View view = super.getDropDownView(position, convertView, parent);
        setText(position, view, true);
        return view;
    }

    /**
     * Set the text for the view.
     *
     * @param position     Position.
     * @param view         Element view.
     * @param dropdownView Whether this is a dropdown view (<code>true</code>) or not (<code>false</code>).
     */
    private void setText(int position, View view, boolean dropdownView) {
        T object = getItem(position);
        String label = getLabel(object, dropdownView);
        TextView textView = view.findViewById(mTextViewResourceId);
        // A row layout without this id keeps whatever text super set.
        if (textView != null) {
            textView.setText(label);
        }
    }

    /**
     * Convert object to label.
     *
     * @param object       Object.
     * @param dropdownView Whether this is a dropdown view (<code>true</code>) or not (<code>false</code>).
     * @return Label for object. MUST NOT be <code>null</code>.
     */
    protected abstract String getLabel(T object, boolean dropdownView);
}
