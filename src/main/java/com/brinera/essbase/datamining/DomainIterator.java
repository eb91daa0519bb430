package com.brinera.essbase.datamining;

/**
 * An <code>DomainIterator</code> object provides access to the data domain elements.
 *
 * @see DataAccessor
 * @see DataProvider
 * 
 */
public interface DomainIterator
{
    /**
     * Returns to the first element of the domain.
     *
     * @return <code>true</code> the domain is ready; <code>false</code> otherwise
     */
     public boolean reset();

    /**
     * Advances to the next element in the domain.
     *
     * @return <code>true</code> the domain is ready; <code>false</code> otherwise
     */
    public boolean advance();

    /**
     * Returns the current position in the domain.
     *
     * @return the current position
     */
    public int getPosition();

    /**
     * Sets the iterator to a specific position.
     *
     * @param position the requested position
     * @return <code>true</code> the position is reachable; <code>false</code> otherwise.
     */
    public boolean setPosition(int position);

    /**
     * Returns the size of the domain.
     *
     * @return the domain size
     */
    public int getSize();

    /**
     * Returns the status of the size of the domain.
     *
     * @return <code>true</code> if the domain size is known; <code>false</code> otherwise
     */
    public boolean isSizeKnown();

    /**
     * Returns the iterator name.
     *
     * @return the iterator name
     */
    public String getField();

    /**
     * Sets the iterator name.
     *
     * @param name the iterator name
     */
    public void setField(String name);
}
