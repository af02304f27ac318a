/*
 * Edits the default brightness and color temperature kept in SettingsStore. onCreate loads the
 * stored values into a SeekArc and a CustomSeekBar. Saving writes them back and shows a 2 s notice
 * popup, and when that popup returns under request 4680 the screen closes. The seek listeners do
 * nothing, so the values are read only at save time.
 */
package com.callarel.light;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callarel.light.components.CustomSeekBar;
import com.callarel.light.components.GSTActionBar;
import com.callarel.light.components.SeekArc;
import com.callarel.light.storage.AppUtil;
import com.callarel.light.storage.SettingsStore;

import java.util.Timer;
import java.util.TimerTask;

public class EditDefaultLampValueActivity extends AppCompatActivity implements View.OnClickListener 
{
	public static boolean isFirstRun = true;

	private String screenName = getClass().getSimpleName();
	private TextView brightnessLabel;
	private TextView colorLabel;
	private SeekArc brightnessSeekArc;
	private CustomSeekBar colorSeekBar;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Any result for request 4680 closes the screen whatever resultCode the popup returns, so
        // the user lands back on the previous screen after the notice.
        switch(requestCode)
        {
	        case 4680:
            {
                finish();
            	break;
            }
	        
	        default:
	        	break;
        }
    }
	
	@Override
	public void onClick(final View v)
	{
		// Disables the tapped view for 500 ms; the Timer thread posts the re-enable to the UI
		// thread and cancels itself after its one run.
		v.setEnabled(false);
		final Timer _timer = new Timer();
		_timer.schedule(new TimerTask()
		{
			public void run()
			{
				_timer.cancel();
				runOnUiThread(new Runnable() {
					public void run()
					{
						try
						{
							v.setEnabled(true);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}, 500);

		switch(v.getId()) 
		{
			case R.id.btnLeft:
                onBackPressed();
		        break;	

			case R.id.btnSave:
                // Stored in steps of 5, as BleManager reads it: progress 0 saves 0 (level 1), and
                // the top position 19 saves 95 (level 20).
                SettingsStore.putInt("default_led_level", brightnessSeekArc.getProgress() * 5);
                // Color is stored as the raw bar progress, with no scaling.
                SettingsStore.putInt("default_color_temperature", colorSeekBar.getProgress());
                Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
                intent.putExtra("popup_mode", 9);
                intent.putExtra("popup_body_text", getString(R.string.popup_text_changed_dim_color));
                intent.putExtra("popup_timeout", 2000);
                // Started for a result so that onActivityResult can close this screen once the
                // popup ends.
                startActivityForResult(intent, 4680);
	        	break;
	        	
	        default:
	        	break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_default_lamp_value);
		((GSTActionBar)findViewById(R.id.gstActionbar)).setOnClickListener(this);

		brightnessLabel = (TextView)findViewById(R.id.txtBright);
        colorLabel = (TextView)findViewById(R.id.txtColor);
        brightnessSeekArc = (SeekArc)findViewById(R.id.seekArcBrightness);
        colorSeekBar = (CustomSeekBar)findViewById(R.id.seekbarColor);
        // The stored defaults, read as BleManager reads them: the level in steps of 5.
        brightnessSeekArc.setProgress(SettingsStore.getInt("default_led_level", 95) / 5);
        // With nothing stored, the arc starts at 95 / 5 = 19 and the bar at 10. Integer division
        // drops any remainder, so a stored 97 also shows as 19.
        colorSeekBar.setProgress(SettingsStore.getInt("default_color_temperature", 10));

        brightnessSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekArc seekArc)
            {
                
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc)
            {

            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
            {

            }
        });

        colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// AppUtil's dialog is dismissed whenever this screen pauses, including while the save
		// popup is in front.
		AppUtil.forceDismissDialog();
	}
}
