/*
 * Performs one HTTP request per call on a new background thread and reports the result on the UI
 * thread of the given Activity. startRequestNetwork opens the connection and reads the whole body,
 * taking the error stream for codes of 400 and above. It gathers the headers, then posts either
 * the body or an error message to the listener along with the caller's tag, so one listener can
 * tell several requests apart. Calls share nothing but the Activity.
 */
package com.renlenia.projectware;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs a request off the main thread; a 2xx answer goes to onResponse, all else to onErrorResponse. */
public class RequestNetwork {

    private Activity activity;

    public RequestNetwork(Activity _activity) {
        activity = _activity;
    }

    public void startRequestNetwork(final String _method, final String _url, final String _tag, final RequestListener _listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection _connection = (HttpURLConnection) new URL(_url).openConnection();
                    _connection.setRequestMethod(_method);
                    // getResponseCode sends the request. A connection or handshake failure throws
                    // here, and the catch reports its toString to onErrorResponse.
                    final int _code = _connection.getResponseCode();
                    // The chosen stream can be null when there is no body. In that case the body
                    // stays "".
                    InputStream _in = _code < 400 ? _connection.getInputStream() : _connection.getErrorStream();
                    ByteArrayOutputStream _out = new ByteArrayOutputStream();
                    if (_in != null) {
                        byte[] _buffer = new byte[8192];
                        for (int _n; (_n = _in.read(_buffer)) != -1; ) {
                            _out.write(_buffer, 0, _n);
                        }
                        _in.close();
                    }
                    final String _body = _out.toString("UTF-8");
                    final HashMap<String, Object> _headers = new HashMap<>();
                    // getHeaderFields lists the status line under a null key, so it is skipped.
                    // Each value list is stored in its toString form, for example "[text/html]".
                    for (Map.Entry<String, List<String>> _header : _connection.getHeaderFields().entrySet()) {
                        if (_header.getKey() != null) {
                            _headers.put(_header.getKey(), _header.getValue().toString());
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only 2xx counts as success. A 3xx body is read from the input stream
                            // but still reported as an error, and a 403 arrives as "HTTP 403: "
                            // followed by the error body.
                            if (_code / 100 == 2) {
                                _listener.onResponse(_tag, _body, _headers);
                            } else {
                                _listener.onErrorResponse(_tag, "HTTP " + _code + ": " + _body);
                            }
                        }
                    });
                } catch (final Exception _e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _listener.onErrorResponse(_tag, _e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    public interface RequestListener {
        void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders);

        void onErrorResponse(String _tag, String _message);
    }
}
