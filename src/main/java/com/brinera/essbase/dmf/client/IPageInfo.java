package com.brinera.essbase.dmf.client;

/**
 * This interface describes the minimal definition of a new page for the dialog.
 *
 */

public interface IPageInfo
{
/**
 * Gets the type of page being described.
 *
 * @return The page type.
 */

   int getType();

/**
 * Gets the title of the page.
 *
 * @return The title of the page.
 */

   String getTitle();

/**
 * Return the number of properties for this page.
 *
 * @return The number of properties for this page.
 */

   int getItemCount();

/**
 * Get the specified property.
 *
 * @return The page property indicated.
 */

   IPageItem getPageItem(int i);

/**
 * Get the name of the page.
 *
 * @return The name of the page.
 */

   String getName();

/**
 * Returns whether this page is enabled or grayed out.
 *
 */

  public boolean isPageEnabled();
}
