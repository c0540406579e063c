// Stand-in for the game server's API (see README.md): a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
	
	private BukkitTask task;
	
	// Delays and periods are in ticks; a repeating task runs at least every tick.
	public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
		task = Bukkit.getServer().schedule(this, delay, Math.max(1, period));
		return task;
	}
	
	public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
		task = Bukkit.getServer().schedule(this, delay, 0);
		return task;
	}
	
	public int getTaskId() {
		return task.getTaskId();
	}
	
	public void cancel() {
		task.cancel();
	}

}
