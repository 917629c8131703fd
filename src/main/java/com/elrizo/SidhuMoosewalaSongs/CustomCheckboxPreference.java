package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference( Context context ) {
        super(context);
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Methods that override CheckBoxPreference

    /**
     * Bind the views to this object and allow the title to span multiple lines.
     *
     * @param holder The ViewHolder that provides references to the views to be bound
     */
    @Override
    public final void onBindViewHolder( PreferenceViewHolder holder ) {
        super.onBindViewHolder(holder);
        // This runs after super.onBindViewHolder, so it overrides the single-line title set while
        // binding. A layout without android.R.id.title is skipped.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
