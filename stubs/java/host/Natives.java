/*
 * Stand-in for the cube server's side of the data-mining framework: the Java half of every
 * native method of com.brinera.essbase.dmf.Connection (libcubehost forwards each native here,
 * same descriptor, as a static method). It keeps the mining sessions of the host (accessors
 * over the in-memory cubes, session domains and their cursors), reads and writes cube cells
 * (-2e-15 is missing) and relays messages between the Dispatcher and the Miner in one JVM.
 */
package host;

import com.brinera.essbase.dmf.Dispatcher;
import com.brinera.essbase.dmf.Miner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Natives
{
	static final double MISSING = -2e-15;
	static final String DISPATCHER = "$DM_APP$.$DM_DB$";

	/** cubes by name "App.Db" */
	static final Map<String, Cube> s_cubes = new LinkedHashMap<String, Cube>();
	/** open mining sessions by session id */
	static final Map<Integer, Sess> s_sessions = Collections.synchronizedMap(new HashMap<Integer, Sess>());
	/** what the host shows the user (failure texts), drained by CubeServer */
	static final StringBuffer s_shown = new StringBuffer();

	static class Sess
	{
		int m_id;
		int m_missing;
		/** a score session (records or cases scored one call at a time) */
		boolean m_score;
		Acc[] m_accessors;
		int[] m_positions;
		int[] m_domainTypes;
	}

	static class Acc
	{
		Cube m_cube;
		int m_type;
		String[] m_anchor;
		int[] m_domains;
		/** per axis its tuples; null for an axis without a set (it follows its domain) */
		List<String[]>[] m_tuples;
		/** per axis mapped by name (a task's <mapping type='name'>): {model accessor, its axis}, else null */
		int[][] m_maps;
		/** per axis its member substitutions: the from names, then the to names */
		String[][] m_subst;
	}

	static Sess session(int id)
	{
		Sess s = s_sessions.get(id);
		if (s == null)
			throw new IllegalStateException("no host session " + id);
		return s;
	}

	/** The tuples of an axis: its own set, else those of the first axis with a set on its domain. */
	static List<String[]> tuples(Sess s, int acc, int axis)
	{
		Acc a = s.m_accessors[acc];
		if (a.m_tuples[axis] != null)
			return a.m_tuples[axis];
		return domainTuples(s, a.m_domains[axis]);
	}

	static List<String[]> domainTuples(Sess s, int domain)
	{
		for (Acc a : s.m_accessors)
		{
			if (a == null)
				continue;
			for (int i = 0; i < a.m_domains.length; i++)
				if (a.m_domains[i] == domain && a.m_tuples[i] != null)
					return a.m_tuples[i];
		}
		return null;
	}

	/**
	 * Lists the tuples of a new axis in the order of its domain when they are the domain's tuples
	 * (the same members each, in any order); else as given.
	 */
	static List<String[]> align(List<String[]> tuples, List<String[]> domain)
	{
		if (domain == null || domain.size() != tuples.size())
			return tuples;
		Map<String, String[]> byMembers = new HashMap<String, String[]>();
		for (String[] t : tuples)
			byMembers.put(members(t), t);
		List<String[]> aligned = new ArrayList<String[]>();
		for (String[] t : domain)
		{
			String[] match = byMembers.get(members(t));
			if (match == null)
				return tuples;
			aligned.add(match);
		}
		return aligned;
	}

	/**
	 * A name mapping: each open axis mapped onto this model axis lists its tuples (members
	 * substituted from, to) in the model axis's order, so that a domain position means one member.
	 */
	static void mapOnto(Sess s, int acc, int axis, List<String[]> model)
	{
		for (Acc b : s.m_accessors)
			for (int i = 0; b != null && i < b.m_maps.length; i++)
				if (b.m_maps[i] != null && b.m_maps[i][0] == acc && b.m_maps[i][1] == axis && b.m_tuples[i] != null)
				{
					List<String> from = Arrays.asList(b.m_subst[i]).subList(0, b.m_subst[i].length / 2);
					String[][] ordered = new String[model.size()][];
					for (String[] t : b.m_tuples[i])
					{
						String[] named = t.clone();
						for (int k = 0; k < named.length; k++)
							if (from.contains(named[k]))
								named[k] = b.m_subst[i][from.size() + from.indexOf(named[k])];
						int p = model.size() - 1;
						while (p >= 0 && !members(model.get(p)).equals(members(named)))
							p--;
						if (p < 0)
							throw new IllegalArgumentException("mapped tuple " + Arrays.toString(t) + " not in the model axis");
						ordered[p] = t;
					}
					b.m_tuples[i] = new ArrayList<String[]>(Arrays.asList(ordered));
					b.m_tuples[i].removeAll(Collections.singleton(null));
				}
	}

	static String members(String[] tuple)
	{
		String[] sorted = tuple.clone();
		Arrays.sort(sorted);
		return Arrays.toString(sorted);
	}

	static int domainSize(Sess s, int domain)
	{
		List<String[]> t = domainTuples(s, domain);
		return t == null ? -1 : t.size();
	}

	/** The cube coordinate of a cell: anchor, then the tuple at each axis position. */
	static String[] coordinate(Sess s, int acc, int[] positions)
	{
		Acc a = s.m_accessors[acc];
		if (a.m_cube == null)
			return null;
		List<String> members = new ArrayList<String>(Arrays.asList(a.m_anchor));
		for (int i = 0; i < a.m_domains.length; i++)
		{
			List<String[]> t = tuples(s, acc, i);
			if (t == null || positions[i] < 0 || positions[i] >= t.size())
				return null;
			members.addAll(Arrays.asList(t.get(positions[i])));
		}
		return a.m_cube.coordinate(members);
	}

	static Object cell(Sess s, int acc, int[] positions)
	{
		String[] coord = coordinate(s, acc, positions);
		return coord == null ? null : s.m_accessors[acc].m_cube.get(coord);
	}

	// The natives of dmf.Connection, in its order

	public static int getMinerStatus(String status, int timeInterval, byte[] context, String[] messages)
	{
		return -1203110;
	}

	public static int stopMiner(String timeInterval, int sessionId, byte[] context)
	{
		return -1203110;
	}

	public static int minerFinished(int sessionId, String message, int state, byte[] context)
	{
		return -1203110;
	}

	/** The relay: to the Dispatcher by its marker name, else to the Miner of the named cube. */
	public static int sendMessage(String to, int type, int sessionId, int status, byte[] context, String[] packed)
	{
		if (to.equalsIgnoreCase(DISPATCHER))
		{
			Sess s = s_sessions.get(sessionId);
			String sender = s == null || s.m_accessors.length == 0 || s.m_accessors[0] == null
				|| s.m_accessors[0].m_cube == null ? "" : s.m_accessors[0].m_cube.m_name;
			return Dispatcher.requestReceived(type, sender, sessionId, status, context, packed);
		}
		return Miner.requestReceived(type, to, sessionId, status, context, packed);
	}

	public static int createSession(int sessionId, int scoreFlag, int accessors, int domains, int language,
		int missing, byte[] context)
	{
		Sess s = new Sess();
		s.m_id = sessionId;
		s.m_missing = missing;
		s.m_score = scoreFlag == 3;
		s.m_accessors = new Acc[accessors];
		s.m_positions = new int[domains];
		s.m_domainTypes = new int[domains];
		s_sessions.put(sessionId, s);
		return 0;
	}

	public static int closeSession(int sessionId, int operation, byte[] context)
	{
		s_sessions.remove(sessionId);
		return 0;
	}

	public static int setupDomains(int sessionId, int[] domainTypes, byte[] context)
	{
		Sess s = session(sessionId);
		s.m_domainTypes = domainTypes.clone();
		return 0;
	}

	@SuppressWarnings("unchecked")
	public static int openAccessor(int sessionId, int accessorId, int type, int mode, String cube, String anchor,
		int[] domainIds, String[] expressions, int[] sizes, boolean[] mapFlags, int[] lenMaps, String[] pairs,
		int[] mapAccessors, int[] mapAxes, byte[] context)
	{
		Sess s = session(sessionId);
		Acc a = new Acc();
		a.m_type = type;
		a.m_cube = s_cubes.get(cube);
		a.m_domains = domainIds.clone();
		a.m_tuples = new List[domainIds.length];
		a.m_maps = new int[domainIds.length][];
		a.m_subst = new String[domainIds.length][];
		for (int i = 0, at = 0; i < domainIds.length; at += 2 * lenMaps[i++])
		{
			a.m_subst[i] = Arrays.copyOfRange(pairs, at, at + 2 * lenMaps[i]);
			if (mapFlags[i] && mapAccessors[i] >= 0)
				a.m_maps[i] = new int[] {mapAccessors[i], mapAxes[i]};
		}
		try
		{
			boolean sets = false;
			for (int i = 0; i < expressions.length; i++)
				sets = sets || (expressions[i] != null && expressions[i].trim().length() > 0);
			if (a.m_cube == null && (sets || (anchor != null && anchor.trim().length() > 0)))
				throw new IllegalArgumentException("unknown cube " + cube);
			a.m_anchor = a.m_cube == null ? new String[0] : a.m_cube.tuple(anchor);
			for (int i = 0; i < expressions.length; i++)
			{
				if (expressions[i] != null && expressions[i].trim().length() > 0)
				{
					List<String[]> set = a.m_cube.set(expressions[i]);
					mapOnto(s, accessorId, i, set);
					a.m_tuples[i] = align(set, domainTuples(s, domainIds[i]));
					sizes[i] = a.m_tuples[i].size();
				}
				else
					sizes[i] = -1;
			}
		}
		catch (IllegalArgumentException e)
		{
			s_shown.append("openAccessor: ").append(e.getMessage()).append('\n');
			return -1203097;
		}
		s.m_accessors[accessorId] = a;
		return 0;
	}

	public static int getValueType(int sessionId, int accessorId, int[] positions, byte[] context)
	{
		Object v = cell(session(sessionId), accessorId, positions);
		return v == null ? 0 : v instanceof Double ? 1 : 2;
	}

	public static double getValue(int sessionId, int accessorId, int[] positions, byte[] context)
	{
		Sess s = session(sessionId);
		Object v = cell(s, accessorId, positions);
		if (v instanceof Double)
			return ((Double) v).doubleValue();
		// missing treatment "zero"
		return s.m_missing == 2 ? 0 : MISSING;
	}

	public static int setValue(int sessionId, int accessorId, double value, int[] positions, byte[] context)
	{
		Sess s = session(sessionId);
		String[] coord = coordinate(s, accessorId, positions);
		return s.m_accessors[accessorId].m_cube != null
			&& s.m_accessors[accessorId].m_cube.put(coord, value == MISSING ? null : Double.valueOf(value)) ? 0 : -1;
	}

	public static String getStringValue(int sessionId, int accessorId, int[] positions, byte[] context)
	{
		return Cube.format(cell(session(sessionId), accessorId, positions));
	}

	public static int setStringValue(int sessionId, int accessorId, String value, int[] positions, byte[] context)
	{
		Sess s = session(sessionId);
		String[] coord = coordinate(s, accessorId, positions);
		return s.m_accessors[accessorId].m_cube != null
			&& s.m_accessors[accessorId].m_cube.put(coord, value == null || value.length() == 0 ? null : value) ? 0 : -1;
	}

	/**
	 * Domain cursors: positions 0..size-1, -1 at the end or on an empty domain. A domain that no
	 * axis gives a set (size unknown here) moves on without end; Java bounds it by its own size.
	 */
	public static int first(int sessionId, int domainId, byte[] context)
	{
		Sess s = session(sessionId);
		if (domainSize(s, domainId) == 0)
			return -1;
		return s.m_positions[domainId] = 0;
	}

	public static int next(int sessionId, int domainId, byte[] context)
	{
		Sess s = session(sessionId);
		int size = domainSize(s, domainId);
		if (size >= 0 && s.m_positions[domainId] + 1 >= size)
			return -1;
		return ++s.m_positions[domainId];
	}

	public static int getDomainSize(int sessionId, int domainId, byte[] context)
	{
		return domainSize(session(sessionId), domainId);
	}

	public static int setDomainPosition(int sessionId, int domainId, int position, byte[] context)
	{
		Sess s = session(sessionId);
		int size = domainSize(s, domainId);
		if (position < 0 || (size >= 0 && position >= size))
			return -1;
		return s.m_positions[domainId] = position;
	}

	/** The values along one axis, the other axes held at the given positions. */
	public static double[] getArrayValue(int sessionId, int accessorId, int trackedAxis, int[] positions,
		byte[] context)
	{
		Sess s = session(sessionId);
		List<String[]> t = tuples(s, accessorId, trackedAxis);
		int[] p = positions.clone();
		double[] values = new double[t == null ? 0 : t.size()];
		for (int i = 0; i < values.length; i++)
		{
			p[trackedAxis] = i;
			values[i] = getValue(sessionId, accessorId, p, context);
		}
		return values;
	}

	public static int setArrayValue(int sessionId, int accessorId, int trackedAxis, double[] values, int[] positions,
		byte[] context)
	{
		int[] p = positions.clone();
		int status = 0;
		for (int i = 0; i < values.length; i++)
		{
			p[trackedAxis] = i;
			status = Math.min(status, setValue(sessionId, accessorId, values[i], p, context));
		}
		return status;
	}

	public static int getAxisSize(int sessionId, int accessorId, int axisId, byte[] context)
	{
		Sess s = session(sessionId);
		List<String[]> t = tuples(s, accessorId, axisId);
		// in a score session an axis without a set holds the one record that a score call hands over
		return t == null ? (s.m_score ? 1 : -1) : t.size();
	}

	public static String[] getAxisDimensions(int sessionId, int accessorId, int axisId, byte[] context)
	{
		Sess s = session(sessionId);
		List<String[]> t = tuples(s, accessorId, axisId);
		Cube cube = s.m_accessors[accessorId].m_cube;
		if (t == null || t.isEmpty())
			return new String[0];
		String[] tuple = t.get(0);
		String[] dims = new String[tuple.length];
		for (int i = 0; i < tuple.length; i++)
		{
			int d = cube == null ? -1 : cube.dimensionOf(tuple[i]);
			dims[i] = d < 0 ? "" : cube.m_dimensions.get(d);
		}
		return dims;
	}

	public static String[] getAxisTuple(int sessionId, int accessorId, int axisId, int index, byte[] context)
	{
		List<String[]> t = tuples(session(sessionId), accessorId, axisId);
		return t == null || index < 0 || index >= t.size() ? new String[0] : t.get(index).clone();
	}

	public static int getAxisTupleIndex(int sessionId, int accessorId, int axisId, String[] tuple, byte[] context)
	{
		List<String[]> t = tuples(session(sessionId), accessorId, axisId);
		for (int i = 0; t != null && i < t.size(); i++)
			if (Arrays.equals(t.get(i), tuple))
				return i;
		return -1;
	}

	/** Replaces an axis by count tuples of the given width from a flat list of member names. */
	public static int modifyAxis(int sessionId, int accessorId, int axisId, int width, int count, String[] labels,
		byte[] context)
	{
		List<String[]> t = new ArrayList<String[]>();
		for (int i = 0; i < count; i++)
			t.add(Arrays.copyOfRange(labels, i * width, (i + 1) * width));
		session(sessionId).m_accessors[accessorId].m_tuples[axisId] = t;
		return 0;
	}

	/** Replaces an axis by an MDX set evaluated on the accessor's cube. */
	public static int modifyAxisV2(int sessionId, int accessorId, int axisId, String cube, String expression,
		byte[] context)
	{
		Acc a = session(sessionId).m_accessors[accessorId];
		Cube c = a.m_cube != null ? a.m_cube : s_cubes.get(cube);
		try
		{
			a.m_tuples[axisId] = c.set(expression);
			return 0;
		}
		catch (RuntimeException e)
		{
			s_shown.append("modifyAxisV2: ").append(e.getMessage()).append('\n');
			return -1;
		}
	}

	public static int getUserAccess(String password, String user, byte[] context, String[] messages)
	{
		return -1203110;
	}

	/** Shows a failure to the user: its status and text. */
	public static int displayNLSMSG(String[] messages, byte[] context)
	{
		s_shown.append("failure: ").append(messages[0]).append(' ').append(messages[messages.length - 1])
			.append('\n');
		return 0;
	}
}
