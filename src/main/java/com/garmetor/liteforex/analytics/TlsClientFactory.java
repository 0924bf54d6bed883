package com.garmetor.liteforex.analytics;

import android.os.Build;

import g.f0;
import g.h_2;
import g.k;
import g.x;

import java.util.Collections;

public class TlsClientFactory
{
    public static x.b_2 createClientBuilder()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            k cs = new k.a_2(k.g_4)
                    .f(f0.TLS_1_1, f0.TLS_1_2)
                    .c(
                            h_2.l,
                            h_2.n,
                            h_2.i,
                            h_2.j,
                            h_2.n)
                    .a();

            x.b_2 builder = new x.b_2();
            builder.c(Collections.singletonList(cs));
            return builder;
        }
        else
        {
            return new x.b_2();
        }
    }
}
