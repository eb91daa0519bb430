package com.brinera.essbase.dmf;

import com.brinera.essbase.util.Util;
import com.brinera.essbase.util.XmlSupport;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the object that gathers the setting for treating missing values.
 *
 */

public class MissingSetting implements ITaskSetting, IMissingTypes, IPrivateConstants {
        
	/**
	 * Index into MISSING_VALUES and MISSING_DIALOG_VALUES; kept at 0 or above, since a failed
	 * lookup falls back to 0.
	 */
	int m_value;
	/**
	 * Context 3 suppresses the information element in toXml; a default instance uses 1 and one
	 * read from XML uses 4.
	 */
	int m_context;
    String m_info;

    /**
     * Constructor which creates a default parameter.
     *
     */
    public MissingSetting() {
		m_context = CONTEXT_TASK;
		m_value = SETTING_MISSING_NAN;
		setLocalizedValues();
    }

    /**
     * Constructor which creates a custom parameter.
     *
     * @param   elem   The Xml element containing the custom parameter 
     */
	public MissingSetting( Element elem ) {
		m_context = CONTEXT_UNKNOWN;
        // A missing or unknown "value" attribute gives a negative index, which is reset to the
        // first entry below.
        m_value = Util.stringTableIndex( MISSING_VALUES, elem.getAttribute( "value" ));
        if ( m_value < 0 )
            m_value = SETTING_MISSING_NAN;
		setLocalizedValues();
    }

	private void setLocalizedValues() {
		try {
			// If the bundle or key is missing, the exception is swallowed and m_info stays null.
			ResourceBundle res = ResourceBundle.getBundle( "dmf", Locale.getDefault() );
			m_info = res.getString( "KEY_MISSING_INFO" );
		} catch (Exception e) {	}
	}

    /**
     * Gets the parameter name.
     *
     * @return  The parameter's name.
     */
    public String getName() {
        return "missingTreatment";
    }

    /**
     * Gets the parameter information.
     *
     * @return  The parameter's documentation.
     */
    public String getInformation() {
        return m_info;
    }

    /**
     * Gets the parameter's XML value
     *
     * @return  The parameter's XML value
     * @see     ITaskSetting
     * @see     IMissingTypes
     */
    public String getValue() {
        return MISSING_VALUES[m_value];
    }
												  
	public int getEnumValue() {
		return m_value;
	}

    /**
     * Sets the parameter's XML value
     *
     * @param  value   The parameter's XML value
     * @see    ITaskSetting
     * @see    IMissingTypes
     */
    public void setValue( String value ) {
        // A null value is looked up as "NaN"; if that is not in the table, it falls back to index
        // 0.
        if (value == null)
            value = "NaN";
        m_value = Util.stringTableIndex( MISSING_VALUES, value );
        if ( m_value < 0 )
            m_value = SETTING_MISSING_NAN;
    }

	public void setContext( int context ) {
		m_context = context;
	}

    /**
     * Sets the parameter's dialog value.
     *
     * @param  value   The parameter's dialog value
     * @see    ITaskSetting
     * @see    IMissingTypes
     */
	public void setDialogValue( String value ) {
        if ( value == null )
            m_value = SETTING_MISSING_NAN;
        else {
			// Dialog values are matched against a separate table, so both tables must list their
			// entries in the same order.
			m_value = Util.stringTableIndex( MISSING_DIALOG_VALUES, value );
			if ( m_value < 0 )
				m_value = SETTING_MISSING_NAN;
        }
    }

    /**
     * Gets the parameter's dialog value
     *
     * @return  The parameter's dialog value
     * @see     ITaskSetting
     * @see     IMissingTypes
     */
    public String getDialogValue() {
        return MISSING_DIALOG_VALUES[m_value];
    }

    /**
     * Gets the parameter's dialog description
     *
     * @return  The parameter's dialog description
     * @see     ITaskSetting
     * @see     IMissingTypes
     */
    public String getDialogInfo() {
		// If m_info is null, this StringBuffer constructor throws a NullPointerException.
		StringBuffer buffer = new StringBuffer( m_info );
		int length = MISSING_DIALOG_VALUES.length;

		// Assumes MISSING_DESCRIPTIONS is at least as long as MISSING_DIALOG_VALUES.
		for ( int i = 0; i < length; ++i ) {
            buffer.append( '\n' );
            buffer.append( MISSING_DIALOG_VALUES[i] );
            buffer.append( "  -  " );
			buffer.append( MISSING_DESCRIPTIONS[i] );
		}
		return buffer.toString();
    }

	public Element toXml( Document doc ) {
		Element setting = doc.createElement( "setting" );
		setting.setAttribute( "name", "missingTreatment" );
		setting.setAttribute( "value", getValue() );
		// Contexts other than 3 include the information element, which may carry a null text when
		// no resource was found.
		if ( m_context != CONTEXT_SPEC ) {
			setting.appendChild( XmlSupport.newElementWithText( doc, "information", m_info ) );
		}
		return setting;
	}

	public void validate( int mode ) {
	}

	public String[] getDialogValues() {
		return MISSING_DIALOG_VALUES;
	}

	public String[] getDialogInfos() {
		return MISSING_DESCRIPTIONS;
	}

}
