package com.brinera.essbase.dmf.client;

/**
 *
 * This interface declares all of the methods needed for building a task through the GUI.
 *
 */

public interface IDialogHelp
{
/**
 * Set the template for the task.
 *
 * @param template The template to be set.
 */

  public void setTemplate(String template);

/**
 * Get the template for the task.
 *
 * @return The template used to read the datasource.
 */

  public String getTemplate();

/**
 * Get the template for the task which has been adapted 
 * for maxL. MaxL does not handle template invocations 
 * very well at times and so this method formats calls 
 * to template nodes to look somewhat like transform calls.
 * This makes maxL much more friendly.
 *
 * @return The template used to read the datasource.
 */

  public String getMaxLTemplate();

/**
 * Get a maxL formatted string that is reasonable to use
 * for serialization into a maxl file.
 *
 * @param setupCommand The command to get the maxL string for.
 *
 * @return The formatted maxL string.
 */

  public String getMaxLString(String setupCommand);

/**
 * Get the number of pages expected for reading a template from the datasource.
 *
 * @return The number of pages expected.
 */

  public int getPageCount();

/**
 * Get the next page for the task.
 * This parameter is a 'glue' parameter to take the information for the template page and display it in an expected format.
 * The item list is set to include two SelectionItems for the template and output, followed by two InputItems for the cube
 *    and model name, then include the model information InputItem.
 * If the task is an advanced task, an EditOutputItem is added only if the XML is not already set.
 * If no transforms are set for the task an item is added to the list for the next page, else an enum parameter is added
 *    where the next page is the name of the transform.
 *
 * @param pageCount The number of the page to show next; 1 based.
 * @return The page structure for the page requested.
 */

  public IPageInfo getPageInfo(int pageCount);

/**
 * Get the number of nodes expected for reading a template from the datasource.
 *
 * @return The number of nodes expected.
 */

  public int getNodeCount();

/**
 * Get the number of pages which represent this node.
 *
 * @param page The node index for which to get the information.
 * @return The page count for node requested.
 */

  public int getPageCount(int page);

/**
 * Get the next page for the task node specified.
 *
 * @param page The node to display.
 * @param pageCount The number of the page to show next; 1 based.
 * @return The page structure for the page requested.
 */

  public IPageInfo getPageInfo(int page, int pageCount);

/**
 * Returns whether the next page in the progression is complete.
 * The test checks to make sure whether the page has finished all of its processing.
 * If this method is called before an error is properly dealt with, the page does not advance.
 *
 * @param pageCount The current page; one based.
 * @return <code>true</code> if the page is now complete; <code>false</code> otherwise.
 */

  public boolean isPageComplete(int pageCount);

/**
 * Set the name of the cube to use.
 *
 * @param cube The name of the cube to be used.
 */

   public void setCubeName(String cube);

/**
 * Set the name of the model.
 *
 * @param model The name of the model to be built.
 */

   public void setModelName(String model);

/**
 * Set the information string of the model.
 *
 * @param information The information string for the model.
 */

   public void setModelInfo(String information);

/**
 * Set the output method.
 *
 * @param outputType The type of output selected.
 */

   public void setOutput(String outputType);

/**
 * Set the scores.
 *
 */

   public void setScores();
/**
 * Get the algorithm name.
 *
 * @return The algorithm name.
 */

   public String getAlgorithmName();

/**
 * Get the cube name.
 *
 * @return The cube name.
 */

   public String getCubeName();

/**
 * Get the model name.
 *
 * @return The model name.
 */

   public String getModelName();

/**
 * Get the output method.
 *
 * @return The output method.
 */

   public String getOutput();

/**
 * Get all of the predictor fields specified.
 *
 * @return All of the predictor fields specified.
 */

   public String[] getPredictors();

/**
 * Return the list of headers representing the record from the template specified by the mapServer name.
 *
 * @param mapName The mapServer name for the template.
 * @return The field names for each field in the template.
 */

  public String[] getRecordHeaders(String mapName);

/**
 * Sets the values for a scoring domain.
 *
 * @param algorithmColumnName The algorithm's column name.
 * @param scoreValues The external values for the domain.
 */

  public void setRecordData(String algorithmColumnName, double[] scoreValues);

/**
 * Return the current scoring spec tag.
 *
 * @return The current scoring spec tag.
 */

  public String getScoringSpec();

/**
 * Reset the dialog help.
 *
 */

  public void clear();

/**
 * Add a transform.
 *
 * @param transformName The transform name.
 * @param context The transform context.
 * @param classname The transform class name.
 */

   public void addTransform(String transformName, int context, String classname);

/**
 * Remove a transform.
 *
 * @param context  The transform context.
 * @param transformName The transform name.
 */

  public void removeTransform(int context, String transformName);

/**
 * Set the PMML file name and return whether the file exists.
 *
 * @param fileName The PMML file name.
 * @return <code>true</code> if the file exists.
 */

  public boolean setPmmlFileName(String fileName);

/**
 * Get the a model tag from PMML.
 *
 * @param modelTag The model tag.
 */

  public String getPmmlModelTag(String modelTag);

/**
 * Sets the interface advanced.
 *
 * @param advanced <code>true</code> to use advanced mode.
 *
 */

  public void setInterfaceAdvanced(boolean advanced);

/**
 * Returns what the interface mode is.
 *
 * @return <code>true</code> if in advanced mode.
 */

  public boolean isInterfaceAdvanced();

/**
 * Get the number of pages expected for building the scoring spec.
 *
 * @return The number of pages expected.
 */

   public int getScoringPageCount();

/**
 * Get the next page for building the scoring spec.
 * This method yields all of the parameters for the given transform in equivalent EnumItems.
 *
 * @param pageCount The number of the page to show next; 1 based.
 * @return The page structure for the page requested.
 */

  public IPageInfo getScoringPageInfo(int pageCount);

/**
 * Returns whether the next page in the scoring spec progression is complete.
 * The test checks to make sure whether the page has finished all of its processing.
 * If this method is called before an error is properly dealt with, the page does not advance.
 *
 * @param pageCount The current page; one based.
 * @return <code>true</code> if the page is now complete; <code>false</code> otherwise.
 */

  public boolean isScoringPageComplete(int pageCount);

/**
 * Set the expression for all of the task domains corresponding to the name specified.
 *
 * @param parameterName The parameter name.
 * @param domainName The domain name to use.
 * @param expression The expression to use.
 */
   public void setExpression(String parameterName, String domainName, String expression);

/**
 * Set the anchor expression.
 *
 * @param accessorName The accessor name.
 * @param anchorExpression The anchor expression to set.
 */
   public void setAnchorExpression(String accessorName, String anchorExpression);

/**
 * Get the list of accessor names.
 *
 */

   public String[] getAccessorNames();

/**
 * Get the list of parameter names.
 *
 */

   public String[] getParameterNames();

/**
 * Get the list of domain names.
 *
 * @param parameterName The parameter name for which to get the domain names array.
 *
 */

   public String[] getDomainNames(String parameterName);

/**
 * Returns the page structure for the template page.
 *
 */

  public IPageInfo getTemplatePageInfo();

/**
 * Returns the page structure for the settings page.
 *
 */

  public IPageInfo getSettingsPageInfo();

/**
 * Returns the page structure for the parameters page.
 *
 */

  public IPageInfo getParametersPageInfo();

/**
 * Returns the page structure for the parent page (node or root).
 *
 * @param parentName The parent node.
 */

  public IPageInfo getPageInfo(String parentName);

/**
 * Returns the page structure for the accessors pages, settings page and transform list page.
 *
 * @param parentName The parent node.
 * @param transformName The transform name.
 */

  public IPageInfo getPageInfo(String parentName, String transformName);

/**
 * Returns the page structure for an anchor page.
 *
 * @param parentName The parent node.
 */

  public IPageInfo getAnchorPageInfo(String parentName);

/**
 * Returns the page structure for a transform page.
 *
 * @param parentName The parent node.
 * @param index The transform index.
 */

  public IPageInfo getTransformPageInfo(String parentName, int index);
}
