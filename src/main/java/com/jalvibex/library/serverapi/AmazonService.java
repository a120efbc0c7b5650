package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a report's bundle to the storage endpoint the server named for its issue, as a form
 * post: the bundle's Base64 MD5 in the Content-MD5 field, by which the storage checks what it
 * got, and the bundle in the file field.
 */
public class AmazonService {
    private static final MediaType ZIP = MediaType.parse("application/zip");

    /**
     * The answer's body is read and closed here; the answer tells whether the upload went
     * through.
     *
     * @param contentType the bundle's content type given to the storage, none when empty
     */
    public Response uploadBundle(OkHttpClient client, String endpoint, File bundle, String contentType, String md5Base64) throws IOException {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("Content-MD5", md5Base64);
        if (!contentType.isEmpty()) {
            form.addFormDataPart("Content-Type", contentType);
        }
        form.addFormDataPart("file", bundle.getName(), RequestBody.create(ZIP, bundle));

        Response response = client.newCall(new Request.Builder().url(endpoint).post(form.build()).build()).execute();
        response.body().close();
        return response;
    }
}
