package com.brinera.essbase.dmf;

import com.brinera.essbase.util.ISaxListener;
import com.brinera.essbase.util.IXmlObject;
import com.brinera.essbase.util.XmlSupport;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Listens on the startup notification
 */
public class StartupListener implements ISaxListener, IGlobalConstants,
                                        IPrivateConstants
{
    byte[]          m_context;
    //Is creating model?
    boolean      m_create; // create mode

    public StartupListener(byte[] ctx, boolean create)
    {
        m_context = ctx;
        m_create = create;
    }

    /**
     * Handles one startup element for a session. The session id raises Dispatcher.m_lastSession
     * when it is higher, so that value ends as the largest id seen.
     */
    public IXmlObject elementFound(String element,  Attributes attrs)
    {
        int id = Integer.parseInt(attrs.getValue("session"));
        if (Dispatcher.m_lastSession<id)
            Dispatcher.m_lastSession=id;
        
        int status = Integer.parseInt(attrs.getValue("status"));
        // Only the five listed statuses go on. Any other status deletes the session's ".dms" file
        // under the model path and yields no contract.
        switch(status)
        {
            case SESSION_STARTED:
            case SESSION_DEPLOYING:
            case SESSION_DEPLOYED:
            case SESSION_EXECUTING:
            case SESSION_SCORE_READY:
                break;
            default:
                //delete the session file
                String filePath = Dispatcher.m_modelPath + File.separator + id
                        + ".dms";
                File file = new File(filePath);
                // A missing file is not an error, and a failed delete is only printed. The element
                // is still dropped either way.
                if (file.exists() && !file.delete())
                {
                    System.out.println("Failed to delete session file: "+filePath);
                }
                return null;//ignore this contract
        }
        String[] msgs = MiningMessages.getEmptyMessages();
        // we are going to check the server task to see if it is valid or not
        String engine = attrs.getValue("source");        
        // In create mode, status 1203055 replaces the engine check, so every accepted session goes
        // to the new-contract branch below.
        if (m_create)// we are in creation mode
            status = SESSION_FAILED;
        else
            status = Dispatcher.getTaskStatus(engine, id, m_context, msgs);
        // statuses other than these get a new contract, these are restored
        switch(status)
        {
            // These four statuses restore the saved contract. 1203167 passes the first filter but
            // falls into the default branch here.
            case SESSION_STARTED:
            case SESSION_DEPLOYING:
            case SESSION_DEPLOYED:
            case SESSION_EXECUTING:
                break;
            default:
                IContract contract = null;
                try
                {
                	// get fake contracts first
                    contract = Dispatcher.fakeContract(id, status, msgs);
                    if (contract != null)
                    	return contract;
                    else
                    {
	                    // construct the xml document for a new contract
	                    Document doc = XmlSupport.newDocument("task");
	                    // copy the data as is from manager node to the new document
	                    Element top = doc.getDocumentElement();
	                    String name, value;
	                    // Copies every attribute of the element unchanged except "status", which
	                    // takes the status just computed.
	                    for (int i=0,len=attrs.getLength(); i<len; i++)
	                    {
	                        name = attrs.getQName(i);
	                        value= attrs.getValue(i);
	                        if (name.equals("status"))
	                            value = String.valueOf(status);
	                        top.setAttribute(name, value);
	                    }
	                    return new Contract(top);
                    }
                }
                catch(Exception ignore)
                {
                }
                // An exception from building the contract yields null, as does a null return from
                // restoreContract's failure path below.
                return null;
        }

        try
        {
            return Dispatcher.restoreContract(id, status, msgs);
        }
        catch(Exception ignore)
        {
        }
        return null;
    }
}
