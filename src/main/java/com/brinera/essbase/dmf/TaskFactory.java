package com.brinera.essbase.dmf;

import com.brinera.essbase.util.XmlSupport;

import org.w3c.dom.Element;

/**
 * The TaskFactory class is a member of the task package which is part of the build time
 * engine of the Essbase Accelerator. It creates the tasks for the different modes.
 *
 */
public class TaskFactory implements IPrivateConstants, IGlobalConstants
{

    /**
     * Constructs a Task for building an engange for a given signature
     * @param taskName  name of the task
     * @param signature signature of an external model
     * @param mode the build mode
     * @throws InvalidTaskException  if either the signature, task are not valid
     * @return a new task created for building an engange
     */
    public static Task getBuildTask(String taskName, ISignature signature, int mode) throws InvalidTaskException
    {
        // Building an engange from an external model signature in the given build mode.
        return new Task(taskName, signature, mode);
    }


    /**
     * Constructs a empty task for building an engange
     * @param taskName  name of the empty task
     * @param engangeName the name of a previously built engange
     * @throws InvalidTaskException  if either the given task name is not valid or the given execution environment is invalid
     * @return a empty new task
     */
    public static Task getBuildTask(String taskName, String engangeName) throws InvalidTaskException
    {
        return new Task(taskName, engangeName);
    }


    /**
     * Constructs a empty task for perform client side operations
     * @param taskName  name of the empty task
     * @throws InvalidTaskException  if either the given task name is not valid
     * @return a empty new task
     */
    public static Task getClientTask(String taskName) throws InvalidTaskException
    {
        // The context passed here selects the task kind: 0 client, 3 spec, 5 abstract.
        return new Task(taskName, CONTEXT_TEMPLATE);
    }


    /**
     * Constructs a new empty task
     * @param taskName  name of the empty task
     * @throws InvalidTaskException  if either the given task name is not valid
     * @return a empty new task
     */
    public static Task getAbstractTask(String taskName) throws InvalidTaskException
    {
        return new Task(taskName, CONTEXT_ABSTRACT);
    }


    /**
     * Constructs a task for running in the given environment
     * @param envname  the name of the environment the plugin is intended for
     * @throws InvalidTaskException  if either the given task name is not valid or the given execution environment is invalid
     * @return a new task created for running an application
     */
    public static Task getExecTask(String envname) throws InvalidTaskException
    {
        return new Task(envname);
    }


    /**
     * Constructs a task for running in the given environment
     * @param taskName  name of task
     * @param taskInfo the information about the task to constructed
     * @param environment  the name of the environment the plugin is intended for
     * @throws InvalidTaskException  if either the given task name is not valid or the given execution environment is invalid
     * @return a new task created for running an application
     */
    public static Task getExecTask(String taskName, String taskInfo, String environment) throws InvalidTaskException
    {
        return new Task(taskName, taskInfo, environment);
    }


    /**
     * Constructs a task for for editing
     * @param taskName  name of task
     * @throws InvalidTaskException  if either the given task name is not valid
     * @return a new task created for editing a task
     */
    public static Task getSpecTask(String taskName) throws InvalidTaskException
    {
        return new Task(taskName, CONTEXT_SPEC);
    }


    /**
     * Constructs a Task for applying an engange to a table
     * @param taskName name of the task
     * @param destSig signature of the target table
     * @param mstTask   ITask refering to the master model of the engange
     * @throws InvalidTaskException  if either the given task name, signature, or the master model is not valid
     * @return the apply task
     */
    public static Task getApplyTask(String taskName, ISignature destSig, ITask mstTask) throws InvalidTaskException
    {
        // The trailing ITask.MODE_APPLY marks an apply task and ITask.MODE_TEST below a test
        // task; both build on the master model task.
        return new Task(taskName, destSig, mstTask, ITask.MODE_APPLY);
    }


    /**
     * Constructs a Task for testing an engange against a table
     * @param taskName name of the task
     * @param destSig signature of the target table
     * @param mstTask   ITask refering to the master model of the engange
     * @throws InvalidTaskException  if either the given task name, signature, or the master model is not valid
     * @return the test task
     */
    public static Task getTestTask(String taskName, ISignature destSig, ITask mstTask) throws InvalidTaskException
    {
        return new Task(taskName, destSig, mstTask, ITask.MODE_TEST);
    }


    /**
     * Constructs a Task for scoring an engange to a table
     * @param destSig target table to store the scored results
     * @param engName engange used as scorer
     * @param mode the score mode
     * @throws InvalidTaskException  if either the signature or the engange is not valid
     * @return the score task
     */
    public static Task getScoreTask(ISignature destSig, ITask engName, int mode) throws InvalidTaskException
    {
        return new Task(destSig, engName, mode);
    }


    /**
     * Constructs a Task for exporting external model references
     * @param name the name of the saved model
     * @throws InvalidTaskException  if either the name is not valid
     * @return the export task for the given saved model
     */
    public static Task getExportTask(String name) throws InvalidTaskException
    {
        // The saved model is read from the model directory as "<name>.dmm"; a missing or
        // unreadable file gives null and is reported as invalid.
        Element doc = XmlSupport.getFileElement(Dispatcher.m_modelPath + name + ".dmm");
        if (doc == null)
        {
            throw new InvalidTaskException(MODEL_NAME_INVALID, "", name);
        }
        // The loaded file's mode is overwritten with the mode name whose id is 4 before the Task
        // is built; if no id is 4, the file's own mode stays.
        for (int i = 0; i < ITask.MODE_IDS.length; i++)
        {
            if (ITask.MODE_IDS[i] == ITask.MODE_EXPORT)
            {
                doc.setAttribute("mode", ITask.MODES[i]);
                break;
            }
        }
        Task task = new Task(doc);
        ITaskAccessor[] accs = task.getAccessors();
        // Every accessor is reset to mode 0 after loading, whatever modes the saved model
        // recorded.
        for (int i = 0; i < accs.length; i++)
            accs[i].setMode(IAccessorTypes.MODE_READ);
        return task;
    }


    /**
     * Constructs a Task for importing an engange
     * @param sig  the signature of the engage to input
     * @return the Task for importing the given engange
     */
    public static Task getImportTask(ISignature sig)
    {
        // Unlike the other factory methods, this one declares no InvalidTaskException.
        return new Task(sig);
    }

}
