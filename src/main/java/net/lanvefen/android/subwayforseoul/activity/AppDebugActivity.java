/*
 * Shows the app's debug log in a scrolling text view: it is read through AppUtils.readDebugLog
 * when the screen is created and again on each long press. The up arrow in the action bar acts
 * like the back button.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.common.AppUtils;

@SuppressWarnings("deprecation")
public class AppDebugActivity extends AppCompatActivity {

	private TextView logView;

	private void showLog() {
		String text = AppUtils.readDebugLog(this);
		// Html.fromHtml treats plain newlines as spaces, so each one becomes a break tag to keep
		// the log's lines apart.
		text = text.replaceAll("\n", "<br />");
		Spanned htmlSpan = Html.fromHtml(text);
		logView.setText(htmlSpan);
	}

	private void enableHomeUp() {
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar can return null, and then no up arrow is shown.
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_debug);
		AppUtils.applyScreenOrientation(this);
		enableHomeUp();

		logView = findViewById(R.id.app_debug_log);
		// Lets the TextView scroll its own text without an enclosing scroll view.
		logView.setMovementMethod(new ScrollingMovementMethod());
		// Long press reloads the log
		logView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLog();
				// Returning true consumes the long press, so no other long-click handling follows.
				return true;
			}
		});
		showLog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
