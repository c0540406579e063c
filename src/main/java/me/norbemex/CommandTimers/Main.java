/*
 * Runs console commands on timers kept in the data file: "every" timers repeat at a fixed period
 * and "once" timers run a single time. onEnable prepares the data file and reschedules stored
 * timers through enableEvery and enableOnce, which hand the remaining delay to every or once,
 * while onCommand adds, lists, removes and toggles timers. Each timer lives under
 * timers.<type>.<id> with its text time, period in ms, start_time, command and the runnable_id of
 * its task. Tasks read the shared data config on each run, so removing an entry or changing
 * enabled takes effect without touching the task.
 */
package me.norbemex.CommandTimers;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin {
	
	/**
	 * Static so the anonymous runnables in every and once reach the same data config that command
	 * handling edits.
	 */
	public static DataManager data;

	@Override
	public void onEnable() {
		// Writes the bundled config.yml only when none exists, so the messages and settings read
		// below are present.
		this.saveDefaultConfig();
		data = new DataManager(this);
		// A missing enabled key defaults to true; an explicit false only prints the startup
		// notice, and timers are still scheduled, since their tasks check the flag each time they
		// fire.
		if (data.getConfig().get("enabled") == null) {
			data.getConfig().set("enabled", true);
		} else {
			if (data.getConfig().getBoolean("enabled") != true) {
				for (String msg : this.getConfig().getStringList("messages.disabledOnStartup")) {
					System.out.print(ChatColor.translateAlternateColorCodes('&', msg));
				}
			}
		}
		// Both sections must exist before enableEvery and enableOnce, which call getKeys on them
		// without a null check.
		if (data.getConfig().getConfigurationSection("timers.every") == null) {
			data.getConfig().createSection("timers.every");
		}
		if (data.getConfig().getConfigurationSection("timers.once") == null) {
			data.getConfig().createSection("timers.once");
		}
		data.saveConfig();
		// Bukkit tasks do not survive a restart, so timers are rebuilt on every start from the
		// stored start_time and time_ms.
		enableEvery();
		enableOnce();
	}
	
	@Override
	public void onDisable() {}
	
	/**
	 * Every handled path returns true; false comes back only for another label or a single unknown
	 * argument, which lets Bukkit show the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (label.equalsIgnoreCase("commandtimers") || label.equalsIgnoreCase("ct")) {
			
			if (args.length == 0) {
				if (sender.hasPermission("commandstimer.help")) {
					for (String msg : this.getConfig().getStringList("messages.help")) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
					}
				} else {
					for (String msg : this.getConfig().getStringList("messages.nopermission")) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
					}
				}
				return true;
			}
			
			// The remove test lets "remove <type> <id>" reach the remove handler; any other call
			// with two or more arguments goes to the add branch below. A single unknown word
			// matches nothing here and falls through to return false.
			if (args.length == 1 || args[0].equalsIgnoreCase("remove")) {
				if (args[0].equalsIgnoreCase("help")) {
					if (sender.hasPermission("commandstimer.help")) {
						for (String msg : this.getConfig().getStringList("messages.help")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("reload")) {
					if (sender.hasPermission("commandstimer.reload")) {
						this.reloadConfig();
						// Both the message config and the data file are reread from disk;
						// scheduled tasks are not rebuilt, so their delay and period stay as they
						// were.
						data.reloadConfig();
						for (String msg : this.getConfig().getStringList("messages.reload")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("disable")) {
					if (sender.hasPermission("commandtimers.disable")) {
						
						// Disabling only flips the stored flag; tasks stay scheduled and skip
						// their command while it is false.
						if (data.getConfig().getBoolean("enabled") == true) {
							data.getConfig().set("enabled", false);
							data.saveConfig();
							for (String msg : this.getConfig().getStringList("messages.disabled")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
							}
							return true;
						} else {
							for (String msg : this.getConfig().getStringList("messages.alreadyDisabled")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
							}
							return true;
						}
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("enable")) {
					if (sender.hasPermission("commandtimers.enable")) {
						
						if (data.getConfig().getBoolean("enabled") == false) {
							data.getConfig().set("enabled", true);
							data.saveConfig();
							for (String msg : this.getConfig().getStringList("messages.enabled")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
							}
							return true;
						} else {
							for (String msg : this.getConfig().getStringList("messages.alreadyEnabled")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
							}
							return true;
						}
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("list")) {
					if (sender.hasPermission("commandtimers.list")) {
						list(sender, "every");
						list(sender, "once");
						return true;
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				}
				if (args[0].equalsIgnoreCase("remove")) {
					if (sender.hasPermission("commandtimers.remove")) {
						if (args.length == 1) {
							// Without arguments the listing sends clickable chat components, which
							// only a player can use, so the console gets a plain notice instead.
							if (!(sender instanceof Player)) {
								for (String msg : this.getConfig().getStringList("messages.remove.console")) {
									sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
								}
								return true;
							}
							removeTime(sender, "every");
							removeTime(sender, "once");
							return true;
						} else if (args.length == 3){
							try {
								// Here args[1] is the type and args[2] the id, as put into the
								// click event by removeTime. For an unknown id, command and time
								// are null, String.replace then throws on the first message line,
								// and the catch answers with alreadyRemoved.
								String command = data.getConfig().getString("timers." + args[1] + "." + args[2] + ".command");
								String time = data.getConfig().getString("timers." + args[1] + "." + args[2] + ".time");
								// Clearing the section is what stops the task: its next run finds
								// no section and cancels itself.
								data.getConfig().set("timers." + args[1] + "." + args[2], null);
								data.saveConfig();
								for (String msg : this.getConfig().getStringList("messages.remove." + args[1] + "Done")) {
									sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%cmd%", command).replace("%time%", time)));
								}
								return true;
							} catch(Exception e) {
								for (String msg : this.getConfig().getStringList("messages.alreadyRemoved")) {
									sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
								}
								return true;
							}
							
						} else {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /commandtimers remove"));
							return true;
						}
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				}
			} else if (args.length >= 2) {
				// Stays empty when the first word is neither every nor once; the permission test
				// below then fails on the type check and the sender gets nopermission.
				String type = "";
				if (args[0].equalsIgnoreCase("every")) {
					type = "every";
				} else if (args[0].equalsIgnoreCase("once")) {
					type = "once";
				}
				
				if (args.length >= 3) {
					if (sender.hasPermission("commandtimers." + type) && (type == "every" || type == "once")) {
						String time = args[1];
						long time_ms;
						
						try {
							// Units are one trailing letter: "10m" gives 10 * 60000 = 600000 ms
							// and "2d" gives 2 * 86400000 = 172800000 ms. Anything but a whole
							// number once the letter is removed, such as "1.5h", makes parseLong
							// throw and is reported as invalidTime.
							if (time.endsWith("d")) {
								time_ms = Long.parseLong(time.replace("d", "")) * 1000l * 60l * 60l * 24l;
							} else if (time.endsWith("h")) {
								time_ms = Long.parseLong(time.replace("h", "")) * 1000l* 60l * 60l;
							} else if (time.endsWith("m")) {
								time_ms = Long.parseLong(time.replace("m", "")) * 1000l * 60l;
							} else if (time.endsWith("s")) {
								time_ms = Long.parseLong(time.replace("s", "")) * 1000l;
							} else {
								for (String msg : this.getConfig().getStringList("messages.invalidTime")) {
									sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
								}
								return true;
							}
						} catch(Exception e) {
							for (String msg : this.getConfig().getStringList("messages.invalidTime")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
							}
							return true;
						}
						
						String command = "";
						
						// Arguments from index 2 on are joined with single spaces, so "/ct every
						// 5m say hello there" stores "say hello there".
						for (int x = 2; x < args.length; x++) {
							command += args[x];
							if (x != args.length-1) {
								command += " ";
							}
						}

						// Saved as the period's starting point, which enableEvery, enableOnce,
						// list and removeTime subtract from the current time.
						long start_time = System.currentTimeMillis();
						// Time "10m" and command "say hi" give "10m--say-hi". The id is the config
						// key, so adding the same time and command twice hits alreadyExists. A dot
						// would split the key's path, so it becomes "_".
						String id = time + "--" + command.replace(" ", "-").replace(".", "_");
						
						if (data.getConfig().getConfigurationSection("timers." + type + "." + id) == null) {
							data.getConfig().createSection("timers." + type + "." + id);
							data.getConfig().set("timers." + type + "." + id + ".time", time);
							data.getConfig().set("timers." + type + "." + id + ".time_ms", time_ms);
							data.getConfig().set("timers." + type + "." + id + ".start_time", start_time);
							data.getConfig().set("timers." + type + "." + id + ".command", command);
							data.saveConfig();
							
							// The entry is saved before scheduling because every reads time_ms
							// back from the data config.
							if (type == "every") {
								every(id, time_ms);
							} else if (type == "once") {
								once(id, time_ms);
							}
							
							for (String msg : this.getConfig().getStringList("messages." + type)) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%time%", time).replace("%cmd%", command)));
							}
							return true;
						} else {
							for (String msg : this.getConfig().getStringList("messages.alreadyExists")) {
								sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
							}
							return true;
						}
					} else {
						for (String msg : this.getConfig().getStringList("messages.nopermission")) {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
						}
						return true;
					}
				} else {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&cUsage: /commandtimers " + type + " {time} {command}"));
					return true;
				}
				
			}
		}
		return false;
	}
	
	/**
	 * For each stored repeating timer, finds how far the clock is into its current period and
	 * schedules the first run for the rest of it. Example: period 600000 ms, last start 1500000 ms
	 * ago; the loop leaves 300000, so the first run is 300000 ms away. A period of 0 skips the
	 * loop so it cannot spin forever.
	 */
	public void enableEvery() {
		long time_now = System.currentTimeMillis();
		data.getConfig().getConfigurationSection("timers.every").getKeys(false).forEach((timer) -> {
			long difference = time_now - data.getConfig().getLong("timers.every." + timer + ".start_time");
			long time_ms = data.getConfig().getLong("timers.every." + timer + ".time_ms");
			long total_difference = difference;
			while (time_ms > 0 && difference > time_ms) {
				difference -= time_ms;
			}
			// The rest of the current period, after the whole periods missed while offline.
			long time_left = time_ms - difference;
			// More than a whole period since the last start means at least one run fell while the
			// server was down; missed runs are not replayed, only logged when logOffline in the
			// data file is true.
			if (total_difference > time_ms) {
				if (data.getConfig().getBoolean("timers.logOffline")) {
					String command = data.getConfig().getString("timers.every." + timer + ".command");
					System.out.print("[CommandTimers] An 'every' timer to run: " + command + "was set off while the server was offline");
				}
			}
			every(timer, time_left);
		});
	}
	
	/**
	 * A one-shot timer whose delay ran out while the server was down is deleted without running
	 * its command; otherwise it is rescheduled for what remains, only when continueOnce in
	 * config.yml is true. Example: delay 600000 ms, set 200000 ms ago, gives time_left 400000.
	 */
	public void enableOnce() {
		long time_now = System.currentTimeMillis();
		data.getConfig().getConfigurationSection("timers.once").getKeys(false).forEach((timer) -> {
			long difference = time_now - data.getConfig().getLong("timers.once." + timer + ".start_time");
			long time_ms = data.getConfig().getLong("timers.once." + timer + ".time_ms");
			long time_left = time_ms - difference;
			if (difference > time_ms) {
				if (data.getConfig().getBoolean("timers.logOffline")) {
					String command = data.getConfig().getString("timers.once." + timer + ".command");
					System.out.print("[CommandTimers] An 'once' timer to run: " + command + "was set off while the server was offline");
				}
				data.getConfig().set("timers.once." + timer, null);
				data.saveConfig();
				
			} else {
				// When continueOnce is false the entry stays in the data file without a task, so
				// it still shows in list until removed.
				if (this.getConfig().getBoolean("timers.continueOnce")) {
					once(timer, time_left);
				}
			}
		});
	}
	
	/**
	 * Prints the header for one type, then one fullMsg block per timer with %time_left% as raw
	 * milliseconds left from start_time, or None when the section has no keys. The count sits in a
	 * one-element array because the lambda can only capture effectively final locals.
	 */
	public void list(CommandSender sender, String type) {
		
		for (String msg : this.getConfig().getStringList("messages.remove." + type + "Header")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
		}
		int[] count = new int[] { 0 };
		data.getConfig().getConfigurationSection("timers." + type).getKeys(false).forEach((timer) -> {
			
			long time_ms = data.getConfig().getLong("timers." + type + "." + timer + ".time_ms");
			long time_now = System.currentTimeMillis();
			
			long difference = time_now - data.getConfig().getLong("timers." + type + "." + timer + ".start_time");
			long time_left = time_ms - difference;
			
			for (String msg : this.getConfig().getStringList("messages.remove.fullMsg")) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%time%", data.getConfig().getString("timers." + type + "." + timer + ".time")).replace("%cmd%", data.getConfig().getString("timers." + type + "." + timer + ".command")).replace("%time_left%", time_left + "")));
			}
			
			count[0]++;
		});
		if (count[0] == 0) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6None"));
		}
	}
	
	public void removeTime(CommandSender sender, String type) {
		
		// One component is built from config.yml and reused; its click event is reset for each
		// timer just before it is sent, so each send carries that timer's remove command.
		TextComponent message = ClickableMessage.message(this.getConfig());
		
		for (String msg : this.getConfig().getStringList("messages.remove." + type + "Header")) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
		}
		int[] count = new int[] { 0 };
		data.getConfig().getConfigurationSection("timers." + type).getKeys(false).forEach((timer) -> {
			
			long time_ms = data.getConfig().getLong("timers." + type + "." + timer + ".time_ms");
			long time_now = System.currentTimeMillis();
			
			long difference = time_now - data.getConfig().getLong("timers." + type + "." + timer + ".start_time");
			long time_left = time_ms - difference;
			
			// The section's getName is the timer's id, giving for example "/commandtimers remove
			// every 10m--say-hi", which onCommand handles as the three-argument remove.
			message.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/commandtimers remove " + type + " " + data.getConfig().getConfigurationSection("timers." + type + "." + timer).getName()));
			
			for (String msg : this.getConfig().getStringList("messages.remove.fullMsg")) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg.replace("%time%", data.getConfig().getString("timers." + type + "." + timer + ".time")).replace("%cmd%", data.getConfig().getString("timers." + type + "." + timer + ".command")).replace("%time_left%", time_left + "")));
			}
			
			sender.spigot().sendMessage(message);
			count[0]++;
		});
		if (count[0] == 0) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6None"));
		}
	}
	
	// Schedules a repeating timer
	public void every(String id, long time_until) {
		// time_until is the delay before the first run and time_ms the period, both in ms. Ticks
		// come from whole seconds: time_until / 1000 is long division, so 90500 ms becomes 90 s
		// and then 1800 ticks at 20 per second.
		long time_ms = data.getConfig().getLong("timers.every." + id + ".time_ms");
		BukkitTask task = new BukkitRunnable() {
			@Override
			public void run() {
				// While disabled the task keeps its schedule but does nothing, so enabling again
				// resumes at the same rhythm without rescheduling.
				if (data.getConfig().getBoolean("enabled") == true) {
					ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
					// The stored runnable_id must match this task's id: a removed entry, or a
					// newer task scheduled under the same id, makes this one cancel itself rather
					// than run alongside it.
					if (
							data.getConfig().getConfigurationSection("timers.every." + id) != null
							&& data.getConfig().getInt("timers.every." + id + ".runnable_id") == getTaskId()
						) {
						
						// Resetting start_time on each run lets enableEvery and list measure the
						// remaining time from the latest run.
						long start_time = System.currentTimeMillis();
						
						data.getConfig().set("timers.every." + id + ".start_time", start_time);
						data.saveConfig();
						
						String command = data.getConfig().getString("timers.every." + id + ".command");
						Bukkit.dispatchCommand(console, command);
					} else {
						cancel();
					}
				}
			}
		}.runTaskTimer(this, Math.round(time_until / 1000) * 20, Math.round(time_ms / 1000) * 20);
		// The task id is known only after scheduling; this stored value is what the check inside
		// run compares against.
		data.getConfig().set("timers.every." + id + ".runnable_id", task.getTaskId());
		data.saveConfig();
	}
	
	// Schedules a one-shot timer
	public void once(String id, long time_until) {
		// Same ownership check as every, and the delay is floored to whole seconds before becoming
		// ticks in the same way; after the command runs the entry is deleted, so the record ends
		// with the task.
		BukkitTask task = new BukkitRunnable() {
			@Override
			public void run() {
				if (data.getConfig().getBoolean("enabled") == true) {
					ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
					if (
							data.getConfig().getConfigurationSection("timers.once." + id) != null
							&& data.getConfig().getInt("timers.once." + id + ".runnable_id") == getTaskId()
						) {
					
						
						String command = data.getConfig().getString("timers.once." + id + ".command");
						Bukkit.dispatchCommand(console, command);
						
						data.getConfig().set("timers.once." + id, null);
						data.saveConfig();
					} else {
						cancel();
					}
				}
			}
		}.runTaskLater(this, (Math.round(time_until / 1000) * 20));
		// Stores the id that the check inside run compares with its own, so only this task may run
		// and delete the entry.
		data.getConfig().set("timers.once." + id + ".runnable_id", task.getTaskId());
		data.saveConfig();
	}
	
	

}
