/*
 * Registers an app-wide Glide module that swaps Glide's loader for GlideUrl requests to one backed
 * by an OkHttp client. The client's TLS sockets come from the TlsSocketFactory singleton and its
 * trust manager, and Glide's options keep their defaults.
 */
package net.belvavio.browses.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.OkHttpClient;

import java.io.InputStream;

@GlideModule
public class UnsafeOkHttpGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        TlsSocketFactory sslFactory = TlsSocketFactory.getInstance();
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // OkHttp takes the trust manager paired with the socket factory.
        builder.sslSocketFactory(sslFactory, sslFactory.getTrustManager());
        OkHttpClient client = builder.build();
        // replace drops every loader already registered for GlideUrl to InputStream, so all URL
        // image loads go through this client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder options) {
    }
}
