/*
 * Handles the view's demo action: it first tells the view to show its success image, then passes
 * onAction on to the model, both obtained from BasePresenter.
 */
package com.garmetor.liteforex.core.screens.resetpassword;

import com.garmetor.liteforex.base.BasePresenter;
import com.garmetor.liteforex.core.screens.resetpassword.callback.ModelCallback;
import com.garmetor.liteforex.core.screens.resetpassword.callback.PresenterCallback;
import com.garmetor.liteforex.core.screens.resetpassword.callback.ViewCallback;

public class ResetPasswordPresenter extends BasePresenter<ViewCallback, ModelCallback, Object> implements PresenterCallback {

    @Override
    public void onAction() {
        getView().showSuccessView();
        getModel().onAction();
    }
}
