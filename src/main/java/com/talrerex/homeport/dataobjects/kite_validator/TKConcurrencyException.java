package com.talrerex.homeport.dataobjects.kite_validator;

/**
 * Fault detail for a concurrent change of the same record; Validator creates it from the
 * element of the same name.
 */
public class TKConcurrencyException extends TKCommonException {
}
