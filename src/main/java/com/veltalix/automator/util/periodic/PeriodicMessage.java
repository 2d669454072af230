/*
 * Runs a daemon Timer that asks the shared server instance to write its periodic status log, first
 * after five minutes and then every four hours; setupAndRun also runs it once right away on the
 * calling thread, and stop cancels the timer.
 */
package com.veltalix.automator.util.periodic;

import com.veltalix.automator.rest.general.AutomatorServer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeriodicMessage extends TimerTask {

	private final static Logger logger = LogManager.getLogger(PeriodicMessage.class);
	public final static String NAME = "Periodic Message";
	public final static boolean IS_DAEMON = true;
	public final static long INITIAL_DELAY = TimeUnit.MINUTES.toMillis(5);
	public final static long PERIODICITY = TimeUnit.HOURS.toMillis(4);
	protected static PeriodicMessage task = null;
	protected static Timer timer = null;

	public static void setupAndRun() {
		// Cancels any timer left from an earlier call first, so calling setupAndRun again never
		// leaves two timers firing.
		stop();

		task = new PeriodicMessage();
		timer = new Timer(NAME, IS_DAEMON);
		timer.scheduleAtFixedRate(task, INITIAL_DELAY, PERIODICITY);
		
		/*
		 * Run it now :
		 * */
		task.run();
	}

	/*
	 * Methods override the 'run' method in TimerTask
	 * *********************************************** */

	@Override
	public void run() {
		AutomatorServer.serverInstance.periodicStatusLogging();
	}
	
	public static void stop() {
		if (timer != null) {
			logger.info("Stopping PeriodicMessage");
			timer.cancel();
			timer = null;
		}
	}
}
