/*
 * Returns the value of a class's public static LICENSE_TOKEN String field, accepting slash- or
 * dot-separated class names; any lookup, access or cast failure yields an empty string.
 */
package com.brinera.essbase.calculator;

import java.lang.reflect.Field;

public class Licenser
{
    static final String LICENSE_FIELD_NAME = "LICENSE_TOKEN";

    public static String getLicenseToken(String className)
    {
        String licenseToken = "";
        try
        {
            //load class and get LICENSE_TOKEN field
            String realClassName = className.replace('/', '.');
            Class clazz = Class.forName(realClassName);
            Field field = clazz.getField(LICENSE_FIELD_NAME);

            //get the token string
            licenseToken = (String)field.get(null);
        }
        catch (Exception e)
        {
        }

        return licenseToken;
    }
}
