/*
 * Orders strings, primitive arrays and Object arrays, choosing the comparison from the runtime
 * type of the first argument, which the second is assumed to share. Strings use the default
 * locale's Collator. Arrays are compared either lexicographically over all positions or only at
 * the positions in m_indices, in the order listed. m_flip reverses array results for descending
 * order, and the Object[] branch recurses into compare for each element. Values of any other type
 * compare as equal.
 */
package com.brinera.essbase.util;

import java.text.Collator;
import java.util.Comparator;

public class UComparator implements Comparator
{
	/**
	 * When null, whole arrays are compared lexicographically; otherwise only these positions are
	 * compared, and each must exist in both arrays.
	 */
	int[]		m_indices;
	/**
	 * +1 for ascending and -1 for descending; it multiplies every array result but not the
	 * Collator result for plain strings.
	 */
	int			m_flip = +1;
	
	
	
	// 2 strings:
	
	public UComparator()
	{
	}
	
	
	
	// 2 primitive arrays:
	
	public UComparator(int index)
	{
		m_indices = new int[] { index };
	}
	public UComparator(int[] indices)
	{
		m_indices = indices;
	}
	
	
	
	// ascending or descending for primitive arrays and Java arrays:
	
	public UComparator(boolean ascending)
	{
		// With no indices this only reverses array comparisons; plain strings still sort
		// ascending.
		if(!ascending) m_flip = -1;
	}
	public UComparator(int[] indices, boolean ascending)
	{
		m_indices = indices;
		if(!ascending) m_flip = -1;
	}
	public UComparator(int index, boolean ascending)
	{
		m_indices = new int[] { index };
		if(!ascending) m_flip = -1;
	}
	
	
	
	public int compare(Object o1, Object o2)
	{
		// String order ignores m_flip even for a descending comparator; only strings inside an
		// Object[] are reversed.
		if(o1 instanceof String)
		{
			Collator collator = Collator.getInstance();
			return collator.compare(o1, o2);
		}
		if(o1 instanceof byte[])
		{
			byte[] b1 = (byte[])o1;
			byte[] b2 = (byte[])o2;
			// The first differing byte decides, compared as signed values, so -128 sorts before 0.
			// If one array is a prefix of the other, the shorter comes first: ascending, {1,2}
			// sorts before {1,2,0}.
			if(m_indices == null)
			{
				int n = Math.min(b1.length, b2.length);
				for(int i = 0; i < n; ++i)
				{
					if(b1[i] < b2[i]) return -m_flip;
					if(b1[i] > b2[i]) return m_flip;
				}
				if(b1.length < b2.length) return -m_flip;
				if(b1.length > b2.length) return m_flip;
			}
			else
			{
				// Indices {2,0} compare position 2 first and, only on a tie, position 0. For
				// {5,1,3} against {4,1,3} ascending, position 2 ties and position 0 returns 1. If
				// every listed position ties, the result is 0 even when other positions differ.
				for(int i = 0; i < m_indices.length; ++i)
				{
					int index = m_indices[i];
					if(b1[index] < b2[index]) return -m_flip;
					if(b1[index] > b2[index]) return m_flip;
				}
			}
		}
		else if(o1 instanceof int[])
		{
			int[] ii1 = (int[])o1;
			int[] ii2 = (int[])o2;
			if(m_indices == null)
			{
				int n = Math.min(ii1.length, ii2.length);
				for(int i = 0; i < n; ++i)
				{
					if(ii1[i] < ii2[i]) return -m_flip;
					if(ii1[i] > ii2[i]) return m_flip;
				}
				if(ii1.length < ii2.length) return -m_flip;
				if(ii1.length > ii2.length) return m_flip;
			}
			else
			{
				for(int i = 0; i < m_indices.length; ++i)
				{
					int index = m_indices[i];
					if(ii1[index] < ii2[index]) return -m_flip;
					if(ii1[index] > ii2[index]) return m_flip;
				}
			}
		}
		else if(o1 instanceof long[])
		{
			long[] i1 = (long[])o1;
			long[] i2 = (long[])o2;
			if(m_indices == null)
			{
				int n = Math.min(i1.length, i2.length);
				for(int i = 0; i < n; ++i)
				{
					if(i1[i] < i2[i]) return -m_flip;
					if(i1[i] > i2[i]) return m_flip;
				}
				if(i1.length < i2.length) return -m_flip;
				if(i1.length > i2.length) return m_flip;
			}
			else
			{
				for(int i = 0; i < m_indices.length; ++i)
				{
					int index = m_indices[i];
					if(i1[index] < i2[index]) return -m_flip;
					if(i1[index] > i2[index]) return m_flip;
				}
			}
		}
		else if(o1 instanceof double[])
		{
			double[] d1 = (double[])o1;
			double[] d2 = (double[])o2;
			if(m_indices == null)
			{
				int n = Math.min(d1.length, d2.length);
				for(int i = 0; i < n; ++i)
				{
					// NaN is neither less than nor greater than any value, so a NaN position
					// counts as a tie.
					if(d1[i] < d2[i]) return -m_flip;
					if(d1[i] > d2[i]) return m_flip;
				}
				if(d1.length < d2.length) return -m_flip;
				if(d1.length > d2.length) return m_flip;
			}
			else
			{
				for(int i = 0; i < m_indices.length; ++i)
				{
					int index = m_indices[i];
					if(d1[index] < d2[index]) return -m_flip;
					if(d1[index] > d2[index]) return m_flip;
				}
			}
		}
		else if(o1 instanceof float[])
		{
			float[] f1 = (float[])o1;
			float[] f2 = (float[])o2;
			if(m_indices == null)
			{
				int n = Math.min(f1.length, f2.length);
				for(int i = 0; i < n; ++i)
				{
					if(f1[i] < f2[i]) return -m_flip;
					if(f1[i] > f2[i]) return m_flip;
				}
				if(f1.length < f2.length) return -m_flip;
				if(f1.length > f2.length) return m_flip;
			}
			else
			{
				for(int i = 0; i < m_indices.length; ++i)
				{
					int index = m_indices[i];
					if(f1[index] < f2[index]) return -m_flip;
					if(f1[index] > f2[index]) return m_flip;
				}
			}
		}
		else if(o1 instanceof Object[])
		{
			Object[] oo1 = (Object[])o1;
			Object[] oo2 = (Object[])o2;
			if(m_indices == null)
			{
				int n = Math.min(oo1.length, oo2.length);
				for(int i = 0; i < n; ++i)
				{
					// Nested array results already include m_flip, so they are not flipped a second
					// time; String results do not, so they are flipped here.
					int result = compare(oo1[i], oo2[i]);
					if(oo1[i] instanceof String) result *= m_flip;
					if(result != 0) return result;
				}
				if(oo1.length < oo2.length) return -m_flip;
				if(oo1.length > oo2.length) return m_flip;
			}
			else
			{
				for(int i = 0; i < m_indices.length; ++i)
				{
					int index = m_indices[i];
					// Each selected element is compared recursively, so nested arrays reuse the
					// same m_indices positions and direction.
					int result = compare(oo1[index], oo2[index]);
					if(oo1[index] instanceof String) result *= m_flip;
					if(result != 0) return result;
				}
			}
		}
		// Reached on a full tie and for types the method does not recognize.
		return 0;
	}
}
