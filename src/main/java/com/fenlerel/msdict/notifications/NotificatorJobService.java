/*
 * Runs as a scheduled job that, when it fires, sends a broadcast to Notificator whose action is a
 * notification type, with the start day and a request code as extras. scheduleNotification turns a
 * type into a fixed job id, and the running job turns that id back into a type and a request code,
 * so the three switch tables must stay in step. If SerialManager cannot be obtained, the broadcast
 * is deferred to a pending ready listener and the job reports that its work is still running.
 */
package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.fenlerel.msdict.config.SerialManager;

public class NotificatorJobService extends JobService
{
	@Override
	public boolean onStartJob(JobParameters params)
	{
		// False tells JobScheduler the work finished synchronously; the broadcast has already been
		// sent by the time this returns.
		boolean retval = false;

		SerialManager manager = obtainManager(this);

		if (manager != null)
			broadcastNotification(params, manager);
		else
		{
			// True tells the system the work continues after this method returns, here inside the
			// listener below, which reports the job finished once it has sent the broadcast.
			retval = true;
			SerialManager.pendingListeners.add(new SerialManager.OnReadyListener()
			{
				@Override
				public void onReady()
				{
					// The outer manager was null, so the instance is fetched again once
					// SerialManager signals it is ready.
					SerialManager manager = SerialManager.getInstance();
					broadcastNotification(params, manager);
					jobFinished(params, false);
				}
			});
		}

		return retval;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return false;
	}

	private void broadcastNotification(JobParameters params, SerialManager manager)
	{
		int jobID = params.getJobId();
		int requestCode = requestCodeOf(jobID);
		Notificator.NotificationType type = notificationTypeOf(jobID);

		int startDay;

		// Only a null manager reaches the fallback, so the extra then holds today's day rather
		// than the stored start day.
		if (manager != null)
			startDay = manager.getStartDay();
		else
			startDay = SerialManager.currentDay();

		Intent intent = new Intent(this, Notificator.class);

		// Example: job id 1201 gives action WOTD's string form and request code 1.
		intent.setAction(type.toString());
		intent.putExtra("INSTALL_DAY", startDay);
		intent.putExtra("not_used_request_code", requestCode);

		sendBroadcast(intent);
	}

	/**
	 * Uses the existing instance if there is one, otherwise initializes and fetches again; any
	 * exception during initialization yields null so the caller defers the work.
	 */
	private SerialManager obtainManager(Context context)
	{
		SerialManager manager = null;

		manager = SerialManager.getInstance();

		if (manager == null)
		{
			try
			{
				SerialManager.initialize(context);
				manager = SerialManager.getInstance();
			}
			catch (Exception e)
			{
				manager = null;
			}
		}

		return manager;
	}

	/**
	 * Latency is time minus now, and the deadline is five minutes later; for a time ten minutes
	 * ahead that is 600000 ms and 900000 ms. A job already pending under the same type's id is
	 * left as is, so repeated calls for one type do nothing until that job has run. Persisted jobs
	 * survive a reboot.
	 */
	public static void scheduleNotification(Context context, int startDay, long time, Notificator.NotificationType type)
	{
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		long now = System.currentTimeMillis();

		int jobId = jobIdOf(type);
		// The component is named by its class string, so a rename of this class must update it.
		ComponentName componentName =
				new ComponentName(context, "com.fenlerel.msdict.notifications.NotificatorJobService");

		JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
				.setMinimumLatency(time - now)
				.setOverrideDeadline((time - now) + (DateUtils.MINUTE_IN_MILLIS * 5))
				.setPersisted(true);

		JobInfo existing = scheduler.getPendingJob(jobId);

		if (existing == null)
		{
			JobInfo info = builder.build();

			if (info != null)
				scheduler.schedule(info);
		}
	}

	/**
	 * Each type gets its own id from 1200 to 1205, so different types never replace each other's
	 * pending job; a type outside the switch yields -1.
	 */
	private static int jobIdOf(Notificator.NotificationType type)
	{
		int jobId = -1;
		switch (type)
		{
			case None:
			{
				jobId = 1200;
				break;
			}
			case WOTD:
			{
				jobId = 1201;
				break;
			}
			case Personal:
			{
				jobId = 1202;
				break;
			}
			case Bulk:
			{
				jobId = 1203;
				break;
			}
			case Trial:
			{
				jobId = 1204;
				break;
			}
			case Ad:
			{
				jobId = 1205;
				break;
			}
		}
		return jobId;
	}

	/**
	 * Inverse of jobIdOf; any unrecognized id falls back to None.
	 */
	private static Notificator.NotificationType notificationTypeOf(int jobID)
	{
		Notificator.NotificationType type = Notificator.NotificationType.None;

		switch (jobID)
		{
			case 1200:
			{
				type = Notificator.NotificationType.None;
				break;
			}
			case 1201:
			{
				type = Notificator.NotificationType.WOTD;
				break;
			}
			case 1202:
			{
				type = Notificator.NotificationType.Personal;
				break;
			}
			case 1203:
			{
				type = Notificator.NotificationType.Bulk;
				break;
			}
			case 1204:
			{
				type = Notificator.NotificationType.Trial;
				break;
			}
			case 1205:
			{
				type = Notificator.NotificationType.Ad;
				break;
			}
		}

		return type;
	}

	/**
	 * Request codes do not follow id order: for example 1202 (Personal) gives 5 and 1203 (Bulk)
	 * gives 2; an unknown id gives -1.
	 */
	private static int requestCodeOf(int jobID)
	{
		int requestCode = -1;

		switch (jobID)
		{
			case 1200:
			{
				requestCode = 0;
				break;
			}
			case 1201:
			{
				requestCode = 1;
				break;
			}
			case 1202:
			{
				requestCode = 5;
				break;
			}
			case 1203:
			{
				requestCode = 2;
				break;
			}
			case 1204:
			{
				requestCode = 4;
				break;
			}
			case 1205:
			{
				requestCode = 3;
				break;
			}
		}

		return requestCode;
	}
}
