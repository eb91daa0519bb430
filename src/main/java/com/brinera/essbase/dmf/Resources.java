package com.brinera.essbase.dmf;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resources returns a localized ResourceBundle. It is tied tightly to <B>dmf.properties</B>.
 */

public class Resources {
	private static ResourceBundle m_resource;

	/**
	 * Returns the "dmf" ResourceBundle for the default locale.
	 *
	 * @return			An instance of ResourceBundle
	 */	
	static public synchronized ResourceBundle getInstance() {
		// The bundle is loaded once for the locale in effect on the first call; later changes to
		// the default locale are not picked up.
		if ( m_resource == null )
			m_resource = ResourceBundle.getBundle( "dmf", Locale.getDefault() );
		
		return m_resource;
	}

	/**
	 * Default constructor
	 */
	protected Resources() {
	}
	
	/**
	 * Returns the string value for this resource with key referred to in <I>name</I>.
	 *
	 * @return			The string contained in the reference <I>name</I>
	 */
    static public String getStringValue( String name )	{
        ResourceBundle rb = getInstance();
        // Throws MissingResourceException when the key is not in the bundle.
        return rb.getString( name );
    }

}
