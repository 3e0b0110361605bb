/*
 * Takes a user name and password and runs LoginTask with them. If the service accepts them, it
 * runs FriendListTask, and when that task ends either way the screen returns RESULT_OK and closes.
 * A refused login shows a toast and leaves the screen open for another try. A cancelled one does
 * the same with an error toast.
 */
package com.cybetro.lj;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cybetro.lj.tasks.FriendListTask;
import com.cybetro.lj.tasks.LoginTask;
import com.cybetro.lj.tasks.Tasks;

/**
 * Logs in with LoginTask; on success loads the user's friends as categories once, then closes
 * with RESULT_OK.
 */
public class LoginActivity extends BaseActivity {
	private EditText userName, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		userName = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * The fields are read when the button is pressed, so each press sends what is typed at that
	 * moment, in a new task.
	 */
	private void login() {
		new LoginTask(this, new Tasks.OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Boolean result) {
				if (result)
					new FriendListTask(LoginActivity.this, friendsListener).execute();
				else
					Toast.makeText(LoginActivity.this, R.string.login_refused, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancel() {
				Toast.makeText(LoginActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
			}
		}).setUserName(userName.getText().toString()).setPassword(password.getText().toString()).execute();
	}

	/**
	 * A failed friend list still leaves the user logged in.
	 */
	private final Tasks.OnCompleteListener<Void> friendsListener = new Tasks.OnCompleteListener<Void>() {
		@Override
		public void onComplete(Void result) {
			// RESULT_OK is set only on this path. A refused or cancelled login finishes nothing,
			// so backing out leaves the default result.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onCancel() {
			onComplete(null);
		}
	};
}
