/*
 * Runs a step-based screen that searches for nearby lamps over Bluetooth, lists them and resets
 * the ones the user selects. The step field drives which views showStep displays and what the next
 * button and a back press do. A search registers addLampListener with BleManager, swaps it for
 * scanLampListener after 2 s and stops scanning at 4 s. Both observers add new lamps to
 * foundLamps, the same list the adapter shows. A reset goes through a confirmation popup and
 * LampManager.applyToLamps, and success clears the task and opens the main or password screen.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.light.ble.BleManager;
import com.callarel.light.ble.ConnectionCallback;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.adapter.LampListAdapter;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class DeleteLampActivity extends AppCompatActivity implements View.OnClickListener 
{
	public static boolean isFirstRun = true;

	/**
	 * Launch extra read in onCreate. MODE_ADD loosens the filters in both observers, relabels
	 * found lamps and sends success to PasswordActivity instead of MainActivity.
	 */
	public static String EXTRA_MODE = "MODE";
	public static int MODE_DEFAULT = 0;
	public static int MODE_ADD = 1;

	private String screenName = getClass().getSimpleName();
	private final int STEP_START	=	0;
	private final int STEP_NO_LAMP	=	1;
	private final int STEP_LAMP_LIST=	2;
	private final int STEP_SUCCESS	=	3;

	/**
	 * Stays -1 until onCreate shows STEP_START; onBackPressed treats it like the first two steps.
	 */
	private int step	= -1;
	private int mode	= MODE_DEFAULT;
	private TextView titleText;
	private TextView descriptionText;
	private TextView noticeText;
    private Button nextButton;

	private LampListAdapter lampAdapter;
    /**
     * Holds each lamp found in the current search, paired with a fixed tag. The adapter was built
     * on this same list, so it is cleared in place rather than replaced, and each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Pair<LampDevice, String>> foundLamps;
	private ListView lampListView;
	private LinearLayout contentsLayout, successLayout;
	
	private Handler handler;

	ConnectionCallback addLampListener = new ConnectionCallback() 
	{
        @Override
        public void onResult(boolean success, LampDevice lamp)
        {
			// First-stage filter: in every mode the hash must not be -1 and the RSSI must beat
			// Settings.hash3Rssi, and outside MODE_ADD the result must also report success. The
			// test is strict, so a lamp whose RSSI equals the threshold is dropped.
			if((mode == MODE_ADD || success) && (lamp.getHash() != -1 && lamp.getRssi() > Settings.hash3Rssi)) 
            {
				boolean exists = false;
				// Duplicates are found with LampDevice.equals over the whole list, so a lamp the
				// scan reports again is added only once.
				for(Pair<LampDevice, String> found : foundLamps)
				{
					if(lamp.equals(found.first))
					{
						exists = true;
					}
				}

				if(!exists)
				{
					if (mode == MODE_ADD)
					{
						lamp.setLabel(getResources().getString(R.string.lamp));
					}

					foundLamps.add(new Pair<>(lamp, "DELETE"));
					// The first new lamp ends this stage and the observer removes itself.
					// Dismissing the dialog here leaves AppUtil.enabled set, so the 4 s task still
					// picks the next step.
					BleManager.getInstance().removeObserver(addLampListener);

					// Sorts by order id in ascending order. Collections.sort is stable, so
					// lamps with equal ids keep their discovery order.
					Collections.sort(foundLamps, new Comparator<Pair<LampDevice, String>>()
					{
						public int compareLamps(Pair<LampDevice, String> f, Pair<LampDevice, String> s)
						{
							return (f.first.getOrderId() < s.first.getOrderId()) ? -1
									: ((f.first.getOrderId() > s.first.getOrderId()) ? 1 : 0);
						}

						@Override
						public int compare(Pair<LampDevice, String> lhs, Pair<LampDevice, String> rhs)
						{
							return compareLamps(lhs, rhs);
						}
					});
					
					runOnUiThread(new Runnable() 
					{
						public void run()
						{
							lampAdapter.notifyDataSetChanged();
			                AppUtil.dismissDialog();
						}
					});
				}
            }
        }

    };

	/**
	 * Second-stage observer. In MODE_ADD the hash check is skipped, but the RSSI threshold always
	 * applies. Unlike addLampListener it neither sorts nor dismisses the dialog.
	 */
	ConnectionCallback scanLampListener = new ConnectionCallback() 
	{
        @Override
        public void onResult(boolean success, LampDevice lamp)
        {
            if((mode == MODE_ADD || lamp.getHash() != -1) && lamp.getRssi() > Settings.hash3Rssi) 
            {
				boolean exists = false;
				for(Pair<LampDevice, String> found : foundLamps)
				{
					if(lamp.equals(found.first))
					{
						exists = true;
					}
				}

				if(!exists)
				{
					if (mode == MODE_ADD)
					{
						lamp.setLabel(getResources().getString(R.string.lamp));
					}

					foundLamps.add(new Pair<>(lamp, "DELETE"));

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							lampAdapter.notifyDataSetChanged();
						}
					});
				}
            }
        }

    };

	/**
	 * Stores the step first so onBackPressed and the next button act on it, then sets the texts
	 * and visibilities for that step; STEP_SUCCESS also schedules leaving the screen.
	 */
	private void showStep(int step)
	{
        this.step = step;

		switch(step)
		{
			case STEP_START: 
			{
				titleText.setText(R.string.activity_force_delete_lamp_text1);
                descriptionText.setText(R.string.activity_force_delete_lamp_text2);
                descriptionText.append("\n" + getString(R.string.activity_force_delete_lamp_text3));
                nextButton.setText(R.string.do_delete_lamp);
				nextButton.setVisibility(View.VISIBLE);
				lampListView.setVisibility(View.INVISIBLE);
				successLayout.setVisibility(View.GONE);

				break;
            }

			case STEP_NO_LAMP: 
			{
                titleText.setText(R.string.activity_add_lamp_text1_no_lamp);
                descriptionText.setText(R.string.activity_add_lamp_text2_no_lamp);
                noticeText.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.do_delete_lamp);
				nextButton.setVisibility(View.VISIBLE);
				lampListView.setVisibility(View.INVISIBLE);
				successLayout.setVisibility(View.GONE);

				break;
			}

			case STEP_LAMP_LIST:
			{
				// The found count fills the title's format argument; three lamps pass the text
				// "3".
				titleText.setText(String.format(getString(R.string.activity_add_lamp_text1_reg_lamp), String.valueOf(foundLamps.size())));
				descriptionText.setText(R.string.activity_add_lamp_text2_reg_lamp);
				noticeText.setVisibility(View.GONE);
				nextButton.setText(R.string.delete_lamp);
				nextButton.setVisibility(View.VISIBLE);
				lampListView.setVisibility(View.VISIBLE);
				successLayout.setVisibility(View.GONE);

				break;
			}

			case STEP_SUCCESS:
			{
				contentsLayout.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						// After 1.5 s of the success view, the new-task flags clear this screen
						// and everything under it, so back cannot return here. MODE_DEFAULT goes
						// to MainActivity and any other mode to PasswordActivity.
						Intent intent = mode == MODE_DEFAULT ? new Intent(DeleteLampActivity.this, MainActivity.class) : new Intent(DeleteLampActivity.this, PasswordActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				}, 1500);

				break;
			}

			default: break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode)
		{
			case 4662:
			{
				// Runs only when the confirmation popup for request 4662 returns RESULT_OK;
				// cancelling leaves the list and step as they were.
				if (resultCode == RESULT_OK)
				{
					ArrayList<LampDevice> lamps = lampAdapter.getSelectedLamps();
					AppUtil.showProgressDialog(this, getString(R.string.connecting), getString(R.string.connecting_guide));
					LampManager.getInstance().applyToLamps(lamps, new ErrorPopupNotifier(this)
					{
						@Override
						public void onError(final int errorCode)
						{
							super.onError(errorCode);

							// errorCode 0 is taken as success and shown on the UI thread. Any
							// other value gets a failure popup that closes after 2 s.
							// super.onError runs first in every case.
							switch (errorCode)
							{
								case 0:
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											showStep(STEP_SUCCESS);
										}
									});
									break;
								}

								default:
								{
									Intent intent = new Intent(DeleteLampActivity.this, PopupActivity.class);
									intent.putExtra("popup_mode", 9);
									intent.putExtra("popup_body_text", "초기화에 실패하였습니다.");
									intent.putExtra("popup_timeout", 2000);
									startActivity(intent);
									break;
								}
							}
						}
					});
				}

				break;
			}

			default:
				break;
		}
    }

	@Override
	public void onBackPressed()
	{
		// STEP_START, STEP_NO_LAMP and the initial -1 leave the screen. From STEP_LAMP_LIST, step
		// - STEP_LAMP_LIST is 2 - 2 = 0, which goes back to STEP_START; from STEP_SUCCESS it goes
		// to STEP_NO_LAMP.
		if(step <= STEP_NO_LAMP)
		{
			super.onBackPressed();
		}
		else
		{
			showStep(step == STEP_LAMP_LIST ? step - STEP_LAMP_LIST : STEP_NO_LAMP);
		}
	}

	@Override
	public void onClick(final View v)
	{
		// 일정 시간 항목을 비 활성화 시킴
		v.setEnabled(false);
		final Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			public void run()
			{
				t.cancel();
				runOnUiThread(new Runnable() 
				{
					public void run()
					{
						try
						{
							v.setEnabled(true);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});

			}
		}, 500);

		switch(v.getId())
		{
			case R.id.btnLeft:
			{
				onBackPressed();
				break;
            }

			// This button closes the screen directly and skips the step-aware back handling.
			case R.id.btnRight2:
			{
				finish();
				break;
			}

			case R.id.btnNext:
			{
                switch(step)
				{
					// The no-lamp step's button searches again, as the start step's does.
					case STEP_NO_LAMP:
					case STEP_START:
					{
						// In MODE_DEFAULT with no stored lamps, the no-lamp step is shown without
						// scanning.
						if (mode == MODE_DEFAULT && LampManager.getInstance().getLamps().size() == 0)
						{
							showStep(STEP_NO_LAMP);
						}
						else
						{
                            foundLamps.clear();
                            // handler was created on the main thread, so both delayed tasks run on
                            // the UI thread. At 4 s this task stops the scan and removes both
                            // observers. It picks the next step only if AppUtil.enabled is still
                            // set, which means the 2 s task found nothing.
                            handler.postDelayed(new Runnable() 
                            {
                                public void run()
                                {
					                BleManager.getInstance().setScanPending(false);
                                    BleManager.getInstance().removeObserver(addLampListener);
                                    BleManager.getInstance().removeObserver(scanLampListener);

									if(AppUtil.enabled)
									{
										AppUtil.enabled = false;
										AppUtil.dismissDialog();

										if (foundLamps.size() > 0)
											showStep(STEP_LAMP_LIST);
										else
											showStep(STEP_NO_LAMP);
									}
                                }

                            }, 4000);

                            // At 2 s the first stage ends: the list is sorted by order id and
                            // scanLampListener takes over, adding later lamps unsorted. If any
                            // lamp was found, the list step is shown at once and AppUtil.enabled
                            // is cleared, so the 4 s task does not switch steps again.
                            handler.postDelayed(new Runnable() 
                            {
								public void run()
								{
									BleManager.getInstance().removeObserver(addLampListener);
									Collections.sort(foundLamps, new Comparator<Pair<LampDevice, String>>()
									{
										public int compareLamps(Pair<LampDevice, String> f, Pair<LampDevice, String> s)
										{
											return (f.first.getOrderId() < s.first.getOrderId()) ? -1
													: ((f.first.getOrderId() > s.first.getOrderId()) ? 1 : 0);
										}

										@Override
										public int compare(Pair<LampDevice, String> lhs, Pair<LampDevice, String> rhs)
										{
											return compareLamps(lhs, rhs);
										}
									});
									BleManager.getInstance().addObserver(scanLampListener);
									lampAdapter.notifyDataSetChanged();

									if(foundLamps.size() > 0)
									{
										AppUtil.enabled = false;
                                        showStep(STEP_LAMP_LIST);
										AppUtil.dismissDialog();
                                    }
								}

                            }, 2000);

                            // The scan is registered and started after both delayed tasks are
                            // queued; AppUtil.enabled marks the search dialog as open for those
                            // tasks to check.
                            BleManager.getInstance().addObserver(addLampListener);
					        BleManager.getInstance().setScanPending(true);
                            AppUtil.showProgressDialog(this, getString(R.string.searching), null);
							AppUtil.enabled = true;
                        }

                        break;
					}
					
					case STEP_LAMP_LIST:
					{
                        // An empty selection only shows a 2 s notice. A non-empty one asks for
                        // confirmation, and the answer comes back in onActivityResult under
                        // request 4662.
                        if(lampAdapter.getSelectedLamps().size() == 0)
						{
                            Intent intent = new Intent(v.getContext(), PopupActivity.class);
                            intent.putExtra("popup_mode", 9);
                            intent.putExtra("popup_body_text", getString(R.string.selected_nothing_lamp));
                            intent.putExtra("popup_timeout", 2000);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else 
                        {
							Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
							intent.putExtra("popup_mode", 4);
							intent.putExtra("popup_body_text", getString(R.string.popup_text_init_lamp));
							startActivityForResult(intent, 4662);
                        }
                        break;
					}
				}

				break;
			}

			default: break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_lamp);
		((GSTActionBar)findViewById(R.id.gstActionbar)).setOnClickListener(this);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_DEFAULT);

		contentsLayout = (LinearLayout)findViewById(R.id.layoutContents);
		successLayout = (LinearLayout)findViewById(R.id.layoutSuccess);
        titleText = (TextView)findViewById(R.id.txt01);
        descriptionText = (TextView)findViewById(R.id.txt02);
        noticeText = (TextView)findViewById(R.id.txt03);
        nextButton = (Button)findViewById(R.id.btnNext);

		foundLamps = new ArrayList<Pair<LampDevice, String>>();
		lampAdapter = new LampListAdapter(this, foundLamps);
		lampListView = (ListView)findViewById(R.id.listViewScanLamp);
		lampListView.setDivider(null);
		lampListView.setDividerHeight(0);
		lampListView.setAdapter(lampAdapter);
        handler = new Handler();

		showStep(STEP_START);
    }
}
