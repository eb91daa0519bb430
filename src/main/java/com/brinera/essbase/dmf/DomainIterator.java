package com.brinera.essbase.dmf;

import com.brinera.essbase.datamining.DataMiningException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
* Base class for domain iterators.
*/
public class DomainIterator
    implements IDomainIterator
{

  protected IDomain		m_domain;
  protected ISession	m_session;
  
  /**
   * Create iterator for specified domain.
   * @param domain iterator is associated with this domain
   * @param session current mining session
   */
    public DomainIterator(IDomain domain, ISession session)
    {
        m_domain = domain;
        m_session = session;
    }
  
  /**
   * Set iterator to first position.
   * @return true on success
   */
  @Override
  public boolean reset()
  {
    // Every iterator call first checks for interruption so a user break stops processing at the
    // next domain step.
    checkBreak();
    // An empty or unpositionable domain is an error here rather than a false return, reported with
    // the domain name.
    if (!m_domain.first()) {
      ResourceBundle messages = ResourceBundle.getBundle("dmf",
                                                          Locale.getDefault());
      String[]	args = new String[1];
      args[0] = m_domain.getName();
      MessageFormat	formatter = new MessageFormat("");
      formatter.applyPattern(messages.getString("DOMAIN_RESET_FAILED"));
      throw new DataMiningException(formatter.format(args));
    }
    return true;
  }

  /**
   * Go to next position by incrementing this iterator by one element.
   * @return true on success, false if at end of iterator
   */
  @Override
  public boolean advance()
  {
    checkBreak();
    return m_domain.next();
  }

  /**
   * Get the current element position.
   * @return the current element position
   */
  @Override
  public int getPosition()
  {
    checkBreak();
    return m_domain.getPosition();
  }

  /**
   * Set iterator to a specific position.
   * @param index the iterator position
   * @return true on success, false if index is past last element
   */
  @Override
  public boolean setPosition(int index)
  {
    checkBreak();
    return m_domain.setPosition(index);
  }

  /**
   * Get the iterator size.
   * If the iterator size can not be determined then -1 is returned.
   * @return iterator size on success, -1 on error
   */
  @Override
  public int getSize()
  {
    checkBreak();
    return m_domain.getSize();
  }

  /**
   Return true if the iterator size is known, false if it must
   be determined during processing.
   */
  @Override
  public boolean isSizeKnown() {
    checkBreak();
    return m_domain.isSizeKnown();
  }

  /**
   Get the domain object associated with this iterator.
   @return a reference to a domain object
   */
  @Override
  public IDomain getDomain()
  {
    return m_domain;
  }

  /**
   Utility method to check if session was interrupted.
   */
      protected void checkBreak() throws UserBreakException {
        // Throws instead of returning a flag so callers unwind immediately on interruption.
        if (m_session.isInterrupted()) {
            throw new UserBreakException();
        }
    }

  @Override
  public void setField(String s) {
    // Passes straight through without a break check, unlike the positioning methods.
    m_domain.setField(s);
  }

  @Override
  public String getField() {
    return m_domain.getField();
  }

}
