package com.garmetor.liteforex.core.ui.registration;

import com.garmetor.liteforex.base.ValueHolder;

/**
 * Value holder for the registration screen. It adds nothing to ValueHolder<Object>.
 */
public class RegistrationAdapter extends ValueHolder<Object> {
}
