package it.galdelin.novisclocktower;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import app.screens.CalendarEventsTask;
import app.screens.ConnectivityUtils;

import java.util.concurrent.ExecutionException;

/**
 * Scheduled job that starts a calendar events fetch on a worker thread.
 */
public class EventJobService extends JobService {

    boolean running = false;
    boolean cancelled = false;

    /** Esegue il fetch del server e lo invoca in background richiamado CalendarEventsTask.
     */
    private void finishJob(JobParameters jobParameters) {
        CalendarEventsTask eventsTask;

        // The Calendar client is built once, when the job runs, and passed to the task.
        eventsTask = new CalendarEventsTask(getApplicationContext(), ConnectivityUtils.calendarService(this));

        // The worker thread waits for the fetch, so the job ends only when the task is done.
        try {
            eventsTask.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            Log.d("Log-EJS", "Job interrupted: " + e);
        }

        Log.d("Log-EJS", "Job finished!");
        running = false;
        // false: the job is not rescheduled. This is called on the worker thread once the task
        // is done.
        jobFinished(jobParameters, false);
    }

    /**
     * Esegue il fetch in un thread .
     */
    private void runInBackground(final JobParameters jobParameters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishJob(jobParameters);
            }
        }).start();
    }


    /**
     * Must run on UI thread.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("Log-EJS", "Job started!");
        running = true;
        runInBackground(jobParameters);
        // Did we send the job to another thread (returns true)
        // or are we done already (returns false).
        return running;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("Log-EJS", "Job cancelled before being completed.");
        cancelled = true;
        // Re-schedule?
        boolean needsReschedule = running; // Only needed if running in the background.
        jobFinished(jobParameters, needsReschedule);
        return needsReschedule;
    }
}
