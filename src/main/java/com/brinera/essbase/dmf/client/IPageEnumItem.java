package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.ITaskDomain;

/**
 * This interface is a descendant of IPageItem and declares the additional values required for enumeration items.
 *
 */

public interface IPageEnumItem extends IPageItem
{
/**
 * Returns the list of values for a enumeration item.
 *
 * @return The list of values.
 */

   String[] getValues();

/**
 * Gets the comments that go with each value.
 *
 */

   String[] getComments();

/**
 * Update the item with the specified domain.
 *
 */

   public void update(ITaskDomain domain);
}
