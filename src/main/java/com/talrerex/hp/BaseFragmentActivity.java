/*
 * Concrete fragment activity base with no members, inheriting everything from
 * BaseFragmentActivityCommon.
 */
package com.talrerex.hp;

public class BaseFragmentActivity extends BaseFragmentActivityCommon
{
}
