package com.garmetor.liteforex.core.ui.registration;

import com.garmetor.liteforex.base.BasePresenter;
import com.garmetor.liteforex.callbacks.ActionCallback;
import com.garmetor.liteforex.callbacks.ActionHandler;
import com.garmetor.liteforex.callbacks.ActionListener;

/**
 * Presenter of the registration screen.
 */
public class RegistrationRouterFragment extends BasePresenter<ActionHandler, ActionListener, Object> implements ActionCallback {

    /**
     * Shows the success state in the view first, then asks the model for the demo screen.
     */
    @Override
    public void perform() {
        getView().perform();
        getModel().onDemoRequested();
    }
}
