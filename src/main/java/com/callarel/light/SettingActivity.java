/*
 * Lists settings entries, each pairing an icon, a title and a description with an activity class,
 * and opens that activity when its row is tapped. onCreate builds a SettingAdapter and fills it
 * with six fixed SettingItem entries in display order. The item click listener reads the tapped
 * SettingItem back from the adapter to build the Intent. The action bar's back button is handled
 * in onClick behind a 500 ms double-tap guard.
 */
package com.callarel.light;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.light.components.GSTActionBar;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
	private String className = getClass().getSimpleName();
	public static boolean isActive = true;
	private final int unsetValue = -1;
	private final int defaultValue = 0;

	@Override
	public void onClick(final View view) {
		view.setEnabled(false);

		// The timer cancels itself when its task runs, so its background thread ends after the
		// single re-enable. The re-enable itself is posted to the UI thread.
		final Timer clickTimer = new Timer();
		clickTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						clickTimer.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									view.setEnabled(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				},
				500);

		switch (view.getId()) {
			case R.id.btnLeft: {
				onBackPressed();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((GSTActionBar) findViewById(R.id.gstActionbar)).setOnClickListener(this);

		final SettingAdapter adapter = new SettingAdapter();
		final ListView listView = (ListView) findViewById(R.id.listView);
		// Rows appear in the order of the addItem calls below, so position 0 is the reset-password
		// entry and position 5 is the app-info entry.
		listView.setAdapter(adapter);

		adapter.addItem(ContextCompat.getDrawable(this, R.drawable.icon_setting_01), getString(R.string.reset_password), getString(R.string.reset_password_description), ResetPasswordActivity.class);
		adapter.addItem(ContextCompat.getDrawable(this, R.drawable.icon_setting_02), getString(R.string.default_lamp_brightness), getString(R.string.default_lamp_brightness_description), EditDefaultLampValueActivity.class);
		adapter.addItem(ContextCompat.getDrawable(this, R.drawable.icon_setting_06), getString(R.string.delete_lamp), getString(R.string.delete_lamp_description), DeleteLampActivity.class);
		adapter.addItem(ContextCompat.getDrawable(this, R.drawable.icon_setting_04), getString(R.string.force_delete_lamp), getString(R.string.force_delete_lamp_description), ForceDeleteLampActivity.class);
		adapter.addItem(ContextCompat.getDrawable(this, R.drawable.icon_setting_03), getString(R.string.init_app), getString(R.string.init_app_description), InitAppActivity.class);
		adapter.addItem(ContextCompat.getDrawable(this, R.drawable.icon_setting_05), getString(R.string.info_app), getString(R.string.info_app_description), AppInfoActivity.class);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns what SettingAdapter.getItem returns, so the cast to
				// SettingItem holds for every row. An item whose target class is null makes the
				// tap do nothing.
				SettingItem item = (SettingItem) parent.getItemAtPosition(position);
				if (item.getTargetActivity() != null) {
					startActivity(new Intent(view.getContext(), item.getTargetActivity()));
				}
			}
		});
	}

	/**
	 * Backs the list with an ArrayList of SettingItem; a row's position also serves as its id.
	 */
	class SettingAdapter extends BaseAdapter {
		private ArrayList<SettingItem> items = new ArrayList<SettingItem>();

		public SettingAdapter() {
		}

		/**
		 * The activity class is stored as a raw Class and later passed straight to an Intent;
		 * resultCode is always set to -1 here.
		 */
		public void addItem(Drawable icon, String title, String desc, Class nextAct) {
			SettingItem item = new SettingItem();
			item.setIcon(icon);
			item.setTitle(title);
			item.setDescription(desc);
			item.setDescription(desc);
			item.setTargetActivity(nextAct);
			item.setResultCode(-1);
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();
			// listview_setting_item is inflated only when the ListView has no view to recycle.
			// Recycled views already contain the three child views, so for them only the binding
			// below runs.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listview_setting_item, parent, false);
			}

			ImageView settingIconImg = (ImageView) convertView.findViewById(R.id.imgIcon);
			TextView settingTitleText = (TextView) convertView.findViewById(R.id.txtTitle);
			TextView settingDescText = (TextView) convertView.findViewById(R.id.txtDesc);

			SettingItem item = items.get(position);
			settingIconImg.setImageDrawable(item.getIcon());
			settingTitleText.setText(item.getTitle());
			settingDescText.setText(item.getDescription());

			return convertView;
		}
	}

	/**
	 * Holds one row's data; SettingAdapter.addItem sets every field before the item joins the
	 * list.
	 */
	class SettingItem {
		private Drawable icon;
		private String title;
		private String description;
		private Class targetActivity;
		private int resultCode;

		public Drawable getIcon() {
			return icon;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public void setTargetActivity(Class act) {
			this.targetActivity = act;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return this.title;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescription() {
			return this.description;
		}

		public Class getTargetActivity() {
			return this.targetActivity;
		}
	}
}
