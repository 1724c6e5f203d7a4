/*
 * Stand-in for the EJB container / application server that hosts the stored busy hour session:
 * it serves the stand-in database (H2 TCP server), runs the JNP naming server, binds the
 * DataSource "SBHDataSource", the remote home "SBHSessionHome" (each create() makes an
 * SBHSessionBean) and the data availability service's local home "DaSummarySession" (the name
 * EJBHomeFactory.lookupLocale looks up). Settings (system properties):
 * sbh.host.jnpPort (1099), sbh.host.dbPort (1521), sbh.host.dbDir (./db).
 */
package com.valvalia.standin;

import com.valvalia.enterprise.sbh.SBHSessionBean;
import com.valvalia.enterprise.sbh.SBHSessionHome;
import com.valvalia.enterprise.sbh.SBHSessionRemote;
import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummaryHomeImpl;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import oracle.jdbc.pool.OracleDataSource;

import org.h2.tools.Server;
import org.jnp.interfaces.Naming;
import org.jnp.server.Main;
import org.jnp.server.NamingBean;
import org.jnp.server.NamingServer;

public class SBHHost {

	/**
	 * the database name (the SID of the thin URL): PopulateLoadedData, and the named database
	 * connection "sbh" of the Ant task of UpdateUUIDs, look for the database "vtdb" on port 1521
	 */
	static final String DB = "vtdb";

	/** the JNDI system properties as they were before start */
	private final Map<String, String> saved = new HashMap<String, String>();
	private Server db;
	private Main jnp;
	private Invoker home;

	/**
	 * Starts the host with the settings of the system properties and runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		int jnpPort = Integer.getInteger("sbh.host.jnpPort", 1099).intValue();
		try {
			start(jnpPort, Integer.getInteger("sbh.host.dbPort", 1521).intValue(),
					new File(System.getProperty("sbh.host.dbDir", "db")));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1); // the servers started so far would keep the process alive
		}
		System.out.println("SBH host running: jnp://localhost:" + jnpPort + " (stop with Ctrl+C)");
		Thread.currentThread().join();
	}

	/**
	 * Starts the database server (loading the stand-in content into a new database), the naming
	 * server and the bindings; stop() ends them and restores the JNDI system properties.
	 */
	public static SBHHost start(int jnpPort, int dbPort, File dbDir) throws Exception {
		SBHHost host = new SBHHost();
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");
		// the TCP server opens only existing databases: a new one is made here, empty, with the account
		// OracleDataSource uses, then loaded below
		File dir = dbDir.getAbsoluteFile();
		boolean fresh = !new File(dir, DB + ".mv.db").exists();
		if (fresh)
			DriverManager.getConnection("jdbc:h2:" + new File(dir, DB).getPath(), "sa", "").close();
		host.db = Server.createTcpServer("-tcpPort", String.valueOf(dbPort), "-baseDir", dir.getPath()).start();

		OracleDataSource ds = new OracleDataSource();
		ds.setURL("jdbc:oracle:thin:@localhost:" + dbPort + ":" + DB);
		if (fresh) {
			Connection conn = ds.getConnection();
			try {
				conn.setAutoCommit(false);
				StandInDatabase.load(conn);
			} catch (Exception e) {
				// a half-loaded database would not be loaded again on the next start
				conn.close();
				host.db.stop();
				new File(dir, DB + ".mv.db").delete();
				throw e;
			} finally {
				conn.close();
			}
		}

		final NamingServer names = new NamingServer();
		host.jnp = new Main();
		host.jnp.setNamingInfo(new NamingBean() {
			public Naming getNamingInstance() {
				return names;
			}
		});
		host.jnp.setPort(jnpPort);
		host.jnp.setBindAddress("localhost");
		host.jnp.start();
		host.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		host.setProperty(Context.PROVIDER_URL, "jnp://localhost:" + jnpPort);

		Context ctx = new InitialContext();
		ctx.bind("SBHDataSource", ds);
		host.home = new Dispatch(new Home());
		ctx.bind("SBHSessionHome", remote(SBHSessionHome.class, host.home));
		ctx.bind("DaSummarySession", new DaSummaryHomeImpl(ds));
		ctx.close();
		return host;
	}

	private void setProperty(String key, String value) {
		saved.put(key, System.getProperty(key));
		System.setProperty(key, value);
	}

	/**
	 * Ends the bindings, the naming server and the database server.
	 */
	public void stop() throws Exception {
		UnicastRemoteObject.unexportObject(home, true);
		jnp.stop();
		db.stop();
		for (Map.Entry<String, String> e : saved.entrySet()) {
			if (e.getValue() == null)
				System.clearProperty(e.getKey());
			else
				System.setProperty(e.getKey(), e.getValue());
		}
	}

	/**
	 * The exported side of the home or of a session: runs the named method of its target. (A JDK RMI
	 * stub of SBHSessionRemote itself would refuse the SBHSession methods, as SBHSession does not
	 * extend Remote.)
	 */
	public interface Invoker extends Remote {
		Object invoke(String method, Class<?>[] types, Object[] args) throws Exception;
	}

	/**
	 * What the client holds as the home or a session: a proxy of its interface that hands each call
	 * to the exported Invoker.
	 */
	static class Forwarder implements InvocationHandler, Serializable {
		private static final long serialVersionUID = 1L;

		private final Invoker invoker;

		Forwarder(Invoker invoker) {
			this.invoker = invoker;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getDeclaringClass() == Object.class)
				return m.invoke(this, args);
			return invoker.invoke(m.getName(), m.getParameterTypes(), args);
		}
	}

	/**
	 * Runs the calls of the home or of a session on its target (the Home or the bean).
	 */
	static class Dispatch implements Invoker {
		private final Object target;

		Dispatch(Object target) {
			this.target = target;
		}

		public Object invoke(String method, Class<?>[] types, Object[] args) throws Exception {
			Method m;
			try {
				m = target.getClass().getMethod(method, types);
			} catch (NoSuchMethodException e) {
				throw new RemoteException(method + " is not offered by the host stand-in");
			}
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof Error)
					throw (Error) e.getCause();
				throw (Exception) e.getCause();
			}
		}
	}

	/**
	 * Exports the invoker and returns the proxy of the given interface that clients hold.
	 */
	static Object remote(Class<?> type, Invoker invoker) throws RemoteException {
		Invoker stub = (Invoker) UnicastRemoteObject.exportObject(invoker, 0);
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new Forwarder(stub));
	}

	/**
	 * The container's part of the home: create() makes a bean and returns its remote session (which
	 * lives while clients hold it).
	 */
	public static class Home {
		public SBHSessionRemote create() throws RemoteException {
			SBHSessionBean bean = new SBHSessionBean();
			bean.ejbCreate();
			return (SBHSessionRemote) remote(SBHSessionRemote.class, new Dispatch(bean));
		}
	}
}
