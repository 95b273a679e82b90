/*
 * Modal screen that collects a note and returns it, with the caller's position, as an OK result;
 * the dismiss button returns CANCELED instead.
 */
package com.norrodor.adverdriver.activity.modal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norrodor.adverdriver.R;

public class EnterCancelNotice extends Activity implements View.OnClickListener {
	public EditText noticeEdit;
        public Button submit, cancel;
        public int position;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_notice);
                submit = (Button)findViewById(R.id.submit);
		noticeEdit = (EditText)findViewById(R.id.noticeEdit);
                submit.setOnClickListener(this);
                cancel = (Button)findViewById(R.id.dismissModal);
                cancel.setOnClickListener(this);
		// Defaults to -1 when the caller passes no position. The value is sent back unchanged with
		// the note.
		position = getIntent().getIntExtra("position", -1);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.submit :
				Intent intent = new Intent();
				// The text is returned as-is, and an empty note is allowed.
				intent.putExtra("notice", noticeEdit.getText().toString());
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.dismissModal :
				Intent intentCancel = new Intent();
				// The canceled result carries neither the note nor the position.
				setResult(RESULT_CANCELED, intentCancel);
				finish();
				default:
					break;
		}
	}


}
