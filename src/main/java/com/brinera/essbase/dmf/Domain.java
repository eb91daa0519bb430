package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Pmml;

/**
 The Domain class implements the IDomain interface.
 */
public class Domain
        implements IDomain, IGlobalConstants, Pmml
{
    
    ISession		m_session;
    IConnection1	m_connection;

    int			m_id;
    String		m_name;
    int			m_size;
    int			m_currentSize;
    int			m_position;
    IAxis		m_axes[];
    int			m_type;
    int		m_fixedSize;
    
    String		m_fields[];	// data mining models only
    int		m_dimension;	// MDM key dimension
    
    /**
     Construct a Domain object.
     
     @param session reference to the IMining session
     @param connection reference to the Essbase connection
     @param id internal domain id
     @param def reference to a TaskDomain
     */
    public Domain(ISession session, IConnection1 connection, int id, ITaskDomain def)
    throws ExecutionException
    {
        // -1 means "unknown" for every size field. The branches below and the iteration methods
        // test for < 0 rather than for a specific value.
        this.m_size = -1;
        this.m_currentSize = -1;
        this.m_fixedSize = -1;
        this.m_dimension = -1;

        m_session = session;
        m_connection = connection;
        m_id = id;
        m_name = def.getName();
        m_type = def.getTypeEnum();
        m_position = 0;
        int mode = m_session.getTaskMode();
        
        // For MDL domains a negative declared size falls back to m_size. That is still -1 here, so
        // the size stays dynamic.
        m_fixedSize = def.getIntSize();
        if (isModelData()) {
            if (m_fixedSize < 0 )
                m_fixedSize = m_size;
        } else if (!isInternal()) {
            if (isAttribute()) {
                // m_size is still -1 here, so this branch never fires during construction and
                // attribute domains keep the declared fixed size.
                if (m_size > 0)
                    m_fixedSize = m_size;
            } else if (isExternal()) {
                m_fixedSize = -1;
            } else {
                // SEQ: no fixed size
                m_fixedSize = -1;
                // When scoring, a sequence domain's size is always discovered later rather than
                // taken from the definition.
                if (Task.isScore(mode))
                    m_size = -1;
            }
        }
		// A known fixed size becomes the working size. Otherwise m_size stays -1, to be resolved
		// from axes, fields or the connection.
		if (m_fixedSize >= 0 ) {
			m_size = m_fixedSize;
		}
        m_currentSize = m_size;
        
        // Only in mode 3 is a fixed-size MDL domain given a field array up front. It is filled
        // later through setField.
        if (mode == ITask.MODE_IMPORT) {
            if (isModelData()) {
                // mining model fields
                if (m_fixedSize >= 0)
                    m_fields = new String[m_fixedSize];
            }
        }

    }
    
    /**
     Set axes to be associated with this domain.
     
     @param axes the associated axes
     */
    @Override
    public void setAssociatedAxes(IAxis[] axes) throws ExecutionException
    {
        m_axes = axes;
        // validate axes
        int mode = m_session.getTaskMode();
        int size = -1;
        // Every axis must report the same size. The first axis sets the reference value.
        for (int i = 0; i < axes.length; i++) {
            IAxis axis = axes[i];
            if (size < 0) {
                size = axis.getSize();
            } else if (size != axis.getSize()) {
                // size mismatch
                // check for attribute accessor
                // and external domains
                String modelName =  m_session.getModelName();
                // The model's "<model>_ATTRIBUTES" accessor may have a different size and is
                // exempt from the check.
                if (axis.getAccessor().getName().equals(modelName +
                        "_ATTRIBUTES"))
                    continue;
                // In modes 1 and 2 and when scoring, external domains may have mismatched axes.
                // Their size is reduced to the minimum below.
                if ((mode == ITask.MODE_APPLY) ||
                        (mode == ITask.MODE_TEST) ||
                        Task.isScore(mode)) {
                    if (isExternal())
                        continue;
                }
                throw new ExecutionException(SESSION_DOMAIN_AXES_SIZE_MISMATCH,
                        "Domain " + m_name + " axes sizes mismatch", m_name);
            }
        }
        // An unknown size is taken from the axes, but only when they report a positive size.
        if ((m_size < 0) && (size > 0))
            m_size = size;
        if ((mode == ITask.MODE_APPLY) ||
                (mode == ITask.MODE_TEST) ||
                Task.isScore(mode)) {
            if(isExternal()) {
                // size is the smallest of all associated axes
                for (int i = 0; i < m_axes.length; i++) {
                    // Example: axes of sizes 10, 7 and 12 leave m_size at 7, so iteration never
                    // runs past the shortest axis.
                    size = m_axes[i].getSize();
                    if (m_size > size) {
                        m_size = size;
                    }
                }
            }
        }
    }
    
    /**
     Position the domain on the first member.
     
     @return true if the domain contains at least one member, false if it is empty
     */
    @Override
    public boolean first()
    {
        // When fields are known, their count defines the size and is pushed down to every axis so
        // axis and domain agree.
        if (m_fields != null) {
            if (m_size < 0) {
                m_currentSize = m_size = m_fields.length;
                for (int i = 0; i < m_axes.length; i++) {
                    ((Axis)m_axes[i]).m_size = m_size;
                }
            }
            m_position = 0;
            return true;
        }
        if (isInternal()) {
            // An INT domain of unknown size starts empty and grows as next/setPosition move past
            // its end.
            if ((m_size < 0) && (m_currentSize < 0))
                m_currentSize = 0;
            m_position = 0;
            return true;
        }
        if (isModelData()) {
            // places on first
            if (m_size < 0) {
                if (m_fields != null) {
                    m_currentSize = m_size = m_fields.length;
                } else {
                    // Only mode 3 may start an MDL domain with no fields and unknown size. Any
                    // other mode reports the domain as empty.
                    if (m_session.getTaskMode() != ITask.MODE_IMPORT)
                        return false;
                    m_size =  m_currentSize;
                }
            }
            m_position = 0;
            return true;
        }
        // SEQ
        if (isSequence() && (m_session.getTaskMode() == ITask.MODE_SCORE_DATA)) {
            // nothing to do
            return true;
        }
        // Other domains delegate positioning to the server. A negative result means no member.
        int position = m_connection.first(m_session.getId(), m_id, m_session.getContext());
        if (position >= 0) {
            m_position = position;
            return true;
        }
        return false;
    }
    
    /**
     Advance the domain one member.
     
     @return true if domain was advanced, false if the domain is at the end
     */
    @Override
    public boolean next()
    {
        // Guards every type against moving past a known size.
        if ((m_size >= 0) && (m_position >= m_size)) {
            return false;
        }
        int mode = m_session.getTaskMode();
        if (isInternal()) {
            if (m_size < 0) {
                // With unknown size an INT domain never ends. Each step extends the current size
                // to at least the position.
                m_position++;
                if (m_position > m_currentSize)
                    m_currentSize = m_position;
                return true;
            } else if (m_position == (m_size - 1)) {
                return false;
            } else {
                m_position++;
                return true;
            }
        }
        if (isModelData()) {
            // model fields
            if (m_position == (m_size - 1)) {
                return false;
            }
            m_position++;
            if ((mode == ITask.MODE_IMPORT) &&
                    (m_currentSize < m_position))
                m_currentSize = m_position;
            return true;
        }
        // Stops at the last member when the size is known, before asking the server for more.
        if (m_size > 0 && (m_position == (m_size - 1))) {
            return false;
        }
        // SEQ
        if (isSequence() && (mode == ITask.MODE_SCORE_DATA)) {
            return false;
        }
        // Mode 3 just counts positions locally without a server call.
        if (mode == ITask.MODE_IMPORT) {
            m_position++;
            return true;
        }
        int position = m_connection.next(m_session.getId(), m_id, m_session.getContext());
        if (position >= 0) {
            m_position = position;
            return true;
        }
        return false;
    }
    
    /**
     Set the domain position to specified member.
     
     @param position the position to set the domain on
     @return true if the domain could be positioned, false otherwise
     */
    @Override
    public boolean setPosition(int position)
    {
        // A negative position marks an unusable domain, so no repositioning is attempted.
        if (m_position < 0) {
            return false;
        }
        if (m_session.getTaskMode() == ITask.MODE_IMPORT) {
            // In mode 3 the discovered current size becomes the fixed bound before checking the
            // request.
            m_size = m_currentSize;
            if (position >= m_size)
                return false;
            m_position = position;
            return true;
        }
        if (isInternal()) {
            m_position = position;
            if (m_size < 0) {
                // With unknown size, jumping ahead grows the current size to cover the position.
                // Example: setPosition(4) makes it 5.
                if (m_position >= m_currentSize)
                    m_currentSize = m_position + 1;
            } else {
                if (m_position >= m_size)
                    return false;
            }
            return true;
        }
        if ((m_size >= 0) && (position >= m_size)) {
            return false;
        }
        int pos = m_connection.setDomainPosition(m_session.getId(), m_id, position, m_session.getContext());
        if (pos >= 0) {
            m_position = pos;
            return true;
        }
        return false;
    }
    
    /**
     Get the current domain position.
     
     @return the current domain position
     */
    @Override
    public int getPosition()
    {
        return m_position;
    }
    
    /**
     Get the domain name (dimension name)
     
     @return the domain name
     */
    @Override
    public String getName()
    {
        return m_name;
    }
    
    /**
     Get the internal domain id.
     
     @return the internal domain id
     */
    @Override
    public int getId()
    {
        return m_id;
    }
    
    /**
     Get domain size, the number of members in the associated dimension.
     
     @return the domain size or -1 if the size could not be determined
     */
    @Override
    public int getSize()
    {
        if (m_size >= 0) {
            return m_size;
        }
        if (m_currentSize >= 0) {
            return m_currentSize;
        }
        // INT domains have no server-side size, so -1 is returned rather than querying.
        if (isInternal()) {
            // can not be determined at this time
            return -1;
        }
        // get domain size from Essbase
        int size = m_connection.getDomainSize(m_session.getId(), m_id, m_session.getContext());
        if (size >= 0) {
            // cache it
            m_size = size;
        }
        return size;
    }
    
    /**
     Return the known size of the dimension, or -1 if the
     size should be determined dynamically.
     */
    @Override
    public int getFixedSize()
    {
        return m_fixedSize;
    }
    
    /**
     * Return true if the domain's size is known, false if it should
     * be determined dynamically.
     */
    @Override
    public boolean isSizeKnown(){
        return (m_size >= 0);
    }
    
    /**
     Get the TaskDomain type.
     
     @return the TaskDomain type
     */
    @Override
    public int getType()
    {
        return m_type;
    }
    
    /**
     Query if this domain is an ATTR domain.
     
     @return true if this is an ATTR domain
     */
    @Override
    public boolean isAttribute() {
        return (m_type == ISignatureDomain.DOMTYPE_ATTRIBUTE);
    }
    
    /**
     Query if this domain is an EXT domain.
     
     @return true if this is an EXT domain
     */
    @Override
    public boolean isExternal() {
        return (m_type == ISignatureDomain.DOMTYPE_EXTERNAL);
    }
    
    /**
     Query if this domain is an INT domain.
     
     @return true if this is an INT domain
     */
    @Override
    public boolean isInternal() {
        return (m_type == ISignatureDomain.DOMTYPE_INTERNAL);
    }
    
    /**
     Query if this domain is an MDL domain.
     
     @return true if this is an MDL domain
     */
    @Override
    public boolean isModelData() {
        return (m_type == ISignatureDomain.DOMTYPE_MODELDATA);
    }
    
    /**
     Get the axes associated with the domain.
     
     @return the domain axes
     */
    @Override
    public IAxis[] getAssociatedAxes()
    {
        return m_axes;
    }
    
    /**
     Query if this domain is synchronized.
     @return true if the domain is synchronized
     */
    protected boolean isSynchronized()
    {
        return (isSequence() &&
                (m_session.getSynchronizationType() == IMissingTypes.SETTING_MISSING_SKIP));
    }
    
    /**
     Get the current domain size.
     */
    @Override
    public int getCurrentSize()
    {
        return m_currentSize;
    }
    
    /**
     Get accessors associated with this domain
     
     @return associated accessors
     */
    @Override
    public IAccessor[] getAccessors()
    {
        IAccessor[]	accessors = new IAccessor[m_axes.length];
        for (int i = 0; i < m_axes.length; i++) {
            accessors[i] = m_axes[i].getAccessor();
        }
        return accessors;
    }
    /**
     Get the MDX expression for the current position in the domain.
     */
    @Override
    public String getField()
    {
        if (isInternal()) {
            // Freezes the INT size on first field lookup so names use the "name.N" form
            // consistently.
            if (m_size < 0 && m_currentSize > 0){
            	m_size = m_currentSize;
            }
            if (m_fields == null) {
                // A single-member domain uses the bare name. Otherwise the name gets a 1-based
                // suffix, e.g. position 2 gives "name.3".
                return (m_size == 1) ? m_name : m_name + "." + (m_position + 1);
            }
            return m_fields[m_position];
        }
        if (isModelData()) {
            if (m_fields == null) {
                // model dimension
                return (m_size == 1) ? m_name : m_name + "." + (m_position + 1);
            }
            return m_fields[m_position];
        }
        if (m_session.getTaskMode() == ITask.MODE_IMPORT) {
            return m_fields[m_position];
        }
        return TaskDomain.tupleToMDX(m_axes[0].getTuple());
    }
    
    @Override
    public void setField(String mdx)
    {
        // Plain member names are bracketed. Input already starting with "[" is kept as is.
        if (!mdx.startsWith("["))
            mdx = "[" + mdx + "]";
        // While within the known size, values are written into the existing array and the position
        // advances. m_fields must already exist here.
        if (m_position < Math.max(m_size, m_currentSize)) {
            m_fields[m_position++] = mdx;
            return;
        }
        // Beyond the known size the array grows by one per call, copying earlier entries. For
        // non-INT domains this also raises m_size.
        String[]	fields = new String[m_position + 1];
        if (m_fields != null)
            System.arraycopy(m_fields, 0, fields, 0, m_position);
        fields[m_position] = mdx;
        m_fields = fields;
        if (isInternal()) {
            m_currentSize = ++m_position;
        } else {
            m_currentSize = m_size = ++m_position;
        }
    }
    
    @Override
    public String expressFields()
    {
        boolean	memberSet = false;
        
        if (m_fields == null)
            return null;
        // The first field decides the style for all. If it starts with "(" or "[", every field is
        // used verbatim. Otherwise each field is bracketed. An empty first field throws.
        char c = m_fields[0].charAt(0);
        if (c == '(' || c == '[') {
            memberSet = true;
        }
        // plain names are wrapped in brackets
        String	expr = '{' + (memberSet ? m_fields[0] : '[' + m_fields[0] + ']');
        for (int i = 1; i < m_fields.length; i++) {
            expr += ',' + (memberSet ? m_fields[i] : '[' + m_fields[i] + ']');
        }
        return expr + '}';
    }
    
    /**
     Query if this domain is a SEQ domain.
     
     @return true if this is a SEQ domain
     */
    @Override
    public boolean isSequence() {
        return (m_type == ISignatureDomain.DOMTYPE_SEQUENCE);
    }
    
    /**
     
     Modify Domain and all associated Axes by setting the current size.
     This method is for internal use only and should not be called directly.
     
      @param size set the size of this dimension to <code>size</code> elements
     */
    @Override
    public void modifyAxes(int size)
    {
        m_currentSize = size;
        m_size = size;
        IAccessor[]	accessors = m_session.getAccessors();
        for (int i = 0; i < accessors.length; i++) {
            IAxis[]	axes = accessors[i].getAxes();
            for (int i2 = 0; i2 < axes.length; i2++) {
                Axis	axis = (Axis) axes[i2];
                // Each accessor holds at most one axis for this domain, hence the break after
                // updating it.
                if (axis.m_domain == this) {
                    axis.m_size = m_currentSize;
                    // update accessor array sizes cache too
                    ((Accessor)accessors[i]).m_sizes[i2] = m_currentSize;
                    break;
                }
            }
        }
    }
    
    /**
     
     Reset the maps of all associated Axes.
     This method is for internal use only and should not be called directly.
     
     @param maps unused
     */
    @Override
    public void modifyAxes(String[] maps)
    {
        for (int i = 0; i < m_axes.length; i++) {
            m_axes[i].setMaps(i, true, null, null);
        }
    }
    
    void updateSize()
    {
        // Only INT domains adopt their discovered size. Other types keep m_size as set.
        if (!isInternal())
            return;
        m_size = m_currentSize;
    }
    
}
