/*
 * Builds Retrofit services and request bodies for the app's HTTP calls. Each instance's
 * initializer creates an OkHttpClient with three-minute read, connect and write timeouts.
 * request() then builds a Retrofit on that client with the base URL, Gson conversion and RxJava
 * adapter, and returns a GetRequest_Interface proxy. The static helpers wrap a string in a JSON
 * body with one "data" field, or wrap a file path in a multipart "file" part, and return null if
 * building fails.
 */
package com.dravevel.daqsoftdemo.retrofit;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {
    /**
     * request() reads this on every call, so a change affects only services built afterwards;
     * Retrofit requires the value to end in "/".
     */
    public static String http_url = "http://api.example/";
    private static String TAG = "RetrofitUtil";
    OkHttpClient.Builder httpBuilder;
    OkHttpClient client;

    {
        httpBuilder = new OkHttpClient.Builder();
        client = httpBuilder.readTimeout(3, TimeUnit.MINUTES).connectTimeout(3, TimeUnit.MINUTES).
                writeTimeout(3, TimeUnit.MINUTES).build();
    }

    static Retrofit retrofit;
     public RetrofitUtil() {

         super();

     }

    public GetRequest_Interface request() {
        client.newBuilder().connectTimeout(3, TimeUnit.MINUTES);

        // This static field is shared by all instances and is replaced by each call to request().
        retrofit = new Retrofit.Builder()
                .baseUrl(http_url)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build();
        return retrofit.create(GetRequest_Interface.class);
    }

    public static RequestBody myRequestBody(String data) {
        RequestBody resultBody = null;
        try {
            String encode_data = "JingxinDesUtil.encode(data)";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", encode_data);
            resultBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBody;
    }

    public static MultipartBody.Part myFileRequestBody(String data) {
        MultipartBody.Part photoBody = null;
        try {
            File file = new File(data);
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // The filename sent is the path's last segment; for example, "/sdcard/a.jpg" is sent
            // as "a.jpg".
            photoBody = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoBody;
    }
}
