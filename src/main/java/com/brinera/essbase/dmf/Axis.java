package com.brinera.essbase.dmf;

import com.brinera.essbase.util.UComparator;
import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An axis is created via an accessor. Only multi-dimensiononal cube storages
 * have axes.  Note that the Java dimension is
 * different from the essbase dimension.
 * @see IAccessor
 */
public class Axis implements IAxis, IGlobalConstants
{
  int m_id;
  int m_size;
  IConnection1 m_connection;
  IAccessor m_accessor;
  IDomain m_domain;
  int m_dim;
  String [] m_tuples;

  int [][] m_mapModel;

  /**
   * Minimal constructor
   * @param accessor accessor this axis belongs to
   * @param connection connection used by this axis
   * @param domain domain whose members are associated with the axis
   * @param id axis id
   * @param size axis size, negative if unknown
   */
  public Axis (IAccessor accessor, IConnection1 connection, IDomain domain, int id,
        int size)
  {
    m_id = id;
    m_size = size;
    m_connection = connection;
    m_accessor = accessor;
    m_domain = domain;
    m_dim = -1;
  }

  /**
   * Returns the axis id
   */
  public int getId ()
  {
    return m_id;
  }

  /**
   * Returns the axis capacity i.e., the number of tuples in the axis.
   */
  public int getSize ()
  {
    // A negative m_size means the size was not supplied at construction, so every call asks the
    // connection again; nothing here caches the answer.
    if (m_size >= 0)
      return m_size;

    ISession session = m_accessor.getSession ();
    return m_connection.getAxisSize (session.getId (), m_accessor.getId (),
                                     m_id, session.getContext ());
  }

  /**
   * Returns true if the axis size is known.
   */
  public boolean isSizeKnown ()
  {
    return m_size >= 0;
  }

  /**
   * Returns the domain whose members are associated with this axis.
   */
  public IDomain getDomain ()
  {
    return m_domain;
  }

  /**
   * Returns the accessor this axis belongs to.
   */
  public IAccessor getAccessor ()
  {
    return m_accessor;
  }

  /**
   * Returns the axis dimension names. Internal and model data domains
   * have a single dimension named after the domain. With XMLA transport
   * the names are read from the axis info, otherwise from the connection.
   * @return an array of axis dimension names
   */
  public String [] getDimensions ()
  {
    // Internal and model data domains never consult the connection or the XMLA text, so they
    // always report exactly one dimension.
    if (m_domain.isInternal () || m_domain.isModelData ())
      return new String [] {m_domain.getName ()};

    if (m_accessor.hasNativeStorage () || m_domain.isSequence ())
    {
      ISession session = m_accessor.getSession ();
      return m_connection.getAxisDimensions (session.getId (),
                          m_accessor.getId (), m_id, session.getContext ());
    }

    // Reaching this point assumes a non-native accessor is an XmlAccessor; any other
    // implementation fails on this cast.
    String xmla = ((XmlAccessor) m_accessor).getXMLA ();
    String name = m_domain.getName ();
    Element e = XmlSupport.getElement (XmlSupport.getStringElement (xmla),
                    "AxisInfo", "name", name);
    if (e != null)
    {
      NodeList l = e.getElementsByTagName ("HierarchyInfo");
      String [] tuple = new String [l.getLength ()];
      // An AxisInfo with no HierarchyInfo children falls through to the connection lookup below
      // instead of returning an empty array.
      if (tuple.length > 0)
      {
        for (int i = 0; i < l.getLength (); i++)
        {
          e = (Element) l.item (i);
          tuple [i] = e.getAttribute ("name");
        }
        return tuple;
      }
    }

    ISession session = m_accessor.getSession ();
    return m_connection.getAxisDimensions (session.getId (),
                   m_accessor.getId (), m_id, session.getContext ());
  }

  /**
   * Returns the axis tuple of the current member of a tuple variable
   * The tuple is normally given in the axis dimensions order.
   * Use getDimensions () to get dimension name array
   * @return an array of minor dimension member names (logged in form)
   */
  public String [] getTuple ()
  {
    return getTuple (m_domain.getPosition ());
  }

  /**
   * Returns the axis tuple of a specific tuple position.
   * The tuple is normally given in the axis dimensions order.
   * Use getDimensions () to get dimension name array
   * @return an array of minor dimension member names (logged in form)
   */
  public String [] getTuple (int pos)
  {
    // Native and sequence axes are read through the connection; all others parse the XMLA text
    // again on each call.
    if (m_accessor.hasNativeStorage () || m_domain.isSequence ())
    {
      ISession session = m_accessor.getSession ();
      return m_connection.getAxisTuple (session.getId (),
                    m_accessor.getId (), m_id, pos, session.getContext ());
    }

    String xmla = ((XmlAccessor) m_accessor).getXMLA ();
    Element e = XmlSupport.getElement (XmlSupport.getStringElement (xmla),
                "Axis", "name", m_domain.getName ());
    NodeList l = e.getElementsByTagName ("Tuple");
    // pos is not range checked, so a position beyond the Tuple list yields a null element and the
    // next line fails.
    e = (Element) l.item (pos);
    l = e.getElementsByTagName ("UName");
    String [] tuple = new String [l.getLength ()];
    // each UName has the form [dimension].[member]
    for (int i = 0; i < l.getLength (); i++)
    {
      e = (Element) l.item (i);
      // Tokenizing on the bracket and dot characters leaves the dimension as token 0 and the
      // member as token 1, so "[Year].[Qtr1]" yields "Qtr1".
      tuple [i] = Util.tokenize (XmlSupport.getElementText (e), "[.]") [1];
    }
    return tuple;
  }

  /**
   * Gets the position of an axis tuple
   * @param tuple an array of member names in logged in form
   * @return the tuple position, or -1 if not found
   */
  public int getTuplePosition (String [] tuple)
  {
    // Unlike getTuple, sequence domains are not routed to the connection here; only native storage
    // is.
    if (m_accessor.hasNativeStorage ())
    {
      ISession session = m_accessor.getSession ();
      return m_connection.getAxisTupleIndex (session.getId (),
        m_accessor.getId (), m_id, tuple, session.getContext ());
    }

    String xmla = ((XmlAccessor) m_accessor).getXMLA ();
    Element e = XmlSupport.getElement (XmlSupport.getStringElement (xmla),
                    "Axis", "name", m_domain.getName ());
    NodeList l = e.getElementsByTagName ("Tuple"), r;
    int i, k;
    for (i = 0; i < l.getLength (); i++)
    {
      e = (Element) l.item (i);
	  r = e.getElementsByTagName ("UName");
      // Every tuple on the axis must have the caller's length; the first mismatch aborts the whole
      // search rather than skipping that tuple.
      if (r.getLength () != tuple.length)
        throw new RuntimeException ("tuple length mismatch");
      for (k = 0; k < r.getLength (); k++)
      {
        e = (Element) r.item (k);
        String [] t = Util.tokenize (XmlSupport.getElementText (e), "[.]");
        if (!tuple [k].equals (t [1]))
          break;
      }
      // k reaches the UName count only when no member differed, so the first fully matching tuple
      // wins.
      if (k >= r.getLength ())
        return i;
    }
    return -1; // not found
  }

  /**
   * Maps the tuples of an attribute or external axis to positions in the
   * associated model axis, after substituting members
   */
  public void setMaps (int dimension, boolean useMap, int [] maps,
                       String [] subst)
  {
    if (!useMap)
    {
      return;
    }

    // Once mapping is requested the domain size becomes the known axis size, even if a later check
    // returns early or throws.
    m_size = m_domain.getSize ();
    int role = m_accessor.getRole ();
    // Accessors with role 1 or 2 are never mapped; role 2 marks the model axis that other axes map
    // onto.
    if (role == 2 || role == 1)
      return;

    if (!m_domain.isAttribute () && !m_domain.isExternal ())
      return;

    Axis model = null;
    IAxis [] axes = m_domain.getAssociatedAxes ();
    for (int i = 0; i < axes.length; i++)
    {
      if (axes [i] != this && axes [i].getAccessor ().getRole () == 2)
      {
        model = (Axis) axes [i];
        break;
      }
    }

    if (model == null)
      throw new RuntimeException ("Mapper not found");;
    int size = model.getSize ();

    if (m_domain.isAttribute ())
    {
      // Attribute axes need a one to one match with the model axis, while external axes may cover
      // only a subset of it.
      if (m_size != size)
        throw new RuntimeException ("Attribute axes sizes not equal");
    }
    else
    {
      if (m_size > size)
        throw new RuntimeException ("External axis size exceeeds model");
    }

    // find substitutions for this dimension
    String [][] tokens = new String [2] [
      maps == null ? 0 : maps [dimension]];
    // maps holds one substitution count per dimension, and subst holds all "from" tokens of a
    // dimension followed by its "to" tokens.
    int i, from, to;
    if (maps != null)
    { // find token subset
      from = 0;
      for (i = 0; i < dimension; i++)
        from += 2 * maps [i]; // starting position for dimension i
      // With maps {2, 3} and dimension 1, from = 4 and to = 7; subst[4..6] are the search tokens
      // and subst[7..9] the replacements.
      to = from + tokens [0].length;
      System.arraycopy (subst, from, tokens [0], 0, to - from);
      System.arraycopy (subst, to, tokens [1], 0, to - from);
    }

    // m_tuples must hold at least m_size entries by now, or the loop below fails.
    m_mapModel = new int [m_size] [2]; // pairs (index, model position)
    for (i = 0; i < m_size; i++)
    {
      m_mapModel [i] [0] = i;
      String [] tuple = TaskDomain.getTuple (m_tuples [i]);
      mapTuple (tuple, tokens);
      m_mapModel [i] [1] = model.getTuplePosition (tuple);
      if (m_mapModel [i] [1] < 0)
        throw new RuntimeException ("Mapped tuple not found in axis");
    }

    // sorting by model index.
    // If model maps are not identical, throw exception
    Arrays.sort (m_mapModel, new UComparator (1));
    // The first axis mapped onto a model records the model's map; every later axis must produce
    // the identical set of positions.
    if (model.m_mapModel == null)
    {
      model.m_mapModel = new int [m_size] [2];
      for (i = 0; i < m_size; i++)
        model.m_mapModel [i] [0] = model.m_mapModel [i] [1] = m_mapModel [i] [1];
    }
    else
    {
      if (model.m_mapModel.length != m_size)
        throw new RuntimeException ("Map sizes mismatch");
      for (i = 0; i < m_size; i++)
      {
        if (model.m_mapModel [i] [1] != m_mapModel [i] [1])
          throw new RuntimeException ("Model axis map mismatch");
      }
    }
  }

  /**
   * Sets a single entry map to the position of a tuple in the associated
   * model axis.
   */
  public void setSingle (String [] tuple)
  {
    // A map already built by setMaps or an earlier call is kept, and the tuple is not looked up.
    if (m_mapModel != null)
      return;

    Axis model = null;
    IAxis [] axes = m_domain.getAssociatedAxes ();
    for (int i = 0; i < axes.length; i++)
    {
      if (axes [i] != this && axes [i].getAccessor ().getRole () == 2)
      {
        model = (Axis) axes [i];
        break;
      }
    }

    if (model == null)
      throw new RuntimeException ("Mapper not found");;
    int pos = model.getTuplePosition (tuple);
    if (pos < 0)
      throw new RuntimeException ("Tuple not found in axis");
    m_mapModel = new int [] [] {{0, pos}};
    if (model.m_mapModel == null)
    {
      // This mirrors setMaps for a one entry map, so a single tuple axis and a full axis cannot
      // share one model.
      model.m_mapModel = new int [] [] {{pos, pos}};
    }
    else
    {
      if (model.m_mapModel.length != 1)
        throw new RuntimeException ("Map sizes mismatch");
      if (model.m_mapModel [0] [1] != m_mapModel [0] [1])
        throw new RuntimeException ("Model axis map mismatch");
    }
  }

  /**
   * Makes a substitution of one or more tuple members
   * @param tuple an array of member names in logged in form
   * @param tokens an array containing 2 sets of tokens. The first set is used
   * to find a reference to a member in tuple, whose token will be substituted
   * by the cirresponding token in the set
   */
  private static void mapTuple (String [] tuple, String [][] tokens)
  {
    // An empty tokens array makes the loop a no-op, because stringTableIndex on it finds nothing.
    if (tokens == null || tokens.length == 0)
      return;
    int stringId;
    for (int i = 0; i < tuple.length; i++)
    {
      stringId = Util.stringTableIndex (tokens [0], tuple [i]);
      // Members are replaced in place, so the caller's tuple array is changed.
      if (stringId >= 0)
        tuple [i] = tokens [1] [stringId];
    }
  }
}
