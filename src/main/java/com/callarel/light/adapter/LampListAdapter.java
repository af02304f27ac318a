/*
 * Binds a list of (lamp, mode) pairs to rows of one layout, and the mode string picks what a tap
 * does. "EDIT" rows open an edit popup, "FORCE_DELETE" rows toggle selection at once, "DELETE"
 * rows toggle it only after queryRegInfo answers with code 0, and any other mode offers
 * registration after the same check. Selections accumulate in one list shared by all rows, which
 * the host reads through getSelectedLamps. Popups are launched with startActivityForResult on the
 * host activity, so results for request codes 4661 and 4659 return to that activity, not to this
 * adapter.
 */
package com.callarel.light.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.light.PopupActivity;
import com.callarel.light.R;
import com.callarel.light.ble2.ErrorPopupNotifier;
import com.callarel.light.lamp.LampDevice;
import com.callarel.light.storage.AppUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LampListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Each pair's second value is the mode compared in getView; it must not be null, since equals
     * is called on it.
     */
    private ArrayList<Pair<LampDevice,String>> items;
    /**
     * Lamps toggled on in FORCE_DELETE and DELETE rows; membership is tested with contains and
     * remove, so LampDevice.equals decides which entries match.
     */
    private ArrayList<LampDevice> selectedLamps;
    private Context context;

    public LampListAdapter(Activity activity, ArrayList<Pair<LampDevice,String>> items){
        this.activity = activity;
        // The application context is kept to build the notifiers and the register popup intent.
        this.context = activity.getApplicationContext();
        this.inflater = activity.getLayoutInflater();
        this.items = items;
        this.selectedLamps = new ArrayList<LampDevice>();
    }

    /**
     * Returns the live list, not a copy, so later taps change what the caller holds.
     */
    public ArrayList<LampDevice> getSelectedLamps() {
        return selectedLamps;
    }

    @Override
    public int getCount(){
        return items.size();
    }

    /**
     * getItem yields null and getItemId yields 0 for every position, so neither identifies a row.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position){
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are recycled, so every branch below resets the text, color, icon visibility,
        // background and click listener for this row, and the select modes its selected state.
        if(convertView==null)
            convertView = inflater.inflate(R.layout.listview_scanlight, null);
        final LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.layoutScanLampItem);
        final TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
        final ImageView imgSelect = (ImageView) convertView.findViewById(R.id.imgSelect);

        // The branches are checked in order, and any mode other than the three named ones falls
        // through to the final register branch.
        if (items.get(position).second.equals("EDIT")) {
            // The lamp is captured when the row is bound, so the click acts on the lamp this row
            // was bound for.
            final LampDevice lamp = items.get(position).first;
            txtTitle.setText(lamp.getLabel() + " " + activity.getString(R.string.do_edit));
            txtTitle.setTextColor(activity.getResources().getColorStateList(R.color.btn_lamp_text));
            imgSelect.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(R.drawable.btn_lamp_style);
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // Re-enable the view after 500 ms to ignore repeated taps
                    v.setEnabled(false);
                    final Timer t = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            LampListAdapter.this.activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        v.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    };
                    t.schedule(tt, 500);

                    Intent intent = new Intent(activity, PopupActivity.class);
                    intent.putExtra("popup_mode", 6);

                    Bundle bundle = new Bundle();
                    // The lamp travels as a Parcelable inside a nested bundle, with its group id
                    // as a separate extra.
                    bundle.putParcelable("LAMP", lamp);
                    intent.putExtra("popup_bundle", bundle);
                    intent.putExtra("popup_type", "EDIT");
                    intent.putExtra("GROUP_ID", lamp.getGroupId());
                    activity.startActivityForResult(intent, 4661);
                }
            });
        } else if (items.get(position).second.equals("FORCE_DELETE")) {
            final LampDevice lamp = items.get(position).first;
            txtTitle.setText(lamp.getLabel());
            txtTitle.setTextColor(activity.getResources().getColorStateList(R.color.btn_lamp_text));
            imgSelect.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(R.drawable.btn_lamp_style);
            // Restores the row's selected look from the shared list, so a recycled view shows the
            // state of its new lamp.
            layout.setSelected(selectedLamps.contains(lamp));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Same 500 ms tap guard as the EDIT branch.
                    v.setEnabled(false);
                    final Timer t = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            LampListAdapter.this.activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        v.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    };
                    t.schedule(tt, 500);

                    // Toggles the lamp in the shared list and the row's selected state together,
                    // so the two stay in step.
                    if (selectedLamps.contains(lamp)) {
                        selectedLamps.remove(lamp);
                        layout.setSelected(false);
                    }
                    else {
                        selectedLamps.add(lamp);
                        layout.setSelected(true);
                    }
                }
            });
        } else if (items.get(position).second.equals("DELETE")) {
            txtTitle.setText(items.get(position).first.getLabel());
            txtTitle.setTextColor(activity.getResources().getColorStateList(R.color.btn_lamp_text));
            imgSelect.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(R.drawable.btn_lamp_style);
            layout.setSelected(selectedLamps.contains(items.get(position).first));
            // Unlike FORCE_DELETE, this branch keeps the position and looks the lamp up in items
            // at click time.
            final int itemPosition = position;
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    v.setEnabled(false);
                    final Timer t = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            LampListAdapter.this.activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        v.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    };
                    t.schedule(tt, 500);
                    // The progress dialog is shown before the query is sent.
                    AppUtil.showProgressDialog(activity, activity.getString(R.string.connecting), activity.getString(R.string.connecting_guide));
                    final LampDevice target = items.get(itemPosition).first;
                    // A DELETE row toggles only after queryRegInfo reports code 0. Every code
                    // still goes to super.onError first.
                    target.queryRegInfo(new ErrorPopupNotifier(context) {
                        @Override
                        public void onError(final int errorCode) {
                            super.onError(errorCode);
                            switch (errorCode) {
                                case 0:

                                    // The toggle is posted to the UI thread because it changes a
                                    // view's selected state.
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (selectedLamps.contains(target)) {
                                                selectedLamps.remove(target);
                                                layout.setSelected(false);
                                            }
                                            else {
                                                selectedLamps.add(target);
                                                layout.setSelected(true);
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                }
            });
        } else {
            txtTitle.setText(items.get(position).first.getLabel() + " 등록하기");
            txtTitle.setTextColor(activity.getResources().getColorStateList(R.color.btn_lamp_text));
            // The selection marker is hidden; taps on these rows do not touch selectedLamps.
            imgSelect.setVisibility(View.INVISIBLE);
            layout.setBackgroundResource(R.drawable.btn_lamp_style);
            final int itemPosition = position;
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    v.setEnabled(false);
                    final Timer t = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            LampListAdapter.this.activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        v.setEnabled(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    };
                    t.schedule(tt, 500);
                    AppUtil.showProgressDialog(activity, activity.getString(R.string.connecting), activity.getString(R.string.connecting_guide));
                    final LampDevice target = items.get(itemPosition).first;
                    // Registration proceeds only when queryRegInfo reports code 0.
                    target.queryRegInfo(new ErrorPopupNotifier(context) {
                        @Override
                        public void onError(final int errorCode) {
                            super.onError(errorCode);
                            switch (errorCode) {
                                // Only code 0 opens the popup; other codes stop after
                                // super.onError.
                                case 0:
                                    // Built from the application context but started through the
                                    // activity, whose onActivityResult receives request 4659 with
                                    // the lamp in the nested bundle.
                                    Intent intent = new Intent(context, PopupActivity.class);
                                    intent.putExtra("popup_mode", 4);
                                    intent.putExtra("popup_body_text", activity.getString(R.string.popup_text_register_lamp));

                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("LAMP", target);
                                    intent.putExtra("popup_bundle", bundle);
                                    activity.startActivityForResult(intent, 4659);
                                    break;
                            }
                        }
                    });
                }
            });
        }

        // The same view, possibly a recycled one, is returned after its fields were reset above.
        return convertView;
    }

}
