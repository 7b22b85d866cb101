package com.mimeren;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.mimeren.auth.PendingCode.Platform;
import com.mimeren.bots.BotManager;
import com.mimeren.bots.DiscordBotManager;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletionException;

import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;
import org.mockito.ArgumentCaptor;

/**
 * Runs each job through the plugin as the server stand-in enables it; a Mockito bot stands in for
 * Discord where a code is sent, and players' messages are read from the console they print to.
 */
class AuthCodesPluginTest {

    private static final Path CONFIG = Path.of("plugins/AuthCodes/config.yml");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final BotManager bot = mock(BotManager.class);
    private final CommandSender admin = mock(CommandSender.class);
    private AuthCodesPlugin plugin;
    private Player steve;

    @BeforeEach
    void enable() throws IOException {
        // Without this, a link left by an earlier test would turn Steve's join into a login
        // instead of the link bar.
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(CONFIG.resolveSibling("authcodes.db"));
        System.setOut(new PrintStream(out, true));
        plugin = new AuthCodesPlugin();
        Bukkit.getPluginManager().enablePlugin(plugin);
        // getBot takes the first enabled bot whose platform is discord, and the sends these tests
        // check reach this mock, which sits behind the plugin's own Discord bot.
        when(bot.getPlatform()).thenReturn("discord");
        when(bot.isEnabled()).thenReturn(true);
        plugin.getBots().add(bot);
        when(admin.hasPermission(anyString())).thenReturn(true);
        new Player("Steve").setOp(true);
        // join fires PlayerJoinEvent, so onJoin runs and, with the database empty, Steve gets the
        // link bar that startsAndStops checks.
        steve = Bukkit.join("Steve");
    }

    @AfterEach
    void disable() {
        // quit does nothing for a name that is not online, so both names can be quit whatever the
        // test did.
        Bukkit.quit("Steve");
        Bukkit.quit("Alex");
        Bukkit.getPluginManager().disablePlugin(plugin);
        System.setOut(stdout);
    }

    private void run(CommandSender sender, String... lines) {
        for (String line : lines) {
            Bukkit.dispatchCommand(sender, "authcodes " + line);
        }
    }

    // The stand-in prints what players see to the console.
    private void said(String... texts) {
        // Checks substrings of all output so far, so the order between texts is not checked. A
        // single text that holds a newline and [Steve] proves that two lines came in that order.
        for (String text : texts) {
            assertTrue(out.toString().contains(text), text);
        }
    }

    private String linkCode() {
        return plugin.getAuthManager().getPendingLinkCode(steve.getUniqueId().toString()).getCode();
    }

    private void edit(String from, String to) throws IOException {
        // from must appear verbatim in the file, or the write leaves it unchanged; reload as admin
        // then makes the plugin read it.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
        run(admin, "reload");
    }

    private void link() {
        run(steve, "link discord");
        assertTrue(plugin.getAuthManager().verifyLinkCode(linkCode(), Platform.DISCORD, "1001"));
    }

    private String rejoin() {
        Bukkit.quit("Steve");
        steve = Bukkit.join("Steve");
        // The quit cleared the session, so this join sends a new login code. getValue gives the
        // last message sent to 1001, and stripping the prefix leaves the code.
        ArgumentCaptor<String> sent = ArgumentCaptor.forClass(String.class);
        verify(bot, atLeastOnce()).sendMessage(eq("1001"), sent.capture());
        return sent.getValue().replace("Your login code: ", "");
    }

    @Test
    void startsAndStops() {
        assertTrue(Files.exists(CONFIG.resolveSibling("authcodes.db")));
        // 05:00 is the default 300-second link expiry, and YELLOW marks the link bar.
        said("[Steve] boss bar shown: Link your account: /authcodes link discord | Time left: 05:00 (YELLOW");
        Bukkit.getPluginManager().disablePlugin(plugin);
        said("[Steve] boss bar removed");
        verify(bot).shutdown();
        // After close, the SQLException is wrapped in a CompletionException, which join throws.
        assertThrows(CompletionException.class, () -> plugin.getDatabaseManager().getByUuid("x").join());
    }

    @Test
    void reloadReadsTheEditedConfig() throws IOException {
        edit("Configuration reloaded.", "Reloaded again.");
        verify(admin).sendMessage("Reloaded again.");
        run(Bukkit.join("Alex"), "reload");
        said("[Alex] You do not have permission to do that.");
    }

    @Test
    void linksWithTheCodeSentToTheBot() {
        // These give four answers in turn: usage for no platform, unknown platform for skype, no
        // bot for telegram, then a code for discord.
        run(steve, "link", "link skype", "link telegram", "link discord");
        String code = linkCode();
        // A second link discord while a code is pending repeats the same code, as the second said
        // text checks.
        run(steve, "link discord");
        said("link <discord>\n[Steve] Unknown platform. Use: discord\n[Steve] No bot is running",
                code + " to the discord bot in a direct message within 5 minutes.\n[Steve] Send the code " + code);
        assertTrue(plugin.getAuthManager().verifyLinkCode(code, Platform.DISCORD, "1001"));
        said("[Steve] Your account has been linked.\n[Steve] boss bar removed");

        run(steve, "link discord");
        run(Bukkit.join("Alex"), "link discord");
        said("already linked.\n[Alex] You do not have permission");
    }

    @Test
    void logsInWithTheCodeSentOnJoin() throws IOException {
        link();
        run(steve, "code 123456");
        String code = rejoin();
        // No argument gives usage, a wrong code gives the retry message, and the right code
        // removes the bar; 01:00 is the 60-second login default.
        run(steve, "code", "code x", "code " + code);
        said("[Steve] You have no login code waiting.", "Enter your login code: /authcodes code <code> | Time left: 01:00 (BLUE",
                "A login code was sent to your Discord. Enter it with /authcodes code <code>.\n"
                        + "[Steve] Usage: /authcodes code <code>\n[Steve] Wrong code. Try again.\n[Steve] boss bar removed",
                "[Steve] You are logged in.");
        // The session holds until the player quits.
        assertNull(plugin.getAuthManager().startLogin(steve));

        // With 0 seconds, expiresAt equals the creation time, so isValid's strict less-than fails
        // at once and the code is already expired when entered.
        edit("login-expiry-seconds: 60", "login-expiry-seconds: 0");
        run(steve, "code " + rejoin());
        said("[Steve] Your code has expired. Rejoin for a new one.");
    }

    @Test
    void unlinksYourself() {
        link();
        String code = rejoin();
        // The first unlink comes before the login code and is refused with the permission message.
        // After login the second unlink works, and the third finds nothing linked.
        run(steve, "unlink", "code " + code, "unlink", "unlink");
        said("permission to do that.\n[Steve] boss bar removed", "unlinked.\n[Steve] Your account is not linked.");
    }

    @Test
    void forceUnlinksByName() {
        link();
        Bukkit.quit("Steve");
        run(admin, "forceunlink Steve");
        // The answer may arrive after dispatchCommand returns, so verify waits up to two seconds.
        verify(admin, timeout(2000)).sendMessage("Steve has been unlinked.");
        run(admin, "forceunlink Steve", "forceunlink");
        verify(admin, timeout(2000)).sendMessage("Steve could not be unlinked: no linked account.");
        verify(admin).sendMessage("Usage: /authcodes forceunlink <player>");
    }

    @Test
    void forcesANewCode() {
        run(admin, "forcecode Steve");
        link();
        run(steve, "code " + rejoin());
        run(admin, "forcecode Steve");
        // The two sends to 1001 are the login from rejoin and the one this forcecode asked for.
        verify(bot, times(2)).sendMessage(eq("1001"), anyString());
        said("[Steve] A login code was sent to your Discord.");
        when(bot.isEnabled()).thenReturn(false);
        Bukkit.join("Alex");
        // With the bot disabled, the send for Steve fails. The loop below checks that each answer
        // was sent once, in no particular order.
        run(admin, "forcecode Steve", "forcecode Bob", "forcecode Alex", "forcecode", "code 1");
        for (String answer : List.of("Steve has no linked account.", "A new login code was sent to Steve.",
                "Could not send a code to Steve.", "Bob is not online.", "Alex does not need to log in with a code.",
                "Usage: /authcodes forcecode <player>", "This command can only be used in game.")) {
            verify(admin).sendMessage(answer);
        }
    }

    @Test
    void completesTabs() {
        Player alex = Bukkit.join("Alex");
        var completer = plugin.getCommand("authcodes").getTabCompleter();
        assertEquals(List.of("link", "code", "unlink"), completer.onTabComplete(alex, null, "", new String[] {""}));
        assertEquals(List.of("forceunlink", "forcecode"), completer.onTabComplete(steve, null, "", new String[] {"fo"}));
        assertEquals(List.of("discord"), completer.onTabComplete(alex, null, "", new String[] {"link", "d"}));
        assertEquals(List.of("Steve"), completer.onTabComplete(steve, null, "", new String[] {"forcecode", "st"}));
    }

    private PrivateChannel dm(String text) {
        // Deep stubs return the same mock for each chained call, so the channel taken here is the
        // one the bot replies on.
        MessageReceivedEvent event = mock(MessageReceivedEvent.class, RETURNS_DEEP_STUBS);
        when(event.isFromType(ChannelType.PRIVATE)).thenReturn(true);
        when(event.getAuthor().getId()).thenReturn("1001");
        when(event.getAuthor().getName()).thenReturn("stevecord");
        when(event.getMessage().getContentRaw()).thenReturn(text);
        PrivateChannel channel = event.getChannel().asPrivateChannel();
        ((DiscordBotManager) plugin.getBots().get(0)).onMessageReceived(event);
        return channel;
    }

    @Test
    void answersDirectMessages() throws IOException {
        verify(dm("/start"), timeout(2000)).sendMessage(startsWith("Welcome to AuthCodes bot!"));
        verify(dm("123456")).sendMessage("Invalid code. Request a new one in the game.");
        verifyNoInteractions(dm("hello"));
        run(steve, "link discord");
        verify(dm(linkCode()), timeout(2000)).sendMessage("Account successfully linked to Steve!");
        verify(dm("/start"), timeout(2000)).sendMessage(startsWith("Welcome back, stevecord!\nYour Minecraft account: Steve"));
        verify(dm("/unlink"), timeout(2000)).sendMessage("Your Minecraft account (Steve) has been unlinked.");
        verify(dm("/unlink"), timeout(2000)).sendMessage("No Minecraft account is linked to this Discord account.");
        link();
        edit("discord: []", "discord: ['1001']");
        verify(dm("/unlink"), timeout(2000)).sendMessage("Player Steve has been unlinked.");
    }

    @Test
    void connectsThroughTheConfiguredProxy() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            edit("enabled: false\n  type: SOCKS5", "enabled: true\n  type: HTTP");
            edit("1080\n  username: \"\"\n  password: \"\"", proxy.getLocalPort() + "\n  username: u\n  password: p");
            // initialize blocks while connecting, so it runs on its own thread.
            new Thread(() -> plugin.getBots().get(0).initialize("token")).start();
            try (Socket client = proxy.accept()) {
                // Each token is one HTTP request head, which ends in a blank line.
                Scanner in = new Scanner(client.getInputStream()).useDelimiter("\r\n\r\n");
                assertTrue(in.next().startsWith("CONNECT discord.com:443"));
                // The 407 challenge makes the client send CONNECT again, with Basic credentials
                // built from the u and p set above.
                client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                        + "Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n").getBytes());
                assertTrue(in.next().contains("Proxy-Authorization: Basic dTpw"));
            }
        }
    }
}
