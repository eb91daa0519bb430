/*
 * Declares a configurable mining task: a mode from the constants below, the algorithm, model, cube
 * and output names, and its parameters, accessors and settings. It also holds bookkeeping such as
 * session id, owner, PMML, creation and start time, messages and status. Parts are looked up by
 * name, or by role together with a domain name or type. The whole task is written out by toXml,
 * and taskToSpec takes a context code and may throw InvalidTaskException.
 */
package com.brinera.essbase.dmf;

public interface ITask extends ITaskObject
{
   // task modes
   int MODE_BUILD = 0;
   int MODE_APPLY = 1;
   int MODE_TEST = 2;
   int MODE_IMPORT = 3;
   int MODE_EXPORT = 4;
   int MODE_QUERY = 5;
   int MODE_SCORE_CUBE = 6;
   int MODE_SCORE_DATA = 7;
   int MODE_SCORE_DEPLOY_CUBE = 8;
   int MODE_SCORE_DEPLOY_DATA = 9;
   
   /**
    * Mode names in mode-id order, so MODES[MODE_QUERY] is query; MODE_IDS lists the same ids in
    * the same order, so the two arrays pair up by position.
    */
   String[] MODES = new String[]{"build", "apply", "test", "import", "export", "query", "score_cube", "score_data", "score_deploy_cube", "score_deploy_data"};
   int[] MODE_IDS = new int[]{MODE_BUILD, MODE_APPLY, MODE_TEST, MODE_IMPORT, MODE_EXPORT, MODE_QUERY, MODE_SCORE_CUBE, MODE_SCORE_DATA, MODE_SCORE_DEPLOY_CUBE, MODE_SCORE_DEPLOY_DATA};
   /**
    * Eight message keys matching MODE_BUILD through MODE_SCORE_DATA by position; the two
    * score-deploy modes have no entry, so only ids 0 to 7 fall within this array.
    */
   String[] ERROR_MODE_KEYS = new String[]{"KEY_BUILDING", "KEY_APPLYING", "KEY_TESTING", "KEY_IMPORTING", "KEY_EXPORTING", "KEY_QUERYING", "KEY_SCORING", "KEY_SCORING_DATA"};
   int SETTING_MISSING = 0;
   int SETTING_LANGUAGE = 1;
   
   int getMode();
   boolean isScore();
   void setScore();
   String getInformation();
   String getAlgorithmName();
   void setAlgorithmName(String p_algo);
   ITaskParameter[] getParameters();
   ITaskAccessor[] getAccessors();
   ITaskSetting[] getSettings();
   ITaskSetting getSetting(String p_name);
   void setAccessor(ITaskAccessor p_accessor);
   void deleteAccessor(ITaskAccessor p_accessor);
   void setParameter(ITaskParameter p_parameter);
   String getModelName();
   void setModelName(String p_name);
   String getModelInfo();
   void setModelInfo(String p_info);
   String getOutput();
   void setOutput(String p_output);
   String getCubeName();
   void setCubeName(String p_name);
   void setExpressionForDomainsWithName(String p_name, String p_expression);
   void setExpressionForAnchors(String p_expression);
   String getAlgorithmClass();
   void setAlgorithmClass(String p_className);
   int getSessionId();
   void setSessionId(int p_sessionId);
   String getOwner();
   void setOwner(String p_user);
   String getPmml();
   void setPmml(String p_pmml);
   String getCreationTime();
   void setCreationTime(String p_time);
   long getStart();
   void setStart(long p_time);
   String[] getMessages();
   void setMessages(String[] p_messages);
   int getStatus();
   void setStatus(int p_status);
   void setMode(int p_mode);
   void taskToSpec(int p_context) throws InvalidTaskException;
   ITaskParameter getParameter(String p_name);
   ITaskAccessor getAccessor(String p_name);
   /**
    * Domain lookup under a role given as text, either by domain name or, in the overload below, by
    * an int type code.
    */
   ITaskDomain getDomain(String p_role, String p_name);
   ITaskDomain getDomain(String p_role, int p_type);
   String toXml();
   void importDomains(IDomain[] p_domains);
   void deleteDomain(String p_name);
}
