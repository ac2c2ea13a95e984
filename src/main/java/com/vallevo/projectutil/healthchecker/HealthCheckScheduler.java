/*
 * Holds a list of health check tasks and polls them from a loop. About once a second, the loop
 * passes the current time to each task's launchCheck and leaves the task to decide whether it is
 * due. main runs that loop on a separate thread and serves the same task collection as an HTML
 * status page through an HTTP server on port 4242, so the page and the loop share the task
 * objects. The constructor creates the tasks, each with its own interval, label, page link, target
 * URL and credentials.
 */
package com.vallevo.projectutil.healthchecker;

import com.vallevo.projectutil.http.HttpServer;
import com.vallevo.projectutil.http.RequestHandler;

import java.util.ArrayList;
import java.util.Collection;

public class HealthCheckScheduler extends Thread {
	
	/**
	 * Filled in the constructor; getTasks hands out this same collection rather than a copy.
	 */
	private final Collection<HealthCheckTask> tasks=new ArrayList<HealthCheckTask>();
	private boolean exitFlag=false;		
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final int DEFAULT_INTERVAL = 10 * 60 * 1000;
    
	/**
	 * Tasks built with a null user and password send no Authorization header.
	 */
	public HealthCheckScheduler() {
		
		// The added offsets range from 1 to 14.5 seconds. Every task is due in the first round,
		// but afterwards tasks with different offsets fall due at different times, because each
		// next slot is the launch time plus the task's own interval.
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+11500, "Minex", "http://strike.site.example:8080/minexweb/main", "http://strike.site.example:8080/minexweb/debug.jsp", null, null));
		tasks.add(new StrikeServerCheckTask(DEFAULT_INTERVAL+12500, "Minex Strike server CSS", "http://strike.site.example:2112/monitor", "http://strike.site.example:2112/xmlmon", "admin", "<strike-password>"));
		tasks.add(new StrikeServerCheckTask(DEFAULT_INTERVAL+13500, "Minex Strike server CPS", "http://strike.site.example:2114/monitor", "http://strike.site.example:2114/xmlmon", "admin", "<strike-password>"));
		tasks.add(new StrikeServerCheckTask(DEFAULT_INTERVAL+14500, "Minex Strike server EPS", "http://strike.site.example:2116/monitor", "http://strike.site.example:2116/xmlmon", "admin", "<strike-password>"));

		tasks.add(new StrikeServerCheckTask(DEFAULT_INTERVAL, "Strike server (local demo)", "http://demo.site.example:1112/monitor", "http://demo.site.example:1112/xmlmon", "admin", "<demo-password>"));		
		tasks.add(new StrikeServerCheckTask(DEFAULT_INTERVAL, "Strike server (official Catch demo)", "http://strike.site.example:1111/monitor", "http://strike.site.example:1111/xmlmon", "admin", "<strike-password>"));
		tasks.add(new StrikeServerCheckTask(DEFAULT_INTERVAL+13000, "Strike server (official Pitch demo)", "http://strike.site.example:1115/monitor", "http://strike.site.example:1115/xmlmon", "admin", "<strike-password>"));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+12000, "Key generator", "https://keygen.site.example:2435/", "https://keygen.site.example:2435/", "keygen-user", "<keygen-password>"));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+12000, "Fungo engine", "http://strike.site.example:3333/monitor", "http://strike.site.example:3333/xmlmon", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+12000, "Fungo web app", "http://strike.site.example:8080/fungoweb/main", "http://strike.site.example:8080/fungoweb/debug.jsp", null, null));		
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+11000, "Card game", "http://strike.site.example:8080/mpcard/debug.jsp", "http://strike.site.example:8080/mpcard/debug.jsp", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+11000, "Ball game", "http://strike.site.example:8080/ballgame/debug.jsp", "http://strike.site.example:8080/ballgame/debug.jsp", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+10000, "Company site", "http://site.example/", "http://site.example/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+9000, "Dev zone", "http://devzone.site.example/", "http://devzone.site.example/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+8000, "Images", "http://images.site.example/", "http://images.site.example/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+7000, "Docs", "http://docs.site.example/", "http://docs.site.example/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+6000, "Services", "http://services.site.example/", "http://services.site.example/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+5000, "Download", "http://download.site.example/", "http://download.site.example/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+4000, "Install archives", "http://archives.site.example/install/", "http://archives.site.example/install/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+3000, "Upgrade archives", "http://archives.site.example/upgrade/", "http://archives.site.example/upgrade/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+2000, "Webstart archives", "http://archives.site.example/webstart/", "http://archives.site.example/webstart/", null, null));
		tasks.add(new WebServerCheckTask(DEFAULT_INTERVAL+1000, "Devforum", "http://devforum.site.example/", "http://devforum.site.example/", null, null));
	}
	
	void startScheduling() {
		start();
	}
	
	@Override
	public void run() {
		System.out.println("HealthCheckScheduler.run");
		while(!exitFlag) {
			for (HealthCheckTask task:tasks) {
				// Time is read per task, so tasks later in the list can get a slightly later time
				// than earlier ones.
				long time=System.currentTimeMillis();
				task.launchCheck(time);
			}
			try {
				// The one-second pause bounds how late a due check starts. An interrupt only cuts
				// a pause short, and the loop goes on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {				
			}
		}		
	}

	public Collection<HealthCheckTask> getTasks() {		
		return tasks;
	}		

	public static void main(String[] args) {
		
		HealthCheckScheduler checkScheduler=new HealthCheckScheduler();
		// The scheduler is passed as a Runnable to a new thread, so its run loop executes there
		// while this thread goes on to set up the HTTP server.
		Thread thread=new Thread(checkScheduler);
		thread.start();
		HttpServer server=new HttpServer(4242);
		RequestHandler handler=new HealthCheckHtmlFrontend(checkScheduler.getTasks());
		server.addRequestHandler(handler);
		server.await();		
	}
	

}
