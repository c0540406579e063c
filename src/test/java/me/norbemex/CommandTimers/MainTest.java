/*
 * Drives the CommandTimers plug-in end to end: each test calls start to build a new server whose
 * printed lines collect in out, then issues commands and compares the captured lines with the
 * messages read from the plug-in's config.yml. Timer runs are observed by advancing ticks and
 * counting the "Server ran:" lines printed for commands that no plug-in registered. Saved state is
 * checked by reading data.yml back from disk. The helpers type, messages and runs use server or
 * plugin, so start must come first.
 */
package me.norbemex.CommandTimers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in through the stand-in server as a server does, types its commands and advances
 * server ticks (20 a second).
 */
class MainTest {
	
	/**
	 * JUnit supplies a new empty folder for each test, so no test sees another's config.yml or
	 * data.yml.
	 */
	@TempDir
	File plugins;
	final List<String> out = new ArrayList<>();
	Server server;
	JavaPlugin plugin;
	
	/**
	 * Must match the name in plugin.yml, since load builds the data folder from that name.
	 */
	File folder() {
		return new File(plugins, "CommandTimers");
	}
	
	void start() throws Exception {
		server = new Server(out::add);
		// The test class loader finds the plug-in's plugin.yml on the test classpath.
		plugin = server.load(getClass().getClassLoader(), plugins);
	}
	
	// What the sender was sent, or the server printed, while the command ran.
	List<String> type(CommandSender sender, String line) {
		// Cleared first so that only lines printed by this one command are returned.
		out.clear();
		server.dispatchCommand(sender, line);
		// A copy, because the next call clears out.
		return new ArrayList<>(out);
	}
	
	List<String> type(String line) {
		return type(server.getConsoleSender(), line);
	}
	
	List<String> messages(String key) {
		List<String> lines = new ArrayList<>();
		for (String line : plugin.getConfig().getStringList("messages." + key)) {
			// config.yml keeps & codes, while senders receive section-sign codes, so both sides
			// are compared in the translated form.
			lines.add(ChatColor.translateAlternateColorCodes('&', line));
		}
		// A missing key would give an empty list on both sides and a comparison that always
		// passes.
		assertFalse(lines.isEmpty(), key);
		return lines;
	}
	
	YamlConfiguration data() {
		// Reads the file afresh on each call, so it shows what the plug-in last saved.
		return YamlConfiguration.loadConfiguration(new File(folder(), "data.yml"));
	}
	
	// How often the server ran the command in the next ticks.
	int runs(int ticks, String command) {
		out.clear();
		server.tick(ticks);
		// dispatchCommand prints this line only for labels no plug-in registered, so each match is
		// one run of the timer's command.
		return Collections.frequency(out, "Server ran: " + command);
	}
	
	@Test
	void firstStartSavesConfigAndData() throws Exception {
		start();
		assertTrue(new File(folder(), "config.yml").isFile());
		assertTrue(data().getBoolean("enabled"));
		// The sections exist but are empty, rather than absent.
		assertEquals(0, data().getConfigurationSection("timers.every").getKeys(false).size());
		assertEquals(0, data().getConfigurationSection("timers.once").getKeys(false).size());
	}
	
	@Test
	void helpNeedsPermission() throws Exception {
		start();
		assertEquals(messages("help"), type("ct"));
		assertEquals(messages("help"), type("commandtimers help"));
		Player player = new Player("player", false);
		for (String line : new String[] { "ct", "ct help" }) {
			// A non-op player holds no permission, and each line reaches the output with the
			// player's "player: " prefix.
			assertEquals(messages("nopermission").stream().map(msg -> "player: " + msg).toList(), type(player, line));
		}
	}
	
	@Test
	void reloadReadsConfigAgain() throws Exception {
		start();
		File config = new File(folder(), "config.yml");
		// Edits the file on disk so that the message can only come from a fresh read.
		Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("CommandTimers reloaded.", "Fresh"));
		assertEquals(List.of("\u00a7aFresh"), type("ct reload"));
	}
	
	@Test
	void disableStopsTimersAndEnableResumes() throws Exception {
		start();
		type("ct every 1s say hi");
		assertEquals(messages("disabled"), type("ct disable"));
		assertFalse(data().getBoolean("enabled"));
		// 40 ticks are 2 s, two periods of the 1 s timer, yet nothing runs.
		assertEquals(0, runs(40, "say hi"));
		assertEquals(messages("alreadyDisabled"), type("ct disable"));
		assertEquals(messages("enabled"), type("ct enable"));
		assertTrue(data().getBoolean("enabled"));
		// Once enabled again, the 1 s timer runs within the next 20 ticks.
		assertEquals(1, runs(20, "say hi"));
		assertEquals(messages("alreadyEnabled"), type("ct enable"));
	}
	
	@Test
	void everyStoresAndRepeatsTimer() throws Exception {
		start();
		long before = System.currentTimeMillis();
		// Runs before the call is taken, so start_time cannot be earlier.
		assertEquals(List.of("\u00a7aRunning \u00a7esay hi \u00a7aevery \u00a7e2s\u00a7a."), type("ct every 2s say hi"));
		YamlConfiguration data = data();
		assertEquals("2s", data.getString("timers.every.2s--say-hi.time"));
		assertEquals(2000, data.getLong("timers.every.2s--say-hi.time_ms"));
		assertTrue(data.getLong("timers.every.2s--say-hi.start_time") >= before);
		assertEquals("say hi", data.getString("timers.every.2s--say-hi.command"));
		// 2 s is 40 ticks: nothing in ticks 1 to 39, one run at tick 40, then one more by tick 80.
		assertEquals(0, runs(39, "say hi"));
		assertEquals(1, runs(1, "say hi"));
		assertEquals(1, runs(40, "say hi"));
		
		// An unknown unit and a non-numeric amount both give invalidTime.
		assertEquals(messages("invalidTime"), type("ct every 2w say hi"));
		assertEquals(messages("invalidTime"), type("ct every twos say hi"));
		assertEquals(messages("alreadyExists"), type("ct every 2s say hi"));
		assertEquals(List.of("\u00a7cUsage: /commandtimers every {time} {command}"), type("ct every 2s"));
	}
	
	@Test
	void onceRunsOnceAndRemovesItself() throws Exception {
		start();
		type("ct once 1s say bye");
		assertEquals(0, runs(19, "say bye"));
		assertEquals(1, runs(1, "say bye"));
		// After its run the once timer's entry is gone from data.yml.
		assertNull(data().getConfigurationSection("timers.once.1s--say-bye"));
		assertEquals(0, runs(40, "say bye"));
	}
	
	@Test
	void listShowsTimersOrNone() throws Exception {
		start();
		type("ct every 2m say hi");
		type("ct every 3m tp 1.5 64 2.5");
		List<String> lines = type("ct list");
		assertEquals(messages("remove.everyHeader").get(0), lines.get(0));
		// Each entry shows its time, its command and then a part in parentheses that is not
		// checked.
		assertTrue(lines.get(1).startsWith("\u00a7e2m \u00a7fsay hi \u00a77("), lines.get(1));
		assertTrue(lines.get(2).startsWith("\u00a7e3m \u00a7ftp 1.5 64 2.5 \u00a77("), lines.get(2));
		assertEquals(List.of(messages("remove.onceHeader").get(0), "\u00a76None"), lines.subList(3, 5));
	}
	
	@Test
	void removeSendsClickablesToPlayersOnly() throws Exception {
		start();
		type("ct every 2s say hi");
		type("ct once 1m say bye");
		List<String> lines = type(new Player("player", true), "ct remove");
		// Players get a clickable entry per timer, printed as its text followed by the click
		// command in brackets.
		assertTrue(lines.contains("player: [Remove] [/commandtimers remove every 2s--say-hi]"), lines.toString());
		assertTrue(lines.contains("player: [Remove] [/commandtimers remove once 1m--say-bye]"), lines.toString());
		assertEquals(messages("remove.console"), type("ct remove"));
	}
	
	@Test
	void removeOneDeletesAndStopsTimer() throws Exception {
		start();
		type("ct every 2s say hi");
		// A leading slash is accepted, as a click on the entry sends it.
		assertEquals(List.of("player: \u00a7aRemoved: \u00a7esay hi \u00a7aevery \u00a7e2s\u00a7a."), type(new Player("player", true), "/commandtimers remove every 2s--say-hi"));
		assertNull(data().getConfigurationSection("timers.every.2s--say-hi"));
		// 80 ticks would hold two periods, so no run proves the task was stopped.
		assertEquals(0, runs(80, "say hi"));
		assertEquals(messages("alreadyRemoved"), type("ct remove every 2s--say-hi"));
	}
	
	@Test
	void restartReschedulesTimers() throws Exception {
		// Taken before writing, so each start_time is an exact offset from it.
		long now = System.currentTimeMillis();
		folder().mkdirs();
		Files.writeString(new File(folder(), "data.yml").toPath(), String.join("\n",
				"timers:",
				"  every:",
				// Last run 2.25 periods ago: next run after the 1.5 s left of this period, taken in whole
				// seconds as 20 ticks, not at once.
				"    2s--say-hi: {time: 2s, time_ms: 2000, start_time: " + (now - 4500) + ", command: say hi}",
				// A zero period: scheduled again, not counted down for ever.
				"    0s--say-zero: {time: 0s, time_ms: 0, start_time: " + (now - 4500) + ", command: say zero}",
				"  once:",
				"    1s--say-late: {time: 1s, time_ms: 1000, start_time: " + (now - 5000) + ", command: say late}",
				"    3s--say-bye: {time: 3s, time_ms: 3000, start_time: " + now + ", command: say bye}",
				""));
		// Fails rather than hangs if loading a timer never finishes.
		assertTimeoutPreemptively(Duration.ofSeconds(10), this::start);
		// The once timer due 4 s before loading is deleted at start and never runs.
		assertNull(data().getConfigurationSection("timers.once.1s--say-late"));
		assertEquals(0, runs(19, "say hi"));
		assertEquals(1, runs(1, "say hi"));
		// Due 3 s, or 60 ticks, after start; ticks 21 to 60 hold its one run.
		assertEquals(1, runs(40, "say bye"));
		assertEquals(0, runs(200, "say late"));
		// After 260 ticks the zero-period timer still runs, once in a single tick.
		assertEquals(1, runs(1, "say zero"));
	}

}
