/*
 * Static helpers send GET, POST and PUT requests through one shared AsyncHttpClient, with or
 * without RequestParams. Each request gets its own response handler. Text bodies go to a
 * HttpServerMessageListener and raw bytes go to a BinaryHttpServerMessageListener, and both get
 * the request url back so one listener can tell its requests apart. On failure the handler calls
 * onErrorOccurred and then logs under the tag "HttpMsg". The methods synchronize on the class,
 * which only makes the starting of requests take turns, because the client returns before
 * responses arrive.
 */
package com.lorvavo.fonad.http;

import android.util.Log;

import com.lorvavo.fonad.util.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class HttpServerMessaging {

    /**
     * One static instance serves every method for the life of the process.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * POST with no parameters; on success the body arrives as text in onEntityRetrieved.
     */
    public synchronized static void makePostRequest(final String url, final HttpServerMessageListener listener) {
        client.post(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                listener.onEntityRetrieved(url, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The listener is notified before logging; if the body is null it appears as
                // "null" in the log through string concatenation.
                listener.onErrorOccurred(url, throwable);
                Log.e("HttpMsg", responseString + Utility.getErrorMessage(throwable.getMessage()));
            }

        });
    }

    /**
     * If the call to client.post throws, the exception is only logged and the listener gets
     * neither callback.
     */
    public synchronized static void makePostRequest(final String url, RequestParams params, final HttpServerMessageListener listener) {
        try {
            client.post(url, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    listener.onEntityRetrieved(url, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    listener.onErrorOccurred(url, throwable);
                    Log.e("HttpMsg", responseString + Utility.getErrorMessage(throwable.getMessage()));
                }

            });
        } catch (Exception e) {
            Log.e("HttpMsg", Utility.getErrorMessage(e.getMessage()));
        }
    }

    /**
     * PUT with parameters; a throw while starting the request is handled as in the parameterized
     * POST.
     */
    public synchronized static void makePutRequest(final String url, RequestParams params, final HttpServerMessageListener listener) {
        try {
            client.put(url, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    listener.onEntityRetrieved(url, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    listener.onErrorOccurred(url, throwable);
                    Log.e("HttpMsg", responseString + Utility.getErrorMessage(throwable.getMessage()));
                }

            });
        } catch (Exception e) {
            Log.e("HttpMsg", Utility.getErrorMessage(e.getMessage()));
        }
    }

    /**
     * GET with no parameters; unlike the parameterized form, a throw while starting the request is
     * not caught here.
     */
    public synchronized static void makeGetRequest(final String url, final HttpServerMessageListener listener) {
        client.get(url, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                listener.onEntityRetrieved(url, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onErrorOccurred(url, throwable);
                Log.e("HttpMsg", responseString + Utility.getErrorMessage(throwable.getMessage()));
            }

        });
    }

    /**
     * GET with parameters sent through RequestParams; the callbacks still report the bare url
     * passed in.
     */
    public synchronized static void makeGetRequest(final String url, RequestParams params, final HttpServerMessageListener listener) {
        try {
            client.get(url, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    listener.onEntityRetrieved(url, responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    listener.onErrorOccurred(url, throwable);
                    Log.e("HttpMsg", responseString + Utility.getErrorMessage(throwable.getMessage()));
                }

            });
        } catch (Exception e) {
            Log.e("HttpMsg", Utility.getErrorMessage(e.getMessage()));
        }
    }

    /**
     * Binary POST; success hands over the raw bytes, and the failure log leaves out the body,
     * giving only the error message.
     */
    public synchronized static void makeBinaryPostRequest(final String url, final BinaryHttpServerMessageListener listener) {
        client.post(url, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                listener.onEntityRetrieved(url, binaryData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                listener.onErrorOccurred(url, error);
                Log.e("HttpMsg", Utility.getErrorMessage(error.getMessage()));
            }
        });
    }

    /**
     * Binary POST with parameters; there is no try/catch, so a throw while starting the request
     * reaches the caller.
     */
    public synchronized static void makeBinaryPostRequest(final String url, RequestParams params, final BinaryHttpServerMessageListener listener) {
        client.post(url, params, new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                listener.onEntityRetrieved(url, binaryData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                listener.onErrorOccurred(url, error);
                Log.e("HttpMsg", Utility.getErrorMessage(error.getMessage()));
            }
        });
    }

    /**
     * Receives text results; url is the string the caller passed, letting one listener serve
     * several requests.
     */
    public interface HttpServerMessageListener {

        void onEntityRetrieved(String url, String entity);

        void onErrorOccurred(String url, Throwable error);

    }


    /**
     * Binary counterpart of HttpServerMessageListener, used only by the makeBinaryPostRequest
     * overloads.
     */
    public interface BinaryHttpServerMessageListener {

        void onEntityRetrieved(String url, byte[] binaryData);

        void onErrorOccurred(String url, Throwable error);

    }

}
