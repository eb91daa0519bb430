package com.brinera.essbase.dmf;

/**
 Data access domain. Records the domain definition for a given
 task, and the internal (integer) domain id for internal use.
 */
class DomainStructure {

	/**
	 * Internal integer id paired with the definition it was created from.
	 */
	int m_id;
	ITaskDomain	m_domainDef;

	DomainStructure(int id, ITaskDomain def)
	{
    	m_id = id;
    	m_domainDef = def;
	}
}
