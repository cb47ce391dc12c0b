/*
 * Reads the status fields of an error reply body. A null object leaves the strings null and
 * error_code 0, while missing keys give empty strings and 0. BlockingRequest compares getErrorCode
 * with the Endpoints codes to decide whether to log in again.
 */
package com.talsanix.client.comm;

import org.json.JSONObject;

public class ServerError
{
    public String details;
    public String error;
    public String result;
    public int error_code;

    public ServerError(JSONObject o)
    {
        if (o != null)
        {
            result = o.optString("result");
            details = o.optString("details");
            error = o.optString("error");
            error_code = o.optInt("error_code");
        }
    }

    public String getResult() { return result; }
    public String getError() { return error; }
    public int getErrorCode () { return error_code; }

    @Override
    public String toString() {
        return "ServerError{" +
                "result='" + result + '\'' +
                ", details='" + details + '\'' +
                ", error='" + error + '\'' +
                ", error_code=" + error_code +
                '}';
    }
}
