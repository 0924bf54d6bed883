package com.garmetor.liteforex.base;

import android.util.Log;

/**
 * Initial presenter (the presenter is charged of managing the connection between the view and the model)
 *
 * @param <V> View
 * @param <R> Model
 */
public abstract class BasePresenter<V, R, I> {
    private V view;
    private R model;
    private I input;

    protected boolean isViewAttached() {
        if (view instanceof BaseFragment) {
            return ((BaseFragment) view).isActivityAlive();
        }

        Log.e("BasePresenter Error", "Unknown view parent class");
        return false;
    }

    protected I getInput() {
        return input;
    }

    protected R getModel() {
        return model;
    }

    protected V getView() {
        return view;
    }

    public void setInput(I input) {
        this.input = input;
    }

    public void setModel(R model) {
        this.model = model;
    }

    public void setView(V view) {
        this.view = view;
    }
}
