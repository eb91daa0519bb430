/*
 * Stand-in for the cube server that hosts the data-mining framework: the program's start.
 * Given a home directory and cube CSV files it prepares the directories, installs the shipped
 * DTDs and algorithm.sig into <home>/dmf when absent (as an installer would), loads the native
 * glue (libcubehost), starts the Dispatcher and one Miner for all cubes through Starter.start,
 * then serves one request a line (stdin or -script FILE): the Dispatcher calls and jobs by
 * name, the session jobs with the host's follow-up calls to the Miner. Each request prints its
 * results, the 6 messages and any returned text. A request argument @path stands for the
 * contents of that file.
 */
package host;

import com.brinera.essbase.dmf.Dispatcher;
import com.brinera.essbase.dmf.IPrivateConstants;
import com.brinera.essbase.dmf.Miner;
import com.brinera.essbase.dmf.Starter;
import com.brinera.essbase.util.XmlSupport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CubeServer
{
	static final String DISPATCHER = "$DM_APP$.$DM_DB$";
	static final String[] SHIPPED = {"algorithm.dtd", "aregistry.dtd", "transform.dtd", "tregistry.dtd", "algorithm.sig"};
	/** the opaque client token the host hands to Java */
	static final byte[] CONTEXT = "cube-server".getBytes();
	/** the signed-in user and level (1 read, 2 write, 3 administrator) */
	static String s_user = "admin";
	static int s_level = 3;
	/** session executions started in the background, by session id */
	static final Map<Integer, Object[]> s_running = new HashMap<Integer, Object[]>();

	public static void main(String[] args) throws IOException
	{
		List<String> cubes = new ArrayList<String>();
		String script = null;
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equals("-script") && i + 1 < args.length)
				script = args[++i];
			else
				cubes.add(args[i]);
		}
		if (args.length < 1)
		{
			System.err.println("usage: host.CubeServer HOME [CUBE.csv ...] [-script FILE]");
			System.exit(2);
		}
		System.out.println("start: " + start(args[0], cubes.toArray(new String[cubes.size()])));
		BufferedReader in = new BufferedReader(new InputStreamReader(
			script == null ? System.in : new FileInputStream(script), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			System.out.print(request(line));
			System.out.flush();
		}
		if (System.getSecurityManager() == null) // ESecurityManager refuses every exit; the JVM ends with main
			System.exit(0);
	}

	/**
	 * Everything main does before the request loop; returns the start status (the Dispatcher's,
	 * else the Miner's).
	 */
	public static int start(String home, String[] cubeFiles)
	{
		try
		{
			File h = new File(home).getAbsoluteFile();
			h.mkdirs();
			System.setProperty("essbase.java.home", h.getPath());
			String[] names = new String[cubeFiles.length];
			for (int i = 0; i < cubeFiles.length; i++)
			{
				File f = new File(cubeFiles[i]);
				String name = f.getName().endsWith(".csv")
					? f.getName().substring(0, f.getName().length() - 4) : f.getName();
				int dot = name.indexOf('.');
				if (dot <= 0)
					throw new IllegalArgumentException("cube file name is not App.Db.csv: " + f);
				new File(h.getParentFile(), "app" + File.separator + name.substring(0, dot) + File.separator
					+ name.substring(dot + 1)).mkdirs();
				Natives.s_cubes.put(name, new Cube(name, f));
				names[i] = name;
			}
			File dmf = new File(h, "dmf");
			dmf.mkdirs();
			for (String r : SHIPPED)
			{
				File target = new File(dmf, r);
				InputStream in = CubeServer.class.getClassLoader().getResourceAsStream(r);
				if (in != null && !target.exists())
					Files.copy(in, target.toPath());
				if (in != null)
					in.close();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		System.loadLibrary("cubehost");
		int status = Starter.start(new String[] {DISPATCHER}, false, false, CONTEXT);
		if (status == 0 && cubeFiles.length > 0)
		{
			String[] names = new String[cubeFiles.length];
			names = Natives.s_cubes.keySet().toArray(names);
			status = Starter.start(names, false, false, CONTEXT);
		}
		return status;
	}

	/** Serves one request line and returns what is printed for it. */
	public static String request(String line)
	{
		StringBuilder out = new StringBuilder("> ").append(line).append('\n');
		ByteArrayOutputStream calc = new ByteArrayOutputStream();
		if (Calc.serve(line, new PrintStream(calc, true)))
			return out.append(calc).toString();
		try
		{
			List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
			boolean background = words.get(words.size() - 1).equals("&");
			if (background)
				words.remove(words.size() - 1);
			String verb = words.remove(0);
			String[] a = new String[words.size()];
			for (int i = 0; i < a.length; i++)
			{
				String w = words.get(i);
				a[i] = w.startsWith("@") ? new String(Files.readAllBytes(new File(w.substring(1)).toPath()), "UTF-8") : w;
			}
			serve(out, verb, a, background);
		}
		catch (Exception e)
		{
			out.append("exception: ").append(e).append('\n');
		}
		synchronized (Natives.s_shown)
		{
			out.append(Natives.s_shown);
			Natives.s_shown.setLength(0);
		}
		return out.toString();
	}

	static String[] messages()
	{
		return new String[] {"", "", "", "", "", ""};
	}

	static String arg(String[] a, int i, String otherwise)
	{
		return i < a.length ? a[i] : otherwise;
	}

	static boolean flag(String[] a, int i)
	{
		return Boolean.parseBoolean(arg(a, i, "false"));
	}

	static void show(StringBuilder out, String call, Object result, String[] messages, String text)
	{
		out.append(call).append(": ").append(result).append('\n');
		if (messages != null)
		{
			out.append("messages:");
			for (int i = 0; i < messages.length; i++)
				out.append(i == 0 ? " " : " | ").append(messages[i]);
			out.append('\n');
		}
		if (text != null && text.length() > 0)
			out.append(text).append(text.endsWith("\n") ? "" : "\n");
	}

	static void serve(StringBuilder out, String verb, String[] a, boolean background) throws Exception
	{
		String[] e = messages();
		boolean admin = s_level >= 3;
		if (verb.equals("registerAlgorithm"))
			show(out, verb, Dispatcher.registerAlgorithm(a[0], a[1], s_user, flag(a, 2), admin, e), e, null);
		else if (verb.equals("deregisterAlgorithm"))
			show(out, verb, Dispatcher.deregisterAlgorithm(a[0], s_user, admin, e), e, null);
		else if (verb.equals("registerTransform"))
			show(out, verb, Dispatcher.registerTransform(a[0], a[1], s_user, flag(a, 2), admin, e), e, null);
		else if (verb.equals("deregisterTransform"))
			show(out, verb, Dispatcher.deregisterTransform(a[0], s_user, admin, e), e, null);
		else if (verb.equals("getObjectList"))
		{
			int kind = Integer.parseInt(a[0]);
			String[] pars = new String[Math.max(2, a.length - 1)];
			for (int i = 1; i < a.length; i++)
				pars[i - 1] = a[i].equals("-") ? null : a[i];
			String[] list = Dispatcher.getObjectList(kind, pars, e);
			show(out, verb, list == null ? "null" : String.valueOf(list.length / width(kind)), e, rows(list, width(kind)));
		}
		else if (verb.equals("getAlgorithmTemplate"))
			text(out, verb, Dispatcher.getAlgorithmTemplate(a[0], a[1], e), e);
		else if (verb.equals("getTransformTemplate"))
			text(out, verb, Dispatcher.getTransformTemplate(a[0], e), e);
		else if (verb.equals("getModelTemplate"))
			text(out, verb, Dispatcher.getModelTemplate(a[0], a[1], e), e);
		else if (verb.equals("saveTaskTemplate"))
			show(out, verb, Dispatcher.saveTaskTemplate(a[0], a[1], s_user, flag(a, 2), admin, e), e, null);
		else if (verb.equals("getTaskTemplate"))
			text(out, verb, Dispatcher.getTaskTemplate(a[0], a[1], e), e);
		else if (verb.equals("dropTaskTemplate"))
			show(out, verb, Dispatcher.dropTaskTemplate(a[0], a[1], s_user, admin, e), e, null);
		else if (verb.equals("savePmmlFile"))
			show(out, verb, Dispatcher.savePmmlFile(a[0], a[1], s_user, admin, e), e, null);
		else if (verb.equals("getPmmlFile"))
			text(out, verb, Dispatcher.getPmmlFile(a[0], e), e);
		else if (verb.equals("dropPmmlFile"))
			show(out, verb, Dispatcher.dropPmmlFile(a[0], s_user, admin, e), e, null);
		else if (verb.equals("renameObjects"))
			show(out, verb, Dispatcher.renameObjects(a[0], a[1], flag(a, 2), flag(a, 3), e), e, null);
		else if (verb.equals("dropModel"))
			show(out, verb, Dispatcher.dropModel(a[0], s_user, admin, e), e, null);
		else if (verb.equals("dropResult"))
			show(out, verb, Dispatcher.dropResult(a[0], a[1], s_user, admin, e), e, null);
		else if (verb.equals("cleanFramework"))
			show(out, verb, Dispatcher.cleanFramework(s_user, admin, e), e, null);
		else if (verb.equals("getClassName"))
			show(out, verb, Dispatcher.getClassName(a[0], Integer.parseInt(a[1]), arg(a, 2, "")), null, null);
		else if (verb.equals("getSessionStatus"))
			show(out, verb, Dispatcher.getSessionStatus(Integer.parseInt(a[0]), s_user, admin, CONTEXT, e), e, null);
		else if (verb.equals("stopSession"))
			show(out, verb, Dispatcher.stopSession(Integer.parseInt(a[0]), s_user, admin, CONTEXT, e), e, null);
		else if (verb.equals("deleteSession"))
			show(out, verb, a[0].trim().startsWith("<")
				? Dispatcher.deleteSession(a[0], s_user, admin, CONTEXT, e)
				: Dispatcher.deleteSession(Integer.parseInt(a[0]), s_user, admin, false, CONTEXT, e), e, null);
		else if (verb.equals("createModel"))
		{
			String[] m = {a[3], null};
			int id = Dispatcher.createModel(m, a[0], a[1], a[2], flag(a, 4), s_user, admin, CONTEXT, e);
			show(out, verb, id, e, null);
			if (id > 0)
				round(out, id, m, background);
		}
		else if (verb.equals("createResult"))
		{
			String[] m = {a[4], null};
			int id = Dispatcher.createResult(m, a[0], a[1], a[2], a[3], admin, s_user, admin, CONTEXT, e);
			show(out, verb, id, e, null);
			if (id > 0)
				round(out, id, m, background);
		}
		else if (verb.equals("startSession"))
		{
			String[] m = {a[0], null};
			int status = Dispatcher.startSession(m, s_user, admin, CONTEXT, e);
			show(out, verb, status, e, null);
			if (status == 0)
				round(out, Integer.parseInt(XmlSupport.getStringElement(m[0]).getAttribute("session")), m, background);
		}
		else if (verb.equals("queryModel") || verb.equals("queryResult"))
		{
			int names = verb.equals("queryModel") ? 1 : 2;
			String[] m = new String[Math.max(a.length, names + 1)];
			Arrays.fill(m, "");
			System.arraycopy(a, 0, m, 0, a.length);
			int id = names == 1 ? Dispatcher.queryModel(m, e) : Dispatcher.queryResult(m, e);
			show(out, verb, id, e, null);
			if (id > 0)
			{
				String[] q = messages();
				String xmla = Miner.query(m[0], m[1], CONTEXT, q);
				show(out, "query", xmla == null ? "failed" : "done", q, xmla);
			}
		}
		else if (verb.equals("exportModel"))
		{
			String[] m = {a[0], null};
			int status = Dispatcher.exportModel(m, s_user, admin, e);
			show(out, verb, status, e, null);
			if (status == 0)
			{
				String[] q = messages();
				String pmml = Miner.exportModel(m[0], m[1], CONTEXT, q);
				show(out, "export", pmml == null ? "failed" : "done", q, pmml);
			}
		}
		else if (verb.equals("importModel"))
		{
			String[] m = {a[3], null};
			int status = Dispatcher.importModel(m, a[0], a[1], a[2], s_user, admin, e);
			show(out, verb, status, e, null);
			if (status == 0)
			{
				String[] q = messages();
				show(out, "import", Miner.importModel(m[0], m[1], CONTEXT, q), q, null);
			}
		}
		else if (verb.equals("scoreRecord"))
		{
			String[] q = messages();
			String result = Miner.scoreRecord(Integer.parseInt(a[0]), a[1], CONTEXT, q);
			show(out, verb, result == null ? "failed" : "done", q, result);
		}
		else if (verb.equals("wait"))
			finish(out, Integer.parseInt(a[0]));
		else if (verb.equals("user"))
		{
			s_user = a[0];
			s_level = Integer.parseInt(a[1]);
			show(out, verb, s_user + " " + s_level, null, null);
		}
		else if (verb.equals("cells"))
		{
			Cube cube = Natives.s_cubes.get(a[0]);
			show(out, verb, cube == null ? "no cube " + a[0] : a[0], null,
				cube == null ? null : cube.cells(Arrays.asList(a).subList(1, a.length)));
		}
		else
			out.append("unknown request: ").append(verb).append('\n');
	}

	static void text(StringBuilder out, String call, String text, String[] e)
	{
		show(out, call, text == null ? "failed" : "done", e, text);
	}

	static int width(int kind)
	{
		String[][] items = {IPrivateConstants.ALG_ITEMS, IPrivateConstants.TRS_ITEMS, IPrivateConstants.MDL_ITEMS,
			IPrivateConstants.RES_ITEMS, IPrivateConstants.SES_ITEMS, IPrivateConstants.TMP_ITEMS,
			IPrivateConstants.MAC_ITEMS, IPrivateConstants.RAC_ITEMS, IPrivateConstants.AST_ITEMS,
			IPrivateConstants.PMML_ITEMS};
		return kind >= 1 && kind <= items.length ? items[kind - 1].length : 1;
	}

	static String rows(String[] list, int width)
	{
		if (list == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.length; i++)
			b.append(list[i]).append((i + 1) % width == 0 ? "\n" : " | ");
		return b.toString();
	}

	/**
	 * The host's follow-up of a session request: deploy the spec on the Miner of its cube, then
	 * execute it on a worker thread (so that a stop can arrive meanwhile) and wait for it, unless
	 * the request ended with "&" (then "wait ID" waits).
	 */
	static void round(StringBuilder out, final int id, String[] spec, boolean background) throws InterruptedException
	{
		String[] m = messages();
		int deployed = Miner.deploySession(spec[0], s_user, s_level, spec[1], CONTEXT, m);
		show(out, "deploySession", deployed, m, null);
		if (deployed != id)
			return;
		final int[] result = new int[1];
		Thread worker = new Thread("session " + id)
		{
			@Override
			public void run()
			{
				result[0] = Miner.executeSession(id, CONTEXT);
			}
		};
		worker.start();
		synchronized (s_running)
		{
			s_running.put(id, new Object[] {worker, result});
		}
		if (background)
			show(out, "executeSession", "running", null, null);
		else
			finish(out, id);
	}

	static void finish(StringBuilder out, int id) throws InterruptedException
	{
		Object[] run;
		synchronized (s_running)
		{
			run = s_running.remove(id);
		}
		if (run == null)
		{
			show(out, "wait", "no execution running for session " + id, null, null);
			return;
		}
		((Thread) run[0]).join();
		show(out, "executeSession", ((int[]) run[1])[0], null, null);
	}
}
