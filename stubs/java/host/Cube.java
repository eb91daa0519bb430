/*
 * Stand-in for a cube of the cube server: an in-memory cube read from a CSV file (header =
 * dimension names then "value", one cell a row, text values categorical, an empty value
 * missing), members in first-seen order, writable, and the MDX subset the data-mining
 * framework's tasks use: {[a],[b]}, {([a],[x]),...}, [Dim].Members, [Dim].Children (flat: all
 * members), tuples ([a],[x]) or [a], and [Dim].[a] read as [a].
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cube
{
	final String m_name;
	final List<String> m_dimensions = new ArrayList<String>();
	final List<List<String>> m_members = new ArrayList<List<String>>();
	/** member name to dimension index */
	final Map<String, Integer> m_memberDims = new HashMap<String, Integer>();
	/** cell key (members in dimension order) to Double or String */
	final Map<String, Object> m_cells = new LinkedHashMap<String, Object>();

	Cube(String name, File csv) throws IOException
	{
		m_name = name;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csv), "UTF-8"));
		try
		{
			String line = in.readLine();
			if (line == null)
				throw new IOException(csv + ": no header");
			String[] header = split(line);
			for (int i = 0; i < header.length - 1; i++)
			{
				m_dimensions.add(header[i]);
				m_members.add(new ArrayList<String>());
			}
			while ((line = in.readLine()) != null)
			{
				if (line.trim().length() == 0)
					continue;
				String[] row = split(line);
				if (row.length != header.length)
					throw new IOException(csv + ": row has " + row.length + " fields: " + line);
				String[] coord = new String[m_dimensions.size()];
				for (int i = 0; i < coord.length; i++)
				{
					coord[i] = row[i];
					Integer d = m_memberDims.get(row[i]);
					if (d == null)
					{
						m_memberDims.put(row[i], i);
						m_members.get(i).add(row[i]);
					}
					else if (d != i)
						throw new IOException(csv + ": member " + row[i] + " in two dimensions");
				}
				put(coord, parse(row[row.length - 1]));
			}
		}
		finally
		{
			in.close();
		}
	}

	private static String[] split(String line)
	{
		String[] fields = line.split(",", -1);
		for (int i = 0; i < fields.length; i++)
		{
			String f = fields[i].trim();
			if (f.length() >= 2 && f.startsWith("\"") && f.endsWith("\""))
				f = f.substring(1, f.length() - 1);
			fields[i] = f;
		}
		return fields;
	}

	private static Object parse(String value)
	{
		if (value.length() == 0 || value.equals("#MISSING"))
			return null;
		try
		{
			return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}

	static String format(Object value)
	{
		if (value == null)
			return "";
		if (value instanceof Double)
		{
			double d = ((Double) value).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return String.valueOf((long) d);
		}
		return value.toString();
	}

	/** The dimension of a member, -1 if none. */
	int dimensionOf(String member)
	{
		Integer d = m_memberDims.get(member);
		return d == null ? -1 : d.intValue();
	}

	/**
	 * Full coordinate from the given members (later members win in their dimension); a dimension
	 * left open is filled when it has a single member, else the coordinate is null.
	 */
	String[] coordinate(List<String> members)
	{
		String[] coord = new String[m_dimensions.size()];
		for (String m : members)
		{
			int d = dimensionOf(m);
			if (d < 0)
				return null;
			coord[d] = m;
		}
		for (int i = 0; i < coord.length; i++)
		{
			if (coord[i] == null)
			{
				if (m_members.get(i).size() != 1)
					return null;
				coord[i] = m_members.get(i).get(0);
			}
		}
		return coord;
	}

	private static String key(String[] coord)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < coord.length; i++)
			b.append(coord[i]).append('\u0001');
		return b.toString();
	}

	synchronized Object get(String[] coord)
	{
		return coord == null ? null : m_cells.get(key(coord));
	}

	synchronized boolean put(String[] coord, Object value)
	{
		if (coord == null)
			return false;
		if (value == null)
			m_cells.remove(key(coord));
		else
			m_cells.put(key(coord), value);
		return true;
	}

	/** The cells whose coordinate holds all given members, one "member,...,value" line each. */
	synchronized String cells(List<String> filter)
	{
		StringBuilder b = new StringBuilder();
		for (Iterator<Map.Entry<String, Object>> i = m_cells.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<String, Object> e = i.next();
			String[] coord = e.getKey().split("\u0001");
			boolean match = true;
			for (String m : filter)
				match = match && java.util.Arrays.asList(coord).contains(m);
			if (!match)
				continue;
			for (String m : coord)
				b.append(m).append(',');
			b.append(format(e.getValue())).append('\n');
		}
		return b.toString();
	}

	/** Evaluates an MDX set of the subset into its tuples of member names. */
	List<String[]> set(String mdx)
	{
		Mdx p = new Mdx(mdx);
		List<String[]> tuples = new ArrayList<String[]>();
		p.item(tuples);
		p.end();
		return tuples;
	}

	/** Parses an anchor tuple, ([a],[x]) or [a]; empty for none. */
	String[] tuple(String mdx)
	{
		if (mdx == null || mdx.trim().length() == 0)
			return new String[0];
		List<String[]> tuples = set(mdx);
		if (tuples.size() != 1)
			throw new IllegalArgumentException("not a tuple: " + mdx);
		return tuples.get(0);
	}

	/** Recursive descent over the MDX subset. */
	class Mdx
	{
		final String m_text;
		int m_at;

		Mdx(String text)
		{
			m_text = text;
		}

		char peek()
		{
			while (m_at < m_text.length() && Character.isWhitespace(m_text.charAt(m_at)))
				m_at++;
			return m_at < m_text.length() ? m_text.charAt(m_at) : 0;
		}

		void expect(char c)
		{
			if (peek() != c)
				throw new IllegalArgumentException("'" + c + "' expected at " + m_at + " in " + m_text);
			m_at++;
		}

		void end()
		{
			if (peek() != 0)
				throw new IllegalArgumentException("unexpected text at " + m_at + " in " + m_text);
		}

		void item(List<String[]> tuples)
		{
			char c = peek();
			if (c == '{')
			{
				m_at++;
				if (peek() != '}')
				{
					item(tuples);
					while (peek() == ',')
					{
						m_at++;
						item(tuples);
					}
				}
				expect('}');
			}
			else if (c == '(')
			{
				m_at++;
				List<String> members = new ArrayList<String>();
				members.add(member(false));
				while (peek() == ',')
				{
					m_at++;
					members.add(member(false));
				}
				expect(')');
				tuples.add(members.toArray(new String[members.size()]));
			}
			else
			{
				String name = member(true);
				if (peek() == '.')
				{
					m_at++;
					int start = m_at;
					while (m_at < m_text.length() && Character.isLetter(m_text.charAt(m_at)))
						m_at++;
					String function = m_text.substring(start, m_at);
					if (!function.equalsIgnoreCase("Members") && !function.equalsIgnoreCase("Children"))
						throw new IllegalArgumentException("unknown function " + function + " in " + m_text);
					int d = m_dimensions.indexOf(name);
					if (d < 0)
						d = dimensionOf(name);
					if (d < 0)
						throw new IllegalArgumentException("unknown dimension " + name + " in cube " + m_name);
					for (String m : m_members.get(d))
						tuples.add(new String[] {m});
				}
				else
				{
					if (dimensionOf(name) < 0)
						throw new IllegalArgumentException("unknown member " + name + " in cube " + m_name);
					tuples.add(new String[] {name});
				}
			}
		}

		/** [a] or [Dim].[a] (read as [a]); a member must exist unless a function may follow. */
		String member(boolean functionMayFollow)
		{
			String name = bracketed();
			while (peek() == '.' && m_at + 1 < m_text.length() && m_text.charAt(m_at + 1) == '[')
			{
				m_at++;
				name = bracketed();
			}
			if (!functionMayFollow && dimensionOf(name) < 0)
				throw new IllegalArgumentException("unknown member " + name + " in cube " + m_name);
			return name;
		}

		String bracketed()
		{
			expect('[');
			int close = m_text.indexOf(']', m_at);
			if (close < 0)
				throw new IllegalArgumentException("']' expected in " + m_text);
			String name = m_text.substring(m_at, close);
			m_at = close + 1;
			return name;
		}
	}
}
