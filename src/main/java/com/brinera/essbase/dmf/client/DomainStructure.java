package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.ITaskDomain;

import java.util.ArrayList;

/**
 * This class is a vector to collate all of the mapServers with the same name but multiple domain expressions.
 *
 */

class DomainStructure
{
/**
 * The list of domains.
 *
 */

  ArrayList m_domainList;

/**
 * Create the domain list.
 *
 */

   DomainStructure()
   {
      m_domainList = new ArrayList();
   }

/**
 * Add a domain to the list.
 *
 * @param domain A task domain to manipulate
 */

   void add(ITaskDomain domain)
   {
      m_domainList.add(domain);
   }

/**
 * Set the expression of all of the domains.
 *
 * @param expression The expression applied to the task domain.
 */

   void setExpression(String expression)
   {
      // All domains in the group receive the same expression, keeping them consistent for the
      // single-element getters below.
      for (int i = 0, count = m_domainList.size(); i < count; i++)
         ((ITaskDomain)m_domainList.get(i)).setExpression(expression);
   }

/**
 * Set the mapping flag of all of the domains.
 *
 * @param mapSpecified Indicates whether a map is specified or not.
 */

   void setMapping(boolean mapSpecified)
   {
      // The mapping flag is applied to every domain so hasMap on the first one speaks for the
      // group.
      for (int i = 0, count = m_domainList.size(); i < count; i++)
         ((ITaskDomain)m_domainList.get(i)).setMapping(mapSpecified);
   }

/**
 * Set the list of map names.
 *
 * @param mapNames The list of map names.
 */

   void setMaps(String[] mapNames)
   {
      // The same array reference is handed to every domain.
      for (int i = 0, count = m_domainList.size(); i < count; i++)
      {
         ((ITaskDomain)m_domainList.get(i)).setMaps(mapNames);
      }
   }

/**
 * Get the expression.
 *
 * @return The expression applied to the task domain.
 */

   String getExpression()
   {
      // Getters read only the first domain, relying on the setters keeping all entries alike; each
      // throws IndexOutOfBoundsException when the list is empty.
      return ((ITaskDomain)m_domainList.get(0)).getExpression();
   }

/**
 * Get the name of the domain.
 *
 * @return The name of the domain.
 */

   String getName()
   {
      // Domains are grouped by a shared name, so the first entry's name stands for all.
      return ((ITaskDomain)m_domainList.get(0)).getName();
   }

/**
 * Get the dimensionality of the domain.
 *
 * @return The dimensionality of the domain.
 */

   int getDimension()
   {
      // Dimension is not set by this class, so it reflects only the first domain added.
      return ((ITaskDomain)m_domainList.get(0)).getDimension();
   }

/**
 * Get whether a map is specified for the domain.
 *
 * @return <code>true</code> if a map is specified for the domain.
 */

   boolean hasMap()
   {
      return ((ITaskDomain)m_domainList.get(0)).hasMap();
   }

/**
 * Get the list of map names for the domain.
 *
 * @return The list of map names for the domain.
 */

   String[] getMaps()
   {
      return ((ITaskDomain)m_domainList.get(0)).getMaps();
   }

/**
 * Get the possible values for this domain.
 *
 * @return The array of values.
 */

   String[] getPossibleValues()
   {
      // Possible values come from the first domain only; others in the group may differ.
      return ((ITaskDomain)m_domainList.get(0)).getPossibleValues();
   }

/**
 * A method that returns whether the domain is external.
 *
 */

   boolean isExternal()
   {
      // Attribute flags such as this one are never synchronised here, so they are read from the
      // first domain alone.
      return ((ITaskDomain)m_domainList.get(0)).isExternal();
   }

/**
 * A method that returns whether the source domain is an attribute.
 *
 */

   boolean isAttribute()
   {
      return ((ITaskDomain)m_domainList.get(0)).isAttribute();
   }

/**
 * A method that returns whether the source domain is a sequence domain.
 *
 */

   boolean isSequence()
   {
      return ((ITaskDomain)m_domainList.get(0)).isSequence();
   }
}
