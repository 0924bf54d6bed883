/*
 * Sends the login request and turns the reply into calls on the PageLoadListener from getValue().
 * The constructor builds the Retrofit service once. login posts the credentials to
 * UrlConfigLoader.getLoginUrl(). The callback then reports either success, with the cookies and a
 * URL, or error code 2 with a message resource.
 */
package com.garmetor.liteforex.login;

import com.garmetor.liteforex.R;
import com.garmetor.liteforex.analytics.DeepLinkHandler;
import com.garmetor.liteforex.analytics.TlsClientFactory;
import com.garmetor.liteforex.base.ValueHolder;
import com.garmetor.liteforex.code.services.AuthApi;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.UrlConfigLoader;
import com.garmetor.liteforex.webcallbacks.PageLoadListener;
import com.garmetor.liteforex.webcallbacks.UrlPairListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import org.json.JSONObject;

public class LoginPresenter extends ValueHolder<PageLoadListener> implements UrlPairListener {

    private final Retrofit retrofit;
    private final AuthApi loginService;

    public LoginPresenter() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://my.liteforex.com");
        // The scalars converter returns the body as a plain String, which is parsed into a
        // JSONObject below.
        builder.addConverterFactory(ScalarsConverterFactory.create());
        builder.client(TlsClientFactory.createClientBuilder().build());
        retrofit = builder.build();

        loginService = retrofit.create(AuthApi.class);
    }

    @Override
    public void login(String login, String password) {
        loginService.login(UrlConfigLoader.getLoginUrl(), login, password).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppUtils.logFailure(call, t);
                // Code 2 puts the message under the password field in
                // LoginFragment.showLoginError.
                getValue().onLoginError(2, R.string.connection_error);
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                AppUtils.logResponse(call, response);

                // A non-2xx status, a null body, an empty body or the literal body "false" each
                // count as a rejected login.
                if (response.isSuccessful() && response.body() != null && !response.body().equals("") && !response.body().equals("false")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());

                        if (jsonObject.has("user_id")) {
                            // user_id is optional. When it is absent, the user id is left
                            // unchanged.
                            DeepLinkHandler.setUserId(jsonObject.getInt("user_id"));
                        }

                        // Stays empty when the JSON has no url, so a body such as {"user_id": 5}
                        // alone still gives login_error.
                        String url = "";

                        if (jsonObject.has("url")) {
                            url = jsonObject.getString("url");
                        }

                        if (url.equals("")) {
                            getValue().onLoginError(2, R.string.login_error);
                        } else {
                            // Passes every Set-Cookie header value of the reply along with the
                            // URL.
                            getValue().onLoginSuccess(login, password, response.headers().values("Set-Cookie"), url);
                        }
                    } catch (Exception e) {
                        // Reached when the body is not a JSON object or user_id cannot be read as
                        // an int. Both are reported as login_error.
                        getValue().onLoginError(2, R.string.login_error);
                    }
                } else {
                    getValue().onLoginError(2, R.string.login_error);
                }
            }
        });
    }
}
