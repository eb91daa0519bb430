/*
 * Collects PMML text in memory: each write appends to one buffer, and close returns everything
 * written so far without clearing it.
 */
package com.brinera.essbase.util;

public class PmmlWriter implements IPmmlWriter {
	
	StringBuffer m_pmml = null;
	
	public PmmlWriter() {
		m_pmml = new StringBuffer();
		
	}

	@Override
	public boolean write(String s) {
		m_pmml.append(s);
		return true;
	}
	
	public boolean newLine() {
		m_pmml.append(Pmml.NEWLINE);
		return true;
	}
	
	public boolean writeln(String s) {
		m_pmml.append(s+Pmml.NEWLINE);
		return true;
	}
	
	@Override
	public String close() {
		return m_pmml.toString();
	}
	
}
