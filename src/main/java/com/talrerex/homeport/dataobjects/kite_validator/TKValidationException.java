package com.talrerex.homeport.dataobjects.kite_validator;

/**
 * Fault detail for a request that failed validation; Validator creates it from the
 * element of the same name.
 */
public class TKValidationException extends TKCommonException {
}
