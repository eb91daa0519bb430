/*
 * Accepts a file name only when its text from the last dot onward equals the suffix, so ".xml"
 * matches "a.b.xml" and names without a dot are rejected.
 */
package com.brinera.essbase.util;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixFilter implements FilenameFilter
{
	String	m_suffix;
	
	public SuffixFilter(String suffix)
	{
		m_suffix = suffix;
	}
	
	public boolean accept(File dir, String name)
	{
		int dot = name.lastIndexOf('.');
		if(dot < 0) return false;
		return name.substring(dot).equals(m_suffix);
	}
}
