package com.talrerex.homeport.dataobjects.kite_validator;

/**
 * Fault detail for a record that was not found; Validator creates it from the
 * element of the same name.
 */
public class TKNotFoundException extends TKCommonException {
}
