package com.brinera.essbase.dmf.client;

/**
 * An item in a page; this interface describes the minimal definition for page properties.
 *
 */

public interface IPageItem
{
/**
 * Gets the name of the page item.
 *
 * @return The name of the page item.
 */

   String getName();

/**
 * Gets the type of page item.
 *
 * @return The type of page item.
 */

   String getType();

/**
 * Gets the value of the page item.
 *
 * @return The value of the page item.
 */

   String getValue();

/**
 * Gets the information string for the page item.
 *
 * @return The information string for the page item.
 */

   String getInfo();

/**
 * Gets the type of input representation to use for the page item.
 *
 * @return The type of input representation to use for the page item.
 */

   int getItemType();

/**
 * Tests whether this page item is supposed to be editable or not.
 *
 * @return <code>true</code> if the item is to be an editable input object.
 */

   boolean isEditable();

/**
 * Sets the value of the page item.
 * If the value is valid, the new value is saved and the method returns <code>true</code>.
 * Otherwise, <code>false</code> is returned.
 *
 * @param newValue The new value to assign to the page item.
 * @return <code>true</code> if the value was valid and set; <code>false</code> if it was not set.
 */

   boolean setValue(String newValue);
}
