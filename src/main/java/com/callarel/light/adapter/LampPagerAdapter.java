/*
 * Builds one swipeable control page per lamp from the shared lamps list and turns each touch on a
 * page into a LampDevice command. instantiateItem inflates a page and picks its controls from a
 * bit mask built from what the lamp supports. It wires listeners that look up lamps.get(position)
 * when they fire, and records the page's widgets in a LampViewHolder that destroyItem removes
 * again. Slider drags save the lamp through LampManager, queue throttled direct sends on
 * updateHandler, and send once more with a notifier on release. Error codes from a lamp refresh
 * reach popupHandler, which opens PopupActivity with a matching message.
 */
package com.callarel.light.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callarel.light.AlarmActivity;
import com.callarel.light.AutoActivity;
import com.callarel.light.PopupActivity;
import com.callarel.light.R;
import com.callarel.light.SecurityActivity;
import com.callarel.light.TimerActivity;
import com.callarel.light.ble2.ErrorListener;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.components.CustomSeekBar;
import com.callarel.light.components.SeekArc;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.lamp.LampManager;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LampPagerAdapter extends PagerAdapter {
	private String tag = getClass().getSimpleName();
	/**
	 * Widgets of each page currently built, in build order; instantiateItem appends and
	 * destroyItem removes, so it follows the live pages rather than the lamp list.
	 */
	private ArrayList<LampViewHolder> holders;

	private Activity activity;
	private Context context;
	private int lampCount;
	/**
	 * Stored by reference, not copied; getCount and every listener read it when they run, so they
	 * see the list as it is at that moment.
	 */
	protected ArrayList<Pair<Long, LampDevice>> lamps;
	/**
	 * Static, so one drag flag covers all pages and all adapter instances; either slider's
	 * start-touch sets it, release clears it, and it gates the throttled sends.
	 */
	private static boolean tracking = false;
	// Bit flags: 0x01 mood, 0x02 brightness, 0x04 color, 0x08 alarm, 0x10 timer, 0x20 security, 0x40 auto
	private int visibilityFlags = 26;

	/**
	 * Pending text popup state, read only by the default branch of popupHandler and reset after
	 * every message it handles.
	 */
	private boolean popupPending = false;
	private String popupText = "";
	private LampDevice pendingLamp;

	/**
	 * Compared against LampDevice.getMode(); NONE makes the power button refresh all lamps instead
	 * of sending a power command.
	 */
	public final int NONE = -1;
	public final int OFF = 0;
	public final int ON = 1;

	/**
	 * When true, popupHandler adds popup_scan to each popup it builds except the mode 8 guide
	 * popup.
	 */
	private boolean scanOnPopup = true;

	/**
	 * Only one message with this code is queued at a time, which is what throttles slider sends.
	 */
	public final int MSG_UPDATE = 100;

	/**
	 * Created without a Looper argument, so it runs on the thread that built the adapter; arg1 is
	 * a page position, so the send goes to whichever lamp sits at that index when the message
	 * arrives, 100 ms after queuing.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE) {
				// A direct send without a listener while the user is still dragging.
				lamps.get(msg.arg1).second.sendBrightnessDirect(null);
			}
		}
	};

	/**
	 * Codes 1 to 7 each pick an error text and mark (code 7 only a text, in mode 2); while
	 * dont_show_guide_no_connect is false they all show the guide popup in mode 8 instead. Any
	 * other code shows popupText for 2000 ms, and only if popupPending is set.
	 */
	public Handler popupHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			// Runs first for every code, so the progress dialog a command opened is closed even
			// when no popup follows.
			AppUtil.dismissDialog();

			switch (msg.what) {
			case 1:
				Intent popIntent = new Intent(context, PopupActivity.class);
				if (!SettingsStore.getBoolean("dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 3);
					popIntent.putExtra("popup_body_text", context.getString(R.string.passward_activity_popup_text_error_connection));
					popIntent.putExtra("popup_body_mark", context.getString(R.string.passward_activity_popup_text_error_connection_mark));

					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}

				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			case 2:
				popIntent = new Intent(context, PopupActivity.class);
				if (!SettingsStore.getBoolean(
						"dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 3);
					popIntent.putExtra("popup_body_text",
							context.getString(R.string.popup_text_error_protocol_fail));
					popIntent.putExtra(
							"popup_body_mark",
							context.getString(R.string.popup_text_error_protocol_fail_mark));

					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}

				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			case 3:
				popIntent = new Intent(context, PopupActivity.class);

				if (!SettingsStore.getBoolean(
						"dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 3);
					popIntent.putExtra("popup_body_text",
							context.getString(R.string.popup_text_error_timeout_fail));
					popIntent.putExtra("popup_body_mark",
							context.getString(R.string.popup_text_error_timeout_fail_mark));
					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}
				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			case 4:
				popIntent = new Intent(context, PopupActivity.class);

				if (!SettingsStore.getBoolean(
						"dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 3);
					popIntent.putExtra("popup_body_text",
							context.getString(R.string.passward_activity_popup_text_error_password));
					popIntent.putExtra(
							"popup_body_mark",
							context.getString(R.string.passward_activity_popup_text_error_password_mark));
					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}
				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			case 5:
				popIntent = new Intent(context, PopupActivity.class);

				if (!SettingsStore.getBoolean(
						"dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 3);
					popIntent.putExtra("popup_body_text",
							context.getString(R.string.popup_text_error_rssi_fail));
					popIntent.putExtra("popup_body_mark",
							context.getString(R.string.popup_text_error_rssi_fail_mark));

					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}

				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			case 6:
				popIntent = new Intent(context, PopupActivity.class);

				if (!SettingsStore.getBoolean(
						"dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 3);
					popIntent.putExtra("popup_body_text",
							context.getString(R.string.popup_text_error_auth_fail));
					popIntent.putExtra("popup_body_mark",
							context.getString(R.string.popup_text_error_auth_fail_mark));
					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}
				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			case 7:
				popIntent = new Intent(context, PopupActivity.class);

				if (!SettingsStore.getBoolean(
						"dont_show_guide_no_connect", false)) {
					popIntent.putExtra("popup_mode", 8);
				} else {
					popIntent.putExtra("popup_mode", 2);
					popIntent.putExtra("popup_body_text",
							context.getString(R.string.popup_text_error_no_lamp));

					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
				}
				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popIntent);

				break;
			default:
				if (popupPending) {
					popIntent = new Intent(context, PopupActivity.class);
					popIntent.putExtra("popup_mode", 9);
					popIntent.putExtra("popup_body_text", popupText);
					popIntent.putExtra("popup_timeout", 2000);
					if (scanOnPopup) {
						popIntent.putExtra("popup_scan", true);
					}
					popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(popIntent);
				}
				break;
			}
			// Cleared after every message, so a pending text is shown at most once.
			popupPending = false;
			popupText = "";
			pendingLamp = null;

			return true;
		}
	});
	/**
	 * Handed only to LampManager.refreshAll by the power button; each reported code becomes a
	 * popupHandler message of the same value.
	 */
	private ErrorListener lampListener = new ErrorListener()
	{
		@Override
		public void onError(int errorCode) {
			popupHandler.sendEmptyMessage(errorCode);
		}
	};

    /**
     * The activity serves both as the layout inflater source and as the context for intents and
     * strings.
     */
    public LampPagerAdapter(Activity activity, ArrayList<Pair<Long, LampDevice>> lamps) {
        this.activity = activity;
        context = activity;
        this.lamps = lamps;
        lampCount = lamps.size();

        if (holders == null) {
        	holders = new ArrayList();
        } else {
        	holders.clear();
        }

    }

	@Override
	public float getPageWidth(int position) {
		return 1f;
	}

	@Override
	public int getCount() {
		return lamps.size();
	}

	/**
	 * POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so
	 * flags and listeners are recomputed from the current lamps list.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		// Inflated without a parent; container.addView at the end attaches it.
		final ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_main_activity_viewpager, null);

		final RelativeLayout brightnessLayout = (RelativeLayout) layout.findViewById(R.id.layoutBrightness);
		final LinearLayout colorLayout = (LinearLayout) layout.findViewById(R.id.layoutColor);

		final TextView nameText = (TextView) layout.findViewById(R.id.txtName);
		final TextView brightnessText = (TextView) layout.findViewById(R.id.txtBrightness);
		final TextView colorText = (TextView) layout.findViewById(R.id.txtColor);
		final TextView txtNoOption = (TextView) layout.findViewById(R.id.txtNoOption);

		final ImageButton powerButton = (ImageButton) layout.findViewById(R.id.btnLampOnOff);
		final SeekArc brightnessArc = (SeekArc) layout.findViewById(R.id.seekArcBrightness);
		final CustomSeekBar colorBar = (CustomSeekBar) layout.findViewById(R.id.seekBarColor);
		final ImageButton moodButton = (ImageButton) layout.findViewById(R.id.btnMood);
		final ImageButton writeButton = (ImageButton) layout.findViewById(R.id.btnWrite);
		final LinearLayout rootView = (LinearLayout) layout.findViewById(R.id.root_view);
		final LinearLayout optionLayout = (LinearLayout) layout.findViewById(R.id.layoutOption);

		final LinearLayout alarmLayout = (LinearLayout) layout.findViewById(R.id.layoutAlarm);
		final LinearLayout timerLayout = (LinearLayout) layout.findViewById(R.id.layoutTimer);
		final LinearLayout securityLayout = (LinearLayout) layout.findViewById(R.id.layoutSecurity);
		final LinearLayout autoLayout = (LinearLayout) layout.findViewById(R.id.layoutAuto);

        final FrameLayout timerOnLine = (FrameLayout) layout.findViewById(R.id.layoutTimerLine);
        final FrameLayout securityOnLine = (FrameLayout) layout.findViewById(R.id.layoutSecurityLine);
        final FrameLayout autoOnLine = (FrameLayout) layout.findViewById(R.id.layoutAutoLine);
		// Opens the lamp editor popup with the lamp passed as a parcelable; the result for request
		// code 4661 goes to the hosting activity's onActivityResult.
		writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PopupActivity.class);
                intent.putExtra("popup_mode", 6);
                Bundle pramBundle = new Bundle();
                pramBundle.putParcelable("LAMP", lamps.get(position).second);
                intent.putExtra("popup_bundle", pramBundle);
                intent.putExtra("popup_type", "EDIT");
                ((android.app.Activity) context).startActivityForResult(intent, 4661);
            }
        });

		// Reset for each page because the field is shared: 26 is 0x1A, which turns on brightness,
		// alarm and timer; mood adds 0x01, color 0x04, and a sensor 0x60 for security and auto.
		// Example: a lamp with color only gives 26 | 4 = 30 (0x1E).
		visibilityFlags = 26;
		if (lamps.get(position).second.supportsMood() == true) {
            visibilityFlags |= 0x01;
        }
        if (lamps.get(position).second.supportsColor() == true) {
            visibilityFlags |= 0x04;
        }
        if (lamps.get(position).second.supportsSensor() == true) {
            visibilityFlags |= 0x60;
        }

		if ((visibilityFlags & 0x01) == 0x01) {
			moodButton.setVisibility(View.VISIBLE);
			// With the lamp in ON mode the click flips its mood state; in any other mode it marks
			// mood on locally and sends power-on instead.
			moodButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtil.showProgressDialog(activity,
							activity.getString(R.string.connecting),
							activity.getString(R.string.connecting_guide));

					if (lamps.get(position).second.getMode() == ON) {

						if (lamps.get(position).second.isMoodOn() == true) {
							lamps.get(position).second.sendMood(false, new ErrorPopupNotifier(context, true));
						} else {
							lamps.get(position).second.sendMood(true, new ErrorPopupNotifier(context, true));
						}

					} else {
						lamps.get(position).second.setMoodOn(true);
						lamps.get(position).second.sendPowerState(true, new ErrorPopupNotifier(
								context, true));
					}
				}
			});
		} else {
			moodButton.setVisibility(View.INVISIBLE);
		}

		if ((visibilityFlags & 0x02) == 0x02) {
			// Only the low seven bits are shown, so a stored 100 prints as 100% and any higher bit
			// is dropped.
			brightnessText.setText((lamps.get(position).second.getBrightness() & 0x7F) + "%");
			brightnessLayout.setVisibility(View.VISIBLE);
			brightnessArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
				@Override
				public void onProgressChanged(SeekArc _seekArc, int progress, boolean fromUser) {
					// Arc step to percent: 100 / 20 is integer 5, so progress 0 gives 5% and 19
					// gives 100%; intensity is re-set to its own value alongside.
					lamps.get(position).second.setBrightness((progress + 1) * (100 / 20));
					lamps.get(position).second.setIntensity(lamps.get(position).second.getIntensity());
					// update lamp
					LampManager.getInstance().saveLamp(lamps.get(position).second);
					// display
					brightnessText.setText((lamps.get(position).second.getBrightness() & 0x7F) + "%");

					// During a drag only one MSG_UPDATE is queued at a time, so direct sends
					// happen at most about once per 100 ms however fast progress changes; changes
					// outside a drag are only saved and displayed.
					if (isTracking() == true) {
						if (!updateHandler.hasMessages(MSG_UPDATE)) {
							Message msg = new Message();
							msg.what = MSG_UPDATE;
							msg.arg1 = position;
                            updateHandler.sendMessageDelayed(msg, 100);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekArc _seekArc) {
					tracking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekArc _seekArc) {
					// The notifier-backed send happens only for a lamp in ON mode whose status is
					// not -2; otherwise release just ends tracking, with the values already saved
					// locally.
					if (lamps.get(position).second.getStatus() != -2
							&& lamps.get(position).second.getMode() == ON) {
						AppUtil.showProgressDialog(activity,
                                activity.getString(R.string.connecting),
                                activity.getString(R.string.connecting_guide));
                        Log.d(tag, "mSeekBarLampWarmDimLevel onStopTrackingTouch Warm["
                                + (lamps.get(position).second.getBrightness() & 0x7F) + "], Cool["
                                + (lamps.get(position).second.getIntensity() & 0x7F) + "]");

                        // display
                        brightnessText.setText(
                                (lamps.get(position).second.getBrightness() & 0x7F) + "%");
                        lamps.get(position).second.sendBrightness(
                                new ErrorPopupNotifier(context, true));
                    }

					// Cleared last, so progress changes arriving after release no longer queue
					// direct sends.
					tracking = false;
				}
			});
		} else {
			brightnessLayout.setVisibility(View.INVISIBLE);
		}
		if ((visibilityFlags & 0x04) == 0x04) {
			// color
			colorText.setText((lamps.get(position).second.getIntensity() & 0x7F) + "%");
			colorLayout.setVisibility(View.VISIBLE);
			colorBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					lamps.get(position).second.setBrightness(lamps.get(position).second.getBrightness());
					// Bar step to percent at 5 per step: progress 0 gives 0% and 20 gives 100%;
					// brightness is re-set to its own value.
					lamps.get(position).second.setIntensity(progress * (100 / 20));
					// update lamp
					LampManager.getInstance().saveLamp(lamps.get(position).second);
                    Log.d(tag, "mSeekBarLampCoolDimLevel onProgressChanged Warm["
                            + (lamps.get(position).second.getBrightness() & 0x7F) + "], Cool["
                            + (lamps.get(position).second.getIntensity() & 0x7F) + "]");
					// display
					colorText.setText((lamps.get(position).second.getIntensity() & 0x7F) + "%");
					if (isTracking() == true) {
						if (!updateHandler.hasMessages(MSG_UPDATE)) {
							Message msg = new Message();
							msg.what = MSG_UPDATE;
							msg.arg1 = position;
                            updateHandler.sendMessageDelayed(msg, 100);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					tracking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (lamps.get(position).second.getStatus() != -2
							&& lamps.get(position).second.getMode() == ON) {
						AppUtil.showProgressDialog(activity,
                                activity.getString(R.string.connecting),
                                activity.getString(R.string.connecting_guide));
                        Log.d(tag, "mSeekBarLampCoolDimLevel onStopTrackingTouch Warm["
                                + (lamps.get(position).second.getBrightness() & 0x7F) + "], Cool["
                                + (lamps.get(position).second.getIntensity() & 0x7F) + "]");
                        colorText.setText(
                                (lamps.get(position).second.getIntensity() & 0x7F) + "%");
						// Drops any queued throttled update before sending with the notifier, so no
						// delayed direct send follows the release of the bar.
						updateHandler.removeMessages(MSG_UPDATE);
                        lamps.get(position).second.sendBrightness(
                                new ErrorPopupNotifier(context, true));
                    }

					tracking = false;
				}
			});
		} else {
			colorLayout.setVisibility(View.INVISIBLE);
		}

		// 0x78 is alarm, timer, security and auto together; with none of them set the whole option
		// row is replaced by the no-option text.
		if ((visibilityFlags & 0x78) == 0) {
			optionLayout.setVisibility(View.GONE);
			txtNoOption.setVisibility(View.VISIBLE);
		} else {
			optionLayout.setVisibility(View.VISIBLE);
			txtNoOption.setVisibility(View.GONE);

			if ((visibilityFlags & 0x08) == 0x08) {
				alarmLayout.setVisibility(View.VISIBLE);
				alarmLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LampDevice l = lamps.get(position).second;

						AppUtil.showProgressDialog(activity,
								activity.getString(R.string.connecting),
								activity.getString(R.string.connecting_guide));

						// Toggles from the lamp's current alarm flag and resends the stored repeat
						// and time unchanged.
						boolean on = !l.isAlarmOn();

						l.sendAlarm(
                                on,
                                l.getAlarmRepeat(),
                                l.getAlarmTime(),
								new ErrorPopupNotifier(context, true)
						);
					}
				});
				// Long press opens the alarm editor for this lamp, identified by its address.
				alarmLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(v.getContext(), AlarmActivity.class);
						intent.putExtra("ADDRESS", lamps.get(position).second.getAddress());
						v.getContext().startActivity(intent);
						// Returning true consumes the long press, so the click toggle does not also
						// fire when the finger lifts.
						return true;
					}
				});

			} else {
				alarmLayout.setVisibility(View.GONE);
			}

			if ((visibilityFlags & 0x10) == 0x10) {
				timerLayout.setVisibility(View.VISIBLE);
				timerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LampDevice l = lamps.get(position).second;

						AppUtil.showProgressDialog(activity,
								activity.getString(R.string.connecting),
								activity.getString(R.string.connecting_guide));

						// Toggles from the current timer state, keeping the stored timer time.
						boolean on = !l.isTimerActive();

						l.sendTimer(
								on,
								l.getTimerTime(),
								new ErrorPopupNotifier(context, true));
					}
				});
				timerLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(v.getContext(), TimerActivity.class);
						intent.putExtra("ADDRESS", lamps.get(position).second.getAddress());
						v.getContext().startActivity(intent);
						return true;
					}
				});

			} else {
				timerLayout.setVisibility(View.GONE);
			}

			if ((visibilityFlags & 0x20) == 0x20) {
				securityLayout.setVisibility(View.VISIBLE);
				securityLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LampDevice l = lamps.get(position).second;

						AppUtil.showProgressDialog(activity,
								activity.getString(R.string.connecting),
								activity.getString(R.string.connecting_guide));

						boolean on = false;

						// Level 4 sends off and any other level sends on, always with command
						// value 96.
						if (l.getLevel() == 4) {
							on = false;
						} else {
							on = true;
						}

						l.sendSwitchCommand(
								on,
								96,
								new ErrorPopupNotifier(context, true));
					}
				});
				securityLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(v.getContext(), SecurityActivity.class);
						intent.putExtra("ADDRESS", lamps.get(position).second.getAddress());
						v.getContext().startActivity(intent);
						return true;
					}
				});

			} else {
				securityLayout.setVisibility(View.GONE);
			}

			if ((visibilityFlags & 0x40) == 0x40) {
				autoLayout.setVisibility(View.VISIBLE);
				autoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LampDevice l = lamps.get(position).second;

						AppUtil.showProgressDialog(activity,
								activity.getString(R.string.connecting),
								activity.getString(R.string.connecting_guide));

						boolean on = true;

						// Levels 2 and 3 send off and any other level sends on; the command value
						// is 80 when the lamp reports day mode and 88 otherwise.
						if (l.getLevel() == 2
								|| l.getLevel() == 3) {
							on = false;
						} else {
							on = true;
						}

						l.sendSwitchCommand(on,
								(l.isAutoDay()) ? 80 : 88,
								new ErrorPopupNotifier(context, true));

					}
				});
				autoLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(v.getContext(), AutoActivity.class);
						intent.putExtra("ADDRESS", lamps.get(position).second.getAddress());
						v.getContext().startActivity(intent);
						return true;
					}
				});
			} else {
				autoLayout.setVisibility(View.GONE);
			}
		}

		// Falls back to the generic lamp string when the lamp has no label.
		nameText.setText(lamps.get(position).second.getLabel() != null ? lamps.get(position).second
				.getLabel() : activity.getString(R.string.lamp));
		powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled for 500 ms to absorb repeated taps; the one-shot Timer cancels its own
                // thread and re-enables the view through runOnUiThread, since views may only be
                // touched on the UI thread.
                v.setEnabled(false);
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    v.setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, 500);

				AppUtil.showProgressDialog(activity,
                        activity.getString(R.string.connecting),
                        activity.getString(R.string.connecting_guide));
                // With mode NONE no power command is sent; all lamps are refreshed instead, with
                // errors reaching popupHandler through lampListener. ON sends off, and any other
                // mode sends on.
                if (lamps.get(position).second.getMode() == NONE) {
                    LampManager.getInstance().refreshAll(lampListener);
                } else if (lamps.get(position).second.getMode() == ON) {
                    lamps.get(position).second.sendPowerState(false,
                            new ErrorPopupNotifier(context, true));
                } else {
                    lamps.get(position).second.sendPowerState(true,
                            new ErrorPopupNotifier(context, true));
                }

            }
		});

		// One holder is appended per built page. Destroying a page removes its holder from
		// holders.
		final LampViewHolder holder = new LampViewHolder();
		// Keeps the lamp address with the page's widgets, so holders taken from getHolders can be
		// matched to a lamp by address.
		holder.address = lamps.get(position).second.getAddress();
		holder.powerButton = powerButton;
		holder.nameText = nameText;
		holder.moodButton = moodButton;
		holder.colorText = colorText;
		holder.brightnessText = brightnessText;
		holder.brightnessArc = brightnessArc;
		holder.colorBar = colorBar;
		holder.alarmLayout = alarmLayout;
		holder.timerLayout = timerLayout;
		holder.securityLayout = securityLayout;
		holder.autoLayout = autoLayout;
		holders.add(holder);

		container.addView(layout);
		// The layout itself is the page key handed to ViewPager, which isViewFromObject relies on.
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("Tag", "" + container.getChildCount());
		container.removeView((View) object);
		// Walks backwards so a removal does not shift unvisited entries; a holder is matched only
		// by the identity of the power button inside the destroyed page.
		for (int i = holders.size() - 1; i >= 0; i--) {
			if (holders.get(i).powerButton == ((View) object).findViewById(R.id.btnLampOnOff)) {
				holders.remove(i);
			}
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

    /**
     * Returns the live list, not a copy, so changes made through it also change what destroyItem
     * searches.
     */
    public ArrayList<LampViewHolder> getHolders() {
        return holders;
    }
    /**
     * Reads the static flag, so it reports a drag on any page of any adapter.
     */
    public boolean isTracking() {
        return tracking;
    }

}
