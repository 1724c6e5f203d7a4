/*
 * Runs targets of the sbh.xml build file in-process against an SBHHost started once for the class,
 * and checks what they log and the files they write. The host's database folder sits in a
 * class-wide temporary folder, and the JNDI port is kept for run, which passes it to every target
 * as jndiURL. run builds a fresh Ant project per call, feeds it the test's properties, and returns
 * everything logged. Import, list, export, execute and delete are exercised, including a refused
 * delete.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.standin.SBHHost;

/**
 * The jobs as users run them: the targets of sbh.xml against the host stand-in, with the sample
 * definitions file.
 */
public class SBHAntFileTest {

	/**
	 * A class rule makes one temporary folder for all tests, so the host's database and the export
	 * folders share it and it is removed only after stopHost.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SBHHost host;
	private static int jnpPort;

	@BeforeClass
	public static void startHost() throws Exception {
		jnpPort = freePort();
		// The second free port is passed to the host along with the JNDI port and the database
		// folder.
		host = SBHHost.start(jnpPort, freePort(), tmp.newFolder("db"));
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
	}

	@Test
	public void importedSampleDefinitionsAreListedAndExportedOneFilePerDefinition() throws Exception {
		// Each test that needs the sample definitions imports them itself, because JUnit gives no
		// test order and all tests share one host.
		run("import", "fileName", "sample-definitions.xml", "mode", "ignore");
		String listing = run("list");
		String[] names = {"CellCallAttempts", "CellDropRate", "BscCallAttempts"};
		for (String name : names)
			assertTrue(listing, listing.contains(name));

		File dir = tmp.newFolder("export");
		run("export", "dirName", dir.getPath());
		String[] files = dir.list();
		// File.list gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(files);
		assertEquals(Arrays.asList("BscCallAttempts.xml", "CellCallAttempts.xml", "CellDropRate.xml"), Arrays.asList(files));
		assertTrue(FileUtil.fileToString(new File(dir, "CellDropRate.xml").getPath()).contains("drop_rate"));
	}

	@Test
	public void executedBusyHoursAreListedAndExportedAsValues() throws Exception {
		run("import", "fileName", "sample-definitions.xml", "mode", "ignore");
		run("execute", "searchKey", "CellCallAttempts", "startDate", "04/03/24", "endDate", "06/03/24");
		String detail = run("list", "searchKey", "CellCallAttempts", "mode", "detail");
		assertTrue(detail, detail.contains("Interval DAILY: first available 04 Mar 2024 00:00:00, last available 06 Mar 2024"));
		assertTrue(detail, detail.contains("Success: 1 periods, 12 busy hours"));

		File csv = new File(tmp.getRoot(), "values.csv");
		run("export", "mode", "value", "searchKey", "CellCallAttempts", "fileName", csv.getPath(),
				"startDate", "04/03/24", "endDate", "06/03/24");
		String values = FileUtil.fileToString(csv.getPath());
		assertTrue(values, values.startsWith("CELL,RANK,BUSY_HOUR,BUSY_VALUE,"));
		assertTrue(values, values.contains("CELL-1,1,2024-03-04 10:00:00,480,"));
		assertTrue(values, values.contains("CELL-4,1,2024-03-06 18:00:00,1712,"));
	}

	@Test
	public void deleteWithoutANameIsRefused() throws Exception {
		try {
			// No name property is set, so the target must fail with a BuildException carrying the
			// message below.
			run("delete");
			fail("deleted without a name");
		} catch (BuildException e) {
			assertEquals("The name of the SBH definition to delete must be given", e.getMessage());
		}
	}

	/**
	 * Runs a target of sbh.xml with the given properties (name, value, ...) and returns what it logged.
	 */
	private static String run(String target, String... properties) {
		// A new Project per call keeps properties and listeners from leaking between runs.
		Project project = new Project();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		logger.setMessageOutputLevel(Project.MSG_INFO);
		// Errors go to the same buffer as normal output, so a failure message also appears in the
		// returned text.
		logger.setOutputPrintStream(new PrintStream(out, true));
		logger.setErrorPrintStream(new PrintStream(out, true));
		project.addBuildListener(logger);
		project.setUserProperty("jndiURL", "jnp://localhost:" + jnpPort);
		// Properties come as name, value pairs; an odd count would make properties[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2)
			project.setUserProperty(properties[i], properties[i + 1]);
		// The properties are set as user properties before the file is configured, so, under Ant's
		// rules, property definitions inside sbh.xml cannot override them.
		project.init();
		// sbh.xml is resolved against the working directory of the test run.
		ProjectHelper.configureProject(project, new File("sbh.xml"));
		// A failing target throws BuildException out of run, which is how the delete test sees the
		// refusal.
		project.executeTarget(target);
		return out.toString();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port. The socket is closed right away so the host
		// can bind that port.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
