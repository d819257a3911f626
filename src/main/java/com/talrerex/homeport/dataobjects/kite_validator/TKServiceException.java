package com.talrerex.homeport.dataobjects.kite_validator;

/**
 * Fault detail for a service failure, such as invalid credentials; Validator creates it from the
 * element of the same name.
 */
public class TKServiceException extends TKCommonException {
}
