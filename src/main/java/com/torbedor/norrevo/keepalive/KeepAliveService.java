/*
 * A scheduled job handler that, each time the system runs its job, sends NorrevoService a start
 * command so push setup runs again; any failure is logged.
 */
package com.torbedor.norrevo.keepalive;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.torbedor.norrevo.service.NorrevoService;

import zalverel.util.Log2;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class KeepAliveService extends JobService
{
	@Override
	public boolean onStartJob(JobParameters params)
	{
		try
		{
			Log2.log("onStartJob:" + String.valueOf(params.getJobId()));
			Intent norrevo = new Intent(getApplicationContext(), NorrevoService.class);
			norrevo.putExtra(NorrevoService.COMMAND_KEY, NorrevoService.COMMAND_START);
			startService(norrevo);
		}
		catch (Throwable e)
		{
			Log2.logError(e);
		}
		// Returning false tells the system no work is still running, so the job ends as soon as
		// the start request is sent.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}
}
