package com.zenlavio.web;

import com.zenlavio.factfinder.ui.console.CommandLineAuthUI;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseType;
import com.zenlavio.ms.auth.FactFinderLoginModule;
import com.zenlavio.ms.rmi.ClientType;
import com.zenlavio.ms.rmi.MsLogin;
import com.zenlavio.ms.rmi.RServer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.server.Server;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Test support: starts the management server in the working directory with a licence object built
 * here (as ServerTestMain does), through MsMain.startServer so the web server comes up as in the
 * product; then logs in as args[0]/args[1] and pushes app map args[2] with data args[3] through
 * RServer.pushMapData, prints "SERVER STARTED" and runs until its stdin closes.
 */
public class WebServerTestMain {
	public static void main(String[] args) throws Exception {
		GlobalsConfig.markHeadless();
		License license = new License(LicenseType.FactFinder, "Test Licensee", "test-1", null, null, "5.0", "");
		Field f = MsMain.class.getDeclaredField("server");
		f.setAccessible(true);
		f.set(null, new Server(license, new File(".")));
		MsMain.startServer();

		Properties answers = new Properties();
		answers.setProperty(FactFinderLoginModule.NameCallbackPrompt, args[0]);
		answers.setProperty(FactFinderLoginModule.PasswordCallbackPrompt, args[1]);
		RServer server = new MsLogin().login(new CommandLineAuthUI(answers), null, ClientType.CommandLineConsole);
		server.pushMapData(args[2], args[3]);

		Globals.RealSystemOut.println("SERVER STARTED");
		while (System.in.read() != -1) {
		}
		System.exit(0);
	}
}
