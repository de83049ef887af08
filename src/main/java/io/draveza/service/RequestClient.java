/*
 * Sends tracker data to fixed JSON endpoints with Apache HttpClient and reports only success or
 * failure to callers. startSession and the checkpoint, survey, tester-metadata and online-session
 * methods start from buildCommonParams, append their own form fields and pass the list to
 * sendHttp. sendHttp form-encodes the list as UTF-8 and returns a body only for 201 Created. Each
 * of those methods catches every exception, including the one a null body causes, logs it and
 * returns false or an empty list. startSession alone writes the shared SessionData, which
 * postOnlineSession reads back through SessionTracker, and postScreenshot bypasses sendHttp to
 * post raw bytes.
 */
package io.draveza.service;

import android.util.Log;

import com.google.gson.Gson;

import io.draveza.model.Session;
import io.draveza.model.DravezaCheckpoint;
import io.draveza.model.DravezaSurvey;
import io.draveza.model.DravezaSurveyResult;
import io.draveza.model.DravezaTesterMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Client 세션 시작, 스크린샷 데이터 전송 대행
 */
public final class RequestClient implements Cloneable {

    /**
     * All endpoints share one host, which serverUrl can swap at send time.
     */
    private static final String URL_SESSION_START = "https://beta-api.tracker.example/app_sessions.json";


    private static final String URL_CHECKPOINT_PASS = "https://beta-api.tracker.example/app_checkpoints.json";
    private static final String URL_SURVEY_RESULT = "https://beta-api.tracker.example/app_survey_results.json";
    private static final String URL_SURVEY_EXPOSURE = "https://beta-api.tracker.example/app_survey_exposures.json";
    private static final String URL_TESTER_METADATA = "https://beta-api.tracker.example/app_tester_meta_data.json";

    private static final String URL_SCREENSHOT_JSON_FORMAT = "https://beta-api.tracker.example/app_screen_activities.json";

    /**
     * This PUT target for postOnlineSession is a fixed literal path, not built from the session
     * id.
     */
    private static final String URL_ONLINE_SESSION = "https://beta-api.tracker.example/app_sessions/1.json";

    // HTTP method codes understood by sendHttp
    private static final int REQUEST_METHOD_POST = 2;
    /**
     * Any other code reaching sendHttp falls back to POST, because the request object starts as an
     * HttpPost.
     */
    private static final int REQUEST_METHOD_PUT = 3;

    /**
     * This counter is shared by every request. buildCommonParams sends the current value as
     * seq_num and then increments it, so the first request carries 0 and the next carries 1.
     */
    static int sequenceNumber = 0;

    /**
     * Receives sessionId, accessToken and screenshotExistViews when startSession succeeds; the
     * static methods cannot read this instance field.
     */
    SessionData sessionData;

    public RequestClient(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    // Starts a session; stores the returned session id, access token and the app views that already have screenshots
    public final boolean startSession(String location) {
        // The flag stays false unless every step below succeeds, including the screenshot list.
        boolean isFlaged = false;
        try {
            List<NameValuePair> pairs = buildCommonParams(location);

            // A reply other than 201 yields null, and new String(null, ...) then throws into the
            // catch, so the method returns false.
            byte[] responseData = sendHttp(URL_SESSION_START, pairs, REQUEST_METHOD_POST);

            /* JSON to Data Model Handling */
            String jsonString = new String(responseData, "UTF-8");

            Log.i("TrackerLog", "session response : ok");

            final Gson gson = new Gson();
            // The body is parsed twice: Gson maps the id and access token, and org.json separately
            // reads screenshot_exist_app_views.
            Session dravezaJsonSession = gson.fromJson(jsonString, Session.class);

            JSONObject sessionJsonObj = new JSONObject(jsonString);

            // The fields are written one at a time, so a later failure on the screenshot list
            // leaves sessionId and accessToken already updated while the method still returns
            // false.
            sessionData.sessionId = Integer.toString(dravezaJsonSession.getId());
            sessionData.accessToken = dravezaJsonSession.getAccess_token();


            JSONArray screenshotExistJSONList = (JSONArray) sessionJsonObj.get("screenshot_exist_app_views");
            List<String> screenshotExistList = new ArrayList<String>();
            for (int i = 0; i < screenshotExistJSONList.length(); i++) {
                // A non-string element fails this cast and aborts the whole session start.
                String appViewName = (String) screenshotExistJSONList.get(i);
                screenshotExistList.add(appViewName);
            }
            sessionData.screenshotExistViews = screenshotExistList;

            Log.i("TrackerLog", "screenshotExistList:" + screenshotExistList.toString());
            isFlaged = true;

        } catch (Exception e) {
            Log.i("TrackerLog", e.toString());

        }
        return isFlaged;
    }

    /**
     * Returns the names in completed_checkpoint_names. Any failure gives an empty list, so an
     * empty result looks the same whether no checkpoint completed or the request failed.
     */
    public static List<String> postCheckpoint(DravezaCheckpoint postData) {
        List<String> completedCheckpointNames = new ArrayList<String>();
        try {
            // The callers in this class other than startSession pass an empty location.
            List<NameValuePair> pairs = buildCommonParams("");

            pairs.add(new BasicNameValuePair("app_checkpoint[name]", postData.getName()));
            pairs.add(new BasicNameValuePair("app_checkpoint[device_time]", postData.getPassedLocalTimeStr()));
            pairs.add(new BasicNameValuePair("app_checkpoint[timezone_offset]", postData.getTimezoneOffset()));

            byte[] resultData = RequestClient.sendHttp(URL_CHECKPOINT_PASS, pairs, REQUEST_METHOD_POST);

            String responseString = new String(resultData, "UTF-8");
            Log.i("TrackerLog", "checkpointPassResponse : " + responseString);

            JSONObject checkpointsJsonObject = new JSONObject(responseString);
            // getJSONArray throws if the key is missing. If an element fails to parse, the names
            // read before it stay in the returned list.
            JSONArray completedCheckpointNamesArray = checkpointsJsonObject.getJSONArray("completed_checkpoint_names");
            for (int i = 0; i < completedCheckpointNamesArray.length(); i++) {
                completedCheckpointNames.add(completedCheckpointNamesArray.getString(i));
            }

        } catch (Exception e) {
            Log.i("TrackerLog", e.toString());
        }
        return completedCheckpointNames;
    }

    /**
     * Returns true as soon as a 201 body arrives; the body content is not inspected.
     */
    public static boolean postSurveyResult(DravezaSurveyResult postData) {
        boolean isFlaged = false;
        try {
            List<NameValuePair> pairs = buildCommonParams("");
            pairs.add(new BasicNameValuePair("app_survey_result[survey_id]", String.valueOf(postData.getSurveyId())));
            pairs.add(new BasicNameValuePair("app_survey_result[content]", postData.getResult()));
            pairs.add(new BasicNameValuePair("app_survey_result[etc]", postData.getEtc()));
            pairs.add(new BasicNameValuePair("app_survey_result[device_time]", postData.getDeviceTime()));
            // The timezone is read from the device at send time rather than from the result
            // object.
            pairs.add(new BasicNameValuePair("app_survey_result[timezone]", TimeUtils.getTimezoneOffset()));

            byte[] resultData = RequestClient.sendHttp(URL_SURVEY_RESULT, pairs, REQUEST_METHOD_POST);

            String responseString = new String(resultData, "UTF-8");
            isFlaged = true;

        } catch (Exception e) {
            Log.i("TrackerLog", e.toString());

        }
        return isFlaged;
    }

    /**
     * Mirrors postSurveyResult: it reports success only on a 201 body, and the timezone is taken
     * at send time.
     */
    public static boolean postSurveyExposure(DravezaSurvey postData) {
        boolean isFlaged = false;
        try {
            List<NameValuePair> pairs = buildCommonParams("");
            pairs.add(new BasicNameValuePair("app_survey_exposure[survey_id]", String.valueOf(postData.getId())));
            pairs.add(new BasicNameValuePair("app_survey_exposure[device_time]", postData.getDeviceTime()));
            pairs.add(new BasicNameValuePair("app_survey_exposure[timezone]", TimeUtils.getTimezoneOffset()));

            byte[] resultData = RequestClient.sendHttp(URL_SURVEY_EXPOSURE, pairs, REQUEST_METHOD_POST);

            String responseString = new String(resultData, "UTF-8");
            isFlaged = true;

        } catch (Exception e) {
            Log.i("TrackerLog", e.toString());

        }
        return isFlaged;
    }


    public static boolean postTesterMetaData(DravezaTesterMetaData postData) {
        boolean isFlaged = false;
        try {
            List<NameValuePair> pairs = buildCommonParams("");
            pairs.add(new BasicNameValuePair("app_tester_meta_data[name]", postData.getName()));
            pairs.add(new BasicNameValuePair("app_tester_meta_data[content]", postData.getContent()));
            pairs.add(new BasicNameValuePair("app_tester_meta_data[tester_meta_data_type_id]", String.valueOf(postData.getTester_meta_data_type_id())));

            byte[] resultData = RequestClient.sendHttp(URL_TESTER_METADATA, pairs, REQUEST_METHOD_POST);

            String responseString = new String(resultData, "UTF-8");
            isFlaged = true;

        } catch (Exception e) {
            Log.i("TrackerLog", e.toString());

        }
        return isFlaged;
    }

    /**
     * Sent as a PUT. The two JSON arguments are optional, and their fields are added only when
     * they are non-null.
     */
    public static boolean postOnlineSession(String action, String location,
                                            String appViewActivityJson, String appViewFlowJson) {
        boolean isFlaged = false;
        try {
            List<NameValuePair> pairs = buildCommonParams("");

            // Reads the tracker's session because static code cannot see the instance field; with
            // no session, the access token field is left out.
            final SessionData sessionData = SessionTracker.getSessionData();
            pairs.add(new BasicNameValuePair("online_session[action]", action));
            pairs.add(new BasicNameValuePair("online_session[location]", location));
            if (appViewActivityJson != null) {
                pairs.add(new BasicNameValuePair("online_session[app_view_activity]", appViewActivityJson));
            }
            if (appViewFlowJson != null) {
                pairs.add(new BasicNameValuePair("online_session[app_view_flow]", appViewFlowJson));
            }
            if (sessionData != null) {
                pairs.add(new BasicNameValuePair("online_session[access_token]", sessionData.accessToken));
            }
            // The deletion time is the current instant in UTC as 14 digits, from year down to
            // seconds.
            pairs.add(new BasicNameValuePair("online_session[deletion_time]", TimeUtils.formatUtcCompact(System.currentTimeMillis())));
            final Integer lifeCycleLimitTime = SessionTracker.getInstance().timeoutMillis;
            pairs.add(new BasicNameValuePair("online_session[life_cycle_limit_time]", String.valueOf(lifeCycleLimitTime)));

            byte[] resultData = RequestClient.sendHttp(URL_ONLINE_SESSION, pairs, REQUEST_METHOD_PUT);

            String responseString = new String(resultData, "UTF-8");
            isFlaged = true;

        } catch (Exception e) {
            Log.i("TrackerLog", e.toString());

        }
        return isFlaged;
    }


    /**
     * Returns a fresh list on each call so callers can append their own fields. The list starts
     * with seq_num and ends with location. Each call uses up one sequence number even if the
     * request is never sent.
     */
    public static List<NameValuePair> buildCommonParams(String location) {
        final DeviceInfo deviceInfo = DeviceInfo.getInstance();

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("seq_num", String.valueOf(sequenceNumber++)));
        pairs.add(new BasicNameValuePair("app_session[api_key]", deviceInfo.apiKey));
        pairs.add(new BasicNameValuePair("app_session[locale]", deviceInfo.locale));
        // The SDK version and os_platform are fixed literals; every other value comes from
        // DeviceInfo.
        pairs.add(new BasicNameValuePair("app_session[sdk_version]", "0.1.0.0"));
        pairs.add(new BasicNameValuePair("app_session[device_id]", deviceInfo.deviceId));
        pairs.add(new BasicNameValuePair("app_session[os_platform]", "1"));
        pairs.add(new BasicNameValuePair("app_session[os_version]", deviceInfo.osVersion));
        pairs.add(new BasicNameValuePair("app_session[device_model]", deviceInfo.deviceModel));
        pairs.add(new BasicNameValuePair("app_session[device_brand]", deviceInfo.deviceBrand));
        pairs.add(new BasicNameValuePair("app_session[device_device]", deviceInfo.deviceDevice));
        pairs.add(new BasicNameValuePair("app_session[device_width]", String.valueOf(deviceInfo.deviceWidth)));
        pairs.add(new BasicNameValuePair("app_session[device_height]", String.valueOf(deviceInfo.deviceHeight)));
        pairs.add(new BasicNameValuePair("app_session[app_version_name]", deviceInfo.appVersionName));
        pairs.add(new BasicNameValuePair("app_session[app_version_code]", String.valueOf(deviceInfo.appVersionCode)));
        pairs.add(new BasicNameValuePair("app_session[timezone_name]", deviceInfo.timezoneName));
        pairs.add(new BasicNameValuePair("app_session[timezone_offset]", deviceInfo.timezoneOffset));
        pairs.add(new BasicNameValuePair("app_session[local_time]", deviceInfo.localTime));
        pairs.add(new BasicNameValuePair("app_session[location]", location));
        return pairs;
    }

    /**
     * Flattens the pairs into one JSON object keyed by name, so a repeated name keeps only its
     * last value. For example, seq_num pairs 3 and then 4 give {"seq_num":"4"}.
     */
    private static String paramsToJson(List<NameValuePair> pairs) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        for (int i = 0; i < pairs.size(); i++) {
            jsonObj.put(pairs.get(i).getName(), pairs.get(i).getValue());
        }
        return jsonObj.toString();
    }

    /**
     * Adds no common params, so the caller's list is sent as given. The result is null when the
     * reply is not 201 or executing the request fails.
     */
    public static byte[] postForm(String url, List<NameValuePair> pairs) throws IllegalStateException, IOException,
            JSONException {
        return sendHttp(url, pairs, REQUEST_METHOD_POST);
    }

    /**
     * Returns the body only for 201 Created with a non-null content stream. Any other status, a
     * 200 included, returns null. Exceptions raised while executing are logged and swallowed.
     */
    private static byte[] sendHttp(String url, List<NameValuePair> pairs, int reqType)
            throws IllegalStateException, IOException, JSONException {
        url = serverUrl(url);
        // A new client is created for each call, so no connection is reused between requests.
        HttpClient cli = new DefaultHttpClient();
        HttpEntityEnclosingRequestBase reqMethod = new HttpPost(url);

        if (reqType == REQUEST_METHOD_POST) {
            reqMethod = new HttpPost(url);

        } else if (reqType == REQUEST_METHOD_PUT) {
            reqMethod = new HttpPut(url);
        }
        // Encoding runs outside the try, so an encoding failure reaches the caller as an
        // IOException.
        UrlEncodedFormEntity en = new UrlEncodedFormEntity(pairs, "UTF-8");
        reqMethod.setEntity(en);

        HttpResponse res = null;
        try {
            FailedRequestDbHelper failedRequestDbHelper = SessionTracker.getFailedRequestDbHelper();
            RequestClient.paramsToJson(pairs);
            failedRequestDbHelper.pendingCount();
            res = cli.execute(reqMethod);
            if (res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                InputStream is = res.getEntity().getContent();
                if (is != null) {
                    byte[] resb = readStream(is);
                    failedRequestDbHelper.isQueueEmpty();
                    return resb;
                }
            } else {
                failedRequestDbHelper.isQueueEmpty();
            }
        } catch (Exception e) {
            Log.w("TrackerRequest", "Error occured during data sending, abort reason: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The bytes are sent unchanged as the body, under headers that declare a multipart form, so
     * any boundary framing must already be in imgData. The response and I/O errors are discarded,
     * and the caller learns nothing.
     */
    public static void postScreenshot(byte[] imgData) {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(serverUrl(URL_SCREENSHOT_JSON_FORMAT));

        try {
            httppost.addHeader("Connection", "Keep-Alive");
            httppost.addHeader("Content-Disposition", "form-data; name=1261400603_page_white_word.png; filename=1261400603_page_white_word.png");
            httppost.addHeader("Content-Type", "multipart/form-data; boundary=" + "RQdzAAihJq7Xp1kjraqf");
            ByteArrayEntity entity = new ByteArrayEntity(imgData);
            httppost.setEntity(entity);

            httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
    }

    /**
     * The system property draveza.server, such as http://127.0.0.1:8080, replaces the scheme and
     * host of a server URL when it is set. It is read on every request.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("draveza.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    private static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        // Reads until read returns -1; read may return fewer than 1024 bytes, so a 2500-byte body
        // takes at least three reads.
        while ((nRead = is.read(data)) != -1) {
            byteBuffer.write(data, 0, nRead);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    protected final void finalize() {
    }

    @Override
    public final Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }
}
