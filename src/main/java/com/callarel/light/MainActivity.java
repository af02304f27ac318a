/*
 * Main lamp screen: it shows one ViewPager page per registered lamp with a row of indicator dots,
 * or a no-lamp layout when LampManager has none. onResume copies the lamps into lampList, installs
 * a LampManager listener that rebuilds the list when it finishes, marks a BLE scan pending and
 * starts a one-second refresh timer; onPause undoes all three. Each redraw goes through
 * refreshLamps, which pushes every lamp's mode, levels and brightness into the pager's view
 * holders. The action bar buttons open the add-lamp and settings screens or refresh all lamps, and
 * back asks before exiting the process.
 */
package com.callarel.light;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callarel.light.adapter.LampPagerAdapter;
import com.callarel.light.adapter.LampViewHolder;
import com.callarel.light.ble.BleManager;
import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	public static boolean enabled = true;
	private String TAG = this.getClass().getSimpleName();
	private AlertDialog dialog;
	/**
	 * layout objects
	 */
	private LinearLayout noLampLayout, indicatorLayout;
	/**
	 * layout objects - viewpager
	 */
	private ViewPager viewPager;
	/**
	 * Indicator dots take view ids from this base, so page i gets id 100 + i.
	 */
	private int indicatorIdBase = 100;

	private LampPagerAdapter pagerAdapter;
	/**
	 * The first value of each pair is the lamp's index in LampManager; the list instance is shared
	 * with pagerAdapter and is refilled in place.
	 */
	private ArrayList<Pair<Long, LampDevice>> lampList;
	/**
	 * vars
	 */
	private Timer refreshTimer;

	/**
	 * Rebuilds the dots from scratch. They are hidden for zero or one page; otherwise each page
	 * gets a 7 dp dot with 17 dp side margins, and the current one is highlighted. currentPage is
	 * clamped to the last page, so 3 pages with currentPage 5 highlight index 2.
	 */
	private void updatePageIndicator(int numOfPages, int currentPage) {
		if (numOfPages <= 1) {
			indicatorLayout.setVisibility(View.GONE);
		} else {
			currentPage = currentPage >= numOfPages ? (numOfPages - 1)
					: currentPage;
			indicatorLayout.setVisibility(View.VISIBLE);
			indicatorLayout.removeAllViews();
			for (int i = 0; i < numOfPages; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setId(indicatorIdBase + i);
				imageView.setBackgroundResource(R.drawable.page);
				float width = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
								.getDisplayMetrics());
				float height = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
								.getDisplayMetrics());
				float leftMargin = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 17, getResources()
								.getDisplayMetrics());
				float rightMargin = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 17, getResources()
								.getDisplayMetrics());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) width,
						(int) height);
				layoutParams.setMargins((int) leftMargin, 0, (int) rightMargin,
						0);
				indicatorLayout.addView(imageView, layoutParams);
			}
			ImageView imageView = (ImageView) indicatorLayout
					.getChildAt(currentPage);
			imageView.setBackgroundResource(R.drawable.page_sel);
		}
	}

	/**
	 * The positive button finishes the activity and ends the process with System.exit(0); the
	 * negative button only closes the dialog.
	 */
	private void showExitDialog(String message, String okText, String cancelText) {
		dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(message)
				.setPositiveButton(okText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								System.exit(0);
							}
						}).setNegativeButton(cancelText, null).show();
	}

	/**
	 * For each lamp, finds the holder with the same address and, unless the lamp's status is -2,
	 * copies its state into that holder's controls. Holders with no matching lamp are left as they
	 * are.
	 */
	private void updateLampViews(ArrayList<LampViewHolder> holderItems,
			ArrayList<Pair<Long, LampDevice>> moodlightItems) {
		for (int i = 0; i < moodlightItems.size(); i++) {
			for (int j = 0; j < holderItems.size(); j++) {
				if (moodlightItems.get(i).second.getAddress()
						.equals(holderItems.get(j).address)
						&& moodlightItems.get(i).second.getStatus() != -2) {
					// Mode -1 disables every control and mode 1 enables and selects them all. Any
					// other mode leaves only the power button enabled, unselected.
					if (moodlightItems.get(i).second.getMode() == -1) {
						holderItems.get(j).powerButton.setEnabled(false);
						holderItems.get(j).powerButton.setSelected(false);
						holderItems.get(j).colorBar.setBarEnabled(false);
						holderItems.get(j).brightnessArc.setEnabled(false);
					} else if (moodlightItems.get(i).second.getMode() == 1) {
						holderItems.get(j).powerButton.setEnabled(true);
						holderItems.get(j).powerButton.setSelected(true);
						holderItems.get(j).colorBar.setBarEnabled(true);
						holderItems.get(j).brightnessArc.setEnabled(true);
					} else {
						holderItems.get(j).powerButton.setEnabled(true);
						holderItems.get(j).powerButton.setSelected(false);
						holderItems.get(j).colorBar.setBarEnabled(false);
						holderItems.get(j).brightnessArc.setEnabled(false);
					}
					// The mood button shows as selected only when the mode is 1 and mood is on.
					if (moodlightItems.get(i).second.getMode() == 1) {
						if (moodlightItems.get(i).second.isMoodOn()) {
							holderItems.get(j).moodButton.setSelected(true);
						} else {
							holderItems.get(j).moodButton.setSelected(false);
						}
					} else {
						holderItems.get(j).moodButton.setSelected(false);
					}
					holderItems.get(j).alarmLayout.setSelected(moodlightItems.get(i).second
							.isAlarmOn());
					holderItems.get(j).timerLayout.setSelected(moodlightItems.get(i).second
							.isTimerActive());
					// Level 4 selects the security layout and levels 2 or 3 select the auto
					// layout; any other level selects neither.
					holderItems
							.get(j).securityLayout
							.setSelected(moodlightItems.get(i).second.getLevel() == 4);
					holderItems
							.get(j).autoLayout
							.setSelected(moodlightItems.get(i).second.getLevel() == 2
									|| moodlightItems.get(i).second.getLevel() == 3);
					// Integer division scales the values to the control ranges: brightness 100
					// gives arc progress 19, brightness 5 gives 0, and intensity 50 gives colour
					// bar progress 10.
					holderItems.get(j).brightnessArc.setProgress(moodlightItems.get(i).second
							.getBrightness() / 5 - 1);
					holderItems.get(j).colorBar.setProgress(moodlightItems.get(i).second
							.getIntensity() / 5);
				}
			}
		}
	}

	/**
	 * Does nothing while LampManager has no lamps; otherwise redraws the pager holders from
	 * lampList.
	 */
	private void refreshLamps() {
		if (LampManager.getInstance().getLampCount() > 0) {
			if (LampManager.getInstance().getPowerState() == -1) {
			} else if (LampManager.getInstance().getPowerState() == 1) {
			}
			updateLampViews(pagerAdapter.getHolders(), lampList);
		}
	}

	/**
	 * Returns whether any lamp is registered and switches between the pager and the no-lamp
	 * layout. The visibility checks mean action bar button 0 and the background are touched only
	 * when the state actually changes, so repeat calls do nothing.
	 */
	private boolean updateEmptyState() {
		boolean result = false;
		if (LampManager.getInstance().getLampCount() > 0) {
			if (noLampLayout.getVisibility() != View.GONE) {
				noLampLayout.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				((GSTActionBar) findViewById(R.id.gstActionbar))
						.setActionButtonEnabled(0, true);
				((GSTActionBar) findViewById(R.id.gstActionbar))
						.setBackgroundLayoutUnder(Color.argb(255, 255, 255,
								255));
			}
			result = true;
		} else {
			if (noLampLayout.getVisibility() != View.VISIBLE) {
				noLampLayout.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				((GSTActionBar) findViewById(R.id.gstActionbar))
						.setActionButtonEnabled(0, false);
				((GSTActionBar) findViewById(R.id.gstActionbar))
						.setBackgroundLayoutUnder(Color.argb(0, 255, 255, 255));
			}
			result = false;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult : " + requestCode + "/" + resultCode);
		// Request 4661 is handled only on RESULT_OK, by redrawing the lamp views.
		switch (requestCode) {
		case 4661:
			if (resultCode == Activity.RESULT_OK) {
				refreshLamps();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// layout widget setting
		setContentView(R.layout.activity_main);
		((GSTActionBar) findViewById(R.id.gstActionbar))
				.setOnClickListener(this);
		noLampLayout = (LinearLayout) findViewById(R.id.layoutNoLamp);
		indicatorLayout = (LinearLayout) findViewById(R.id.layoutIndicator);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		lampList = new ArrayList<Pair<Long, LampDevice>>();
		pagerAdapter = new LampPagerAdapter(this, lampList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Index of the page whose dot is currently highlighted; the listener keeps it between
			// scroll callbacks.
			int lastPage = 0;

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// When getCount() is above both lastPage and position, the highlight moves from lastPage
				// to position. Otherwise the whole indicator is rebuilt.
				if (pagerAdapter.getCount() > 1) {
					if (pagerAdapter.getCount() > lastPage
							&& pagerAdapter.getCount() > position) {
						ImageView prevPageImageView = (ImageView) indicatorLayout
								.getChildAt(lastPage);
						ImageView nextPageImageView = (ImageView) indicatorLayout
								.getChildAt(position);
						prevPageImageView.setBackgroundResource(R.drawable.page);
						nextPageImageView
								.setBackgroundResource(R.drawable.page_sel);
						// lastPage follows position, so the next callback clears the right dot.
						lastPage = position;
					} else {
						updatePageIndicator(pagerAdapter.getCount(),
								viewPager.getCurrentItem());
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// lampList is emptied first, so with no lamps the pager gets an empty list; with lamps it
		// is refilled by index from LampManager.
		lampList.clear();
		if (updateEmptyState()) {
			for (int i = 0; i < LampManager.getInstance().getLampCount(); i++) {
				lampList.add(new Pair<Long, LampDevice>((long) i, LampManager
						.getInstance().getLamp(i)));
			}
		}
		if (pagerAdapter != null) {
			// Old holders are dropped before notifyDataSetChanged(), so updateLampViews does not reach
			// views from the previous list.
			pagerAdapter.getHolders().clear();
			// The indicator is rebuilt from pagerAdapter.getCount() and the pager's current item
			// before the adapter is told the data changed.
			updatePageIndicator(pagerAdapter.getCount(),
					viewPager.getCurrentItem());
			pagerAdapter.notifyDataSetChanged();
		}
		// The callback moves to the UI thread before touching views. It then rebuilds lampList,
		// the indicator and the pager the same way as above and redraws the lamps; when no lamps
		// remain, only the empty state is updated.
		LampManager.getInstance().setListener(new LampManager.Listener() {
			@Override
			public void onFinished() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (updateEmptyState()) {
							if (lampList == null) {
								lampList = new ArrayList<Pair<Long, LampDevice>>();
							}
							if (lampList != null) {
								lampList.clear();
								for (int i = 0; i < LampManager.getInstance()
										.getLampCount(); i++) {
									lampList.add(new Pair<Long, LampDevice>(
											(long) i, LampManager.getInstance()
													.getLamp(i)));
								}
								updatePageIndicator(pagerAdapter.getCount(),
										viewPager.getCurrentItem());
								pagerAdapter.notifyDataSetChanged();
							}
							refreshLamps();
						}
					}
				});
			}
		});
		// The pending scan, the listener and the timer are all cleared in onPause, so they are
		// active only while this screen is in front.
		BleManager.getInstance().setScanPending(true);
		refreshLamps();
		refreshTimer = new Timer();
		// Redraws the lamp views every 1000 ms, starting after 1000 ms; TimerTask runs on a
		// background thread, so the work is posted with runOnUiThread.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshLamps();
					}
				});
			}
		}, 1000, 1000);
	}

	@Override
	public void onBackPressed() {
		showExitDialog(getString(R.string.exit_app), getString(R.string.yes),
				getString(R.string.no));
	}

	@Override
	public void onClick(final View view) {
		// Tap guard: the view stays disabled for 500 ms and is re-enabled on the UI thread by a
		// timer that cancels itself after its single run.
		view.setEnabled(false);
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				MainActivity.this.runOnUiThread(new Runnable() {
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
		}, 500);
		switch (view.getId()) {
		// A tap on the no-lamp layout does the same as the add button, opening AddLampActivity
		// with MODE 1.
		case R.id.layoutNoLamp:
		case R.id.btnRight1: {
			Intent intent = new Intent(this, AddLampActivity.class);
			intent.putExtra("MODE", 1);
			startActivity(intent);
		}
			break;
		case R.id.btnRight2:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.btnLeft:
			// A progress dialog covers the refresh of all lamps; it is dismissed whenever
			// refreshAll reports through onError, whatever the status.
			AppUtil.showProgressDialog(this,
					getString(R.string.connecting),
					getString(R.string.connecting_guide));
			LampManager.getInstance().refreshAll(new ErrorListener() {
				@Override
				public void onError(int status) {
					AppUtil.dismissDialog();
					// Statuses 1 to 5 open popup mode 8 unless the "dont_show_guide_no_connect"
					// setting is true; other statuses show nothing.
					switch (status) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5: {
						boolean notShowNext = SettingsStore.getBoolean(
								"dont_show_guide_no_connect",
								false);
						if (!notShowNext) {
							Intent intent = new Intent(
									MainActivity.this,
									PopupActivity.class);
							intent.putExtra("popup_mode", 8);
							startActivity(intent);
						}
					}
						break;
					default:
						break;
					}
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		BleManager.getInstance().setScanPending(false);
		// Removing the listener stops onFinished callbacks from redrawing this screen while it is
		// paused.
		LampManager.getInstance().setListener(null);
	}
}
