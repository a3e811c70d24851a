/*
 * Sends one push message through the Google Cloud Messaging HTTP endpoint to this device's own
 * registration ID, read from PresistanceStore, and returns the response body as text. sendMessage
 * builds the JSON body by joining strings and posts it with an Authorization key header over an
 * HTTPS client from AnasWebserviceClient. It returns "ERROR" for any status other than 200 and for
 * any I/O failure.
 */
package com.valrolix;

import android.content.Context;
import android.util.Log;

import com.AnasWebserviceClient;
import com.util.PresistanceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMRequest
{

    String TAG = getClass().getSimpleName();
    Context context;
    int tryCounter = 0;

    public GCMRequest(Context context)
    {
        this.context = context;
    }


    public String sendMessage() {
        String URL = "https://android.googleapis.com/gcm/send";

        Log.i(TAG, "sendMessage()");

        HttpClient httpClient = null;
        String contents = "ERROR";

        httpClient = AnasWebserviceClient.getHttpsClient(new DefaultHttpClient());

        try {

            // collapse_key lets the push service replace an undelivered message that has the same
            // key with a newer one, and delay_while_idle holds delivery until the device is
            // active.
            String data = "{ " +
                    "\"collapse_key\": " +
                    "\"heart_beat\"" +
                    "," +
                    "\"time_to_live\": 108," +
                    "\"delay_while_idle\": true," +
                    "\"data\": {" +
                    "\"mydata" +
                    "\": " +
                    "\"test\"}," +
                    "\"registration_ids\":[" +
                    "\"" + new PresistanceStore(context).getRegisterationID() + "\"" +
                    "]" +
                    "}" ;




            Log.i("Link",data);

            StringEntity se = new StringEntity(data, "UTF-8");
            HttpPost post = new HttpPost(URL);
            post.setEntity(se);

            // Setting the content type after setEntity still takes effect, because post holds a
            // reference to the same entity object.
            se.setContentType("application/json");

            post.setHeader("Authorization","key=" + "YOUR_GCM_API_KEY");

            HttpResponse response = httpClient.execute(post);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200)
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                response.getEntity().writeTo(bout);
                bout.close();
                contents = bout.toString();
                Log.i("processNotifications", contents);
            }
            else
            {
                // Closes the response stream to free the connection, then throws so that the catch
                // below turns the failure status into "ERROR". The reason phrase is only printed.
                response.getEntity().getContent().close();
                throw new IOException(status.getReasonPhrase());
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            contents = "ERROR";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            contents = "ERROR";
        }
        finally
        {
            // Shuts down the connection manager on every path, so the client cannot be reused and
            // each call builds a new one.
            httpClient.getConnectionManager().shutdown();
        }

        return contents;

    }







}
