/*
 * Edits one numbered phone or email entry in a list of contact records. setContent binds the row's
 * index, type, text and remove listener. The remove button reports the row's current index through
 * the listener, and setPosition lets the owner renumber rows, for example after a row above is
 * removed. getContent returns whatever the user typed.
 */
package com.brilavio.captaintortue.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.helpers.CommonHelper;

public class CdRecordWidget extends LinearLayout {

    // ------------------------------------//
    // ------------ VARIABLES -------------//
    // ------------------------------------//

    private final Context context;

    // Interface
    private CdRecordRemoveListener listener;
    public interface CdRecordRemoveListener {

        /**
         * Receives the index last set through setContent or setPosition, not necessarily the one
         * the row started with.
         */
        void onRemove(int pos);
    }

    // UI
    private final TextView tvLabel;
    private final EditText etContent;
    private final Button btnRemove;

    // Other
    private int position;
    /**
     * Null until setContent runs; setPosition switches on it, so calling setPosition first throws
     * NullPointerException.
     */
    private CommonHelper.CdRecordType recordType;

    public CdRecordWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Init view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wid_cd_record, this, true);

        // Init UI
        tvLabel = (TextView) findViewById(R.id.tv_record_label);
        etContent = (EditText) findViewById(R.id.et_record_content);
        btnRemove = (Button) findViewById(R.id.btn_record_remove);

        // Init logic
        btnRemove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row bound without a listener ignores taps.
                if (listener != null) {
                    listener.onRemove(position);
                }
            }
        });
    }

    // ------------------------------------//
    // ---------- PUBLIC LOGIC ------------//
    // ------------------------------------//

    public void setContent(int position, CommonHelper.CdRecordType recordType, String content, CdRecordRemoveListener listener) {
        this.position = position;
        this.listener = listener;
        this.recordType = recordType;

        // Set inputType & label
        switch (recordType) {
            case Phone:
                // Labels are 1-based: index 0 passes 1 to the tel format string.
                tvLabel.setText(String.format(context.getString(R.string.tel), position + 1));
                etContent.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

            case Email:
                tvLabel.setText(String.format(context.getString(R.string.email), position + 1));
                // Combining the text class with the email-address variation requests an email
                // keyboard.
                etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;

            // Any other record type keeps the previous label and input type.
            default:
                break;
        }

        // Set content
        etContent.setText(content);
    }

    public void setPosition(int position) {
        // Only the label is refreshed; the input type and text set by setContent stay unchanged.
        this.position = position;

        // Set label
        switch (recordType) {
            case Phone:
                tvLabel.setText(String.format(context.getString(R.string.tel), position + 1));
                break;

            case Email:
                tvLabel.setText(String.format(context.getString(R.string.email), position + 1));
                break;

            default:
                break;
        }
    }

    public String getContent() {
        return etContent.getText().toString();
    }
}
