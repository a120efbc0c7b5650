/*
 * Replaces Glide's GlideUrl-to-stream loader with an HttpUrlGlideUrlLoader subclass that changes
 * only the URL it fetches. The model is rebuilt from ApiManagerNew.onServer's result, and the
 * stock fetcher then does the download.
 */
package com.test.user.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Declared in the manifest: the pictures Glide loads over http(s) come from the host that
 * ApiManagerNew.onServer gives, as the app's requests do.
 */
public class ServerGlideModule implements GlideModule {

    /**
     * No builder options change, so Glide's defaults stay.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Registering for the GlideUrl-to-InputStream pair replaces the default loader, so each
        // http(s) picture goes through the rewrite below.
        glide.register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new HttpUrlGlideUrlLoader() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                        try {
                            model = new GlideUrl(ApiManagerNew.onServer(model.toStringUrl()));
                        } catch (Exception e) {
                            // If the URL can't be rewritten, the error is logged and the original
                            // model is fetched unchanged.
                            ApporioLog.logE("ServerGlideModule", "" + e);
                        }
                        return super.getResourceFetcher(model, width, height);
                    }
                };
            }

            // Nothing to release, since the factory keeps no state.
            @Override
            public void teardown() {
            }
        });
    }
}
