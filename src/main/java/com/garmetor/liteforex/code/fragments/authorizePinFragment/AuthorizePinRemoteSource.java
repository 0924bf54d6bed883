/*
 * Sends the login request and maps the answer onto ResponseListener callbacks. A successful
 * response with a non-empty body other than "false" is parsed as JSON: a user_id, if present, is
 * recorded, and a non-empty url field counts as success, which is passed on with the credentials
 * and the Set-Cookie headers. A missing url, unparsable JSON or an unsuccessful status gives
 * login_error; a network failure gives connection_error.
 */
package com.garmetor.liteforex.code.fragments.authorizePinFragment;

import com.garmetor.liteforex.R;
import com.garmetor.liteforex.base.ValueHolder;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.CodeListener;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.ResponseListener;
import com.garmetor.liteforex.code.services.AuthApi;
import com.garmetor.liteforex.analytics.DeepLinkHandler;
import com.garmetor.liteforex.analytics.TlsClientFactory;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.UrlConfigLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import org.json.JSONObject;

/**
 * AuthorizePinRemoteSource handles authentication API calls when PIN is entered.
 */
public class AuthorizePinRemoteSource extends ValueHolder<ResponseListener> implements CodeListener {
    private final Retrofit retrofit;
    private final AuthApi authService;

    /**
     * Builds the client once with the scalars converter, so bodies arrive as raw strings and are
     * parsed by hand below.
     */
    public AuthorizePinRemoteSource() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://my.broker.example");
        builder.addConverterFactory(ScalarsConverterFactory.create());
        builder.client(TlsClientFactory.createClientBuilder().build());
        retrofit = builder.build();
        authService = retrofit.create(AuthApi.class);
    }

    @Override
    public void login(final String login, final String password) {
        // The endpoint is read from the loaded URL config on each call.
        authService
                .login(UrlConfigLoader.getLoginUrl(), login, password)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        AppUtils.logFailure(call, t);
                        getValue().onLoginError(R.string.connection_error);
                    }

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        AppUtils.logResponse(call, response);
                        // Empty or "false" bodies are treated as failed logins without attempting
                        // to parse them.
                        if (response.isSuccessful() && response.body() != null
                                && !response.body().equals("") && !response.body().equals("false")) {
                            try {
                                JSONObject data = new JSONObject(response.body());
                                if (data.has("user_id")) {
                                    DeepLinkHandler.setUserId(data.getInt("user_id"));
                                }
                                String redirectUrl = data.has("url") ? data.getString("url") : "";
                                // A body without a url is a failed login even if it carried a
                                // user_id.
                                if (redirectUrl.equals("")) {
                                    getValue().onLoginError(R.string.login_error);
                                } else {
                                    getValue().onLoginSuccess(
                                            login,
                                            password,
                                            response.headers().values("Set-Cookie"),
                                            redirectUrl
                                    );
                                }
                            } catch (Exception e) {
                                // Any JSON parsing problem is reported as a login error rather
                                // than a connection error.
                                getValue().onLoginError(R.string.login_error);
                            }
                        } else {
                            getValue().onLoginError(R.string.login_error);
                        }
                    }
                });
    }
}
