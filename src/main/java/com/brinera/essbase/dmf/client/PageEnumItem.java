package com.brinera.essbase.dmf.client;

import com.brinera.essbase.dmf.IDialogEnumObject;
import com.brinera.essbase.dmf.ITask;
import com.brinera.essbase.dmf.ITaskDomain;
import com.brinera.essbase.dmf.ITaskTransform;
import com.brinera.essbase.dmf.TaskEnumParameter;

/**
 * This class handles the enumeration page items setting and update.
 *
 */

class PageEnumItem extends PageItem implements IPageEnumItem
{
/**
 * Array of strings containing the values for this parameter.
 *
 */

   String[] m_items;

/**
 * The comments for each value.
 *
 */

   String[] m_comments;

/**
 * This method is the basic constructor for this class and requires the task information.
 * It takes the values and comments from the "language" setting when the index is 1,
 * otherwise from the "missingTreatment" setting.
 *
 * @param task              The task information.
 * @param index             The index of the parameter to set.
 */

   PageEnumItem(ITask task, int index)
   {
      super(task, index);

      // Index 1 selects the language setting; every other index falls back to missing treatment.
      IDialogEnumObject enumInfo = (index == DialogHelp.ITEM_LANGUAGE)? task.getSetting("language") : task.getSetting("missingTreatment");

      m_items    = enumInfo.getDialogValues();
      m_comments = enumInfo.getDialogInfos();
   }

/**
 * This method is the basic constructor for this class and requires the task information.
 * It stores the values and comments of the parameter passed in.
 *
 * @param task              The task information.
 * @param parameter         The parameter to set.
 * @param transformName     The transform name.
 */

   PageEnumItem(ITask task, TaskEnumParameter parameter, String transformName)
   {
      super(task, parameter, transformName);

//  Get the list of enum values

      m_items    = parameter.getValues();
      // Comments are taken as given and may differ in length from the values.
      m_comments = parameter.getComments();
   }

/**
 * This method is the basic constructor for this class and requires the task information.
 * It stores the values and comments of the parameter passed in.
 *
 * @param task          The task information.
 * @param transform     The transform information.
 * @param parameter     The parameter to set.
 * @param transformName The transform name.
 */

   PageEnumItem(ITask task, ITaskTransform transform, TaskEnumParameter parameter, String transformName)
   {
      super(task, transform, parameter, transformName);

//  Get the list of enum values

      m_items    = parameter.getValues();
      m_comments = parameter.getComments();
   }

/**
 * This method is the basic constructor for this class and requires the task information.
 * It takes the values from the domain passed in.
 *
 * @param task     The task information.
 * @param domain   The domain information.
 * @param name     The name of the domain
 */

   PageEnumItem(ITask task, ITaskDomain domain, String name, int connection)
   {
      super(task, domain, name, connection);

      // Values are loaded from the domain after the base class has stored it.
      update(domain);
   }

   PageEnumItem(ITask task, DomainStructure domainList, String name, int connection)
   {
      super(task, domainList, name, connection);

      // Only the first domain of the group supplies the values.
      update(domainList);
   }

/**
 * Returns the list of values for a enumeration item.
 *
 * @return The list of values.
 */

   public String[] getValues()
   {
      return m_items;
   }

/**
 * Gets the comments that go with each value.
 *
 */

   public String[] getComments()
   {
      return m_comments;
   }

/**
 * Update the item with the specified domain.
 *
 * @param domain The domain to use to update the values.
 */

   public void update(ITaskDomain domain)
   {
      m_items = domain.getPossibleValues();

      // When the domain has no values, the previous comments are left unchanged while the items
      // become null.
      if (m_items != null)
      {
         int count = m_items.length;
         // Comments are blank strings, one per value, so lengths always match after update.
         m_comments = new String[count];

         for (int i = 0; i < count; i++)
            m_comments[i] = "";
      }
   }

   public void update(DomainStructure domainList)
   {
      // Reads the first domain in the group, so this throws when the group is empty.
      m_items = domainList.getPossibleValues();

      if (m_items != null)
      {
         int count = m_items.length;
         // Mirrors the single-domain update: one empty comment per value.
         m_comments = new String[count];

         for (int i = 0; i < count; i++)
            m_comments[i] = "";
      }
   }
}
