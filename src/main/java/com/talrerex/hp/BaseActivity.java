/*
 * Concrete activity base with no members of its own, inheriting everything from
 * BaseActivityCommon.
 */
package com.talrerex.hp;

public class BaseActivity extends BaseActivityCommon
{
}
