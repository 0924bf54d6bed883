/*
 * Declares a ValueHolder typed with Object that adds no members.
 */
package com.garmetor.liteforex.core.screens.resetpassword;

import com.garmetor.liteforex.base.ValueHolder;

public class ResetPasswordValue extends ValueHolder<Object> {
}
