package com.misatix.android.lovenotes;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.shadows.ShadowLooper;

/** Starts the backend stand-in (which starts prosody) once per test JVM, and waits for the app's threads. */
final class Servers {
	static final File DATA = new File("target/backend");

	/**
	 * Also forgets what an earlier test left in the app's static state: its number and account,
	 * and a template refresh whose end the earlier test did not wait for.
	 */
	static synchronized void start() throws Exception {
		appThreadsEnded();
		templateRefreshDone();
		XMPPTransfer.CloseConnection();
		XMPPPhonenumber.DeletePhonenumber(false);
		App.XMPPGlobals.setPhonenumberForSettingsSummary(""); // no change waits for a settings screen
		XMPPPhonenumber.mAlert = null;
		XMPPPhonenumber.authorizationPWFromUser1 = XMPPPhonenumber.authorizationPWFromUser2 = null; // no code dialog pending
		ChatViewActivity.isActive = false; // no chat screen of an earlier test is open
		ChatViewActivity.lastActiveTime = 0;
		if (listening(443) && listening(5222))
			return;
		Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"backend.NotesBackend", DATA.getPath(), "target/tls").redirectErrorStream(true)
				.redirectOutput(new File("target/backend.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		waitFor(() -> listening(443) && listening(5222));
	}

	static void templateRefreshDone() throws Exception {
		Field refreshing = TemplateManager.class.getDeclaredField("serverTaskRunning");
		refreshing.setAccessible(true);
		refreshing.setBoolean(null, false);
	}

	/**
	 * Refreshes the app's templates from the template host until the sheet is listed; first the
	 * template store is set up in this test's app folder, as a fresh process does.
	 */
	static void refreshTemplatesUntil(int sheet) throws Exception {
		templateRefreshesEnded();
		TemplateManager.reInit();
		for (int attempt = 0; ; attempt++) {
			templateRefreshDone();
			TemplateManager.actualizeCategories(App.getContext());
			try {
				waitFor(() -> TemplateManager.sheetTemplates.stream().anyMatch(template -> template.id == sheet));
				templateRefreshesEnded();
				return;
			} catch (AssertionError e) {
				if (attempt == 2)
					throw e;
			}
		}
	}

	/** No refresh, the test's own or one a screen started, still changes the template list. */
	static void templateRefreshesEnded() throws Exception {
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith("TemplateManager$FromServerTask"))));
	}

	/** Background work an earlier test's screens left running. */
	static void appThreadsEnded() throws Exception {
		java.util.List<String> names = java.util.Arrays.asList("XMPPTransfer", "SendPNGetJid", "SendWaitingNote", "Unregister", "block_user", "XMPP_push_noti", "XMPP_del_temp");
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> names.contains(thread.getName())); i++)
			Thread.sleep(100);
	}

	/** A file the backend keeps in its data folder, "" while it has none. */
	static String backendFile(String name) throws Exception {
		File file = new File(DATA, name);
		return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath())) : "";
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Logs the app in with its current account, as its sender thread would; a connection that an
	 * earlier account's thread left behind is closed first.
	 */
	static void login() throws Exception {
		int[] rounds = {0};
		waitFor(() -> {
			XMPPTCPConnection connection = App.XMPPGlobals.getXMPPConnection();
			boolean mine = connection != null && connection.isAuthenticated()
					&& connection.getUser().toString().startsWith(App.XMPPGlobals.getMyXmppJid() + "@");
			if (!mine && rounds[0]++ % 30 == 0) {
				XMPPTransfer.CloseConnection();
				XMPPTransfer.StartXmpp();
			}
			return mine;
		});
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
