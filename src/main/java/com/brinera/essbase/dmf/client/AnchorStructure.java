package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.IAccessorAnchor;

import java.util.ArrayList;

/**
 * This class is used to group anchor representations together.
 *
 */

class AnchorStructure
{
/**
 * The list of anchors.
 *
 */

  ArrayList m_anchorList;

/**
 * Create the anchor list.
 *
 */

   AnchorStructure()
   {
      m_anchorList = new ArrayList();
   }

/**
 * Add a new anchor to the list.
 *
 */

   void add(IAccessorAnchor anchor)
   {
      m_anchorList.add(anchor);
   }

/**
 * Set the expression of all of the anchors.
 *
 */

   void setExpression(String expression)
   {
      // Every anchor in the group gets the same expression.
      for (int i = 0, count = m_anchorList.size(); i < count; i++)
         ((IAccessorAnchor)m_anchorList.get(i)).setExpression(expression);
   }

/**
 * Get the expression.
 *
 */

   String getExpression()
   {
      // Assumes all anchors share one expression, as setExpression keeps them; throws if the list
      // is empty.
      return ((IAccessorAnchor)m_anchorList.get(0)).getExpression();
   }
}
