/*
 * Inflates an edit text and a cancel view into this layout and passes user input to one optional
 * SearchListener. Each text change shows or hides the cancel view and reports the text and its
 * length. The search IME action or an enter key-down reports the current text. Cancel clears the
 * field, which itself produces a text-change report with length 0, and then reports the cancel.
 * With no listener set, input only updates the cancel view.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;

/**
 * A search field with a cancel button that clears it. Text changes, cancel and the enter key are
 * reported to the SearchListener.
 */
public class KMSSearchView extends LinearLayout {

    private final EditText mSearchText;
    /**
     * Null until setSearchListener is called, so every callback checks it first. It can be
     * replaced at any time.
     */
    private SearchListener mSearchListener;

    public KMSSearchView(Context context) {
        this(context, null);
    }

    public KMSSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.kms_search_view, this, true);
        mSearchText = findViewById(R.id.search_text);
        final View cancel = findViewById(R.id.search_cancel);

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the cancel view's space, so the field's width does not change as
                // text appears or is cleared.
                cancel.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
                if (mSearchListener != null) {
                    mSearchListener.onTextChangedListener(s.toString(), s.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME action arrives with a null event. A hardware enter key counts only on
                // ACTION_DOWN, so one press is not reported twice, once for down and once for up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (mSearchListener != null) {
                        mSearchListener.onEnterPressed(mSearchText.getText().toString());
                    }
                    // Returning true consumes the action. Any other action returns false and falls
                    // through to the default handling.
                    return true;
                }
                return false;
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged first, giving the listener "" and 0 and
                // hiding the cancel view. Only after that is onCancelPressedListener called.
                mSearchText.setText("");
                if (mSearchListener != null) {
                    mSearchListener.onCancelPressedListener();
                }
            }
        });
    }

    public void setHint(String hint) {
        mSearchText.setHint(hint);
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    public interface SearchListener {
        void onTextChangedListener(String text, int length);

        void onCancelPressedListener();

        void onEnterPressed(String text);
    }
}
