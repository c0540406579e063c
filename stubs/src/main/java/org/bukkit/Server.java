// Stand-in for the game server (see README.md). It loads plug-in jars, feeds them the commands
// typed on standard input and runs their scheduled tasks at 20 ticks a second.
//   java -jar server-standin-1.0.jar <plug-in jar>...
// A line is a console command; "player <command>" runs it as the online player "player", who
// holds every permission. "stop", or the end of the input, disables the plug-ins and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
	
	private final Consumer<String> out;
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	// Command labels and aliases, in lower case, to the plug-in that registered them.
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final List<BukkitTask> tasks = new ArrayList<>();
	private long tick;
	private int lastTaskId;
	
	// Everything the server prints goes to out, one line at a time.
	public Server(Consumer<String> out) {
		this.out = out;
		Bukkit.server = this;
	}
	
	public static void main(String[] args) throws Exception {
		PrintStream stdout = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		Server server = new Server(stdout::println);
		for (String jar : args) {
			URLClassLoader loader = new URLClassLoader(new URL[] { new File(jar).toURI().toURL() }, Server.class.getClassLoader());
			server.load(loader, new File("plugins"));
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			Thread.sleep(50);
			server.tick(1);
			for (String line = lines.poll(); line != null; line = lines.poll()) {
				line = line.trim();
				if (line.equals("stop") || line.equals("/stop")) {
					server.plugins.forEach(JavaPlugin::onDisable);
					return;
				} else if (line.startsWith("player ")) {
					server.dispatchCommand(new Player("player", true), line.substring(7));
				} else if (!line.isEmpty()) {
					server.dispatchCommand(server.console, line);
				}
			}
		}
	}
	
	/**
	 * Loads the plug-in whose plugin.yml the loader finds: creates its main class with the data
	 * folder plugins/&lt;name&gt;, registers its commands and their aliases, and enables it.
	 */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File(pluginsFolder, (String) description.get("name")));
		Map<String, Map<String, Object>> pluginCommands = (Map<String, Map<String, Object>>) description.get("commands");
		pluginCommands.forEach((label, command) -> {
			commands.put(label.toLowerCase(), plugin);
			for (String alias : (List<String>) command.getOrDefault("aliases", List.of())) {
				commands.put(alias.toLowerCase(), plugin);
			}
		});
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}
	
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}
	
	public void print(String line) {
		out.accept(line);
	}
	
	/**
	 * Hands a command line (a leading "/" allowed) to the plug-in that registered its label, or
	 * prints it as a command the server ran.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null) {
			print("Server ran: " + String.join(" ", words));
			return false;
		}
		if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage("/" + words[0]);
		}
		return true;
	}
	
	// Starts the task after delay ticks, the next tick at the soonest.
	public BukkitTask schedule(Runnable runnable, long delay, long period) {
		BukkitTask task = new BukkitTask(++lastTaskId, runnable, tick + Math.max(1, delay), period);
		tasks.add(task);
		return task;
	}
	
	// Runs count ticks, each running the tasks that are due.
	public void tick(int count) {
		for (int i = 0; i < count; i++) {
			tick++;
			for (BukkitTask task : new ArrayList<>(tasks)) {
				if (!task.runIfDue(tick)) {
					tasks.remove(task);
				}
			}
		}
	}

}
