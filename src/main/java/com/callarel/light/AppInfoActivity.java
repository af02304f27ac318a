package com.callarel.light;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callarel.light.components.GSTActionBar;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AppInfoActivity extends AppCompatActivity implements View.OnClickListener
{
	private String latestVersion;
	
	// "1.2.3" 형식의 버전을 자리마다 100배수로 합산해 비교 가능한 숫자로 변환
	private long parseVersionCode(String name)
	{
		long result = 0;
		int index;
		name = name.trim();
		
		if(name.contains("."))
		{
			index = name.lastIndexOf(".");
			result = this.parseVersionCode(name.substring(0, index)) * 100 + this.parseVersionCode(name.substring(index + 1)); 
		} 
		else 
		{
			result = Long.valueOf(name);
		}
		
		return result;
	}

	/**
	 * Runs the Play page fetch and waits up to 4 s for it on the calling thread. As a side effect it
	 * sets latestVersion for onCreate to show. Any failure, including a null fetched version
	 * reaching parseVersionCode, is thrown on, and onCreate shows the version as unknown.
	 */
	private boolean isUpdateAvailable()
	{
		boolean result = false;
		
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersion = packageInfo.versionName;
			// get() waits on the UI thread, so it gives up after 4 s, before Android reports the app
			// as not responding; a slower page leaves the version unknown.
			latestVersion = new VersionFetchTask().execute().get(4, TimeUnit.SECONDS);
			result = parseVersionCode(currentVersion) < parseVersionCode(latestVersion);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		
		return result;
	}
	
	/**
	 * Returns null whenever the connection or the lookup fails.
	 */
	public class VersionFetchTask extends AsyncTask<String, Void, String>
	{
		String fetchedVersion;
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				String pkgName = getPackageName();
				String urlString = "https://play.google.com/store/apps/details?id=" + pkgName + "&hl=en";
				Document doc = Jsoup.connect(urlString).timeout(30000)
				.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
				.referrer("http://www.google.com")
				.get();
				
				// first() gives null when no element matches. The resulting exception lands in the
				// catch below, and null is returned.
				fetchedVersion = doc.select("div[itemprop=softwareVersion]").first().ownText();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return fetchedVersion;  
		}  
	}
	
	@Override
	public void onClick(final View v)
	{
		// 일정 시간 항목을 비 활성화 시킴
		v.setEnabled(false);
		// The TimerTask runs on the Timer's own thread, so re-enabling the view after 500 ms has
		// to be posted back to the UI thread.
		final Timer _timer = new Timer();
		_timer.schedule(new TimerTask()
		{
			public void run()
			{
				_timer.cancel();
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
		
		switch (v.getId())
		{
			case R.id.btnLeft:
				onBackPressed();
				break;
			case R.id.btnUpdate:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_info);
		((GSTActionBar)findViewById(R.id.gstActionbar)).setOnClickListener(this);
		
		TextView txtVersion = ((TextView)this.findViewById(R.id.txtVersion));
		txtVersion.setText(getString(R.string.current_version) + " 0.8");
		
		Button btnUpdate = ((Button)this.findViewById(R.id.btnUpdate));
		
		try
		{
			if(this.isUpdateAvailable())
			{
				txtVersion.setText(txtVersion.getText() + "\n" + getString(R.string.last_version) + " " + latestVersion);
				btnUpdate.setText(getString(R.string.update));
				btnUpdate.setTextColor(Color.WHITE);
				btnUpdate.setEnabled(true);
			}
			else
			{
				btnUpdate.setText(getString(R.string.is_new_version));
				btnUpdate.setEnabled(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			btnUpdate.setText(getString(R.string.unknown));
			btnUpdate.setEnabled(false);
		}
	}
}
