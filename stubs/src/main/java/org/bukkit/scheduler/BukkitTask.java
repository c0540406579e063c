// Stand-in for the game server's API (see README.md): a task on the stand-in server's scheduler.
package org.bukkit.scheduler;

public class BukkitTask {
	
	private final int taskId;
	private final Runnable runnable;
	private final long period;
	private long nextTick;
	private boolean cancelled;
	
	// A period under one tick runs the task once.
	public BukkitTask(int taskId, Runnable runnable, long firstTick, long period) {
		this.taskId = taskId;
		this.runnable = runnable;
		this.nextTick = firstTick;
		this.period = period;
	}
	
	public int getTaskId() {
		return taskId;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	// Runs the task when it is due at this tick; false once it is done or cancelled.
	public boolean runIfDue(long tick) {
		if (!cancelled && tick >= nextTick) {
			if (period < 1) {
				cancelled = true;
			} else {
				nextTick += period;
			}
			runnable.run();
		}
		return !cancelled;
	}

}
