/*
 * Base for health checks that run each check on its own thread and keep a short history of result
 * sets along with run counters. A polling caller invokes launchCheck with the current time. That
 * method uses nextSchedule and whether the worker thread is still alive to choose between starting
 * run, counting a missed slot or doing nothing. run opens a fresh result set, hands it to the
 * subclass's performCheck, and records failures, exceptions and elapsed time in it. Readers such
 * as the status page see only the newest set, through synchronized getters, while the worker
 * thread fills it.
 */
package com.vallevo.projectutil.healthchecker;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.LinkedList;

public abstract class AbstractHealthCheckTask implements HealthCheckTask,Runnable {

	private String label=null;	
	private long interval=0;
	private long nextSchedule=-1;
	private long lastSchedule=-1;
	private int missedSchedules=0;
	private int doneSchedules=0;
	private Thread currentThread=null;	
	/**
	 * History of per-run result sets, oldest first. The constructor seeds one set so getLast()
	 * always has an element, and addNewResultSet caps the list at eleven.
	 */
	private final LinkedList<HealthCheckTaskResultSet> resultSets = new LinkedList<HealthCheckTaskResultSet>();
	private String link=null;
	private String userName=null;
	private String password=null;
	/**
	 * Counts runs that threw, or whose collected results were not all OK.
	 */
	private int errorCount=0;
	
	public AbstractHealthCheckTask() {
		addNewResultSet();
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public long getNextSchedule() {
		return nextSchedule;
	}

	@Override
	public long getLastSchedule() {
		return lastSchedule;
	}

	@Override
	public int getErrorCount() {
		return errorCount;
	}

	@Override
	public int getMissedSchedules() {
		return missedSchedules;
	}
	
	@Override
	public int getDoneSchedules() {
		return doneSchedules;
	}
	
	@Override
	public synchronized long getLastResponseTime() {
		return this.resultSets.getLast().getLastResponseTime();
	}
	
	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#launchCheck(long)
	 */
	@Override
	public void launchCheck(long time) {	
		// nextSchedule starts at -1, so the first call always gets past this test.
		if (time<nextSchedule)
			return;
		// A check that is still running leaves nextSchedule unchanged, so the next call that is
		// due tries again and counts again.
		if(isWaiting()) {
			missedSchedules++;
			return;
		}		
		lastSchedule=time;
		currentThread=new Thread(this);
		currentThread.start();
		// The next slot is measured from this launch time: launched at 5000 with interval 600000
		// gives 605000.
		nextSchedule=time+interval;			
	}
	
	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#isWaiting()
	 */
	@Override
	public boolean isWaiting() {
		return currentThread!=null && currentThread.isAlive();
	}

	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#getLabel()
	 */
	@Override
	public String getLabel() {
		return label;
	}

	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#getLink()
	 */
	@Override
	public String getLink() {		
		return link;
	}

	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#getLastResults()
	 */
	@Override
	public synchronized Collection<HealthCheckResult> getLastResults() {
		return resultSets.getLast().getResults();
	}	
	
	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#wasOk()
	 */	
	@Override
	public synchronized boolean wasOk() {
		// An exception message on the newest set overrides its results. A set with no results yet,
		// as during a running check, counts as OK.
		HealthCheckTaskResultSet last = resultSets.getLast();
		String ex = last.getLastException();
		if(ex != null)
			return false;
		return last.wasOk();
	}
	 
	/* @see com.vallevo.projectutil.healthchecker.HealthCheckTask#getLastException()
	 */	
	@Override
	public synchronized String getLastException() {
		HealthCheckTaskResultSet last = resultSets.getLast();
		return last.getLastException();
	}	

	/* @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		long t=System.currentTimeMillis();
		// The new set becomes the newest one before the check starts, so readers see it empty,
		// with response time -1, while the check runs.
		HealthCheckTaskResultSet newSet = addNewResultSet();
		try {			
			performCheck(newSet);
			// doneSchedules counts only runs that returned without throwing.
			doneSchedules++;
			if(!newSet.wasOk())
				errorCount++;
		} catch(Exception ex) {
			ex.printStackTrace();			
			newSet.setLastException(ex.getMessage());
			errorCount++;
		} 				
		// Elapsed milliseconds, covering both the check and any failure handling.
		newSet.setLastResponseTime(System.currentTimeMillis()-t);		
	}

	private synchronized HealthCheckTaskResultSet addNewResultSet() {
		// Trimming happens before the add, so the list holds at most eleven sets: eleven become
		// ten, then the new one makes eleven.
		if(resultSets.size()>10) {
			resultSets.removeFirst();
		}
		HealthCheckTaskResultSet newSet = new HealthCheckTaskResultSet();
		resultSets.add(newSet);
		return newSet;
	}

	public void setUser(String username, String password) {
		this.userName = username;
		this.password = password;
	}
	
	/**
	 * Subclasses report each sub-result through the collector; any exception they throw is caught
	 * by run.
	 */
	abstract void performCheck(ResultCollector collector) throws Exception;

	protected void setAuthHeader(HttpURLConnection urlConnection) {
		// No header is set unless both the user name and the password were given.
		if(this.userName == null || this.password == null)
			return;
		StringBuilder credentialsBuilder = new StringBuilder();
		credentialsBuilder.append(this.userName);
		credentialsBuilder.append(":");
		credentialsBuilder.append(this.password);
		// HTTP Basic scheme: the word Basic followed by the encoded "user:password" pair, trimmed.
		urlConnection.setRequestProperty("Authorization", "Basic "+ new String(Base64Util.encode(credentialsBuilder.toString())).trim());
	}
}
