package com.talrerex.hp;

/**
 * Concrete text screen; all behaviour lives in ShowTextActivityCommon.
 */
public class ShowTextActivity extends ShowTextActivityCommon {
}
