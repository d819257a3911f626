/*
 * One link in a chain of property steps, each naming a property and index and pointing on through
 * childProperty.
 */
package com.talrerex.homeport.dataobjects.kite_validator;

public class TKPropertyPath
{

    public TKPropertyPath childProperty;
    public String propertyName;
    public int propertyIndex;

}
